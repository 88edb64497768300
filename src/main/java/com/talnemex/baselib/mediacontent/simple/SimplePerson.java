package com.talnemex.baselib.mediacontent.simple;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.Person;

/**
 * Person known by full name and, optionally, id; it has no images.
 */
public class SimplePerson implements Person {

    private final String fullName;
    private final String id;

    /**
     * A person without an id: getId returns "".
     */
    public SimplePerson(@NonNull String fullName) {
        this(fullName, "");
    }

    public SimplePerson(@NonNull String fullName, @NonNull String id) {
        this.fullName = fullName;
        this.id = id;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullName;
    }

    @Nullable
    @Override
    public ImageMap getImages() {
        return null;
    }
}
