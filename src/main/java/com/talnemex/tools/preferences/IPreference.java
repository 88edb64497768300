package com.talnemex.tools.preferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A stored setting with a default value.
 * @param <T> - Type of stored value
 */
public interface IPreference<T>
{
    @NonNull T getValue();

    /**
     * A null value forgets the stored value (see {@link #resetDefault()}).
     */
    void setValue(@Nullable T value);

    @NonNull T getDefault();

    void setDefaultValue(@NonNull T value);

    /**
     * Forgets the stored value; the default applies again.
     */
    void resetDefault();
}
