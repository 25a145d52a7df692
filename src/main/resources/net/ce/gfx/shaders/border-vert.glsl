// Outline: the mesh pushed out along its normals; skinned when it has weights.
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_weight0;
attribute vec2 a_weight1;
uniform mat4 u_camera;
uniform mat4 u_bones[60];

void main() {
	vec4 p = a_position + vec4(a_normal * 0.03, 0.0);
	if (a_weight0.x + a_weight1.x > 0.0)
		p = (a_weight0.x * u_bones[int(a_weight0.y)] + a_weight1.x * u_bones[int(a_weight1.y)]) * p;
	gl_Position = u_camera * p;
}
