package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import java.util.HashMap;

/**
 * A trie of words, each mapped to an int value.
 * Words are added while it is built; after that many threads may read it at once.
 */
public class Trie {

	private static class Node {
		HashMap children = new HashMap();
		int value = -1;
	}

	private Node root = new Node();

	public synchronized void addWord(String word, int value) {
		Node node = root;
		for (int i = 0; i < word.length(); i++) {
			Character c = new Character(word.charAt(i));
			Node child = (Node) node.children.get(c);
			if (child == null) {
				child = new Node();
				node.children.put(c, child);
			}
			node = child;
		}
		node.value = value;
	}

	/**
	 * Returns the value stored for that exact word, -1 for an unknown word or a mere prefix.
	 */
	public int getWordValue(String word) {
		Node node = root;
		for (int i = 0; node != null && i < word.length(); i++) {
			node = (Node) node.children.get(new Character(word.charAt(i)));
		}
		return node == null ? -1 : node.value;
	}
}
