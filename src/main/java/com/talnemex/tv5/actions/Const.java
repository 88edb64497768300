/*
 * Collects string key names as static constants, on top of those inherited from XmlConst. Every
 * value is the constant's name in lower case, with two exceptions. JOIN_CHUNKS_DEFAULT holds "8".
 * The CONTACT_ fields are built by contact() as "contact[...]" when the class initializes.
 */
package com.talnemex.tv5.actions;

import com.talnemex.baselib.parsers.XmlConst;

/**
 * Because Const extends XmlConst, callers can also reach the inherited names through Const. A new
 * field here with the same name as an inherited one hides that field rather than replacing it.
 */
public class Const extends XmlConst
{
	/**
	 * These plain literals are compile-time constants, so they can serve as case labels in a
	 * switch on strings.
	 */
	public static final String CHANNELS = "channels";
	public final static String FAVORITES = "favorites";
	public static final String HTTP_STATUS_CODE = "http_status_code";
	public static final String STREAM_REQUEST = "stream_request";
	public static final String OFFER = "offer";
	public static final String ACCESS = "access";
	public static final String DRM = "drm";
	public static final String VCAS = "vcas";
	public static final String ACCESSIBLE = "accessible";
	public final static String ACCESSIBLE_FOR_SUBSCRIPTION = "accessible_for_subscription";
	public final static String PARENTAL_CONTROL = "parental_control";
	public final static String LOCKED = "locked";
	public final static String WATCHED = "watched";
	public final static String IN_PROGRESS  = "in_progress";
    public final static String USERNAME = "username";
	public final static String OLD = "old";
	public final static String NEW = "new";
	public final static String LANGUAGES = "languages";
	public final static String COUNTRIES = "countries";
	public final static String MOVIE = "movie";
	public final static String MOVIES = "movies";
	public final static String SERIES = "series";
	public final static String POSITION = "position";
	public final static String FILTER = "filter";
	public final static String SORT = "sort";
	public static final String POPULARITY = "popularity";

	public final static String PROGRAM = "program";
	public final static String PROGRAMS = "programs";
	public final static String PROGRAM_EVENTS = "program_events";
	public final static String COUNTRY = "country";
	public final static String TOTAL = "total";
	public final static String CODE = "code";
	public final static String JOIN_CHUNKS = "join_chunks";
	/**
	 * Held as the string "8", not a number, so a caller that needs the count has to parse it.
	 */
	public final static String JOIN_CHUNKS_DEFAULT = "8";

	/**
	 * Singular and plural names such as PERSON and PERSONS are separate keys with separate values.
	 * Neither is derived from the other.
	 */
	public final static String PERSONS = "persons";
	public final static String PERSON = "person";
	public final static String ACTOR = "actor";
	public final static String DIRECTOR = "director";
	public final static String DIRECTORS = "directors";
	public final static String ACTORS = "actors";

	public final static String OS_VERSION = "os_version";
	public final static String RATINGS = "ratings";
	public final static String POSTER = "poster";
	public final static String V_POSTER = "v_poster";
	public final static String LOGO_GS = "logo_gs";
	public final static String BACKGROUND = "background";
	public final static String STUDIO_BACKGROUND = "studio_background";
	public final static String ROLE = "role";

	public final static String IS_LIVE = "is_live";
	public final static String HAS_REMINDER = "has_reminder";

	public static final String INDEX = "index";
	public static final String NUMBER = "number";
	public static final String URI = "uri";
	public static final String SIZE = "size";
	public static final String CHROMECAST = "chromecast";
	public static final String COLLECTION = "collection";
	public static final String COLLECTIONS = "collections";
	public static final String STATUSES = "statuses";
	public final static String RECEIPTS = "receipts";
	public final static String PURCHASES = "purchases";

	public final static String OS = "os";
	public static final String IS_TEMPORARY_RESULT = "is_temporary_result";
	public static final String HAS_CHANGES = "has_changes";
	public static final String IS_PROFILE_EMPTY = "is_profile_empty";

	/**
	 * These, like the other IS_ and HAS_ names, are only key strings. This class holds no flag
	 * values.
	 */
	public static final String KEEP_OLD_IF_ERROR = "keep_old_if_error";
	public static final String IS_CRITICAL_FOR_PAGE = "is_critical_for_page";

