/*
 * Stores and returns pages by action string, either as BasePage objects or as raw Bundles, and can
 * serialize all it holds.
 */
package com.talnemex.tv5.app;

import android.os.Bundle;

import com.talnemex.tv5.data.pages.BasePage;

public interface IPageCacher {
    <T extends BasePage> void cachePage(String action, T page);
	void savePage(String action, Bundle extras);
    Bundle getPage(String action);
    <T extends BasePage> T getPage(final String action, Class<T> type);
    void serializeAll();
}
