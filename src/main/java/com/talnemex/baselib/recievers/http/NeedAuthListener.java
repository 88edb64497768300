package com.talnemex.baselib.recievers.http;

/**
 * A request listener that handles answers needing authentication besides failures.
 */
public interface NeedAuthListener extends FailureListener
{
}
