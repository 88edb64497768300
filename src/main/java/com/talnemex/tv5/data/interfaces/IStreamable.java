/*
 * Anything that can supply a URL to stream from.
 */
package com.talnemex.tv5.data.interfaces;

public interface IStreamable {
    String getStreamUrl();
}
