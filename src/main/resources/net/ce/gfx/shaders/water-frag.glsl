// Texture sliding with time.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float time;
varying vec2 v_texCoord;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord + vec2(time * 0.05, time * 0.02));
	gl_FragColor = vec4(c.rgb, c.a * 0.8);
}
