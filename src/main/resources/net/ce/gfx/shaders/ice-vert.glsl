// Textured mesh placed in the world, with its world position for the fragment.
attribute vec4 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_camera;
uniform mat4 u_model;
varying vec2 v_texCoord;
varying vec3 v_world;

void main() {
	vec4 world = u_model * a_position;
	v_world = world.xyz;
	v_texCoord = a_texCoord0;
	gl_Position = u_camera * world;
}
