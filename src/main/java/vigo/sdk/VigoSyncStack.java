package vigo.sdk;

import java.util.ArrayDeque;

/**
 * A stack safe to use from several threads; pop gives null when it is empty.
 */
class VigoSyncStack<T>
{
	private final ArrayDeque<T> mItems = new ArrayDeque<>();

	synchronized T pop()
	{
		return mItems.pollFirst();
	}

	synchronized void push(T item)
	{
		if (item != null)
			mItems.addFirst(item);
	}
}
