// Texture without light, faded out by u_alpha.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float u_alpha;
varying vec2 v_texCoord;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(c.rgb, c.a * (1.0 - clamp(u_alpha, 0.0, 1.0)));
}
