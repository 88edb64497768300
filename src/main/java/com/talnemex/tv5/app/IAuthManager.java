/*
 * Request signer that also reports authorization state and can clear it.
 */
package com.talnemex.tv5.app;

public interface IAuthManager extends RequestSigner {
	boolean isAuthorized();
	boolean clear();
}
