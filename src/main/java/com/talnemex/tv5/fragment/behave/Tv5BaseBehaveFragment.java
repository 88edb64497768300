package com.talnemex.tv5.fragment.behave;

import com.talnemex.tv5.fragment.base.BaseBehaveFragmentBroadcast;

/**
 *
 * base tv5 behave fragment realization.<br>
 * It should be used to implement various behave routines
 *
 */
public abstract class Tv5BaseBehaveFragment extends BaseBehaveFragmentBroadcast {
}
