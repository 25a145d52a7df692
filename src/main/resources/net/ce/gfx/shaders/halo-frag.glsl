// A soft golden glow.
#ifdef GL_ES
precision mediump float;
#endif
void main() {
	gl_FragColor = vec4(1.0, 0.85, 0.4, 0.35);
}
