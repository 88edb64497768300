// Stand-in for the Cast Companion Library 1.x NoConnectionException: thrown by calls that need a
// connected cast device when none is connected.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException() {
        super("not connected to a cast device");
    }
}
