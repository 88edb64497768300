/*
 * Request signer that also reports whether the user is authorized and notifies listeners when that
 * state changes.
 */
package com.talnemex.tv5.cattani.auth;

import com.talnemex.tv5.app.RequestSigner;

public interface AuthProvider extends RequestSigner {
    void addOnAuthStateChangeListener(IAuthStateChangeListener listener);

    boolean isAuthorized();

    void removeOnAuthStateChangeListener(IAuthStateChangeListener listener);
}