	public static final String SCENE_TRANSITION = "scene_transition";
	public static final String STATE = "state";

	/**
	 * FROM_DATE and TO_DATE are separate from START_DATE, STOP_DATE and END_DATE further down, and
	 * each has its own value.
	 */
	public static final String FROM_DATE = "from_date";
	public static final String TO_DATE = "to_date";

	public final static String WARNING = "warning";
	public final static String PIN = "pin";
	public final static String PIN_DEFINED = "pin_defined";
	public final static String PLAYER_STATISTICS = "player_statistics";
	public final static String PARENT_ID = "parent_id";

	public final static String IS_FAVORITES = "is_favorites";
	public final static String IS_INIT_FLOW = "is_init_flow";
	
    public static final String VERIFICATION_URL = "verification_url";

	/**
	 * From here the block runs in alphabetical order of name. A name repeated anywhere in the
	 * class fails to compile.
	 */
	public final static String ANALYTICS_V2 = "analytics_v2";
	public final static String BIRTH_DATE = "birth_date";
	public final static String END_DATE = "end_date";
	public final static String FIRSTNAME = "firstname";
	public final static String FORCE = "force";
	public final static String FORCE_OFFLINE = "force_offline";
	public final static String FORCE_START = "force_start";
	public final static String HEARTBEAT = "heartbeat";
	public final static String LAST_UPDATE = "last_update";
	public final static String LAST_USED_EMAIL = "last_used_email";
	public final static String LOADER_ID = "loader_id";
	public final static String MESSAGE_RES = "message_res";
	public final static String MOST_POPULAR = "most_popular";
	public final static String NEXT_INTENT = "next_intent";
	public final static String PRIVACY_POLICY = "privacy_policy";
	public final static String PROGRESS = "progress";
	public final static String PROMO = "promo";
	public final static String PROMOTED = "promoted";
	public final static String RECOMMENDATIONS = "recommendations";
	public final static String RELATED_TO = "related_to";
	public final static String RELEASE_DATE = "release_date";
	public final static String RENT = "rent";
	public final static String SCREEN_HEIGHT = "screen_height";
	public final static String SCREEN_WIDTH = "screen_width";
	public final static String SERIES_ID = "series_id";
	public final static String SKIP_ACCESS_LEVEL_CHECK = "skip_access_level_check";
	public final static String SKIP_AGE_RESTRICTION_CHECK = "skip_age_restriction_check";
	public final static String START_DATE = "start_date";
	public final static String STOP_DATE = "stop_date";
	public final static String SUBTITLE = "subtitle";
	public final static String SURNAME = "surname";
	public final static String SVOD_BUNDLE = "svod_bundle";
	public final static String TERMS = "terms";
	public final static String TRAILER = "trailer";
	public final static String TRAILERS = "trailers";
	public final static String TVOD_BUNDLE = "tvod_bundle";
	public final static String TYPES = "types";

	/**
	 * These plain keys also feed the CONTACT_ fields below, so renaming the value of one changes
	 * the matching contact key too.
	 */
	public final static String ADDRESS1 = "address1";
	public final static String ADDRESS2 = "address2";
	public final static String TOWN = "town";
	public final static String COUNTY = "county";
	public final static String POSTCODE = "postcode";

	// Contact fields
	public final static String CONTACT_ADDRESS1 = contact(ADDRESS1);
	/**
	 * Each CONTACT_ value is built by contact() during class initialization; for example,
	 * CONTACT_ADDRESS2 becomes "contact[address2]". These are not compile-time constants, so they
	 * cannot be switch case labels. Comparing one with == against the literal "contact[address2]"
	 * is false, so compare with equals.
	 */
	public final static String CONTACT_ADDRESS2 = contact(ADDRESS2);
	public final static String CONTACT_TOWN = contact(TOWN);
	public final static String CONTACT_COUNTY = contact(COUNTY);
	public final static String CONTACT_POSTCODE = contact(POSTCODE);
	/**
	 * CONTACT_COUNTRY reuses COUNTRY from the earlier block, which gives "contact[country]".
	 */
	public final static String CONTACT_COUNTRY = contact(COUNTRY);

	/**
	 * contact() is declared after the fields that call it, which Java allows. Its arguments are
	 * already set because the plain keys are compile-time constants.
	 */
	private static String contact(String contactItem) {
		return "contact[" + contactItem + "]";
	}
}
