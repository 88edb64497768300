/*
 * Stand-in for the operator's content backend: the catalogue of the replacement server. It reads
 * backend/catalogue.json (channels with a daily programme schedule, movies, series, collections,
 * plans, pages and segments, labels, banners, FAQ...) and renders it in the JSON shapes the app
 * reads. EPG events are generated from the schedule around the current day.
 */
package com.torbedor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.torbedor.backend.Http.arr;
import static com.torbedor.backend.Http.dbl;
import static com.torbedor.backend.Http.num;
import static com.torbedor.backend.Http.obj;
import static com.torbedor.backend.Http.objects;
import static com.torbedor.backend.Http.str;
import static com.torbedor.backend.Http.strings;

final class Catalogue {
    static final long DAY_MS = 86_400_000L;
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    /** ISO 8601 with a numeric offset, never "Z" (the app rewrites Z before parsing): 2026-12-17T07:00:00+03:00 */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final Collator COLLATOR = Collator.getInstance(new Locale("ru"));

    final JsonObject root;
    final ZoneId zone = ZoneId.systemDefault();
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, JsonObject> channelsByEpg = new LinkedHashMap<>();
    final Map<String, JsonObject> movies = new LinkedHashMap<>();
    final Map<String, JsonObject> series = new LinkedHashMap<>();
    final Map<String, JsonObject> seasons = new LinkedHashMap<>();
    final Map<String, JsonObject> episodes = new LinkedHashMap<>();
    final Map<String, JsonObject> collections = new LinkedHashMap<>();
    final Map<String, JsonObject> plans = new LinkedHashMap<>();
    final Map<String, JsonObject> genres = new LinkedHashMap<>();
    final Map<String, JsonObject> providers = new LinkedHashMap<>();
    final Map<String, JsonObject> pages = new LinkedHashMap<>();
    final Map<String, JsonObject> segments = new LinkedHashMap<>();
    final Map<String, String> segmentPage = new LinkedHashMap<>();
    final Map<String, JsonObject> rents = new LinkedHashMap<>();
    final Map<String, String> rentContent = new LinkedHashMap<>();
    final JsonObject programs;

