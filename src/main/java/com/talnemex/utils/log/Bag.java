/*
 * Unordered collection kept as a singly linked list. Each add pushes the item onto the head, so
 * iteration returns items newest first. A separate counter gives the size without walking the
 * list.
 */
package com.talnemex.utils.log;

import java.util.Iterator;

public class Bag<Item> implements Iterable<Item>
{
    private final class Node
    {
        private Item item;
        private Bag<Item>.Node next;
    }

    private Bag<Item>.Node mFirst = null;

    private int mN = 0;

    public void add(Item item)
    {
        // Prepending keeps add constant-time: the new node points at the old head.
        Bag<Item>.Node oldFirst = mFirst;
        this.mFirst = (this.new Node());

        this.mFirst.item = item;
        this.mFirst.next = oldFirst;

        this.mN += 1;
    }

    public boolean isEmpty()
    {
        return this.mFirst == null;
    }

    public Iterator<Item> iterator()
    {
        return new Bag.ListIterator();
    }

    public int size()
    {
        return this.mN;
    }

    private final class ListIterator implements Iterator<Item>
    {
        /**
         * Captures the head when the iterator is created, so items added afterwards are ahead of
         * this start point and are not visited.
         */
        private Bag<Item>.Node current = Bag.this.mFirst;

        private ListIterator()
        {
        }

        public boolean hasNext()
        {
            return this.current != null;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Item next()
        {
            // Callers must check hasNext() first, because current is null past the last node.
            Item item = this.current.item;
            this.current = this.current.next;
            return item;
        }
    }
}
