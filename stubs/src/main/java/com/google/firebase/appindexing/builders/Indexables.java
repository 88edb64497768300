// Stand-in for Firebase App Indexing's Indexables: makes simple Indexable items.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {

    private Indexables() {
    }

    /**
     * Firebase's builder rejects a missing name or URL; this stub keeps either value unchecked,
     * null included.
     */
    public static Indexable newSimple(String name, String url) {
        return new SimpleIndexable(name, url);
    }

    private static final class SimpleIndexable implements Indexable {
        private final String mName;
        private final String mUrl;

        SimpleIndexable(String name, String url) {
            mName = name;
            mUrl = url;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }
}
