/*
 * Contract for trying to show a page as a fragment inside a container; EMPTY always declines by
 * returning false.
 */
package com.talnemex.tv5.pages;

import android.os.Bundle;

import com.talnemex.tv5.fragment.base.FragmentPageContainer;

public interface PageManagerImplementation {
    PageManagerImplementation EMPTY = new PageManagerImplementation() {
        @Override
        public boolean showIfMy(FragmentPageContainer source, String tag, Bundle data) {
            return false;
        }
    };

    boolean showIfMy(FragmentPageContainer source, String tag, Bundle data);
}
