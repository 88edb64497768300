/*
 * Stand-in for the operator's content backend: the calls of the app's older loader system (plain
 * JSON objects on the R.string.api_* paths of res/values/api.xml), the config calls, the sign-in
 * stand-in (phone + SMS code, OAuth-style token grants) and the billing stand-in, which never
 * takes a payment unless test code switched it to paid.
 */
package com.torbedor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torbedor.backend.Http.Req;
import com.torbedor.backend.Http.Resp;
import com.torbedor.backend.Http.Router;
import com.torbedor.backend.Store.Card;
import com.torbedor.backend.Store.Device;
import com.torbedor.backend.Store.Grant;
import com.torbedor.backend.Store.Profile;
import com.torbedor.backend.Store.Progress;
import com.torbedor.backend.Store.Purchase;
import com.torbedor.backend.Store.Subscription;
import com.torbedor.backend.Store.Token;
import com.torbedor.backend.Store.User;
import com.torbedor.backend.Store.WatchSession;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static com.torbedor.backend.Http.arr;
import static com.torbedor.backend.Http.num;
import static com.torbedor.backend.Http.obj;
import static com.torbedor.backend.Http.objects;
import static com.torbedor.backend.Http.str;
import static com.torbedor.backend.Http.strings;

final class ClientApi {
    private static final DateTimeFormatter STARTED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    private static final int MAX_STREAMS = 3;

    private final Catalogue cat;
    private final Store store;

    ClientApi(Catalogue cat, Store store) {
        this.cat = cat;
        this.store = store;
    }

    /** Thrown by the guards; the server answers with its response. */
    static final class Reject extends RuntimeException {
        final transient Resp resp;

        Reject(Resp resp) {
            super(null, null, false, false);
            this.resp = resp;
        }
    }

    /** Who is calling: the access token (null = anonymous). */
    record Ctx(Token token) {
        User user() {
            return token == null ? null : token.user;
        }

        Profile profile() {
            return token == null ? null : token.profile();
        }

        int accessLevel() {
            final Profile p = profile();
            return p == null ? 4 : Math.max(p.accessLevel, token.elevatedLevel);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** Anonymous without a token; 401 invalid_grant (the app refreshes and retries) for an unknown or expired one. */
    Ctx signed(Req r) {
        final String value = r.bearer();
        if (value == null) {
            return new Ctx(null);
        }
        final Token token = store.accessTokens.get(value);
        if (token == null || token.expiresAt < now()) {
            throw new Reject(Resp.error(401, "invalid_grant", "invalid_grant", null));
        }
        return new Ctx(token);
    }

    /** A signed-in user is required. */
    Ctx member(Req r) {
        final Ctx ctx = signed(r);
        if (ctx.user() == null) {
            throw new Reject(Resp.error(401, "authentication_required", "authentication_required",
                    "Войдите в приложение, чтобы продолжить"));
        }
        return ctx;
    }

    void routes(Router router) {
        // configuration (C1-C6) and other unsigned data
        router.add("GET", "/v1/config", this::config);
        router.add("GET", "/v1/data/client_config", r -> Resp.ok(obj("data", clientConfig(r))));
        router.add("GET", "/v1/data/drm_config", r -> Resp.ok(obj("data", cat.root.getAsJsonObject("drm_config"))));
        router.add("GET", "/v1/data/external_links", r -> Resp.ok(obj("data", obj("mts_card_payment", r.base + "web/card_topup?msisdn=$MSISDN"))));
        router.add("GET", "/v1/data/recommendation_channels", this::recommendationChannels);
        router.add("GET", "/v1/data/content_providers", this::contentProviders);
        router.add("GET", "/v1/data/vote_params", r -> Resp.ok(obj("data", cat.root.getAsJsonObject("vote_params"))));
        router.add("GET", "/v1/data/player_filters", r -> Resp.ok(obj("filters", new JsonArray())));
        router.add("GET", "/v1/msisdn", this::msisdn);
        // sign-in
        router.add("POST", "/oauth/token", this::token);
        router.add("DELETE", "/oauth/token", this::logout);
        router.add("POST", "/v1/users", this::register);
        router.add("PUT", "/v1/users/network_password", this::networkPassword);
        router.add("PUT", "/v1/users/{login}/password", this::passwordReset);
        // user, profiles, devices
        router.add("GET", "/v1/user", r -> Resp.ok(obj("user", userJson(member(r).user()))));
        router.add("PATCH", "/v1/user", this::updateUser);
        router.add("GET", "/v1/user/profile", r -> Resp.ok(obj("data", profileJson(member(r)))));
        router.add("GET", "/v1/user/profiles", this::profiles);
        router.add("POST", "/v1/user/profiles", this::addProfile);
        router.add("GET", "/v1/user/profiles/{id}", r -> Resp.ok(obj("profile", profileJson(profileOf(r), member(r)))));
        router.add("PATCH", "/v1/user/profiles/{id}", this::editProfile);
        router.add("DELETE", "/v1/user/profiles/{id}", this::deleteProfile);
        router.add("PATCH", "/v1/user/profiles/{id}/access_level", this::profileAccessLevel);
        router.add("PUT", "/v1/user/profiles/{id}/parental_control", this::profileParentalControl);
        router.add("PUT", "/v1/user/parental_control", this::parentalControl);
        router.add("PATCH", "/v1/user/pin", this::pin);
        router.add("GET", "/v1/user/devices", r -> list(r, devices(member(r).user()), "devices", Function.identity(), 50));
        router.add("DELETE", "/v1/user/devices/{id}", this::deleteDevice);
        router.add("POST", "/v1/user/devices/{id}/commands", this::deviceCommand);
        router.add("GET", "/v1/user/accounts", this::accounts);
        // favourites
        router.add("GET", "/v1/user/favorites", r -> list(r, favourites(member(r).profile(), null), "favorites", i -> cat.contentJson(r.base, i), 50));
        router.add("PUT", "/v1/user/favorites/positions", this::favouritePositions);
        router.add("GET", "/v1/user/favorites/{type}", r -> list(r, favourites(member(r).profile(), Catalogue.singular(r.var("type"))),
                "favorites", i -> cat.contentJson(r.base, i), 50));
        router.add("*", "/v1/user/favorites/{type}/{id}", this::favourite);
        // watch progress and history
        router.add("GET", "/v1/user/progress", this::progress);
        router.add("DELETE", "/v1/user/progress", this::clearHistory);
        router.add("DELETE", "/v1/user/recent", this::clearHistory);
        router.add("GET", "/v1/user/watched/{type}", this::watched);
        // billing
        router.add("GET", "/v1/user/subscriptions", r -> list(r, subscriptions(member(r).user()), "subscriptions", s -> subscriptionJson(r.base, s), 50));
        router.add("POST", "/v1/user/subscriptions", this::subscribe);
        router.add("GET", "/v1/user/subscriptions/{id}", r -> Resp.ok(obj("subscription", subscriptionJson(r.base, subscriptionOf(r)))));
        router.add("DELETE", "/v1/user/subscriptions/{id}", this::unsubscribe);
        router.add("GET", "/v1/user/purchases", this::purchases);
        router.add("POST", "/v1/user/purchases", this::purchase);
        router.add("GET", "/v1/user/purchases/{id}", this::purchaseById);
        router.add("GET", "/v1/user/cards", this::cards);
        router.add("DELETE", "/v1/user/cards/{id}", this::deleteCard);
        router.add("POST", "/v1/user/promo_codes", this::promoCode);
        router.add("GET", "/v1/plans", this::plans);
        router.add("GET", "/v1/plans/{id}/content", this::planContent);
        // content
        router.add("GET", "/v1/channels", this::channels);
        router.add("GET", "/v1/channels/{id}", r -> item(r, "channel", cat.channels.get(r.var("id"))));
        router.add("GET", "/v1/movies/{id}", r -> item(r, "movie", cat.movies.get(r.var("id"))));
        router.add("GET", "/v1/series", r -> list(r, sorted(new ArrayList<>(cat.series.values()), "popular"), "series", i -> cat.seriesJson(r.base, i), 50));
        router.add("GET", "/v1/series/{id}", r -> item(r, "series", cat.series.get(r.var("id"))));
        router.add("GET", "/v1/series/{id}/seasons", this::seasons);
        router.add("GET", "/v1/series/{sid}/seasons/{id}", this::season);
        router.add("GET", "/v1/series/{sid}/seasons/{id}/episodes", this::episodes);
        router.add("GET", "/v1/series/{sid}/seasons/{ssid}/episodes/{id}/rents", r -> {
            signed(r);
            return Resp.ok(obj("rents", new JsonArray()));
        });
        router.add("GET", "/v1/collections", this::collections);
        router.add("GET", "/v1/collections/{id}", r -> item(r, "collection", cat.collections.get(r.var("id"))));
        router.add("GET", "/v1/collections/{id}/items", this::collectionItems);
        router.add("GET", "/v1/genres", r -> list(r, new ArrayList<>(cat.genres.values()), "genres",
                g -> obj("id", str(g, "id"), "name", str(g, "name"), "images", cat.images(r.base, g)), 50));
        router.add("GET", "/v1/search/{query}", this::search);
        router.add("GET", "/v1/promo", r -> list(r, sorted(cat.filter(cat.videos(), "type", List.of("movie", "series")), "new"),
                "promo", i -> cat.contentJson(r.base, i), 20));
        router.add("GET", "/v1/banners", this::banners);
        router.add("GET", "/v1/recommendations", this::recommendations);
        router.add("GET", "/v1/{type}/{id}/stream", this::stream);
        router.add("GET", "/v1/{type}/{id}/stream_types", this::streamTypes);
        router.add("GET", "/v1/{type}/{id}/rents", this::rents);
        router.add("GET", "/v1/{type}/{id}/payment_message", this::paymentMessage);
        router.add("GET", "/v1/{type}/{id}/extra_videos", this::extraVideos);
        router.add("*", "/v1/{type}/{id}/rating", this::rating);
        // EPG of the loader system (on config.hosts.epg)
        router.add("GET", "/v1/epg/current_events", this::currentEvents);
        router.add("GET", "/v1/epg/events", this::epgEvents);
        router.add("GET", "/v1/epg/channels/{id}/events", this::channelEvents);
        router.add("GET", "/v1/epg/programs/{id}/events", this::programEvents);
        router.add("GET", "/v1/epg/events/{id}/program", this::eventProgram);
        // sinks of the player
        router.add("GET", "/v1/heartbeat", this::heartbeat);
        router.add("*", "/v1/analytics", r -> Resp.noContent());
    }

    // ------------------------------------------------------------------ helpers

    /** A page of a list under "key", with meta.pagination; default limit when the call gave none. */
    <T> Resp list(Req r, List<T> all, String key, Function<T, ? extends JsonElement> render, int defaultLimit) {
        final int offset = Math.max(0, r.i("offset", 0));
        final int limit = Math.max(1, Math.min(1000, r.i("limit", defaultLimit)));
        final JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            items.add(render.apply(all.get(i)));
        }
        return Resp.ok(obj(key, items, "meta", obj("pagination", pagination(limit, offset, items.size(), all.size()))));
    }

