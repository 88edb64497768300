// Stand-in for Firebase App Indexing's Indexable: a piece of app content, named and addressed by URL.
package com.google.firebase.appindexing;

public interface Indexable {

    String getName();

    String getUrl();
}
