// Stand-in for the Cast Companion Library 1.x TransientNetworkDisconnectionException. The calls
// that need a connection declare it as the library does; this stand-in never throws it, since it
// has no network link to a device that could drop for a while.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
