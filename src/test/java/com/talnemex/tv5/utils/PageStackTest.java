/*
 * Checks PageStack.findInStack against the levels set in PageStackManager. Each test starts from a
 * stack restored as home (level 0), segment (1) and season (2), and reads the stack back through
 * saveInstanceState under the same key that was used to restore it. A page found at its level is
 * returned and dropped together with every deeper entry. Another page of that level returns null
 * and unwinds to the lower level. A page with the default level returns null and leaves the
 * entries as they were.
 */
package com.talnemex.tv5.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.pages.PageStackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Page stack levels: opening a page unwinds the saved pages down to its own level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class PageStackTest {

    private PageStack mStack;

    @Before
    public void setUp() {
        PageStackManager.getInstance().setStackLevel("home", 0);
        PageStackManager.getInstance().setStackLevel("segment", 1);
        PageStackManager.getInstance().setStackLevel("series", 1);
        PageStackManager.getInstance().setStackLevel("season", 2);
        mStack = new PageStack(null, 0);
        mStack.restoreInstanceState(saved("home", "segment", "season"));
    }

    /**
     * Builds the Bundle that restoreInstanceState reads: one StackEntry per action, bottom first,
     * under the key PageStack_entries.
     */
    private static Bundle saved(String... actions) {
        final ArrayList<StackEntry> entries = new ArrayList<>();
        for (String action : actions) {
            final StackEntry entry = new StackEntry();
            entry.action = action;
            entries.add(entry);
        }
        final Bundle state = new Bundle();
        state.putParcelableArrayList("PageStack_entries", entries);
        return state;
    }

    private List<String> actions() {
        final Bundle state = new Bundle();
        mStack.saveInstanceState(state);
        final List<String> out = new ArrayList<>();
        for (StackEntry entry : state.<StackEntry>getParcelableArrayList("PageStack_entries")) {
            out.add(entry.action);
        }
        return out;
    }

    @Test
    public void samePageAtItsLevelIsTakenBackWithTheDeeperOnesDropped() {
        // Trace: segment is level 1, so season (level 2) above it is dropped, and segment itself
        // is returned and taken off, which leaves only home.
        assertEquals("segment", mStack.findInStack("segment").action);
        assertEquals(List.of("home"), actions());
    }

    @Test
    public void otherPageOfTheLevelDropsDownToTheLowerLevel() {
        // series is level 1 but is not on the stack, so segment, the level-1 entry, goes with
        // everything above it; home stays and null is returned.
        assertNull(mStack.findInStack("series"));
        assertEquals(List.of("home"), actions());
    }

    @Test
    public void pageWithoutLevelLeavesTheStack() {
        // web_view has no level set and gets the default, and the stack keeps all three entries.
        assertEquals(PageStackManager.DEFAULT_STACK_LEVEL, PageStackManager.getInstance().getStackLevel("web_view"));
        assertNull(mStack.findInStack("web_view"));
        assertEquals(List.of("home", "segment", "season"), actions());
    }
}
