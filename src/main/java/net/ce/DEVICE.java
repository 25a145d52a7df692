/*
 * Maps device classes to the two-letter tags CE inserts into asset names; parse reverses this.
 */
package net.ce;

public enum DEVICE {
	MO("sr"), PC("mr"), TV("wr");
	private String res;

	private DEVICE(String res) {
		this.res = res;
	}

	@Override
	public String toString() {
		return res;
	}

	/**
	 * Exact, case-sensitive match on the tag; any unknown tag gives null.
	 */
	public static DEVICE parse(String str) {
		for (DEVICE device : DEVICE.values())
			if (device.toString().equals(str))
				return device;
		return null;
	}
}