    static JsonObject pagination(int limit, int offset, int count, int total) {
        return obj("limit", limit, "offset", offset, "count", count, "total", total, "total_count", total);
    }

    private Resp item(Req r, String key, JsonObject item) {
        signed(r);
        return item == null ? Resp.notFound(key + " " + r.var("id")) : Resp.ok(obj(key, cat.contentJson(r.base, item)));
    }

    private static List<JsonObject> sorted(List<JsonObject> items, String key) {
        Catalogue.sort(items, key);
        return items;
    }

    private static String iso8601Utc(long ms) {
        return STARTED_AT.format(Instant.ofEpochMilli(ms));
    }

    // ------------------------------------------------------------------ configuration

    private Resp config(Req r) {
        final String b = r.base;
        final JsonObject hosts = new JsonObject();
        for (String name : List.of("epg", "base", "channels", "banners", "promo", "favorites", "recommended", "videos", "stats",
                "ads", "push", "events")) {
            hosts.addProperty(name, b);
        }
        final JsonArray operators = new JsonArray();
        for (JsonObject op : objects(cat.root, "mobile_operators")) {
            operators.add(obj("id", str(op, "id"), "name", str(op, "name"), "logo", Catalogue.imageUrl(b, "logo", str(op, "id"))));
        }
        final JsonObject config = obj("hosts", hosts, "msisdn_url", b + "v1/msisdn", "license_url", b + "web/license",
                "faq_url", b + "web/faq", "feedback_url", b + "web/feedback", "get_password_url", b + "v1/users/network_password",
                "stream_ru_migration_url", b + "web/import_purchases?access_token={{access_token}}",
                "notifications_url", b + "web/notifications", "player_filters_url", b + "v1/data/player_filters",
                "mts_apps_url", b + "web/apps", "tvanywhere_url", b + "web/tvanywhere",
                "regions", cat.root.getAsJsonObject("regions"),
                "push_notifications", obj("registration", b + "v1/push/register", "content", b + "v1/push/$ID"),
                "content_access_levels", cat.root.getAsJsonArray("access_levels"),
                "timestamp", now() / 1000, "payments", obj("mobile", obj("allowed_operators", operators)));
        return Resp.ok(obj("config", config));
    }

    private JsonObject clientConfig(Req r) {
        final JsonObject out = cat.root.getAsJsonObject("client_config").deepCopy();
        out.addProperty("network_test_url_1M", r.base + "media/speedtest/1M");
        out.addProperty("network_test_url_2M", r.base + "media/speedtest/2M");
        return out;
    }

    private Resp recommendationChannels(Req r) {
        signed(r);
        final JsonArray out = new JsonArray();
        for (JsonObject ch : cat.channels.values()) {
            if (cat.isFree(ch)) {
                out.add(obj("id", str(ch, "id"), "name", str(ch, "name"), "type", "channel", "images", cat.images(r.base, ch)));
            }
        }
        return Resp.ok(obj("data", obj("recommendation_channels", out)));
    }

    private Resp contentProviders(Req r) {
        signed(r);
        final JsonArray out = new JsonArray();
        for (JsonObject p : cat.providers.values()) {
            final JsonObject o = obj("id", str(p, "id"), "name", str(p, "name"), "description", "",
                    "background_color", str(p, "background_color"), "show_studio_logo", Http.bool(p, "show_studio_logo"));
            o.add("images", arr(List.of(obj("type", "logo", "original_url", Catalogue.imageUrl(r.base, "logo", str(p, "id")),
                    "sized_url", Catalogue.imageUrl(r.base, "logo", str(p, "id")) + "{?width,height,crop}",
                    "original_width", 256, "original_height", 256))));
            out.add(o);
        }
        return Resp.ok(obj("content_providers", out));
    }

    private Resp msisdn(Req r) {
        final String hello = store.secret();
        store.helloTokens.put(hello, store.networkMsisdn);
        final User user = store.usersByPhone.get(store.networkMsisdn);
        return Resp.ok(obj("hello_token", hello, "msisdn", store.networkMsisdn,
                "region", user != null ? user.region : str(cat.root, "default_region")));
    }

    // ------------------------------------------------------------------ sign-in

    private int topLevel() {
        int top = 1;
        for (JsonObject level : objects(cat.root, "access_levels")) {
            top = Math.max(top, num(level, "access_level", 1));
        }
        return top;
    }

