package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Generic preference
 * @param <T> - Type of stored value
 */
public abstract class TvPreference<T> implements IPreference<T>
{
    /**
     * Listener interface for handling preference change
     */
    public interface OnPreferenceChangedListener
    {
        void onPreferenceChanged();
    }

    // main preference fields
    @NonNull
    private final String mPreferenceKey;
    @NonNull
    private T mValue;
    @NonNull
    private T mDefault;
    @Nullable
    private final OnPreferenceChangedListener mListener;
    /**
     * True while mValue mirrors mDefault instead of a stored or explicitly set value. Only in this
     * state do sync and setDefaultValue replace mValue.
     */
    private boolean mIsDefaultValue = false;
    /**
     * True while a reset made before the store was set still has to remove the stored value.
     */
    private boolean mRemovePending = false;

    // additional fields
    private T mLastNotifiedValue;


    protected TvPreference(@NonNull String preferenceKey, @NonNull T defaultValue)
    {
        this(preferenceKey, defaultValue, null);
    }

    protected TvPreference(@NonNull String preferenceKey, @NonNull T defaultValue, @Nullable OnPreferenceChangedListener listener)
    {
        mListener = listener;
        mPreferenceKey = preferenceKey;

        mDefault = defaultValue;
        mValue = defaultValue;
        mIsDefaultValue = true;

        // load() runs from this base constructor, so subclass implementations must not rely on
        // their own fields.
        final SharedPreferences sp = getSharedPreferences();
        if (sp == null)
        {
            // `this` is handed out before subclass construction finishes. sync() will load the
            // stored value later.
            Preferences.getInstance().syncWhenPreferencesSet(this);
        }
        else if (sp.contains(mPreferenceKey))
        {
            mValue = load(sp, mPreferenceKey, mDefault);
            mIsDefaultValue = false;
        }
        // Set to the initial value so that construction never notifies the listener.
        mLastNotifiedValue = mValue;
    }

    /**
     * Loads value from Shared preferences.<br>
     * Typical implementation is like
     * <pre>
     {@code
         protected Integer load(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Integer defaultValue)
         {
            return sharedPreferences.getInt( preferenceKey, defaultValue);
         }
     }
     * </pre>
     *
     * @param sharedPreferences SharedPreferences instance
     * @param preferenceKey Key to load current preference
     * @param defaultValue default value for preference
     * @return value for preference
     */
    @NonNull
    abstract protected T load(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull T defaultValue);

    /**
     * Saves specific value of preference<br>
     * Typical implementation is like
     * <pre>
     {@code
        protected void save(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Integer value)
        {
            sharedPreferences.edit().putInt( preferenceKey, value).apply();
        }
     }
     * </pre>
     * @param sharedPreferences SharedPreferences instance
     * @param preferenceKey Key to save current preference value
     * @param value value for preference
     */
    abstract protected void save(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull T value);

    @Nullable
    private SharedPreferences getSharedPreferences()
    {
        return Preferences.getInstance().getSharedPreferences();
    }

    /**
     * Notify about value change
     */
    private void notifyValueChanged()
    {
        // notify only if changed
        if( mLastNotifiedValue != mValue )
        {
            // The check above compares by reference. An equal but distinct object notifies, for
            // example two separately boxed Integer 1000 values, while a cached Integer 5 does not.
            mLastNotifiedValue = mValue;
            notifyValueChangedInternal();
        }
    }

    /**
     * Called every time when value really changed
     */
    protected void notifyValueChangedInternal()
    {
        // Subclasses overriding this get called only when notifyValueChanged sees a different
        // reference.
        if( mListener != null )
        {
            mListener.onPreferenceChanged();
        }
    }

    @Override
    public void resetDefault()
    {
        // If the store is not set yet, the stored value is removed by sync later.
        mValue = mDefault;
        mIsDefaultValue = true;
        final SharedPreferences sp = getSharedPreferences();
        if( sp != null )
        {
            sp.edit().remove(mPreferenceKey).apply();
        }
        else
        {
            mRemovePending = true;
        }
        notifyValueChanged();
    }

    @Override
    public void setDefaultValue(@NonNull T value)
    {
        // Nothing is written to storage. The current value follows the new default only while no
        // value has been loaded or set.
        mDefault = value;
        if( mIsDefaultValue )
        {
            mValue = mDefault;
            notifyValueChanged();
        }
    }

    @Override
    public @NonNull T getDefault()
    {
        return mDefault;
    }

    @Override
    public @NonNull T getValue()
    {
        return mValue;
    }

    @Override

    public void setValue(@Nullable T value)
    {
        // null means "forget the stored value" and goes through resetDefault.
        if( value == null )
        {
            resetDefault();
        }
        else
        {
            mValue = value;
            mIsDefaultValue = false;
            // With no store yet, the value lives only in memory. Because mIsDefaultValue is now
            // false, sync will not overwrite it and saves it instead.
            SharedPreferences sp = getSharedPreferences();
            if (sp != null)
            {
                save(sp, mPreferenceKey, mValue);
            }
            notifyValueChanged();
        }
    }

    /**
     * Sync preference if it must be synced.
     * Note: You must not call this method directly.
     */
    public void sync(@NonNull SharedPreferences sharedPreferences)
    {
        // Only default-valued preferences pick up the stored value, so a value set before the
        // store arrived takes precedence and is saved.
        if( mIsDefaultValue )
        {
            if( mRemovePending )
            {
                sharedPreferences.edit().remove(mPreferenceKey).apply();
            }
            else if (sharedPreferences.contains(mPreferenceKey))
            {
                mValue = load(sharedPreferences, mPreferenceKey, mDefault);
                mIsDefaultValue = false;
                notifyValueChanged();
            }
        }
        else
        {
            save(sharedPreferences, mPreferenceKey, mValue);
        }
        mRemovePending = false;
    }

}
