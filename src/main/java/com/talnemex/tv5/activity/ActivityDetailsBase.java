/*
 * Base for details screens. It swaps in its own event-handler fragment tag and turns on the
 * toolbar back button, which updateBackButton applies on each start.
 */
package com.talnemex.tv5.activity;

public class ActivityDetailsBase extends ActivityMainBase {
    public static final String FR_TAG_DETAILS_EVENT_HANDLER = "fr_tag_details_event_handler";

    @Override
    protected String getTagEventsHandler() {
        return FR_TAG_DETAILS_EVENT_HANDLER;
    }

    @Override
    protected boolean homeAsUpEnabled() {
        return true;
    }
}
