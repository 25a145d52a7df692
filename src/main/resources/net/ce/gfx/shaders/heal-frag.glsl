// Texture pulsing green with u_time.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float u_time;
varying vec2 v_texCoord;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(c.rgb + vec3(0.0, 0.4, 0.1) * abs(sin(u_time * 3.0)), c.a);
}
