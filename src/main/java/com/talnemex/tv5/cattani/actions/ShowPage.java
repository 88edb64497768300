/*
 * Extends the inherited ShowPage with intent action strings for pages and dialogs, and builds the
 * Intent that opens a content item by its kind. createIntentForObject chooses one of three of
 * these actions, series, plan details or player with details, and puts the ids and the type into
 * the extras id and type.
 */
package com.talnemex.tv5.cattani.actions;

import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.tv5.app.ApplicationInit;

/**
 * Custom show page action
 * Here client application show page action should be added.
 */
public class ShowPage extends com.talnemex.tv5.actions.ShowPage {

    public final static String FAVORITES = "favorites";

    /**
     * Show collection page
     */
    public static final String COLLECTION = "action_show_collection";

    public static final String MOVIE = "action_movie_details";
    public static final String SERIES = "action_show_series";
    public static final String EPISODE = "action_episode_details";
    public static final String EPG = "action_epg";
    public static final String FEEDBACK = "action_feedback";
    public static final String POSTER = "action_show_poster";
    public static final String IMPORT_PURCHASES = "import_purchases";
    public static final String FAQ = "action_faq";
    public static final String PAYMENT_SMS = "action_payment_sms";
    public static final String PAYMENT_OPERATORS = "action_payment_operators";
    public static final String PAYMENT_METHODS = "action_payment_methods";
    public static final String PAYMENT_CARDS = "action_payment_cards";
    public static final String PAYMENT_NEW_CARD = "action_payment_new_card";
    public static final String PLANS_BY_CONTENT = "action_plans_for_content";

    public static final String PROMO_CODE = "action_promo_code";
    public static final String CAST_DETAILS = "action_show_cast_details";
    public static final String LOGIN = "action_show_login";
    public static final String SETTINGS = "action_show_settings";
    public static final String INTEGRATION = "action_integration";
    public static final String PURCHASES = "action_show_purchases";

    public static final String PROFILE = "action_show_profile";
    /**
     * Reuses the launch-profile intent string from ApplicationInit rather than a local literal, so
     * both names refer to one value.
     */
    public static final String PROFILE_ACTION = ApplicationInit.INTENT_LAUNCH_PROFILE;
    public static final String CHANNELS = "action_show_channels";
    public static final String PIN_INPUT = "pin_input";

    public static final String CHANNEL = "action_channel_details";

    public static final String PLAYER_TEST = "test_player";
    public static final String SINGLE_SEGMENT = "single_segment";
    public static final String SEGMENTS = "segments";

    public static final String SEGMENT_ITEMS = "segment_items";

    public static final String BANNER_ACTION = "banner_action";

    public static final String MENU_PAGE_WEB_VIEW = "menu_page_web_view";

    public static final String PLAN_DETAILS = "action_plan_details";

    public static final String MAIN_PAGE = "main_page";
    public static final String LOAD_MAIN_PAGE = "load_main_page";

    public static final String PLAN_DETAILS_ACTION = "action_plan_details_action";

    public static final String PROFILES = "profiles";

    public static final String PROFILE_DETAILS = "profile_details";

    public static final String PARENTAL_CONTROL_SELECTION = "parental_control_selection";

    public static final String PARENTAL_CONTROL_PIN_REQUEST = "action_parental_control_pin_request";

    public static final String PARENTAL_CONTROL_PIN_UPDATE_REQUEST_PASS = "show_page_parental_control_pin_update_request_pass";

    public static final String MANAGE_CARDS = "manage_cards";

    /**
     * Despite its fr_tag prefix, createIntentForObject uses this value as an Intent action for any
     * content kind other than series, plan or episode.
     */
    public static final String PLAYER_WITH_DETAILS = "fr_tag_player_with_details";
    public static final String SEARCH_EXTENDED = "action_search_result_extended";
    public static final String SEARCH = "action_search_result";

    public static final String LOAD_PAGE_BY_ID = "load_page_by_id";

    /**
     * Returns null when id is null or empty, before content is examined, so an episode with an
     * empty id yields null even if id2 is set. Otherwise series maps to SERIES and plan to
     * PLAN_DETAILS, each with id as the id extra. Any other content, including null, opens
     * PLAYER_WITH_DETAILS with both type and id extras. Example: ("42", "movie", null) gives
     * PLAYER_WITH_DETAILS with type movie and id 42.
     */
    public static final Intent createIntentForObject(String id, String content, String id2) {
        Intent intent = null;
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // Calling equals on the literal means a null content skips each branch without a
        // NullPointerException and falls through to the final else.
        if ("series".equals(content)) {
            intent = new Intent(ShowPage.SERIES);
            intent.putExtra("id", id);

        } else if ("plan".equals(content)) {
            intent = new Intent(ShowPage.PLAN_DETAILS);
            intent.putExtra("id", id);
        } else if ("episode".equals(content)) {
            // episodes are shown on their series page
            intent = new Intent(ShowPage.SERIES);
            // id2 is stored without a check, so a null or empty id2 still produces the intent; the
            // episode's own id is not passed on.
            intent.putExtra("id", id2);
        } else {
            intent = new Intent(ShowPage.PLAYER_WITH_DETAILS);
            intent.putExtra("type", content);
            intent.putExtra("id", id);
        }
        return intent;
    }
}
