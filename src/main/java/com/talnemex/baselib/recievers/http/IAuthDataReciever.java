package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

/**
 * Takes the authentication data for later requests; true when it changed.
 */
public interface IAuthDataReciever
{
    boolean setAuthData(Bundle data);
}
