/*
 * Ad-hoc timing harness that prints elapsed milliseconds. main runs only the file-copy benchmark,
 * which copies a fixed file 9999 times and then times a loop that only reads the clock.
 * CollectionBench compares a HashMap with an IdTree on random eight-digit ids.
 */
package net.britenix.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.britenix.util.struct.IdTree;

import org.apache.commons.lang.math.RandomUtils;

public class TestIdTree {

	static HashMap<String,String> map=new HashMap<String, String>();
	static IdTree<String> idTree=new IdTree<String>();
	
	public static void main(String[] args) throws Exception {
		copyBench();
	}
	
	private static void copyBench() throws IOException{
		int i;
		long t1 = System.currentTimeMillis();
		for (i = 1; i < 10000; i++) {
			FileUtil.copyFile("/home/user/tmp/crossbow_lod6.mtl", "/home/user/tmp/crossbow_lod6.mtl.cop1");
		}
		long t2 = System.currentTimeMillis();
		System.out.println(t2 - t1);

		t1 = System.currentTimeMillis();
		for (i = 1; i < 10000; i++) {
			// t2 keeps the last reading, so the printed difference is the clock-reading loop's own
			// cost.
			t2 = System.currentTimeMillis();
		}
		System.out.println(t2 - t1);
	}

	private static void CollectionBench() throws UnsupportedEncodingException {
		int k=0,g=k/k;
		StringUtil.setPolicy(Factory.Policy.POOL);
		long t1 = System.currentTimeMillis();
		String[] ids = new String[1000];
		byte[][] idsB=new byte[1000][8];
		String c = "tets";
		for (int j = 0; j < 100; j++) {
			for (int i = 0; i < 1000; i++) {
				// nextInt(9) yields 0 to 8, so each id has the form "dddd dddd" using those
				// digits. Each of the 100 outer passes overwrites the same 1000 slots.
				ids[i] = RandomUtils.nextInt(9) + "" + RandomUtils.nextInt(9) + ""
				        + RandomUtils.nextInt(9) + "" + RandomUtils.nextInt(9) + " "
				        + RandomUtils.nextInt(9) + "" + RandomUtils.nextInt(9) + ""
				        + RandomUtils.nextInt(9) + "" + RandomUtils.nextInt(9);
				idsB[i]=idTree.getId(ids[i]);
			}
		}
		for (int j = 0; j < 100; j++) {
			for (int i = 0; i < 1000; i++) {
				// Toggles each id's presence, adding it when absent and removing it when present,
				// so repeated ids alternate between the two.
				if (map.get(ids[i]) == null)
					map.put(ids[i], c);
				else {
					map.remove(ids[i]);
				}
			}
		}
		long t2 = System.currentTimeMillis();
		System.out.println(t2 - t1);

		t1 = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			// Registers each byte id and unregisters it whenever register returns a non-null
			// value.
			if (idTree.register(idsB[i], c) != null)
				idTree.unRegister(idsB[i]);
		}
		t2 = System.currentTimeMillis();
		System.out.println(t2 - t1);
	}
	
	protected void test(final int i,final int k,int g) {
		
	}
}
