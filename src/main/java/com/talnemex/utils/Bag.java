/*
 * Unordered collection on a singly linked list: add pushes onto the head in constant time, so
 * iteration yields the newest item first. The count only grows, because nothing removes items and
 * the iterator rejects remove.
 */
package com.talnemex.utils;

import java.util.Iterator;

public class Bag<Item> implements Iterable<Item> {
	private Node mFirst;
	private int mN;
	
	public Bag() {
		mFirst = null;
		mN = 0;
	}
	
	public void add(final Item i) {
		Node oldfirst = mFirst;
		mFirst = new Node();
		mFirst.item = i;
		mFirst.next = oldfirst;
		mN++;
	}
	
	public boolean isEmpty() {
		return mFirst == null;
	}

	public Iterator<Item> iterator() {
		return new ListIterator();
	}
	
	public int size() {
		return mN;
	}
	
	private final class ListIterator implements Iterator<Item> {
		private Node current = mFirst;

		public boolean hasNext() {
			return current != null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Callers must check hasNext first, because past the end current is null and reading its
		 * item throws NullPointerException.
		 */
		public Item next() {
			Item item = current.item;
			current = current.next;
			return item;
		}
	}
	
	private final class Node {
		private Item item;
		private Node next;
	}
}
