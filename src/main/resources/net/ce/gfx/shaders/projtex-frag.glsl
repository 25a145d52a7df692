// Texture lit by the projector light, tinted by u_color.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec3 u_color;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_lightDir;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float light = 0.5 + 0.5 * max(dot(normalize(v_normal), normalize(v_lightDir)), 0.0);
	gl_FragColor = vec4(c.rgb * u_color * light, c.a);
}
