// Outline colour, pulsing with u_t and faded out by u_alpha.
#ifdef GL_ES
precision mediump float;
#endif
uniform float u_t;
uniform float u_alpha;

void main() {
	gl_FragColor = vec4(1.0, 0.8, 0.2, (0.6 + 0.4 * sin(u_t * 4.0)) * (1.0 - clamp(u_alpha, 0.0, 1.0)));
}
