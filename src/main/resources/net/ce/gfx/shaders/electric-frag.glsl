// Texture in blue-white flashes with u_time, faded out by u_alpha.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float u_time;
uniform float u_alpha;
varying vec2 v_texCoord;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float flash = step(0.5, fract(u_time * 0.7));
	gl_FragColor = vec4(mix(c.rgb * vec3(0.6, 0.8, 1.0), vec3(1.0), flash * 0.5), c.a * (1.0 - clamp(u_alpha, 0.0, 1.0)));
}
