/*
 * Process-wide singleton that forwards each auth call to the AuthProvider most recently passed to
 * setAuthProvider; ApplicationInit.init sets it from getAuthProvider(). Until a provider is set,
 * the listener calls and consume do nothing, and isAuthorized and resetTokenIfExpired return
 * false.
 */
package com.talnemex.tv5.cattani;

import android.os.Bundle;

import com.talnemex.tv5.app.IAuthManager;
import com.talnemex.tv5.app.RequestSigner;
import com.talnemex.tv5.cattani.auth.AuthProvider;
import com.talnemex.tv5.cattani.auth.IAuthStateChangeListener;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

public class AuthManager implements AuthProvider, IAuthManager {

    private static AuthManager sInstance;
    private AuthProvider mCurrentProvider;

    /**
     * Synchronized lazy creation, so concurrent first calls still share a single instance.
     */
    public static synchronized AuthManager getInstance(){
        if (sInstance == null){
            sInstance = new AuthManager();
        }
        return sInstance;
    }

    private AuthManager() {
    }

    @Override
    public void addOnAuthStateChangeListener(final IAuthStateChangeListener authListener) {
        // Each method copies the field into a local once, so the null check and the call use the
        // same provider even if setAuthProvider runs in between.
        AuthProvider provider = mCurrentProvider;
        if (provider != null){
            provider.addOnAuthStateChangeListener(authListener);
        }
    }

    @Override
    public void consume(HttpTaskNoAnswer httpTask) {
        RequestSigner provider = mCurrentProvider;
        if (provider != null){
            provider.consume(httpTask);
        }
    }

    @Override
    public boolean isAuthorized() {
        AuthProvider provider = mCurrentProvider;
        return provider != null && provider.isAuthorized();
    }

    @Override
    public void removeOnAuthStateChangeListener(IAuthStateChangeListener authListener) {
        AuthProvider provider = mCurrentProvider;
        if (provider != null){
            provider.removeOnAuthStateChangeListener(authListener);
        }
    }

    @Override
    public boolean clear() {
        // Returns false every time without calling the current provider.
        return false;
    }

    @Override
    public boolean resetTokenIfExpired(int taskCode, Bundle extras) {
        RequestSigner provider = mCurrentProvider;
        return provider != null && provider.resetTokenIfExpired(taskCode, extras);
    }

    public void setAuthProvider(AuthProvider provider){
        mCurrentProvider = provider;
    }
}
