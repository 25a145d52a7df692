// Skinned mesh pushed out along its normals by u_time hundredths.
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_weight0;
attribute vec2 a_weight1;
uniform mat4 u_camera;
uniform mat4 u_bones[60];
uniform float u_time;

void main() {
	mat4 skin = a_weight0.x * u_bones[int(a_weight0.y)] + a_weight1.x * u_bones[int(a_weight1.y)];
	vec4 world = skin * (a_position + vec4(a_normal * u_time * 0.002, 0.0));
	gl_Position = u_camera * world;
}
