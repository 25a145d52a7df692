/* Native side of net.ce.CENative: lowMemAnimate does what SAnim3D.slowAnimate does in Java. */
#include <jni.h>
#include <math.h>

/* As Vector2.rotate: counter-clockwise by the angle in degrees. */
static void rotate(float *x, float *y, float degrees) {
	double r = degrees * 0.017453292519943295;
	float c = (float) cos(r), s = (float) sin(r);
	float nx = *x * c - *y * s, ny = *x * s + *y * c;
	*x = nx;
	*y = ny;
}

JNIEXPORT void JNICALL Java_net_ce_CENative_lowMemAnimate(JNIEnv *env, jclass cls, jfloatArray vec, jint count, jshortArray norm, jshortArray time,
		jfloat speed, jfloat motion, jfloat height_speed, jfloat height, jfloat alpha) {
	jfloat *out = (*env)->GetFloatArrayElements(env, vec, NULL);
	jshort *last = (*env)->GetShortArrayElements(env, norm, NULL);
	jshort *next = (*env)->GetShortArrayElements(env, time, NULL);
	int i, j;
	/* Eight entries per vertex: position and normal are interpolated, the two UV entries are left. */
	for (i = 0; i < count; i += 8) {
		for (j = i; j < i + 6; j++) {
			out[j] = (last[j] + (next[j] - last[j]) * speed) / 1000.0f;
		}
		/* rotate and add the model position, then rotate the normal */
		rotate(&out[i], &out[i + 2], alpha);
		out[i] += motion;
		out[i + 1] += height_speed;
		out[i + 2] += height;
		rotate(&out[i + 3], &out[i + 5], alpha);
	}
	(*env)->ReleaseShortArrayElements(env, time, next, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, norm, last, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, vec, out, 0);
}
