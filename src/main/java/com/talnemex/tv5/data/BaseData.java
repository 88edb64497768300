package com.talnemex.tv5.data;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.IBase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the loader data items that have an id, a name and a description (JSON keys "id", "name",
 * "description"). The getters turn a missing value into "". Subclasses append their own fields
 * after these three in the parcel.
 */
public abstract class BaseData extends BaseItem implements IBase {

    protected String id;
    protected String name;
    protected String description;

    public BaseData() {
        super();
    }

    public BaseData(String id, String name, String description) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Reads id, name and description in the order writeToParcel writes them.
     */
    protected BaseData(Parcel in) {
        super(in);
        id = in.readString();
        name = in.readString();
        description = in.readString();
    }

    /**
     * A new modifiable list of the given strings, e.g. the default sections of a content type.
     */
    public static ArrayList<String> createStringList(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @NonNull
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NonNull
    public String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
    }

    /**
     * Items of the same class with equal id, name and description are equal; subclasses add their
     * own fields on top.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        BaseData other = (BaseData) obj;
        return equal(id, other.id) && equal(name, other.name) && equal(description, other.description);
    }

    private static boolean equal(String one, String two) {
        return one == null ? two == null : one.equals(two);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", description=" + description + "]";
    }
}
