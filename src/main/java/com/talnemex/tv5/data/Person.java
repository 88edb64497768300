package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.CastMember;
import com.talnemex.baselib.mediacontent.simple.SimplePerson;

/**
 * One person of an EPG programme with the role he or she has in it (JSON keys "id", "name",
 * "role"; the role is e.g. "actor" or "director", see CastMember).
 */
public class Person extends BaseItem implements CastMember {

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    private String id;
    private String name;
    private String role;

    public Person() {
    }

    public Person(String name, String role) {
        this.name = name;
        this.role = role;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Person(Parcel in) {
        super(in);
        id = in.readString();
        name = in.readString();
        role = in.readString();
    }

    @NonNull
    @Override
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    @Override
    public com.talnemex.baselib.mediacontent.Person getPerson() {
        return new SimplePerson(getName(), getId());
    }

    /**
     * The role as sent, without surrounding spaces; "" (CastMember.UNDEFINED) when there is none.
     */
    @NonNull
    @Override
    public String getRole() {
        return role == null ? UNDEFINED : role.trim();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(role);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Person other = (Person) o;
        return getId().equals(other.getId()) && getName().equals(other.getName())
                && getRole().equals(other.getRole());
    }

    @Override
    public int hashCode() {
        int result = getId().hashCode();
        result = 31 * result + getName().hashCode();
        result = 31 * result + getRole().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Person [name=" + name + ", role=" + role + "]";
    }
}
