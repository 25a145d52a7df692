/*
 * Maps string keys to lists of values. The lookup method returns a copy of the list for an exact
 * key. On a miss, it gathers the values of every key that contains the given text, ignoring case.
 */
package net.britenix.util.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BlurMap<V> extends HashMap<String ,List<V>>{
	
	private static final long serialVersionUID = 1L;
	
	public List<V> getValues4LargerKeys (String keY) {
		List <V>  res = null;
		List<V> v = get(keY);
		// No exact key, so every key is scanned. res stays null when no key matches, so the caller
		// gets null rather than an empty list.
		if (v == null) {
			Iterator <String>it = keySet().iterator();
			String kl=keY.toLowerCase();
			while (it.hasNext()) {
				String kss = it.next(); 
				if ( kss.toLowerCase().indexOf(kl) != -1){
					if (res == null) res = new ArrayList<V>(5);
					res.addAll(get(kss));
				}
			}
		} else {
			res = new ArrayList <V> (1);
			res.addAll(v);
		}
		return res;
	}
}
