/*
 * Pairs a model name with parameters; ClientMap reads indexes 0–6 as position, scale, rotation,
 * selectable flags, alpha.
 */
package net.ce;

import net.britenix.floods.FlooDSable;

public class ClassMapper implements FlooDSable {
	public String clazz;
	public float[] params;

	public ClassMapper() {

	}

	public ClassMapper(String clazz, float[] params) {
		this.clazz = clazz;
		this.params = params;
	}
}
