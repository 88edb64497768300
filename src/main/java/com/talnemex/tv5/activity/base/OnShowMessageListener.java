package com.talnemex.tv5.activity.base;

/**
 * Utility interface that provides possibility to show message or toast
 */
public interface OnShowMessageListener {
    /**
     * Show message or toast on activity
     *
     * @param message text to show
     * @param isDialog if true this message must be shown in dialog, else in toast
     */
    void showMessage(String message, boolean isDialog);
}