    private JsonObject tokenReply(Token token, String refresh) {
        final JsonObject out = obj("token_type", "bearer", "access_token", token.value, "expires_in", Store.ACCESS_TOKEN_SECONDS);
        if (refresh != null) {
            out.addProperty("refresh_token", refresh);
        }
        if (token.user != null) {
            out.add("profile", profileJson(token.profile(), new Ctx(token)));
        }
        return out;
    }

    private void seeDevice(User user, Req r) {
        final String deviceId = r.q("device_id");
        if (user == null || deviceId == null || deviceId.isEmpty()) {
            return;
        }
        Device device = null;
        for (Device d : user.devices.values()) {
            if (d.deviceId.equals(deviceId)) {
                device = d;
            }
        }
        if (device == null) {
            device = new Device(store.newId("device-"), deviceId);
            user.devices.put(device.id, device);
        }
        device.platform = r.q("platform", "android");
        device.model = r.q("model", "");
        device.vendor = r.q("vendor", "");
        device.lastSeen = now();
    }

    /** POST api_token: client_credentials, password, refresh_token and mobile_network grants. */
    private Resp token(Req r) {
        if (r.basicClient() == null) {
            return Resp.json(401, obj("error", "invalid_client", "error_description", "Basic client authorization is missing"));
        }
        final String grant = r.q("grant_type", "client_credentials");
        final String deviceId = r.q("device_id", "");
        final long now = now();
        switch (grant) {
            case "client_credentials": {
                return Resp.ok(tokenReply(store.issueAccess(null, null, deviceId, 0, now), null));
            }
            case "password": {
                final String phone = Store.normalizePhone(r.q("username"));
                final User user = phone == null ? null : store.usersByPhone.get(phone);
                final String password = r.q("password", "");
                if (user == null || user.smsCode == null || !user.smsCode.equals(password.trim())) {
                    return Resp.json(401, obj("error", "invalid_grant", "error_description", "Wrong phone number or code"));
                }
                return signIn(r, user, null, deviceId, now);
            }
            case "mobile_network": {
                final String phone = store.helloTokens.get(r.q("hello_token", ""));
                if (phone == null || phone.isEmpty()) {
                    return Resp.json(401, obj("error", "invalid_grant", "error_description", "The mobile network did not identify the phone"));
                }
                User user = store.usersByPhone.get(phone);
                if (user == null) {
                    user = store.createUser(phone, str(cat.root, "default_region"), topLevel());
                }
                return signIn(r, user, null, deviceId, now);
            }
            case "refresh_token": {
                final Grant g = store.refreshTokens.get(r.q("refresh_token", ""));
                if (g == null) {
                    return Resp.json(400, obj("error", "invalid_grant", "error_description", "Unknown refresh token"));
                }
                final String profileId = r.q("profile_id");
                if (profileId != null && !profileId.isEmpty()) {
                    if (g.user.profile(profileId) == null) {
                        return Resp.error(404, "not_found", "not_found", "Профиль не найден");
                    }
                    g.profileId = profileId;
                }
                final Profile profile = g.user.profile(g.profileId) != null ? g.user.profile(g.profileId) : g.user.defaultProfile();
                int elevated = 0;
                final int wanted = r.i("access_level", 0);
                if (wanted > profile.accessLevel) {
                    final String pin = r.q("pin");
                    if (pin == null || pin.isEmpty()) {
                        return Resp.json(400, obj("error", "pin_required", "meta", obj("error_type", "pin_required", "status", 400,
                                "user_message", "Введите PIN-код")));
                    }
                    if (!pin.equals(g.user.pin)) {
                        return Resp.json(400, obj("error", "invalid_param", "meta", obj("error_type", "invalid_param", "status", 400,
                                "user_message", "Неверный PIN-код")));
                    }
                    elevated = wanted;
                }
                seeDevice(g.user, r);
                final String device = deviceId.isEmpty() ? g.deviceId : deviceId;
                return Resp.ok(tokenReply(store.issueAccess(g.user, profile.id, device, elevated, now), r.q("refresh_token")));
            }
            default:
                return Resp.json(400, obj("error", "unsupported_grant_type"));
        }
    }

    private Resp signIn(Req r, User user, String profileId, String deviceId, long now) {
        seeDevice(user, r);
        final Profile profile = profileId != null && user.profile(profileId) != null ? user.profile(profileId) : user.defaultProfile();
        final String refresh = store.secret();
        store.refreshTokens.put(refresh, new Grant(user, profile.id, deviceId));
        return Resp.ok(tokenReply(store.issueAccess(user, profile.id, deviceId, 0, now), refresh));
    }

    /** DELETE api_token?access_token=...: logout of that session. */
    private Resp logout(Req r) {
        final Token token = store.accessTokens.remove(r.q("access_token", ""));
        if (token != null && token.user != null) {
            store.refreshTokens.values().removeIf(g -> g.user == token.user && g.deviceId.equals(token.deviceId));
        }
        return Resp.noContent();
    }

    private boolean overSmsLimit(User user, long now) {
        user.codeRequests.removeIf(t -> now - t > 600_000L);
        if (user.codeRequests.size() >= 5) {
            return true;
        }
        user.codeRequests.add(now);
        return false;
    }

    /** POST api_register msisdn=...: a new user gets an SMS code (201); a known one 422. */
    private Resp register(Req r) {
        final String phone = Store.normalizePhone(r.q("msisdn"));
        if (phone == null) {
            return Resp.error(400, "invalid_param", "invalid_param", "Неверный номер телефона");
        }
        if (store.usersByPhone.containsKey(phone)) {
            return Resp.error(422, "user_exists", "user_exists", "Пользователь уже зарегистрирован");
        }
        final User user = store.createUser(phone, str(cat.root, "default_region"), topLevel());
        user.smsCode = store.smsCode();
        user.codeRequests.add(now());
        return Resp.json(201, obj("meta", obj("status", 201, "user_message", "Код отправлен в SMS")));
    }

    /** PUT api_password_reset/{login}: a new SMS code (204); 429 past five requests in ten minutes. */
    private Resp passwordReset(Req r) {
        final String phone = Store.normalizePhone(r.var("login"));
        final User user = phone == null ? null : store.usersByPhone.get(phone);
        if (user == null) {
            return Resp.error(404, "not_found", "not_found", "Пользователь не найден");
        }
        if (overSmsLimit(user, now())) {
            return Resp.error(429, "too_many_requests", "too_many_requests", "Слишком много запросов кода");
        }
        user.smsCode = store.smsCode();
        return Resp.noContent();
    }

    /** PUT config.get_password_url: only a phone the mobile network identified gets its code back. */
    private Resp networkPassword(Req r) {
        if (store.networkMsisdn.isEmpty()) {
            return Resp.json(403, obj("meta", obj("status", 403, "error_type", "msisdn_not_detected",
                    "user_message", "Не удалось определить номер. Подключитесь к мобильной сети и повторите.")));
        }
        User user = store.usersByPhone.get(store.networkMsisdn);
        if (user == null) {
            user = store.createUser(store.networkMsisdn, str(cat.root, "default_region"), topLevel());
        }
        user.smsCode = store.smsCode();
        return Resp.ok(obj("user", obj("password", user.smsCode), "meta", obj("user_message", "Пароль получен")));
    }

    // ------------------------------------------------------------------ user and profiles

    JsonObject userJson(User u) {
        return obj("object", "user", "id", u.id, "msisdn", u.phone, "email", u.email, "username", u.phone,
                "birth_date", null, "gender", null, "parental_control", u.parentalControl, "region", u.region, "has_pin", u.pin != null);
    }

    JsonObject profileJson(Ctx ctx) {
        return profileJson(ctx.profile(), ctx);
    }

    JsonObject profileJson(Profile p, Ctx ctx) {
        if (p == null) {
            return null;
        }
        final boolean current = ctx.profile() == p;
        return obj("id", p.id, "name", p.name, "default", p.isDefault, "parental_control", p.parentalControl,
                "ui_mode", p.uiMode, "access_level", current ? ctx.accessLevel() : p.accessLevel);
    }

