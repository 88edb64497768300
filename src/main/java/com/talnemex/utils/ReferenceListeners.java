/*
 * Holds listeners through weak references, so registration alone does not keep a listener alive.
 * handleListeners passes one value to each live listener, newest first, through the subclass's
 * handleListener, and drops entries whose listener has been collected. Removal matches by listener
 * identity.
 */
package com.talnemex.utils;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class ReferenceListeners<T, V> {
    private final LinkedList<ComparableReference<T>> mListeners = new LinkedList<>();

    /**
     * Null is ignored. Duplicates are not checked, so adding the same listener twice makes it
     * called twice per dispatch.
     */
    public void addListener(final T listener) {
        if (listener == null) {
            return;
        } else {
            final ComparableReference<T> reference = new ComparableReference<>(listener);
            mListeners.addFirst(reference);
        }
    }

    protected abstract void handleListener(final T listener, final V value);

    /**
     * Runs on the LinkedList iterator, so handleListener must not add or remove listeners on this
     * same instance; that would throw ConcurrentModificationException.
     */
    public void handleListeners(final V value) {
        final Iterator<ComparableReference<T>> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            final ComparableReference<T> listenerReference = iterator.next();
            final T listener = listenerReference.get();
            if (listener == null) {
                iterator.remove();
            } else {
                handleListener(listener, value);
            }
        }
    }

    public void removeListener(final T listener) {
        // LinkedList.remove drops only the first matching entry, so one removal leaves any
        // duplicate registration in place.
        mListeners.remove(new ComparableReference<>(listener));
    }

    private static class ComparableReference<R> extends WeakReference<R> {
        ComparableReference(@NonNull R referent) {
            super(referent);
        }

        @Override
        public boolean equals(Object o) {
            // Two references are equal when they point to the very same listener object, which is
            // what lets removeListener find an entry using a new reference.
            return this == o || o instanceof ComparableReference && get() == ((ComparableReference) o).get();
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
