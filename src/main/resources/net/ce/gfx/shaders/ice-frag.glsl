// Ground turning to ice (texture unit u_ice) in a circle growing from u_origin with u_time.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform sampler2D u_ice;
uniform vec3 u_origin;
uniform float u_time;
varying vec2 v_texCoord;
varying vec3 v_world;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	vec4 ice = texture2D(u_ice, v_texCoord);
	float inside = step(distance(v_world.xz, u_origin.xz), u_time * 4.0);
	gl_FragColor = mix(c, ice, inside * 0.7);
}
