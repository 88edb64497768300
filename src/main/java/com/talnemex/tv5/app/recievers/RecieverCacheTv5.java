/*
 * Adapts the base RecieverCache to IPageCacher, storing pages as bundles keyed by an action
 * string. A page is written into a bundle with BasePage.saveItem and read back with
 * BasePage.getItem. The two-argument savePage only swaps the argument order for the base class.
 */
package com.talnemex.tv5.app.recievers;

import android.content.Intent;
import android.os.Bundle;

import com.talnemex.baselib.recievers.RecieverCache;
import com.talnemex.tv5.app.IPageCacher;
import com.talnemex.tv5.data.pages.BasePage;

public class RecieverCacheTv5 extends RecieverCache implements IPageCacher {
    @Override
    public <T extends BasePage> void cachePage(String action, T basePage) {
        Bundle extras = new Bundle();
        BasePage.saveItem(extras, basePage);
        this.savePage(extras, action);
    }

    @Override
    protected Bundle getData(Intent intent) {
        // getExtras returns null when the intent has no extras.
        return intent.getExtras();
    }

    @Override
    public <T extends BasePage> T getPage(String action, Class<T> clazz) {
        T page = null;

        Bundle cache = this.getCachedPage(action);
        if (cache != null) {
            // If the cached bundle does not yield a page of the requested class, the entry is
            // evicted and null is returned. Null is also returned when nothing is cached for the
            // action.
            page = BasePage.getItem(cache, clazz);
            if (page == null) {
                this.removePageFromCache(action);
            }
        }

        return page;
    }

    @Override
    public void savePage(String action, Bundle bundle) {
        this.savePage(bundle, action);
    }

    @Override
    public Bundle getPage(String action) {
        return getCachedPage(action);
    }
}
