/*
 * Trie keyed by 8-byte ids, with one level per byte and 128 children per node, so every id byte
 * must be between 0 and 127. getId pads a string of at most eight Latin-1 characters with zero
 * bytes. register creates any missing path and stores the value at the leaf, while get and getById
 * walk the path and return null where it ends.
 */
package net.britenix.util.struct;

import java.io.UnsupportedEncodingException;

public class IdTree <T> {



	private final Node<T> matrix = new Node<T> ();

	public byte[] getId(String key) throws UnsupportedEncodingException {
		byte[] id = {0,0,0,0,0,0,0,0};
		byte[] kb = key.getBytes("latin1");
		System.arraycopy(kb, 0, id, 0, kb.length);
		return id;
	}


	/**
	 * Returns the given value when the whole path already existed. Returns null when any node on
	 * the path had to be created.
	 */
	public T register(byte[] id, T value) {
		return recursiveSeek(matrix, id, (byte)0, value);
	}


	/**
	 * Expects every node on the id's path to exist. Clearing the leaf reference makes later
	 * lookups of this id return null, while the inner nodes stay in place.
	 */
	public void unRegister(byte[] id) {
		matrix.child[id[0]].child[id[1]].child[id[2]].child[id[3]].child[id[4]].child[id[5]].child[id[6]].child[id[7]] = null;
	}
	
	private T  recursiveSeek(Node<T> curNode, byte[] id, byte idx, T value) {
		if (idx == id.length) {
			curNode.value = value;
		} else {
			if (curNode.child[id[idx]] == null) {
				curNode.child[id[idx]] = new Node<T> ();
				recursiveSeek(curNode.child[id[idx]], id, (byte)(idx + 1), value);
				// The recursion's result is discarded on a newly created branch, which is what
				// makes register return null for a first registration.
				value = null;
			} else {
				value = recursiveSeek(curNode.child[id[idx]], id, (byte)(idx + 1), value);
			}
		}
		
		return value;
	}
	
	private T recursiveFind(Node<T> curNode, byte[] id, byte idx) {
		T retVal = null;
		if (idx == id.length) {
			retVal = curNode.value;
		} else {
			if (curNode.child[id[idx]] != null) {
				retVal = recursiveFind(curNode.child[id[idx]], id, (byte)(idx + 1));
			}
		}
		
		return retVal;
	}
	
	
	public T get(String key) throws UnsupportedEncodingException {
		byte[] id = getId(key);
		return recursiveFind(matrix, id, (byte)0);
	}
	
	public T getById(byte[] id) throws UnsupportedEncodingException {
		return recursiveFind(matrix, id, (byte)0);
	}
	
	@SuppressWarnings("hiding")

private	class Node <T> {
		T value;
		Node<T>[] child = new Node[128];
	}
}
