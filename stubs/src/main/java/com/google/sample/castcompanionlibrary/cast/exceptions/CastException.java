// Stand-in for the Cast Companion Library 1.x CastException: thrown when the cast manager is asked
// for before it has been initialized.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException(String message) {
        super(message);
    }
}