    /** An EPG event generated from a channel's daily schedule. */
    record Ev(JsonObject channel, String programId, long start, long stop) {
        String id() {
            return str(channel, "epg_id") + "_" + ID_TIME.format(Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()));
        }
    }

    Catalogue() {
        try (InputStream in = Catalogue.class.getResourceAsStream("/backend/catalogue.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/catalogue.json is missing from the class path");
            }
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        programs = root.getAsJsonObject("programs");
        index("channels", channels, "channel");
        channels.values().forEach(c -> channelsByEpg.put(str(c, "epg_id"), c));
        index("movies", movies, "movie");
        index("series", series, "series");
        index("collections", collections, "collection");
        index("plans", plans, "plan");
        index("genres", genres, "genre");
        index("providers", providers, "provider");
        for (JsonObject s : series.values()) {
            for (JsonObject season : objects(s, "seasons")) {
                season.addProperty("object", "season");
                season.addProperty("series_id", str(s, "id"));
                seasons.put(str(season, "id"), season);
                for (JsonObject ep : objects(season, "episodes")) {
                    ep.addProperty("object", "episode");
                    ep.addProperty("series_id", str(s, "id"));
                    ep.addProperty("season_id", str(season, "id"));
                    ep.addProperty("season_number", num(season, "number", 1));
                    episodes.put(str(ep, "id"), ep);
                }
            }
        }
        for (JsonObject m : movies.values()) {
            for (JsonObject rent : objects(m, "rents")) {
                rents.put(str(rent, "id"), rent);
                rentContent.put(str(rent, "id"), str(m, "id"));
            }
        }
        for (JsonObject page : objects(root, "pages")) {
            pages.put(str(page, "id"), page);
            for (JsonObject seg : objects(page, "segments")) {
                segments.put(str(seg, "id"), seg);
                segmentPage.put(str(seg, "id"), str(page, "id"));
            }
        }
    }

    private void index(String key, Map<String, JsonObject> into, String kind) {
        for (JsonObject o : objects(root, key)) {
            o.addProperty("object", kind);
            into.put(str(o, "id"), o);
        }
    }

    // ------------------------------------------------------------------ lookups and rules

    /** Channel, movie, series, episode, season or collection by id. */
    JsonObject content(String id) {
        if (id == null) {
            return null;
        }
        for (Map<String, JsonObject> map : List.of(channels, movies, series, episodes, seasons, collections)) {
            final JsonObject o = map.get(id);
            if (o != null) {
                return o;
            }
        }
        return channelsByEpg.get(id);
    }

    static String kind(JsonObject item) {
        return str(item, "object");
    }

    /** Content of a plural type name as the app's URL arguments carry it (channels, movies, ...). */
    JsonObject content(String pluralType, String id) {
        final JsonObject item = content(id);
        if (item == null || pluralType == null) {
            return item;
        }
        final String kind = singular(pluralType);
        return kind.equals(kind(item)) || kind.equals("extra_video") ? item : null;
    }

    static String singular(String type) {
        return switch (type) {
            case "channels" -> "channel";
            case "movies" -> "movie";
            case "episodes" -> "episode";
            case "collections" -> "collection";
            case "events" -> "event";
            case "extra_videos" -> "extra_video";
            default -> type;
        };
    }

    static String plural(String kind) {
        return switch (kind) {
            case "channel" -> "channels";
            case "movie" -> "movies";
            case "episode" -> "episodes";
            case "collection" -> "collections";
            default -> kind;
        };
    }

    JsonObject seriesOf(JsonObject item) {
        return "episode".equals(kind(item)) || "season".equals(kind(item)) ? series.get(str(item, "series_id")) : null;
    }

    /** Free content plays without a subscription or a purchase. */
    boolean isFree(JsonObject item) {
        switch (kind(item)) {
            case "channel":
                return Http.bool(item, "free");
            case "episode":
                return Http.bool(item, "free") || isFree(seriesOf(item));
            case "movie":
            case "series":
                return Http.bool(item, "free") || (planIds(item).isEmpty() && objects(item, "rents").isEmpty());
            default:
                return true;
        }
    }

    List<String> planIds(JsonObject item) {
        final JsonObject owner = "episode".equals(kind(item)) ? seriesOf(item) : item;
        return strings(owner, "plan_ids");
    }

    int accessLevel(JsonObject item) {
        final JsonObject owner = "episode".equals(kind(item)) ? seriesOf(item) : item;
        return num(owner, "access_level", 1);
    }

    String age(JsonObject item) {
        final JsonObject owner = "episode".equals(kind(item)) ? seriesOf(item) : item;
        return str(owner, "age", "0+");
    }

    static int ageNumber(String age) {
        try {
            return Integer.parseInt(age.replace("+", "").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Duration in milliseconds (catalogue durations are minutes). */
    long durationMs(JsonObject item) {
        return num(item, "duration", 0) * 60_000L;
    }

    List<String> genreIds(JsonObject item) {
        final JsonObject owner = "episode".equals(kind(item)) ? seriesOf(item) : item;
        return strings(owner, "genres");
    }

    /** Movies and series, in catalogue order. */
    List<JsonObject> videos() {
        final List<JsonObject> out = new ArrayList<>(movies.values());
        out.addAll(series.values());
        return out;
    }

    List<JsonObject> collectionItems(JsonObject collection) {
        final List<JsonObject> out = new ArrayList<>();
        for (String id : strings(collection, "items")) {
            final JsonObject item = content(id);
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    /** Items whose name, original name, description or people match all words of the text. */
    List<JsonObject> search(String text, List<String> kinds) {
        final List<JsonObject> out = new ArrayList<>();
        final String[] words = text == null ? new String[0] : text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        final List<JsonObject> pool = new ArrayList<>(channels.values());
        pool.addAll(videos());
        pool.addAll(episodes.values());
        pool.addAll(collections.values());
        for (JsonObject item : pool) {
            if (!kinds.isEmpty() && !kinds.contains(kind(item))) {
                continue;
            }
            final String hay = (str(item, "name", "") + " " + str(item, "original_name", "") + " " + str(item, "description", "")
                    + " " + strings(item, "actors") + " " + strings(item, "directors")).toLowerCase(Locale.ROOT);
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String word : words) {
                all &= hay.contains(word);
            }
            if (all) {
                out.add(item);
            }
        }
        return out;
    }

    /** Sorts by one of: popular, new, rating, name, year, number (channels). Unknown keys keep the order. */
    static void sort(List<JsonObject> items, String key) {
        if (key == null) {
            return;
        }
        final boolean desc = key.startsWith("-");
        final Comparator<JsonObject> cmp = switch (desc ? key.substring(1) : key) {
            case "popular", "popularity" -> Comparator.comparingDouble((JsonObject o) -> -dbl(o, "popularity"));
            case "new" -> Comparator.comparing((JsonObject o) -> !Http.bool(o, "new")).thenComparingInt(o -> -num(o, "year", 0));
            case "rating" -> Comparator.comparingDouble((JsonObject o) -> -dbl(o, "rating"));
            case "name" -> Comparator.comparing((JsonObject o) -> str(o, "name", ""), COLLATOR);
            case "year" -> Comparator.comparingInt((JsonObject o) -> -num(o, "year", 0));
            case "number" -> Comparator.comparingInt((JsonObject o) -> num(o, "number", 0));
            default -> null;
        };
        if (cmp != null) {
            items.sort(desc ? cmp.reversed() : cmp);
        }
    }

    /** Keeps the items that pass a filter: genre, year, free, type (values are alternatives). */
    List<JsonObject> filter(List<JsonObject> items, String filterId, List<String> values) {
        if (values.isEmpty()) {
            return items;
        }
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            final boolean keep = switch (filterId) {
                case "genre", "genres" -> genreIds(item).stream().anyMatch(values::contains);
                case "year" -> values.contains(String.valueOf(num(item, "year", 0)));
                case "free" -> values.contains(String.valueOf(isFree(item)));
                case "type", "object" -> values.contains(kind(item)) || values.contains(plural(kind(item)));
                case "section", "sections" -> strings(item, "sections").stream().anyMatch(values::contains);
                default -> true;
            };
            if (keep) {
                out.add(item);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ images

    private static final Map<String, int[]> IMAGE_SIZES = Map.of(
            "poster", new int[]{400, 600}, "logo", new int[]{256, 256}, "logo_gs", new int[]{256, 256},
            "preview", new int[]{640, 360}, "screenshot", new int[]{640, 360}, "thumbnail", new int[]{320, 180},
            "background", new int[]{1280, 720}, "banner", new int[]{1280, 400}, "icon", new int[]{64, 64});

    static String imageUrl(String base, String kind, String id) {
        return base + "img/" + kind + "/" + id + ".png";
    }

    private static List<String> imageKinds(String objectKind) {
        return switch (objectKind) {
            case "channel" -> List.of("logo", "logo_gs", "preview");
            case "movie", "series" -> List.of("poster", "screenshot", "background", "banner");
            case "episode" -> List.of("screenshot", "poster");
            case "collection", "season" -> List.of("poster", "preview");
            case "program" -> List.of("preview");
            default -> List.of("poster");
        };
    }

    /** Images in the loader system's shape (cattani.data.Image). */
    JsonArray images(String base, JsonObject item) {
        final JsonArray out = new JsonArray();
        final String kind = kind(item);
        for (String type : imageKinds(kind)) {
            final int[] size = IMAGE_SIZES.getOrDefault(type, new int[]{320, 180});
            final String url = imageUrl(base, type, str(item, "id"));
            out.add(obj("type", type, "original_url", url, "sized_url", url + "{?width,height,crop}",
                    "original_width", size[0], "original_height", size[1],
                    "refresh_rate", "preview".equals(type) && "channel".equals(kind) ? 60 : 0));
        }
        return out;
    }

    /** Images in the JSON:API shape (ImageDto). */
    JsonArray imageDtos(String base, String objectKind, String id) {
        final JsonArray out = new JsonArray();
        for (String type : imageKinds(objectKind)) {
            final int[] size = IMAGE_SIZES.getOrDefault(type, new int[]{320, 180});
            out.add(imageDto(base, type, id, size[0], size[1], "preview".equals(type) && "channel".equals(objectKind) ? 60 : null));
        }
        return out;
    }

    static JsonObject imageDto(String base, String type, String id, int width, int height, Integer refresh) {
        return obj("type", "image", "kind", type, "url", imageUrl(base, type, id) + "{?width,height,crop}",
                "width", width, "height", height, "refresh_interval", refresh);
    }

    // ------------------------------------------------------------------ loader-system renderers

    private JsonArray named(List<String> names, String prefix) {
        final JsonArray out = new JsonArray();
        for (String name : names) {
            out.add(obj("id", prefix + Math.abs(name.hashCode()), "name", name));
        }
        return out;
    }

    JsonArray genresJson(JsonObject item) {
        final JsonArray out = new JsonArray();
        for (String id : genreIds(item)) {
            final JsonObject g = genres.get(id);
            out.add(obj("id", id, "name", g == null ? id : str(g, "name")));
        }
        return out;
    }

    private void base(JsonObject out, String base, JsonObject item) {
        out.addProperty("object", kind(item));
        out.addProperty("id", str(item, "id"));
        out.addProperty("name", str(item, "name", ""));
        out.addProperty("description", str(item, "description", ""));
        out.add("images", images(base, item));
        out.addProperty("age_restriction", age(item));
        out.addProperty("access_level", accessLevel(item));
        out.addProperty("video_quality", str(item, "quality", "hd"));
        out.addProperty("audio_quality", "stereo");
        out.addProperty("web_url", base + "web/" + plural(kind(item)) + "/" + str(item, "id"));
    }

    private void rated(JsonObject out, String base, JsonObject item) {
        base(out, base, item);
        final double rating = dbl(item, "rating");
        final int votes = num(item, "votes", 0);
        // the catalogue's rating is out of 10; "rate" is the average of the app's five-star bar
        out.add("rating", obj("rate", rating / 2, "total_votes", votes, "value", rating, "votes", votes));
        // episodes carry their season's year
        final String year = String.valueOf(num(item, "year", num(seasons.get(str(item, "season_id")), "year", 0)));
        final List<String> planNames = new ArrayList<>();
        planIds(item).forEach(id -> planNames.add(str(plans.get(id), "name", id)));
        final JsonArray metaGenres = new JsonArray();
        genresJson(item).forEach(g -> metaGenres.add(obj("genre_id", str(g.getAsJsonObject(), "id"), "title", str(g.getAsJsonObject(), "name"))));
        final int minutes = num(item, "duration", num(item, "runtime", 0));
        out.add("metadata", obj("rating", rating, "popularity", dbl(item, "popularity"), "taken_off", false,
                "is_russian", strings(item, "countries").contains("Россия"), "year", year,
                "title_ru", str(item, "name", ""), "title_en", str(item, "original_name", ""), "duration", minutes,
                "votes", votes, "actors", named(strings(item, "actors"), "person-"),
                "directors", named(strings(item, "directors"), "person-"), "genres", metaGenres,
                "countries", named(strings(item, "countries"), "country-"),
                "studios", named(provider(item) == null ? List.of() : List.of(str(provider(item), "name")), "studio-"),
                "age_rating", age(item), "decsription", str(item, "description", ""),
                "duration_text", minutes > 0 ? minutes + " мин." : "", "in_subscriptions", planNames));
        final JsonObject provider = provider(item);
        out.addProperty("content_provider_id", provider == null ? null : str(provider, "id"));
        out.addProperty("original_name", str(item, "original_name", ""));
        out.addProperty("year", year);
        if (provider != null) {
            final JsonObject studio = obj("id", str(provider, "id"), "name", str(provider, "name"), "original_name", str(provider, "name"));
            studio.add("images", arr(List.of(obj("type", "logo", "original_url", imageUrl(base, "logo", str(provider, "id")),
                    "sized_url", imageUrl(base, "logo", str(provider, "id")) + "{?width,height,crop}",
                    "original_width", 256, "original_height", 256))));
            out.add("studio", studio);
        }
        out.add("genres", genresJson(item));
        out.addProperty("new", Http.bool(item, "new"));
    }

    JsonObject provider(JsonObject item) {
        final JsonObject owner = "episode".equals(kind(item)) ? seriesOf(item) : item;
        return providers.get(str(owner, "provider", ""));
    }

    JsonArray rentsJson(JsonObject item) {
        final JsonArray out = new JsonArray();
        objects(item, "rents").forEach(r -> out.add(rentJson(r)));
        return out;
    }

    /** The catalogue holds prices in roubles; the app reads amounts in minor units (kopecks). */
    static JsonObject rentJson(JsonObject rent) {
        final JsonObject out = rent.deepCopy();
        out.addProperty("amount", num(rent, "amount", 0) * 100);
        return out;
    }

    JsonObject channelJson(String base, JsonObject ch) {
        final JsonObject out = new JsonObject();
        base(out, base, ch);
        out.add("language", obj("iso2", "ru", "name", "Русский"));
        out.add("rating", obj("rate", 0, "total_votes", 0, "value", 0, "votes", 0));
        out.add("plan_ids", arr(planIds(ch)));
        out.addProperty("catchup_period", num(ch, "catchup_period", 0));
        out.add("rents", new JsonArray());
        out.addProperty("epg_id", str(ch, "epg_id"));
        out.addProperty("free", isFree(ch));
        out.addProperty("remote_button_id", String.valueOf(num(ch, "number", 0)));
        out.addProperty("number", num(ch, "number", 0));
        out.add("sections", arr(List.of("channels")));
        out.addProperty("new", Http.bool(ch, "new"));
        out.add("genres", genresJson(ch));
        return out;
    }

    JsonObject movieJson(String base, JsonObject m) {
        final JsonObject out = new JsonObject();
        rated(out, base, m);
        out.addProperty("title", str(m, "name"));
        out.add("plan_ids", arr(planIds(m)));
        out.add("sections", arr(strings(m, "sections")));
        out.add("rents", rentsJson(m));
        out.addProperty("duration", num(m, "duration", 0) * 60);
        out.addProperty("free", isFree(m));
        return out;
    }

    JsonObject seriesJson(String base, JsonObject s) {
        final JsonObject out = new JsonObject();
        rated(out, base, s);
        out.addProperty("runtime", num(s, "runtime", 0));
        out.add("plan_ids", arr(planIds(s)));
        out.add("sections", arr(strings(s, "sections")));
        out.addProperty("free", isFree(s));
        out.addProperty("seasons_count", objects(s, "seasons").size());
        return out;
    }

    JsonObject seasonJson(String base, JsonObject season) {
        final JsonObject s = series.get(str(season, "series_id"));
        final int number = num(season, "number", 1);
        final JsonObject out = obj("object", "season", "id", str(season, "id"), "series_id", str(s, "id"),
                "number", number, "name", number + " сезон", "description", str(s, "description", ""),
                "year", String.valueOf(num(season, "year", 0)), "episodes_count", objects(season, "episodes").size(),
                "web_url", base + "web/series/" + str(s, "id") + "?season=" + str(season, "id"));
        out.add("images", images(base, season));
        return out;
    }

    JsonObject episodeJson(String base, JsonObject ep, boolean withSeries) {
        final JsonObject s = seriesOf(ep);
        final JsonObject out = new JsonObject();
        rated(out, base, ep);
        out.addProperty("name", str(ep, "name"));
        out.addProperty("description", str(s, "description", ""));
        out.addProperty("number", num(ep, "number", 1));
        out.addProperty("series_id", str(ep, "series_id"));
        out.addProperty("season_id", str(ep, "season_id"));
        out.add("sections", arr(strings(s, "sections")));
        out.addProperty("free", isFree(ep));
        out.addProperty("duration", num(ep, "duration", 0) * 60);
        out.addProperty("available_since", LocalDate.of(num(s, "year", 2020), 1, 1).atStartOfDay(zone).toInstant().toEpochMilli());
        out.addProperty("published_at", iso(LocalDate.of(num(s, "year", 2020), 1, 1).atStartOfDay(zone).toInstant().toEpochMilli()));
        out.add("season", seasonJson(base, seasons.get(str(ep, "season_id"))));
        if (withSeries) {
            out.add("series", seriesJson(base, s));
        }
        return out;
    }

    JsonObject collectionJson(String base, JsonObject col) {
        final JsonObject out = obj("object", "collection", "id", str(col, "id"), "name", str(col, "name"),
                "description", str(col, "description", ""), "age_restriction", "0+", "access_level", 1,
                "content_provider_id", null, "target", str(col, "target"), "section", str(col, "section"),
                "items_count", strings(col, "items").size());
        out.add("images", images(base, col));
        return out;
    }

    /** Any content item in its loader-system shape (with the "object" discriminator). */
    JsonObject contentJson(String base, JsonObject item) {
        return switch (kind(item)) {
            case "channel" -> channelJson(base, item);
            case "movie" -> movieJson(base, item);
            case "series" -> seriesJson(base, item);
            case "episode" -> episodeJson(base, item, true);
            case "season" -> seasonJson(base, item);
            default -> collectionJson(base, item);
        };
    }

    JsonObject planJson(String base, JsonObject plan) {
        final JsonObject options = new JsonObject();
        if (Http.bool(plan, "gateway")) {
            options.addProperty("url", base + "web/plans/" + str(plan, "id"));
        }
        final String type = str(plan, "plan_type");
        return obj("id", str(plan, "id"), "name", str(plan, "name"), "description", str(plan, "description", ""),
                "amount", num(plan, "amount", 0) * 100, "currency", str(plan, "currency", "RUB"), "plan_type", type,
                "interval", str(plan, "interval", "month"), "interval_count", num(plan, "interval_count", 1),
                "subscribable", true, "unsubscribable", !"gateway".equals(type), "group_id", str(plan, "group_id"),
                "options", options, "plan_type_description", switch (type) {
                    case "mobile" -> "Оплата со счёта мобильного телефона";
                    case "card", "cards" -> "Оплата банковской картой";
                    case "gateway" -> "Оплата на сайте";
                    default -> "Оплата со счёта услуг";
                });
    }

    // ------------------------------------------------------------------ EPG

    /** Events of a channel overlapping [from, to), generated from its schedule, within 14 days of today. */
    List<Ev> events(JsonObject channel, long from, long to) {
        final List<Ev> out = new ArrayList<>();
        final long now = System.currentTimeMillis();
        from = Math.max(from, now - 14 * DAY_MS);
        to = Math.min(to, now + 15 * DAY_MS);
        if (channel == null || to <= from) {
            return out;
        }
        LocalDate day = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1);
        final LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            for (JsonElement slot : channel.getAsJsonArray("schedule")) {
                final JsonArray s = slot.getAsJsonArray();
                final long start = day.atTime(LocalTime.parse(s.get(0).getAsString())).atZone(zone).toInstant().toEpochMilli();
                final long stop = start + s.get(1).getAsLong() * 60_000L;
                if (stop > from && start < to) {
                    out.add(new Ev(channel, s.get(2).getAsString(), start, stop));
                }
            }
        }
        return out;
    }

    Ev current(JsonObject channel, long at) {
        for (Ev ev : events(channel, at, at + 1)) {
            if (ev.start <= at && at < ev.stop) {
                return ev;
            }
        }
        return null;
    }

    /** The event named by an id of the form epgId_yyyyMMddHHmm. */
    Ev event(String id) {
        final int sep = id == null ? -1 : id.lastIndexOf('_');
        if (sep < 0) {
            return null;
        }
        final JsonObject channel = channelsByEpg.get(id.substring(0, sep));
        try {
            final long start = LocalDateTime.parse(id.substring(sep + 1), ID_TIME).atZone(zone).toInstant().toEpochMilli();
            for (Ev ev : events(channel, start, start + 1)) {
                if (ev.start == start) {
                    return ev;
                }
            }
        } catch (DateTimeParseException e) {
            return null;
        }
        return null;
    }

    /** Events of one programme on all channels in [from, to). */
    List<Ev> programEvents(String programId, long from, long to) {
        final List<Ev> out = new ArrayList<>();
        for (JsonObject channel : channels.values()) {
            for (Ev ev : events(channel, from, to)) {
                if (ev.programId.equals(programId)) {
                    out.add(ev);
                }
            }
        }
        out.sort(Comparator.comparingLong(Ev::start));
        return out;
    }

    JsonObject program(String id) {
        return programs.has(id) ? programs.getAsJsonObject(id) : null;
    }

    private String subtitle(Ev ev) {
        final JsonObject p = program(ev.programId);
        return "news".equals(str(p, "program_type")) ? "Выпуск от " + DateTimeFormatter.ofPattern("dd.MM HH:mm")
                .format(Instant.ofEpochMilli(ev.start).atZone(zone)) : "";
    }

    private JsonArray persons(JsonObject program) {
        final JsonArray out = new JsonArray();
        objects(program, "persons").forEach(p -> out.add(p.deepCopy()));
        return out;
    }

    /** An event in the loader system's shape (tv5.data.Event). */
    JsonObject eventJson(String base, Ev ev) {
        final JsonObject p = program(ev.programId);
        final String image = imageUrl(base, "preview", ev.programId);
        return obj("id", ev.id(), "channel_id", str(ev.channel, "epg_id"), "program_id", ev.programId,
                "title", str(p, "title", ""), "subtitle", subtitle(ev), "description", str(p, "description", ""),
                "episode_num", "", "season_num", "", "program_type", str(p, "program_type", ""),
                "images", arr(List.of(obj("original_url", image, "sized_url", image + "{?width,height,crop}"))),
                "persons", persons(p), "start_date", iso(ev.start), "stop_date", iso(ev.stop));
    }

    /** An event as a JSON:API resource (EventDto). */
    JsonObject eventResource(String base, Ev ev) {
        final JsonObject p = program(ev.programId);
        return obj("type", "event", "id", ev.id(),
                "attributes", obj("title", str(p, "title", ""), "subtitle", subtitle(ev), "description", str(p, "description", ""),
                        "images", arr(List.of(imageDto(base, "preview", ev.programId, 640, 360, null))),
                        "program_type", str(p, "program_type", ""), "start_date", iso(ev.start), "stop_date", iso(ev.stop)),
                "relationships", obj("channel", obj("data", obj("type", "channel", "id", str(ev.channel, "epg_id"))),
                        "program", obj("data", obj("type", "program", "id", ev.programId))));
    }

    private JsonArray programGenres(JsonObject p) {
        final JsonArray out = new JsonArray();
        for (String id : strings(p, "genres")) {
            out.add(obj("id", id, "name", str(genres.get(id), "name", id)));
        }
        return out;
    }

    private JsonArray countries(JsonObject p) {
        final JsonArray out = new JsonArray();
        strings(p, "countries").forEach(c -> out.add(obj("name", c)));
        return out;
    }

    /** A programme in the loader system's shape (cattani.data.Program). */
    JsonObject programJson(String base, String id) {
        final JsonObject p = program(id);
        return obj("id", id, "title", str(p, "title", ""), "name", str(p, "title", ""), "description", str(p, "description", ""),
                "program_type", str(p, "program_type", ""), "images", arr(List.of(obj("type", "preview",
                        "original_url", imageUrl(base, "preview", id), "sized_url", imageUrl(base, "preview", id) + "{?width,height,crop}"))),
                "genres", programGenres(p), "countries", countries(p), "persons", persons(p),
                "age_restriction", ageNumber(str(p, "age", "0+")));
    }

    /** A programme as a JSON:API resource (ProgramDto, typed "event"). */
    JsonObject programResource(String base, String id) {
        final JsonObject p = program(id);
        return obj("type", "event", "id", id, "attributes", obj("title", str(p, "title", ""),
                "description", str(p, "description", ""), "images", arr(List.of(imageDto(base, "preview", id, 640, 360, null))),
                "genres", programGenres(p), "production_countries", countries(p), "persons", persons(p),
                "age_restriction", ageNumber(str(p, "age", "0+"))));
    }

    // ------------------------------------------------------------------ dates

    String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms).atZone(zone));
    }

    /** Lenient date parameter: ISO date-time (offset, Z or local), date only, epoch seconds or milliseconds. */
    long parseDate(String text, long fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        final String t = text.trim().replace(' ', 'T');
        try {
            if (t.matches("-?\\d+")) {
                final long n = Long.parseLong(t);
                return n < 100_000_000_000L ? n * 1000 : n;
            }
            if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return LocalDate.parse(t).atStartOfDay(zone).toInstant().toEpochMilli();
            }
            final String fixed = t.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2");
            try {
                return OffsetDateTime.parse(fixed).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                return LocalDateTime.parse(fixed).atZone(zone).toInstant().toEpochMilli();
            }
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    long startOfToday() {
        return ZonedDateTime.now(zone).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
    }
}
