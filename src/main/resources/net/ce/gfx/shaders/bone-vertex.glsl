// Skinned mesh: each a_weightN is a (weight, bone index) pair into u_bones.
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
attribute vec2 a_weight0;
attribute vec2 a_weight1;
uniform mat4 u_camera;
uniform mat4 u_bones[60];
uniform vec3 u_projectorPos;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_lightDir;
varying vec3 v_world;

void main() {
	mat4 skin = a_weight0.x * u_bones[int(a_weight0.y)] + a_weight1.x * u_bones[int(a_weight1.y)];
	vec4 world = skin * a_position;
	v_world = world.xyz;
	v_texCoord = a_texCoord0;
	v_normal = normalize((skin * vec4(a_normal, 0.0)).xyz);
	v_lightDir = normalize(u_projectorPos - world.xyz);
	gl_Position = u_camera * world;
}
