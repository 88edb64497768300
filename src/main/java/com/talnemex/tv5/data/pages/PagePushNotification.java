/*
 * Push notification page holding display text and a banner action, with equality, hashing and
 * Parcel support. Text is parceled before the action, and both are read back in that order. The
 * action is optional in storage but replaced by a shared empty action when requested.
 */
package com.talnemex.tv5.data.pages;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BannerActionTv5;

public class PagePushNotification extends BasePage {
    public static final Parcelable.Creator<PagePushNotification> CREATOR = new Parcelable.Creator<PagePushNotification>() {

        @Override
        public PagePushNotification createFromParcel(Parcel source) {
            return new PagePushNotification(source);
        }

        @Override
        public PagePushNotification[] newArray(int size) {
            return new PagePushNotification[size];
        }

    };
    /**
     * Shared instance with null text and null action, so getFullText returns null and
     * getPushAction returns BannerActionTv5.EMPTY.
     */
    public static final PagePushNotification EMPTY = new PagePushNotification();
    private BannerActionTv5 action;
    private String text;

    @SuppressWarnings("unused")
    public PagePushNotification() {
    }

    /**
     * Reads the text then the action, the order writeToParcel uses; the action goes through
     * BaseParcelable's item helper, paired with writeParcelableItem on the write side.
     */
    private PagePushNotification(Parcel in) {
        super(in);

        text = in.readString();
        action = BaseParcelable.readParcelableItem(in, BannerActionTv5.CREATOR);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so subclasses are never equal; action and text are both
        // compared, and a null field only matches null.
        if (PagePushNotification.class != obj.getClass()) {
            return false;
        }

        final PagePushNotification other = (PagePushNotification) obj;

        if (action == null) {
            if (other.action != null) {
                return false;
            }
        } else if (!action.equals(other.action)) {
            return false;
        }

        if (text == null) {
            if (other.text != null) {
                return false;
            }
        } else if (!text.equals(other.text)) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when no text was set, as on EMPTY.
     */
    public String getFullText() {
        return text;
    }

    public BannerActionTv5 getPushAction() {
        BannerActionTv5 res = action;

        // Falls back to the shared empty action so callers need no null check.
        if (res == null) {
            res = BannerActionTv5.EMPTY;
        }

        return res;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = (prime * result) + ((action == null) ? 0 : action.hashCode());
        result = (prime * result) + ((text == null) ? 0 : text.hashCode());

        return result;
    }

    @Override
    public String toString() {
        return "PagePushNotificaton [action=" + action + ", text=" + text + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(text);
        BaseParcelable.writeParcelableItem(action, flags, dest);
    }
}
