/*
 * Carries the error and paging metadata of a server response: an error type, a developer error
 * message, a status code and optional pagination. The paging getters return -1 when no pagination
 * is present. The shared EMPTY instance gets status -1 and "No meta" texts in a static block. The
 * object is parceled field by field, with pagination written last through BaseParcelable's item
 * helpers.
 */
package com.talnemex.tv5.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.interfaces.IErrorType;
import com.talnemex.tv5.data.interfaces.IPagination;

public class BaseMeta extends BaseItem implements IPagination, IErrorType {

    public static final String AUTH_REQUIRED = "authentication_required";
    public static final String TO_MANY_STREAMS = "too_many_streams";
    public static final String INVALID_GRANT = "invalid_grant";
    public static final String NO_SUBSCRIPTION = "no_subscription";
    public static final String PAYMENT_REQUIRED = "payment_required";

    public static final BaseMeta EMPTY = new BaseMeta();

    private String error_type;
    private String error_message;
    private int status;

    private Pagination pagination;

    public BaseMeta() {
        super();
    }

    @Override
    public String getErrorType() {
        return error_type == null ? "" : error_type;
    }

    public String getDevErrorMessage() {
        return error_message == null ? "" : error_message;
    }

    @Override
    public int getCount() {
        // -1 signals that there is no pagination block, which keeps it distinct from a real count
        // of 0.
        return pagination == null ? -1 : pagination.count;
    }

    @Override
    public int getOffset() {
        return pagination == null ? -1 : pagination.offset;
    }

    @Override
    public int getTotalCount() {
        return pagination == null ? -1 : pagination.getTotalCount();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(error_type);
        dest.writeString(error_message);
        dest.writeInt(status);
        // Pagination goes last, and the parcel constructor reads it last with the matching
        // readParcelableItem helper, so the write order and the read order must stay in step.
        BaseParcelable.writeParcelableItem(pagination, flags, dest);
    }

    protected BaseMeta(Parcel in) {
        super(in);
        error_type = in.readString();
        error_message = in.readString();
        status = in.readInt();
        pagination = BaseParcelable.readParcelableItem(in, Pagination.CREATOR);
    }

    /**
     * The creator is typed to IErrorType rather than BaseMeta, so createFromParcel hands back the
     * object through that interface even though it is always a BaseMeta.
     */
    public static final Parcelable.Creator<IErrorType> CREATOR = new Parcelable.Creator<IErrorType>() {
        public IErrorType createFromParcel(Parcel source) {
            return new BaseMeta(source);
        }

        public IErrorType[] newArray(int size) {
            return new IErrorType[size];
        }
    };

    /**
     * pagination is left out of both hashCode and equals, so two metas that differ only in paging
     * compare equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((error_message == null) ? 0 : error_message.hashCode());
        result = prime * result
                + ((error_type == null) ? 0 : error_type.hashCode());
        result = prime * result + status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseMeta other = (BaseMeta) obj;
        if (error_message == null) {
            if (other.error_message != null)
                return false;
        } else if (!error_message.equals(other.error_message))
            return false;
        if (error_type == null) {
            if (other.error_type != null)
                return false;
        } else if (!error_type.equals(other.error_type))
            return false;
        if (status != other.status)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BaseMeta [error_type=" + error_type + ", error_message="
                + error_message + ", status=" + status + ", pagination="
                + pagination + "]";
    }

    /**
     * Reads the parcelable stored under "meta", which must implement IPagination or the cast
     * fails, and returns its total count. It falls back to currentCount when there is no meta or
     * the total is 0. For example, a meta whose pagination total is 50 gives 50. A meta with no
     * pagination gives -1, since -1 is not 0 and so passes the check.
     */
    public static int getTotalCount(Bundle bundle, int currentCount) {
        final IPagination meta = (IPagination) bundle.getParcelable("meta");
        if (meta != null && meta.getTotalCount() != 0) {
            return meta.getTotalCount();
        }
        return currentCount;
    }

    static {
        // Runs after EMPTY has been constructed, so it changes the one shared EMPTY instance that
        // every user of BaseMeta.EMPTY sees.
        EMPTY.status = -1;
        EMPTY.error_type = "No meta";
        EMPTY.error_message = "No meta";
    }
}