    private Profile profileOf(Req r) {
        final Profile p = member(r).user().profile(r.var("id"));
        if (p == null) {
            throw new Reject(Resp.notFound("profile " + r.var("id")));
        }
        return p;
    }

    private Resp updateUser(Req r) {
        final User u = member(r).user();
        final String region = r.q("region");
        if (region != null && !region.isEmpty()) {
            if (!cat.root.getAsJsonObject("regions").has(region)) {
                return Resp.error(400, "invalid_param", "invalid_param", "Неизвестный регион");
            }
            u.region = region;
        }
        if (r.q("parental_control") != null) {
            u.parentalControl = r.flag("parental_control");
        }
        return Resp.ok(obj("user", userJson(u)));
    }

    private Resp profiles(Req r) {
        final Ctx ctx = member(r);
        final JsonArray out = new JsonArray();
        ctx.user().profiles.forEach(p -> out.add(profileJson(p, ctx)));
        return Resp.ok(obj("profiles", out, "meta", obj("pagination", pagination(out.size(), 0, out.size(), out.size()))));
    }

    private Resp addProfile(Req r) {
        final Ctx ctx = member(r);
        final String name = r.q("name", "").trim();
        if (name.isEmpty()) {
            return Resp.error(400, "invalid_param", "invalid_param", "Введите имя профиля");
        }
        if (ctx.user().profiles.size() >= 5) {
            return Resp.error(403, "limit_reached", "limit_reached", "Можно создать не больше пяти профилей");
        }
        final Profile p = new Profile(store.newId("profile-"), name, false, Math.max(1, Math.min(topLevel(), r.i("access_level", 1))));
        p.uiMode = "simple".equals(r.q("ui_mode")) ? "simple" : "default";
        ctx.user().profiles.add(p);
        return Resp.json(201, obj("profile", profileJson(p, ctx)));
    }

    private Resp editProfile(Req r) {
        final Ctx ctx = member(r);
        final Profile p = profileOf(r);
        final String name = r.q("name");
        if (name != null && !name.isBlank()) {
            p.name = name.trim();
        }
        if (r.q("ui_mode") != null) {
            p.uiMode = "simple".equals(r.q("ui_mode")) ? "simple" : "default";
        }
        return Resp.ok(obj("profile", profileJson(p, ctx)));
    }

    private Resp deleteProfile(Req r) {
        final Ctx ctx = member(r);
        final Profile p = profileOf(r);
        if (p.isDefault) {
            return Resp.error(403, "forbidden", "forbidden", "Основной профиль удалить нельзя");
        }
        ctx.user().profiles.remove(p);
        store.refreshTokens.values().forEach(g -> {
            if (p.id.equals(g.profileId)) {
                g.profileId = ctx.user().defaultProfile().id;
            }
        });
        return Resp.noContent();
    }

    /** Checks the PIN of a raise, or of any change once the user has one: 400 pin_required / invalid_param as the PIN dialog expects. */
    private Resp checkPin(User u, String pin, boolean raise) {
        if (u.pin == null && !raise) {
            return null;
        }
        if (pin == null || pin.isEmpty()) {
            return Resp.json(400, obj("error", "pin_required", "meta", obj("error_type", "pin_required", "status", 400,
                    "user_message", "Введите PIN-код")));
        }
        return pin.equals(u.pin) ? null : Resp.json(400, obj("error", "invalid_param", "meta",
                obj("error_type", "invalid_param", "status", 400, "user_message", "Неверный PIN-код")));
    }

    private Resp profileAccessLevel(Req r) {
        final Ctx ctx = member(r);
        final Profile p = profileOf(r);
        final Resp denied = checkPin(ctx.user(), r.q("pin"), r.i("access_level", p.accessLevel) > p.accessLevel);
        if (denied != null) {
            return denied;
        }
        p.accessLevel = Math.max(1, Math.min(topLevel(), r.i("access_level", p.accessLevel)));
        return Resp.ok(obj("profile", profileJson(p, ctx)));
    }

    private Resp checkPassword(User u, String password) {
        return u.smsCode != null && u.smsCode.equals(password) ? null
                : Resp.error(400, "invalid_password", "invalid_param", "Неверный пароль");
    }

    private Resp profileParentalControl(Req r) {
        final Ctx ctx = member(r);
        final Profile p = profileOf(r);
        final Resp denied = checkPassword(ctx.user(), r.q("password"));
        if (denied != null) {
            return denied;
        }
        p.parentalControl = r.flag("parental_control");
        return Resp.ok(obj("profile", profileJson(p, ctx)));
    }

    private Resp parentalControl(Req r) {
        final User u = member(r).user();
        final Resp denied = checkPassword(u, r.q("password"));
        if (denied != null) {
            return denied;
        }
        u.parentalControl = r.flag("parental_control");
        return Resp.ok(obj("user", userJson(u)));
    }

    private Resp pin(Req r) {
        final User u = member(r).user();
        final String pin = r.q("pin", "");
        if (!pin.matches("\\d{4}")) {
            return Resp.json(400, obj("error", "invalid_param", "meta", obj("error_type", "invalid_param", "status", 400,
                    "user_message", "PIN-код состоит из четырёх цифр")));
        }
        // a PIN already set is changed with the account password (the SMS code), as the reset dialog asks
        if (u.pin != null && (u.smsCode == null || !u.smsCode.equals(r.q("password")))) {
            return Resp.json(400, obj("error", "invalid_param", "meta", obj("error_type", "invalid_param", "status", 400,
                    "user_message", "Неверный пароль")));
        }
        u.pin = pin;
        return Resp.noContent();
    }

    private List<JsonObject> devices(User u) {
        final List<JsonObject> out = new ArrayList<>();
        for (Device d : u.devices.values()) {
            final boolean box = d.platform != null && d.platform.toLowerCase().contains("stb");
            out.add(obj("id", d.id, "name", (d.vendor + " " + d.model).trim().isEmpty() ? "Устройство" : (d.vendor + " " + d.model).trim(),
                    "description", d.platform, "device_id", d.deviceId, "platform", d.platform, "model", d.model,
                    "available_actions", box ? arr(List.of(obj("id", "find_remote", "name", "Найти пульт"),
                            obj("id", "send_url", "name", "Отправить на ТВ"))) : new JsonArray()));
        }
        return out;
    }

    private Resp deleteDevice(Req r) {
        final User u = member(r).user();
        final Device d = u.devices.remove(r.var("id"));
        if (d == null) {
            return Resp.notFound("device " + r.var("id"));
        }
        store.refreshTokens.values().removeIf(g -> g.user == u && d.deviceId.equals(g.deviceId));
        store.accessTokens.values().removeIf(t -> t.user == u && d.deviceId.equals(t.deviceId));
        return Resp.noContent();
    }

    private Resp deviceCommand(Req r) {
        final User u = member(r).user();
        final Device d = u.devices.get(r.var("id"));
        if (d == null) {
            return Resp.notFound("device " + r.var("id"));
        }
        final String name = r.q("name", "");
        if (!name.equals("find_remote") && !name.equals("send_url")) {
            return Resp.error(422, "invalid_param", "invalid_param", "Команда не поддерживается");
        }
        return Resp.noContent();
    }

    private Resp accounts(Req r) {
        final User u = member(r).user();
        return list(r, List.of(obj("id", "account-" + u.id, "name", "Лицевой счёт", "number", u.phone, "state", "active",
                "balance", 0, "currency", "RUB")), "accounts", Function.identity(), 20);
    }

    // ------------------------------------------------------------------ favourites

    List<JsonObject> favourites(Profile p, String kind) {
        final List<JsonObject> out = new ArrayList<>();
        for (String key : p.favourites.keySet()) {
            final int colon = key.indexOf(':');
            final JsonObject item = cat.content(key.substring(colon + 1));
            if (item != null && (kind == null || kind.equals(Catalogue.kind(item)))) {
                out.add(item);
            }
        }
        return out;
    }

