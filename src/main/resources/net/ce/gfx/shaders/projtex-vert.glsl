// Lit, textured mesh whose vertices are already placed in the world.
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_camera;
uniform mat4 u_model;
uniform mat4 u_modelNormal;
uniform vec3 u_projectorPos;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_lightDir;
varying vec3 v_world;

void main() {
	vec4 world = u_model * a_position;
	v_world = world.xyz;
	v_texCoord = a_texCoord0;
	v_normal = normalize((u_modelNormal * vec4(a_normal, 0.0)).xyz);
	v_lightDir = normalize(u_projectorPos - world.xyz);
	gl_Position = u_camera * world;
}
