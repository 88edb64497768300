/*
 * Callback receiving the auth provider whose authorization state changed.
 */
package com.talnemex.tv5.cattani.auth;

public interface IAuthStateChangeListener {
    void onAuthStateChange(AuthProvider provider);
}