    private Resp favourite(Req r) {
        final Ctx ctx = member(r);
        final JsonObject item = cat.content(r.var("type"), r.var("id"));
        if (item == null) {
            return Resp.notFound(r.var("type") + " " + r.var("id"));
        }
        final String key = Catalogue.kind(item) + ":" + str(item, "id");
        final Map<String, Long> favs = ctx.profile().favourites;
        switch (r.method) {
            case "PUT", "POST" -> favs.putIfAbsent(key, now());
            case "DELETE" -> favs.remove(key);
            default -> {
                return favs.containsKey(key) ? Resp.noContent() : Resp.error(404, "not_found", "not_found", null);
            }
        }
        return Resp.noContent();
    }

    /** PUT favorites/positions {"items":[[kind,id],...]}: the listed items first, in that order. */
    private Resp favouritePositions(Req r) {
        final Profile p = member(r).profile();
        final JsonElement items = r.json == null ? null : r.json.get("items");
        if (items == null || !items.isJsonArray()) {
            return Resp.error(400, "invalid_param", "invalid_param", "items is missing");
        }
        final LinkedHashMap<String, Long> reordered = new LinkedHashMap<>();
        for (JsonElement pair : items.getAsJsonArray()) {
            if (!pair.isJsonArray() || pair.getAsJsonArray().size() < 2) {
                continue;
            }
            final JsonObject item = cat.content(pair.getAsJsonArray().get(1).getAsString());
            final String key = item == null ? null : Catalogue.kind(item) + ":" + str(item, "id");
            if (key != null && p.favourites.containsKey(key)) {
                reordered.put(key, p.favourites.get(key));
            }
        }
        p.favourites.forEach(reordered::putIfAbsent);
        p.favourites.clear();
        p.favourites.putAll(reordered);
        return Resp.noContent();
    }

    // ------------------------------------------------------------------ progress and history

    private Resp progress(Req r) {
        final Ctx ctx = signed(r);
        final JsonObject timestamps = new JsonObject();
        final JsonObject durations = new JsonObject();
        if (ctx.profile() != null) {
            final List<String> ids = r.csv("content_ids");
            for (Progress pr : ctx.profile().progress.values()) {
                if (ids.isEmpty() || ids.contains(pr.contentId)) {
                    timestamps.addProperty(pr.contentId, pr.positionMs);
                    durations.addProperty(pr.contentId, pr.durationMs);
                }
            }
        }
        return Resp.ok(obj("timestamps", timestamps, "durations", durations));
    }

    private Resp clearHistory(Req r) {
        member(r).profile().progress.clear();
        return Resp.noContent();
    }

    /** History of the profile, newest first: kind movie, episode or channel. */
    List<Progress> history(Profile p, String kind) {
        final List<Progress> out = new ArrayList<>();
        if (p != null) {
            for (Progress pr : p.progress.values()) {
                if (kind == null || kind.equals(pr.kind)) {
                    out.add(pr);
                }
            }
        }
        out.sort(Comparator.comparingLong((Progress pr) -> pr.updatedAt).reversed());
        return out;
    }

    static boolean inProgress(Progress pr) {
        return pr.positionMs > 0 && (pr.durationMs <= 0 || pr.positionMs < pr.durationMs * 95 / 100);
    }

    private Resp watched(Req r) {
        final Ctx ctx = member(r);
        final String kind = Catalogue.singular(r.var("type"));
        final List<Progress> items = new ArrayList<>();
        final List<String> sections = r.csv("filter[sections_id_in]");
        final String seriesId = r.q("filter[series_id_eq]");
        final boolean expandSeries = r.list("expand").contains("series");
        for (Progress pr : history(ctx.profile(), kind)) {
            final JsonObject item = cat.content(pr.contentId);
            if (item == null || (r.flag("in_progress") && !inProgress(pr))) {
                continue;
            }
            final JsonObject owner = cat.seriesOf(item) != null ? cat.seriesOf(item) : item;
            if (!sections.isEmpty() && strings(owner, "sections").stream().noneMatch(sections::contains)) {
                continue;
            }
            if (seriesId != null && !seriesId.isEmpty() && !seriesId.equals(str(item, "series_id"))) {
                continue;
            }
            items.add(pr);
        }
        return list(r, items, "watched", pr -> {
            final JsonObject item = cat.content(pr.contentId);
            final JsonObject rendered = "episode".equals(pr.kind) ? cat.episodeJson(r.base, item, expandSeries) : cat.contentJson(r.base, item);
            return obj("id", "watched-" + pr.contentId, "started_at", iso8601Utc(pr.startedAt),
                    "latest_video_offset", (int) (pr.positionMs / 1000), pr.kind, rendered);
        }, 20);
    }

    // ------------------------------------------------------------------ billing

    List<Subscription> subscriptions(User u) {
        store.expirePending(u, now());
        return u.subscriptions;
    }

    JsonObject subscriptionJson(String base, Subscription s) {
        final JsonObject plan = cat.plans.get(s.planId);
        return obj("id", s.id, "plan_id", s.planId, "state", s.state, "payment_method", s.method,
                "expires_at", s.expiresAt > 0 ? cat.iso(s.expiresAt) : null, "plan", plan == null ? null : cat.planJson(base, plan));
    }

    private Subscription subscriptionOf(Req r) {
        for (Subscription s : subscriptions(member(r).user())) {
            if (s.id.equals(r.var("id"))) {
                return s;
            }
        }
        throw new Reject(Resp.notFound("subscription " + r.var("id")));
    }

    /** Whether the user may play the item: free, an active subscription to one of its plans, or a valid purchase. */
    boolean entitled(User u, JsonObject item) {
        if (cat.isFree(item)) {
            return true;
        }
        if (u == null) {
            return false;
        }
        final List<String> plans = cat.planIds(item);
        for (Subscription s : subscriptions(u)) {
            if ("active".equals(s.state) && plans.contains(s.planId)) {
                return true;
            }
        }
        for (Purchase p : u.purchases) {
            if ("available".equals(p.state) && p.contentId.equals(str(item, "id"))) {
                return true;
            }
        }
        return false;
    }

    private Resp subscribe(Req r) {
        final Ctx ctx = member(r);
        final User u = ctx.user();
        final JsonObject plan = cat.plans.get(r.q("plan_id", ""));
        if (plan == null) {
            return Resp.error(404, "not_found", "not_found", "Пакет не найден");
        }
        for (Subscription s : subscriptions(u)) {
            if (s.planId.equals(str(plan, "id")) && ("active".equals(s.state) || "pending".equals(s.state))) {
                return Resp.error(422, "already_subscribed", "already_subscribed", "Пакет уже подключён или ожидает оплаты");
            }
        }
        final String cardId = r.q("card_id");
        final String operator = r.q("operator");
        final String type = str(plan, "plan_type");
        final String method = cardId != null ? "card" : operator != null ? "mobile" : type;
        final Subscription s = new Subscription(store.newId("subscription-"), str(plan, "id"), method, "pending", now());
        if (store.billingPaid) {
            s.state = "active";
            s.expiresAt = now() + ("year".equals(str(plan, "interval")) ? 365L : 30L) * Catalogue.DAY_MS;
            u.subscriptions.add(s);
            if (cardId == null && ("card".equals(type) || "cards".equals(type))) {
                u.cards.add(new Card(store.newId("card-"), "4242", "Карта ", 2030, 12));
            }
            return Resp.json(201, obj("subscription", subscriptionJson(r.base, s)));
        }
        final boolean newCard = cardId == null && operator == null && ("card".equals(type) || "cards".equals(type));
        if ("gateway".equals(type) || newCard) {
            // pay on a web page first: the page never takes the money
            return Resp.json(402, obj("error", "payment_required", "redirect_url",
                    "gateway".equals(type) ? r.base + "web/plans/" + str(plan, "id") : r.base + "web/card_payment?plan_id=" + str(plan, "id"),
                    "meta", obj("status", 402, "error_type", "payment_required", "user_message", "Требуется оплата")));
        }
        if (cardId != null && u.cards.stream().noneMatch(c -> c.id.equals(cardId))) {
            return Resp.error(404, "not_found", "not_found", "Карта не найдена");
        }
        u.subscriptions.add(s);
        return Resp.json(201, obj("subscription", subscriptionJson(r.base, s)));
    }

