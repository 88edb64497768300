/*
 * Holds the client configuration supplied by the server. It contains a bundle of host addresses
 * keyed by names such as BASE and EPG, fixed page URLs, region and push-notification maps, content
 * access levels, payment settings, and a server timestamp used to estimate clock drift. Endpoint
 * URLs are built on demand: getHost resolves a host from the bundle, falls back to the app's
 * server_url resource, and createUrl joins it with a path string resource through Util.convertUrl.
 * Most URL getters turn null into an empty string. The object moves between components as a
 * Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.data.BaseItem;
import com.talnemex.utils.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class Config extends BaseItem implements Parcelable {

    private static final int[] IDS = {
            R.string.api_channels,
            R.string.api_banners,
            R.string.api_promo,
            R.string.api_favorites,
            R.string.api_recommended
    };

    private static final int[] EPG_IDS = {
            R.string.api_epg_current_events
    };

    /**
     * Shared instance with no hosts bundle and empty maps, so its getHost calls return the default
     * host unchanged.
     */
    public static final Config EMPTY = new Config();

    /**
     * Host addresses keyed by host-key constants. getHostInternal may write defaults into it, so
     * it can change while hosts are being read.
     */
    private Bundle hosts;
    private String msisdn_url;
    private String license_url;
    private String faq_url;
    private String feedback_url;
    private String get_password_url;
    private String stream_ru_migration_url;
    private String notifications_url;
    private String player_filters_url;
    private String mts_apps_url;
    private String tvanywhere_url;
    /**
     * Sorted by key because it is a TreeMap. The field initializers create both maps so the Parcel
     * constructor can fill them with readMap.
     */
    private TreeMap<String, String> regions = new TreeMap<>();
    private TreeMap<String, String> push_notifications = new TreeMap<>();
    private ArrayList<ContentAccessLevel> content_access_levels;
    /**
     * Treated as seconds by getTimestampDiff, which multiplies it by 1000. Zero or a negative
     * value means no server time was received.
     */
    private long timestamp;
    /**
     * Local creation time in milliseconds. It is replaced by the parcelled value when the object
     * is rebuilt from a Parcel, so the drift stays tied to the original load.
     */
    private long create_time = System.currentTimeMillis();
    private Payments payments;

    /**
     * A null URL becomes an empty template. HTML escaping is off, so values are inserted as given,
     * and a missing variable renders as empty; for example "path?t={{access_token}}" with
     * access_token "abc" renders "path?t=abc".
     */
    private Template createTemplate(String url) {
        if (url == null) {
            url = "";
        }
        return Mustache.compiler().escapeHTML(false).defaultValue("").compile(url);
    }

    /**
     * The host is parsed first. A host that is not a valid URL, such as one with no protocol,
     * makes this log the exception and return an empty string instead of throwing.
     */
    private String createUrl(final String urlTemplate, final int resUrlId) {
        try {
            return Util.convertUrl(new URL(urlTemplate), getString(resUrlId));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
    }

    private String getDefaultHost() {
        return TvApplication.getInstance().getString(R.string.server_url);
    }

    private String getHostInternal(final String id, final String defaultValue) {
        if (hosts == null) {
            return defaultValue;
        }

        String result = hosts.getString(id);
        if (TextUtils.isEmpty(result) && TextUtils.isEmpty(defaultValue)) {
            result = "";
        } else if (TextUtils.isEmpty(result)) {
            // Once cached, later calls that pass a different default still get this first one, and
            // equals and hashCode now see the added entry.
            hosts.putString(id, defaultValue);
            result = defaultValue;
        } else if (!result.startsWith("http")) {
            result = "http://" + result;
        }

        return result;
    }

    private Payments getPayments() {
        return payments == null ? Payments.EMPTY : payments;
    }

    private String getString(final int resId) {
        return TvApplication.getInstance().getString(resId);
    }

    /**
     * Builds the endpoint from the host stored under hostKey (or the default host) and the path in
     * string resource resId. The result is empty when the host cannot be parsed.
     */
    private String getUrlInternal(final String id, final String hostKey, final int resId) {
        return createUrl(getHost(hostKey), resId);
    }

    public Config() {}

    /**
     * Compares hosts, the license, msisdn, feedback, faq and TV-anywhere URLs, the region and push
     * maps, and payments. The other fields, including timestamp and create_time, do not affect
     * equality, and hashCode must cover the same set.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (Config.class != obj.getClass()) {
            return false;
        }

        Config other = (Config) obj;
        if (hosts == null) {
            if (other.hosts != null) {
                return false;
            }
        } else if (!hosts.equals(other.hosts)) {
            return false;
        }

        if (license_url == null) {
            if (other.license_url != null) {
                return false;
            }
        } else if (!license_url.equals(other.license_url)) {
            return false;
        }

        if (msisdn_url == null) {
            if (other.msisdn_url != null) {
                return false;
            }
        } else if (!msisdn_url.equals(other.msisdn_url)) {
            return false;
        }

        if (feedback_url == null) {
            if (other.feedback_url != null) {
                return false;
            }
        } else if (!feedback_url.equals(other.feedback_url)) {
            return false;
        }

        if (faq_url == null) {
            if (other.faq_url != null) {
                return false;
            }
        } else if (!faq_url.equals(other.faq_url)) {
            return false;
        }

        if (tvanywhere_url == null) {
            if (other.tvanywhere_url != null) {
                return false;
            }
        } else if (!tvanywhere_url.equals(other.tvanywhere_url)) {
            return false;
        }

        if (push_notifications == null) {
            if (other.push_notifications != null) {
                return false;
            }
        } else if (!push_notifications.equals(other.push_notifications)) {
            return false;
        }

        if (regions == null) {
            if (other.regions != null) {
                return false;
            }
        } else if (!regions.equals(other.regions)) {
            return false;
        }

        if (payments == null) {
            if (other.payments != null) {
                return false;
            }
        } else if (!payments.equals(other.payments)) {
            return false;
        }

        return true;
    }

    public String getChannels() {
        return getUrlInternal("channels", BASE, R.string.api_channels);
    }

    public ArrayList<ContentAccessLevel> getContentAccessLevels() {
        return content_access_levels;
    }

    /**
     * Falls back to the same server_url resource as getDefaultHost when no EPG host is stored.
     */
    public @NonNull String getEpgHost() {
        return getHostInternal(EPG, TvApplication.getInstance().getString(R.string.server_url));
    }

    /**
     * Resolves against the EPG host rather than BASE, so current events can come from a separate
     * server.
     */
    public String getEventsUrl() {
        return getUrlInternal(EPG_EVENTS, EPG, R.string.api_epg_current_events);
    }

    public String getFaqUrl() {
        return faq_url == null ? "" : faq_url;
    }

    public String getFeedbackUrl() {
        return feedback_url == null ? "" : feedback_url;
    }

    public String getHost(final String hostKey) {
        return getHostInternal(hostKey, getDefaultHost());
    }
    
    /**
     * Lets the caller choose the fallback. An empty hostDefault with no stored host yields an
     * empty string.
     */
    public String getHost(String hostKey, String hostDefault) {
        return getHostInternal(hostKey, hostDefault);
    }

    public String getLiscenseUrl() {
        return license_url == null ? "" : license_url;
    }

    /**
     * Payments.EMPTY is used when payments were not loaded, so this chain does not dereference a
     * null payments field.
     */
    public ArrayList<MobileOperator> getMobileOperators() {
        return getPayments().getMobile().getAllowedOperators();
    }

    public String getMsisdnUrl() {
        return msisdn_url == null ? "" : msisdn_url;
    }

    public String getMtsAppsUrl() {
        return mts_apps_url == null ? "" : mts_apps_url;
    }

    /**
     * Unlike the neighbouring getters, this can return null.
     */
    public String getNotificationsUrl() {
        return notifications_url;
    }

    public String getPasswordUrl() {
        return get_password_url == null ? "" : get_password_url;
    }

    public @NonNull String getPlayerFiltersUrl() {
        return player_filters_url == null ? "" : player_filters_url;
    }

    public String getPromo() {
        return getUrlInternal(API_PROMO, BASE, R.string.api_promo);
    }

    /**
     * Replaces every literal "$ID" in the "content" template, so "item/$ID" with contentId "42"
     * gives "item/42". contentId must be non-null whenever the template exists, because
     * String.replace rejects a null replacement.
     */
    public String getPushContentUrl(final String contentId) {
        final String url = push_notifications.get("content");
        return url == null ? "" : url.replace("$ID", contentId);
    }

    public String getPushRegistrationUrl() {
        final String url = push_notifications.get("registration");
        return url == null ? "" : url;
    }

    public TreeMap<String, String> getRegions() {
        return regions;
    }

    /**
     * Renders the migration URL template with access_token set to token. A null URL renders as an
     * empty string.
     */
    public String getStreamRuMigration(final String token) {
        final HashMap<String, String> context = new HashMap<>(1);
        context.put("access_token", token);
        return createTemplate(stream_ru_migration_url).execute(context);
    }

    /**
     * Returns the milliseconds between local creation time and the server timestamp. For example,
     * create_time 1,000,005,000 and timestamp 1,000,000 give 5,000. Returns 0 when no timestamp
     * was received.
     */
    public long getTimestampDiff() {
        final long result;
        if (timestamp > 0l) {
            result = (create_time - timestamp * 1000);
        } else {
            result = 0l;
        }
        return result;
    }

    public String getTvAnywhereUrl() {
        return tvanywhere_url == null ? "" : tvanywhere_url;
    }

    /**
     * Combines the same fields that equals compares, so equal configs produce equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hosts == null) ? 0 : hosts.hashCode());
        result = prime * result + ((license_url == null) ? 0 : license_url.hashCode());
        result =
                prime * result + ((msisdn_url == null) ? 0 : msisdn_url.hashCode());
        result =
                prime * result + ((faq_url == null) ? 0 : faq_url.hashCode());
        result =
                prime * result + ((feedback_url == null) ? 0 : feedback_url.hashCode());
        result =
                prime * result + ((tvanywhere_url == null) ? 0 : tvanywhere_url.hashCode());
        result = prime * result
                + ((push_notifications == null) ? 0 : push_notifications.hashCode());
        result = prime * result + ((regions == null) ? 0 : regions.hashCode());
        result = prime * result + ((payments == null) ? 0 : payments.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder("Config")
                .append(" [hosts=")
                .append(hosts)
                .append(", msisdn_url=")
                .append(msisdn_url)
                .append(", license_url=")
                .append(license_url)
                .append(", faq_url")
                .append(faq_url)
                .append(", feedback_url")
                .append(feedback_url)
                .append(", get_password_url=")
                .append(get_password_url)
                .append(", stream_ru_migration_url=")
                .append(stream_ru_migration_url)
                .append(", regions=")
                .append(regions)
                .append(", push_notifications=")
                .append(push_notifications)
                .append(", timestamp=")
                .append(timestamp)
                .append(", create_time=")
                .append(create_time)
                .append(", payments")
                .append(payments)
                .append(", tvanywhere_url")
                .append(tvanywhere_url)
                .append("]")
                .toString();
    }

    /**
     * This field order is the contract with the Parcel constructor. A new field must be written
     * here and read there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBundle(hosts);
        dest.writeString(msisdn_url);
        dest.writeString(license_url);
        dest.writeString(faq_url);
        dest.writeString(feedback_url);
        dest.writeString(player_filters_url);
        dest.writeString(tvanywhere_url);
        dest.writeString(get_password_url);
        dest.writeString(stream_ru_migration_url);
        dest.writeMap(regions);
        dest.writeMap(push_notifications);
        dest.writeLong(timestamp);
        dest.writeLong(create_time);
        dest.writeString(notifications_url);
        // A flag byte comes before the list so that a null list is restored as null rather than as
        // an empty one.
        if (content_access_levels == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(content_access_levels);
        }
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(final Parcel source) {
            return new Config(source);
        }

        @Override
        public Config[] newArray(final int size) {
            return new Config[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The maps are filled into the
     * instances made by the field initializers, which run before this body.
     */
    private Config(final Parcel source) {
        super(source);
        this.hosts = BaseParcelable.readBundle(source);
        this.msisdn_url = source.readString();
        this.license_url = source.readString();
        this.faq_url = source.readString();
        this.feedback_url = source.readString();
        this.player_filters_url = source.readString();
        this.tvanywhere_url = source.readString();
        this.get_password_url = source.readString();
        this.stream_ru_migration_url = source.readString();
        source.readMap(this.regions, String.class.getClassLoader());
        source.readMap(this.push_notifications, String.class.getClassLoader());
        this.timestamp = source.readLong();
        this.create_time = source.readLong();
        this.notifications_url = source.readString();
        // Only a flag of 1 creates the list; otherwise content_access_levels stays null, matching
        // the null that was written.
        if (source.readByte() == 1) {
            this.content_access_levels = new ArrayList<>();
            source.readList(this.content_access_levels, Config.class.getClassLoader());
        }
    }

    /**
     * BASE and EPG are host keys passed to getHost. getChannels and getPromo resolve against BASE,
     * and getEventsUrl resolves against EPG.
     */
    public static final String API_CHANNELS = "channels";
    public static final String EPG = "epg";
    public static final String EPG_EVENTS = "events";
    public static final String API_BANNERS = "banners";
    public static final String API_PROMO = "promo";
    public static final String API_FAVORITES = "favorites";
    public static final String API_RECOMMENDED = "recommended";
    public static final String API_VIDEOS = "videos";
    public static final String BASE = "base";
    public static final String STATS = "stats";
    public static final String ADS = "ads";
    public static final String PUSH = "push";
}
