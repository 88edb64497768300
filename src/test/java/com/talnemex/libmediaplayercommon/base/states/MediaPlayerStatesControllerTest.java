/*
 * Drives one MediaPlayerStatesController through the platform player's life cycle and checks,
 * after each call, the state it reports and which of its query methods answer true. A call the
 * current state does not allow leaves the state as it was. An error holds over the calls that
 * follow it, and the state it interrupted is kept as the previous state.
 */
package com.talnemex.libmediaplayercommon.base.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaPlayerStatesControllerTest {

    /**
     * JUnit builds a new test object for each test, so each test starts from a fresh controller in
     * STATE_IDLE.
     */
    private final MediaPlayerStatesController mController = new MediaPlayerStatesController();

    @Test
    public void callsAreAllowedOnlyInTheStatesOfThePlatformPlayer() {
        // Pause and stop are not allowed in idle, so the state stays STATE_IDLE.
        mController.onPause();
        mController.onStop();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_IDLE, mController.getState());
        mController.onSetDataSource("http://127.0.0.1/a.m3u8", 0);
        mController.onPrepareAsync();
        // Preparing has only been asked for, so neither query answers true until onPrepared.
        assertFalse(mController.isPrepared());
        assertFalse(mController.isReadyForGetDuration());

        mController.onPrepared();
        assertTrue(mController.streamNotStarted());
        // Pause before any start is ignored, leaving STATE_PREPARED.
        mController.onPause();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_PREPARED, mController.getState());
        mController.onStart();
        assertTrue(mController.isReadyForPause());
        mController.onPause();
        assertTrue(mController.isStreamPaused());
        mController.onStart();
        mController.onCompletion();
        assertTrue(mController.isComplete());
        // Completion still counts as prepared; stopped, below, is not prepared but does allow
        // getDuration.
        assertTrue(mController.isPrepared());

        mController.onStop();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_STOPPED, mController.getState());
        assertFalse(mController.isPrepared());
        assertTrue(mController.isReadyForGetDuration());
        mController.onPause();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_STOPPED, mController.getState());
        mController.onReset();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_IDLE, mController.getState());
        mController.onRelease();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_END, mController.getState());
    }

    @Test
    public void anErrorIsKeptOverTheCompletionThatFollowsIt() {
        mController.onSetDataSource("http://127.0.0.1/a.m3u8", 0);
        mController.onPrepared();
        mController.onStart();
        // The error comes while playing, so getPreviousState reports STATE_STARTED, and the
        // completion and pause after it change neither state.
        mController.onError(1, -1004);
        mController.onCompletion();
        mController.onPause();
        assertEquals(MediaPlayerStateMachineAdapter.STATE_ERROR, mController.getState());
        assertEquals(MediaPlayerStateMachineAdapter.STATE_STARTED, mController.getPreviousState());
        assertFalse(mController.isPrepared());
        assertFalse(mController.isComplete());
    }
}