    private Resp unsubscribe(Req r) {
        final Subscription s = subscriptionOf(r);
        final JsonObject plan = cat.plans.get(s.planId);
        if (plan != null && "gateway".equals(str(plan, "plan_type"))) {
            return Resp.error(403, "forbidden", "forbidden", "Этот пакет отключается на сайте");
        }
        s.state = "canceled";
        return Resp.ok(obj("subscription", subscriptionJson(r.base, s)));
    }

    JsonObject purchaseJson(String base, Purchase p) {
        final JsonObject item = cat.content(p.contentId);
        return obj("id", p.id, "state", p.state, "rent_id", p.rentId, "rent", cat.rents.containsKey(p.rentId) ? Catalogue.rentJson(cat.rents.get(p.rentId)) : null,
                "content", item == null ? null : cat.contentJson(base, item), "content_type", item == null ? null : Catalogue.kind(item),
                "content_id", p.contentId, "payment_method", p.method, "created_at", p.createdAt,
                "expires_at", p.expiresAt > 0 ? p.expiresAt : null);
    }

    private Resp purchases(Req r) {
        final User u = member(r).user();
        store.expirePending(u, now());
        final String contentId = r.q("content_id");
        final String type = r.q("content_type");
        final List<Purchase> out = new ArrayList<>();
        for (Purchase p : u.purchases) {
            if ("pending".equals(p.state) && store.billingPaid) {
                // the operator's confirmation of a pending payment came (billing paid by test code only)
                p.state = "available";
                final int hours = num(cat.rents.get(p.rentId), "rental_period", 0);
                p.expiresAt = hours > 0 ? now() + hours * 3_600_000L : 0;
            }
            final JsonObject item = cat.content(p.contentId);
            if ((contentId == null || contentId.equals(p.contentId)) && (type == null || type.equals(Catalogue.kind(item)))) {
                out.add(p);
            }
        }
        return list(r, out, "purchases", p -> purchaseJson(r.base, p), 50);
    }

    private Resp purchase(Req r) {
        final User u = member(r).user();
        final String rentId = r.q("rent_id", "");
        final JsonObject rent = cat.rents.get(rentId);
        if (rent == null) {
            return Resp.error(404, "not_found", "not_found", "Предложение не найдено");
        }
        final String method = r.q("payment_method", "billing");
        if (!strings(rent, "payment_methods").contains(method)) {
            return Resp.error(422, "invalid_param", "invalid_param", "Этот способ оплаты недоступен");
        }
        final String cardId = r.q("payment_options[card_id]");
        final Purchase p = new Purchase(store.newId("purchase-"), rentId, cat.rentContent.get(rentId), method, "pending", now());
        if (store.billingPaid) {
            p.state = "available";
            final int hours = num(rent, "rental_period", 0);
            p.expiresAt = hours > 0 ? now() + hours * 3_600_000L : 0;
            u.purchases.add(p);
            return Resp.json(201, obj("purchase", purchaseJson(r.base, p)));
        }
        if ("card".equals(method) && (cardId == null || cardId.isEmpty())) {
            return Resp.json(402, obj("error", "payment_required", "redirect_url", r.base + "web/card_payment?rent_id=" + rentId,
                    "meta", obj("status", 402, "error_type", "payment_required", "user_message", "Требуется оплата")));
        }
        u.purchases.add(p);
        return Resp.json(201, obj("purchase", purchaseJson(r.base, p)));
    }

    private Resp purchaseById(Req r) {
        final User u = member(r).user();
        store.expirePending(u, now());
        for (Purchase p : u.purchases) {
            if (p.id.equals(r.var("id"))) {
                return Resp.ok(obj("purchase", purchaseJson(r.base, p)));
            }
        }
        return Resp.notFound("purchase " + r.var("id"));
    }

    private Resp cards(Req r) {
        final User u = member(r).user();
        final JsonArray out = new JsonArray();
        for (Card c : u.cards) {
            out.add(obj("id", c.id, "last_digits", c.lastDigits, "brand", c.brand, "year", c.year, "month", c.month,
                    "expires_at", java.time.LocalDate.of(c.year, c.month, 1).plusMonths(1).atStartOfDay(cat.zone).toInstant().toEpochMilli()));
        }
        return Resp.ok(obj("cards", out));
    }

    private Resp deleteCard(Req r) {
        final User u = member(r).user();
        return u.cards.removeIf(c -> c.id.equals(r.var("id"))) ? Resp.noContent() : Resp.notFound("card " + r.var("id"));
    }

    private Resp promoCode(Req r) {
        final User u = member(r).user();
        final String code = r.q("promo_code", "").trim();
        for (JsonObject promo : objects(cat.root, "promo_codes")) {
            if (str(promo, "code").equalsIgnoreCase(code)) {
                final JsonObject plan = cat.plans.get(str(promo, "plan_id"));
                final Subscription s = new Subscription(store.newId("subscription-"), str(plan, "id"), "promo",
                        store.billingPaid ? "active" : "pending", now());
                if (store.billingPaid) {
                    s.expiresAt = now() + 30 * Catalogue.DAY_MS;
                }
                u.subscriptions.add(s);
                return Resp.json(201, obj("plan", cat.planJson(r.base, plan), "subscription", subscriptionJson(r.base, s),
                        "message", store.billingPaid ? "Промокод активирован" : "Промокод принят, подключение ожидает подтверждения"));
            }
        }
        return Resp.error(404, "not_found", "not_found", "Промокод не найден или уже использован");
    }

    private Resp plans(Req r) {
        signed(r);
        final String group = r.q("filter[group_id_eq]");
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : cat.plans.values()) {
            if (group == null || group.isEmpty() || group.equals(str(p, "group_id"))) {
                out.add(p);
            }
        }
        return list(r, out, "plans", p -> cat.planJson(r.base, p), 50);
    }

    private Resp planContent(Req r) {
        signed(r);
        final String planId = r.var("id");
        if (!cat.plans.containsKey(planId)) {
            return Resp.notFound("plan " + planId);
        }
        final JsonArray channels = new JsonArray();
        final JsonArray series = new JsonArray();
        final JsonArray movies = new JsonArray();
        cat.channels.values().stream().filter(c -> cat.planIds(c).contains(planId)).forEach(c -> channels.add(cat.channelJson(r.base, c)));
        cat.series.values().stream().filter(s -> cat.planIds(s).contains(planId)).forEach(s -> series.add(cat.seriesJson(r.base, s)));
        cat.movies.values().stream().filter(m -> cat.planIds(m).contains(planId)).forEach(m -> movies.add(cat.movieJson(r.base, m)));
        return Resp.ok(obj("channels", channels, "series", series, "movies", movies));
    }

    // ------------------------------------------------------------------ content lists

    private Resp channels(Req r) {
        signed(r);
        List<JsonObject> items = new ArrayList<>(cat.channels.values());
        final String collection = r.q("collection");
        if (collection != null && !collection.isEmpty()) {
            final JsonObject col = cat.collections.get(collection);
            if (col == null) {
                return Resp.notFound("collection " + collection);
            }
            items = cat.filter(cat.collectionItems(col), "type", List.of("channel"));
        }
        items = cat.filter(items, "genre", r.csv("filter[genre]"));
        return list(r, items, "channels", c -> cat.channelJson(r.base, c), 100);
    }

