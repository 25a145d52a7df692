// Texture lit by one light that fades with distance, brighter when u_flagBright is 1.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float u_flagBright;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_lightDir;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float light = 0.3 + 0.7 * max(dot(normalize(v_normal), normalize(v_lightDir)), 0.0);
	gl_FragColor = vec4(min(c.rgb * light * (1.0 + 0.3 * u_flagBright), 1.0), c.a);
}
