/*
 * Common base for the app's receivers; it adds nothing to BaseReciever.
 */
package com.talnemex.tv5.app.recievers;

import com.talnemex.baselib.recievers.BaseReciever;

public abstract class BaseReceiverTv5 extends BaseReciever {
}