    private JsonObject seriesOrThrow(Req r, String var) {
        final JsonObject s = cat.series.get(r.var(var));
        if (s == null) {
            throw new Reject(Resp.notFound("series " + r.var(var)));
        }
        return s;
    }

    private Resp seasons(Req r) {
        signed(r);
        return list(r, objects(seriesOrThrow(r, "id"), "seasons"), "seasons", s -> cat.seasonJson(r.base, s), 50);
    }

    private JsonObject seasonOrThrow(Req r) {
        final JsonObject s = seriesOrThrow(r, "sid");
        final JsonObject season = cat.seasons.get(r.var("id"));
        if (season == null || !str(s, "id").equals(str(season, "series_id"))) {
            throw new Reject(Resp.notFound("season " + r.var("id")));
        }
        return season;
    }

    private Resp season(Req r) {
        signed(r);
        return Resp.ok(obj("season", cat.seasonJson(r.base, seasonOrThrow(r))));
    }

    private Resp episodes(Req r) {
        signed(r);
        return list(r, objects(seasonOrThrow(r), "episodes"), "episodes", e -> cat.episodeJson(r.base, e, false), 50);
    }

    private Resp collections(Req r) {
        signed(r);
        final String target = r.q("includes");
        final String section = r.q("section");
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : cat.collections.values()) {
            if ((target == null || target.isEmpty() || target.equals(str(c, "target")))
                    && (section == null || section.isEmpty() || section.equals(str(c, "section")))) {
                out.add(c);
            }
        }
        return list(r, out, "collections", c -> cat.collectionJson(r.base, c), 50);
    }

    private Resp collectionItems(Req r) {
        signed(r);
        final JsonObject col = cat.collections.get(r.var("id"));
        if (col == null) {
            return Resp.notFound("collection " + r.var("id"));
        }
        return list(r, cat.collectionItems(col), "items", i -> cat.contentJson(r.base, i), 20);
    }

    private Resp search(Req r) {
        signed(r);
        final List<String> kinds = new ArrayList<>();
        r.csv("includes").forEach(t -> kinds.add(Catalogue.singular(t)));
        return list(r, cat.search(r.var("query"), kinds), "items", i -> cat.contentJson(r.base, i), 20);
    }

    private Resp banners(Req r) {
        signed(r);
        final String target = r.q("target");
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : objects(cat.root, "banners")) {
            if (target == null || target.isEmpty() || strings(b, "targets").contains(target)) {
                out.add(b);
            }
        }
        return list(r, out, "banners", b -> bannerJson(r.base, b), 20);
    }

    JsonObject bannerJson(String base, JsonObject b) {
        final String resource = str(b, "resource");
        final String target = str(b, "resource_id");
        final JsonObject data = obj(resource + "_id", target);
        if ("plan".equals(resource)) {
            data.addProperty("plan_group", str(cat.plans.get(target), "group_id"));
        }
        final JsonObject out = obj("id", str(b, "id"), "name", str(b, "name"), "description", str(b, "description"),
                "targets", arr(strings(b, "targets")),
                "actions", arr(List.of(obj("type", "open", "resource", resource, "data", data))));
        out.add("images", arr(List.of(obj("type", "banner", "original_url", Catalogue.imageUrl(base, "banner", str(b, "id")),
                "sized_url", Catalogue.imageUrl(base, "banner", str(b, "id")) + "{?width,height,crop}",
                "original_width", 1280, "original_height", 400))));
        return out;
    }

    private Resp recommendations(Req r) {
        final Ctx ctx = signed(r);
        final Set<String> seen = new HashSet<>();
        history(ctx.profile(), null).forEach(p -> seen.add(p.contentId));
        final List<String> types = r.list("type");
        final List<JsonObject> pool = new ArrayList<>();
        if (types.contains("channel")) {
            pool.addAll(cat.channels.values());
        }
        if (types.isEmpty() || types.contains("movie") || types.contains("series")) {
            pool.addAll(cat.filter(cat.videos(), "type", types.isEmpty() ? List.of("movie", "series") : types));
        }
        pool.removeIf(i -> seen.contains(str(i, "id")) || cat.accessLevel(i) > ctx.accessLevel());
        Catalogue.sort(pool, "rating");
        return list(r, pool, "recommendations", i -> cat.contentJson(r.base, i), 10);
    }

    // ------------------------------------------------------------------ playback

    private JsonObject playable(Req r) {
        final String type = r.var("type");
        final String id = r.var("id");
        final JsonObject item = "extra_videos".equals(type) ? trailerOwner(id) : cat.content(type, id);
        if (item == null || !(List.of("channel", "movie", "episode", "series").contains(Catalogue.kind(item)))) {
            throw new Reject(Resp.notFound(type + " " + id));
        }
        return item;
    }

    private JsonObject trailerOwner(String trailerId) {
        return trailerId != null && trailerId.startsWith("trailer-") ? cat.content(trailerId.substring(8)) : null;
    }

    private Resp streamTypes(Req r) {
        signed(r);
        playable(r);
        return Resp.ok(obj("stream_types", arr(List.of(obj("id", "hls", "name", "HLS", "description", "",
                "protocol", "hls", "video_codec", "h264", "audio_codec", "mp4a")))));
    }

    /** GET api_stream: the stream, or meta.error_type authentication_required / payment_required / too_many_streams. */
    private Resp stream(Req r) {
        final Ctx ctx = signed(r);
        final JsonObject item = playable(r);
        final boolean trailer = "extra_videos".equals(r.var("type"));
        if ("series".equals(Catalogue.kind(item))) {
            return Resp.error(422, "invalid_param", "invalid_param", "Выберите серию");
        }
        if (!trailer && !cat.isFree(item)) {
            if (ctx.user() == null) {
                return Resp.error(401, "authentication_required", "authentication_required", "Войдите, чтобы смотреть");
            }
            if (!entitled(ctx.user(), item)) {
                return Resp.error(402, "payment_required", "payment_required", "Подключите пакет или возьмите напрокат");
            }
        }
        final long now = now();
        final String deviceId = ctx.token() == null ? "" : ctx.token().deviceId;
        if (ctx.user() != null) {
            final Set<String> busy = new HashSet<>();
            for (WatchSession s : store.sessions.values()) {
                if (s.user == ctx.user() && !s.ended && now - s.lastBeat < 90_000L && !s.deviceId.equals(deviceId)) {
                    busy.add(s.deviceId);
                }
            }
            if (busy.size() >= MAX_STREAMS) {
                return Resp.error(403, "too_many_streams", "too_many_streams", "Достигнуто максимальное число одновременных просмотров");
            }
        }
        final String kind = trailer ? "extra_video" : Catalogue.kind(item);
        final String contentId = trailer ? r.var("id") : str(item, "id");
        final long durationMs = trailer ? 120_000L : cat.durationMs(item);
        final WatchSession session = new WatchSession(store.newId("session-"), ctx.user(),
                ctx.profile() == null ? null : ctx.profile().id, deviceId, kind, contentId, durationMs,
                r.flag("no_recent") || trailer, now);
        store.sessions.put(session.id, session);
        long resume = 0;
        if (ctx.profile() != null && !"channel".equals(kind)) {
            final Progress pr = ctx.profile().progress.get(contentId);
            resume = pr == null ? 0 : pr.positionMs;
        }
        String url = r.base + "media/" + Catalogue.plural(kind) + "/" + contentId + "/index.m3u8?session=" + session.id;
        if (r.q("start_date") != null && r.q("end_date") != null) {
            url += "&start=" + cat.parseDate(r.q("start_date"), now) + "&end=" + cat.parseDate(r.q("end_date"), now);
        }
        final String analytics = r.base + "v1/analytics?session=" + session.id;
        final JsonObject stream = obj("protocol", "hls", "url", url, "video_codec", "h264", "audio_codec", "mp4a",
                "content_encoding", "", "analytics_url", analytics, "iptv_source", "", "preroll", new JsonArray());
        final JsonObject services = obj("heartbeat", obj("href", r.base + "v1/heartbeat?session=" + session.id, "interval", 30),
                "analytics_v2", obj("url", analytics, "interval", 60, "additional_parameters", obj(
                        "user_type", ctx.user() == null ? "anonymous" : "registered", "user_id", ctx.user() == null ? null : ctx.user().id,
                        "application_id", "tv-app", "watch_session_id", session.id, "resource_type", kind, "resource_uid", contentId)),
                "timestamp", resume, "duration", durationMs);
        return Resp.ok(obj("stream", stream, "meta", obj("status", 200, "services", services)));
    }

    /** GET heartbeat href: action start|watch|end with the position; fills watch progress and history. */
    private Resp heartbeat(Req r) {
        final WatchSession s = store.sessions.get(r.q("session", ""));
        if (s == null) {
            return Resp.notFound("session");
        }
        final long now = now();
        s.lastBeat = now;
        final String action = r.q("action", "watch");
        if ("end".equals(action)) {
            s.ended = true;
        }
        if (s.user != null && !s.noRecent) {
            final Profile p = s.user.profile(s.profileId) != null ? s.user.profile(s.profileId) : s.user.defaultProfile();
            final Progress pr = p.progress.computeIfAbsent(s.contentId, id -> new Progress(s.kind, id, now));
            pr.updatedAt = now;
            try {
                if (r.q("timestamp") != null) {
                    pr.positionMs = Long.parseLong(r.q("timestamp").trim());
                }
                pr.durationMs = r.q("duration") != null ? Long.parseLong(r.q("duration").trim()) : Math.max(pr.durationMs, s.durationMs);
            } catch (NumberFormatException e) {
                return Resp.error(400, "invalid_param", "invalid_param", null);
            }
        }
        return Resp.noContent();
    }

    private Resp rents(Req r) {
        signed(r);
        final JsonObject item = cat.content(r.var("type"), r.var("id"));
        if (item == null) {
            return Resp.notFound(r.var("type") + " " + r.var("id"));
        }
        return Resp.ok(obj("rents", cat.rentsJson(item)));
    }

    private Resp paymentMessage(Req r) {
        signed(r);
        final JsonObject item = cat.content(r.var("type"), r.var("id"));
        if (item == null) {
            return Resp.notFound(r.var("type") + " " + r.var("id"));
        }
        if (cat.isFree(item)) {
            return Resp.ok(obj("payment_message", ""));
        }
        final List<String> parts = new ArrayList<>();
        for (String planId : cat.planIds(item)) {
            final JsonObject plan = cat.plans.get(planId);
            parts.add("«" + str(plan, "name") + "» за " + num(plan, "amount", 0) + " ₽ в " + ("year".equals(str(plan, "interval")) ? "год" : "месяц"));
        }
        int cheapest = Integer.MAX_VALUE;
        for (JsonObject rent : objects(item, "rents")) {
            cheapest = Math.min(cheapest, num(rent, "amount", 0));
        }
        String text = parts.isEmpty() ? "" : "Доступно в пакете " + String.join(" или ", parts);
        if (cheapest != Integer.MAX_VALUE) {
            text += (text.isEmpty() ? "Доступно" : ",") + " напрокат от " + cheapest + " ₽";
        }
        return Resp.ok(obj("payment_message", text));
    }

    private Resp extraVideos(Req r) {
        signed(r);
        final JsonObject item = cat.content(r.var("type"), r.var("id"));
        if (item == null) {
            return Resp.notFound(r.var("type") + " " + r.var("id"));
        }
        final List<JsonObject> out = new ArrayList<>();
        if (Http.bool(item, "trailer")) {
            final String id = "trailer-" + str(item, "id");
            final JsonObject trailer = obj("object", "extra_video", "id", id, "name", "Трейлер: " + str(item, "name"),
                    "description", str(item, "description"), "kind", "trailer", "duration", 120, "content_id", str(item, "id"),
                    "content_type", Catalogue.kind(item));
            trailer.add("images", cat.images(r.base, item));
            out.add(trailer);
        }
        return list(r, out, "extra_videos", Function.identity(), 20);
    }

    private Resp rating(Req r) {
        final Ctx ctx = member(r);
        final JsonObject item = cat.content(r.var("type"), r.var("id"));
        if (item == null) {
            return Resp.notFound(r.var("type") + " " + r.var("id"));
        }
        if (r.method.equals("PUT") || r.method.equals("POST")) {
            try {
                final float value = Float.parseFloat(r.q("value", "").trim());
                if (value < 0 || value > 10) {
                    throw new NumberFormatException();
                }
                ctx.profile().ratings.put(str(item, "id"), value);
            } catch (NumberFormatException e) {
                return Resp.error(400, "invalid_param", "invalid_param", "Оценка от 0 до 10");
            }
        }
        return Resp.ok(obj("value", ctx.profile().ratings.getOrDefault(str(item, "id"), 0f)));
    }

    // ------------------------------------------------------------------ EPG (loader system)

    private List<JsonObject> channelsParam(Req r) {
        final List<String> ids = r.csv("channels");
        final List<JsonObject> out = new ArrayList<>();
        if (ids.isEmpty()) {
            out.addAll(cat.channels.values());
        }
        for (String id : ids) {
            final JsonObject ch = cat.channelsByEpg.containsKey(id) ? cat.channelsByEpg.get(id) : cat.channels.get(id);
            if (ch != null) {
                out.add(ch);
            }
        }
        return out;
    }

    private Resp currentEvents(Req r) {
        final long at = cat.parseDate(r.q("date"), now());
        final List<Catalogue.Ev> out = new ArrayList<>();
        for (JsonObject ch : channelsParam(r)) {
            final Catalogue.Ev ev = cat.current(ch, at);
            if (ev != null) {
                out.add(ev);
            }
        }
        return list(r, out, "events", ev -> cat.eventJson(r.base, ev), 500);
    }

    private long from(Req r) {
        return cat.parseDate(r.q("from_date", r.q("start_date")), cat.startOfToday());
    }

    private long to(Req r, long from) {
        return cat.parseDate(r.q("to_date", r.q("stop_date")), from + Catalogue.DAY_MS);
    }

    private Resp epgEvents(Req r) {
        final long from = from(r);
        final long to = to(r, from);
        final List<Catalogue.Ev> out = new ArrayList<>();
        for (JsonObject ch : channelsParam(r)) {
            out.addAll(cat.events(ch, from, to));
        }
        return list(r, out, "events", ev -> cat.eventJson(r.base, ev), 1000);
    }

    private Resp channelEvents(Req r) {
        final String id = r.var("id");
        final JsonObject ch = cat.channelsByEpg.containsKey(id) ? cat.channelsByEpg.get(id) : cat.channels.get(id);
        if (ch == null) {
            return Resp.notFound("channel " + id);
        }
        final long from = from(r);
        return list(r, cat.events(ch, from, to(r, from)), "events", ev -> cat.eventJson(r.base, ev), 1000);
    }

    private Resp programEvents(Req r) {
        if (cat.program(r.var("id")) == null) {
            return Resp.notFound("program " + r.var("id"));
        }
        final long from = cat.parseDate(r.q("from_date", r.q("start_date")), now());
        final long to = to(r, from);
        return list(r, cat.programEvents(r.var("id"), from, to), "events", ev -> cat.eventJson(r.base, ev), 1000);
    }

    private Resp eventProgram(Req r) {
        final Catalogue.Ev ev = cat.event(r.var("id"));
        final String programId = ev != null ? ev.programId() : cat.program(r.var("id")) != null ? r.var("id") : null;
        return programId == null ? Resp.notFound("event " + r.var("id")) : Resp.ok(obj("program", cat.programJson(r.base, programId)));
    }
}
