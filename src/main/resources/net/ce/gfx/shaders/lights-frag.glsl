// Texture lit by up to four point lights (u_lightCount of u_projectorPos1..4).
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform float u_lightCount;
uniform vec3 u_projectorPos1;
uniform vec3 u_projectorPos2;
uniform vec3 u_projectorPos3;
uniform vec3 u_projectorPos4;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_world;

float lit(vec3 pos, float on) {
	vec3 d = pos - v_world;
	return on * max(dot(normalize(v_normal), normalize(d)), 0.0) * 10.0 / (10.0 + dot(d, d) * 0.05);
}

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float light = 0.3 + lit(u_projectorPos1, step(0.5, u_lightCount)) + lit(u_projectorPos2, step(1.5, u_lightCount))
		+ lit(u_projectorPos3, step(2.5, u_lightCount)) + lit(u_projectorPos4, step(3.5, u_lightCount));
	gl_FragColor = vec4(min(c.rgb * light, 1.0), c.a);
}
