/*
 * Base page for server replies that carry an authorization status and an optional error id. The id
 * drives both getMessage, which maps known failure ids to localized strings, and isAuthRequired,
 * which detects the not-authenticated case. Status and id are parceled after the BasePage data.
 */
package com.talnemex.tv5.data.pages;

import android.content.res.Resources;
import android.os.Parcel;
import android.text.TextUtils;

import com.talnemex.tv5.R;

import java.util.Hashtable;

public abstract class BaseAuthPage extends BasePage {
    /**
     * Case-sensitive lookup from server error id to string resource; ids not listed here fall back
     * to the generic server error message.
     */
    private static final Hashtable<String, Integer> FAIL_CODES;

    static {
        FAIL_CODES = new Hashtable<>(10);
        FAIL_CODES.put("subscription_required", R.string.status_subscription_required);
        FAIL_CODES.put("customer_not_confirmed", R.string.status_not_confirmed);
        FAIL_CODES.put("invalid_credentials", R.string.status_incorrect_password);
        FAIL_CODES.put("customer_not_exist", R.string.status_user_does_not_exists);
        FAIL_CODES.put("too_many_streams", R.string.status_too_many_streams);
    }
    private boolean status;
    private String id;


    public BaseAuthPage() {
        // Defaults to authorized when no status is supplied.
        status = true;
    }

    protected BaseAuthPage(Parcel in) {
        super(in);

        // Any positive int reads as true; writeToParcel writes 1 or 0.
        status = in.readInt() > 0;
        id = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final BaseAuthPage other = (BaseAuthPage) obj;

        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }

        if (status != other.status) {
            return false;
        }

        return true;
    }

    public String getMessage(Resources res) {
        String ret = res.getString(R.string.server_error_message);

        // The isEmpty check keeps a null id away from Hashtable, whose containsKey throws on null.
        // For example, "too_many_streams" picks its own message, while "Too_Many_Streams" matches
        // nothing and keeps the default.
        if (!TextUtils.isEmpty(id) && FAIL_CODES.containsKey(id)) {
            ret = res.getString(FAIL_CODES.get(id));
        }

        return ret;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = (prime * result) + ((id == null) ? 0 : id.hashCode());
        result = (prime * result) + (status ? 1231 : 1237);

        return result;
    }

    public boolean isAuthRequired() {
        if (TextUtils.isEmpty(id)) {
            return false;
        } else {
            // Unlike getMessage, this trims and lowercases first, so " Not_Authentificated " still
            // counts.
            return TextUtils.equals("not_authentificated", id.trim().toLowerCase());
        }
    }

    public boolean isAuthorized() {
        return status;
    }

    @Override
    public String toString() {
        return "BaseAuthPage [status=" + status + ", id=" + id + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(status ? 1 : 0);
        dest.writeString(id);
    }
}
