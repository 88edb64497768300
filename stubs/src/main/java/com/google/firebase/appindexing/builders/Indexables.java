// Stand-in for Firebase App Indexing's Indexables: makes simple Indexable items.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {

    private Indexables() {
    }

    public static Indexable newSimple(String name, String url) {
        return new SimpleIndexable(name, url);
    }

    private record SimpleIndexable(String name, String url) implements Indexable {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
}
