/*
 * Writes, reads and removes values through PreferenceUtil in the store set up at start. It also
 * checks that a preference object writes to that same store.
 */
package com.talnemex.libcommonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnemex.TestApplication;
import com.talnemex.tools.preferences.IntPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PreferenceUtilTest {

    @Test
    public void valuesAreStoredAndRemoved() {
        // A missing key gives the default passed in.
        assertEquals(7, PreferenceUtil.getInt("count", 7));
        PreferenceUtil.setInt("count", 3);
        PreferenceUtil.setFloat("ratio", 0.5f);
        assertEquals(3, PreferenceUtil.getInt("count", 7));
        assertEquals(0.5f, PreferenceUtil.getFloat("ratio", 0f), 0f);

        // Setting a float to null removes its key, as hasKey then shows.
        PreferenceUtil.setFloat("ratio", null);
        PreferenceUtil.removeKey("count");
        assertFalse(PreferenceUtil.hasKey("ratio"));
        assertEquals(7, PreferenceUtil.getInt("count", 7));
        assertNull(PreferenceUtil.getString("missing"));
    }

    @Test
    public void stringListKeepsOrderAndBadValueGivesEmptyList() {
        PreferenceUtil.saveStringList("list", List.of("b", "a", "c"));
        assertEquals(List.of("b", "a", "c"), PreferenceUtil.readStringList("list"));
        // A plain string under the list key does not parse as a list, so reading it gives an empty
        // list rather than an error.
        PreferenceUtil.setString("list", "not a list");
        assertTrue(PreferenceUtil.readStringList("list").isEmpty());
    }

    @Test
    public void preferenceObjectReadsTheStoreTheLibraryInitSet() {
        // tools.preferences.LibraryInit, run at start from the manifest, gave the store
        new IntPreference("volume", 4).setValue(9);
        assertEquals(9, (int) new IntPreference("volume", 4).getValue());
        // The value written through IntPreference is read back by PreferenceUtil under the same
        // key.
        assertEquals(9, PreferenceUtil.getInt("volume", 0));
    }
}
