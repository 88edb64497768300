/*
 * Drives the DevConsole singleton directly. One test runs a command that the app itself registers.
 * The other registers a probe command that records its argument string, then checks which command
 * texts processCommand accepts and runs.
 */
package com.talnemex.tools.dev.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The dev console as the app sets it up: the commands registered at start, and the "#name args" syntax. */
@RunWith(RobolectricTestRunner.class)
public class DevConsoleTest {

    @Test
    public void voteCommandOfTheAppRuns() {
        assertTrue(DevConsole.getInstance().processCommand("#vote"));
    }

    @Test
    public void commandTextIsSplitIntoNameAndArgsAndTheOldSyntaxOnlyNotifies() {
        final List<String> runs = new ArrayList<>();
        // String.valueOf turns null args into the string "null", which lets the recorded list show
        // a call made without arguments.
        DevConsole.getInstance().registerCommand("probe", args -> runs.add(String.valueOf(args)));

        assertTrue(DevConsole.getInstance().processCommand("#probe http://127.0.0.1:18080/ x"));
        assertTrue(DevConsole.getInstance().processCommand("#probe"));
        assertFalse(DevConsole.getInstance().processCommand("#unknown 1"));
        assertFalse(DevConsole.getInstance().processCommand("probe"));
        assertFalse(DevConsole.getInstance().processCommand("#"));
        // Everything after the first space reaches the command as one string, inner spaces kept,
        // and a bare "#probe" passes null. An unknown name, a text without the leading "#" and a
        // lone "#" all return false and run nothing.
        assertEquals(List.of("http://127.0.0.1:18080/ x", "null"), runs);

        // The "#on#" form returns true but does not run probe, since the count stays at 2; its
        // notice appears as a toast only after the main looper is idled.
        assertTrue(DevConsole.getInstance().processCommand("#on#probe"));
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(2, runs.size());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("#probe on"));
    }
}
