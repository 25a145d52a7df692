// Texture tinted orange, flickering with u_time, faded out by u_alpha.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float u_time;
uniform float u_alpha;
varying vec2 v_texCoord;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	vec3 tint = vec3(1.0, 0.6, 0.2) * (0.8 + 0.2 * sin(u_time * 2.0 + v_texCoord.x * 8.0));
	gl_FragColor = vec4(c.rgb * tint, c.a * (1.0 - clamp(u_alpha, 0.0, 1.0)));
}
