/*
 * Stand-in for the operator's content backend: the JSON:API calls the app makes through Retrofit
 * (tv5.cattani.api: pages, segments with items, segment metadata with filters and sorts, labels,
 * search, content, watch progress, favourites order and removal) and the EPG v3 calls on
 * config.hosts.epg (events, current events, programmes).
 */
package com.torbedor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbedor.backend.ClientApi.Ctx;
import com.torbedor.backend.Http.Req;
import com.torbedor.backend.Http.Resp;
import com.torbedor.backend.Http.Router;
import com.torbedor.backend.Store.Profile;
import com.torbedor.backend.Store.Progress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.torbedor.backend.Http.arr;
import static com.torbedor.backend.Http.num;
import static com.torbedor.backend.Http.obj;
import static com.torbedor.backend.Http.objects;
import static com.torbedor.backend.Http.str;
import static com.torbedor.backend.Http.strings;

/**
 * Registers the v2 content and v3 EPG handlers on a Router and answers them from the in-memory
 * Catalogue, with ClientApi supplying the caller context, profile, watch history and favourites.
 * Segment items start from sourceItems, chosen by the segment's source type; each filter[...]
 * query parameter then narrows them, one sort orders them, and references slices a page and adds a
 * deduplicated included list. segmentMetadata builds its genre and year values from the same
 * source items before any filter is applied. List responses go through document, which writes
 * meta.pagination only when one is passed.
 */
final class ContentApi {
    private static final Map<String, String> SORT_NAMES = Map.of("popular", "По популярности", "new", "Сначала новые",
            "rating", "По рейтингу", "name", "По названию", "year", "По году", "number", "По номеру",
            "position", "В моём порядке", "added", "Недавно добавленные");

    private final Catalogue cat;
    private final ClientApi client;

    ContentApi(Catalogue cat, ClientApi client) {
        this.cat = cat;
        this.client = client;
    }

    void routes(Router router) {
        router.add("GET", "/v2/pages", this::pages);
        router.add("GET", "/v2/pages/{id}/segments", this::pageSegments);
        router.add("GET", "/v2/labels", this::labels);
        router.add("GET", "/v2/search", this::search);
        router.add("GET", "/v2/content/{id}", this::content);
        router.add("GET", "/v2/segments/{id}", this::segment);
        router.add("GET", "/v2/segments/{id}/items", this::segmentItems);
        router.add("GET", "/v2/segments/{id}/metadata", this::segmentMetadata);
        router.add("POST", "/v2/user/watch_progress", this::watchProgress);
        router.add("DELETE", "/v2/user/favorites/{id}", this::removeFavourite);
        router.add("GET", "/v3/events", this::events);
        router.add("GET", "/v3/events/current", this::currentEvents);
        router.add("GET", "/v3/programs/{id}", this::program);
        router.add("GET", "/v3/programs/{id}/events", this::programEvents);
    }

    // ------------------------------------------------------------------ documents

    private static Resp document(List<JsonObject> data, List<JsonObject> included, JsonObject pagination) {
        final JsonObject doc = obj("data", arr(data));
        if (included != null && !included.isEmpty()) {
            doc.add("included", arr(included));
        }
        doc.add("meta", pagination == null ? new JsonObject() : obj("pagination", pagination));
        return Resp.ok(doc);
    }

    private static <T> List<T> page(List<T> all, int offset, int limit) {
        return all.subList(Math.min(all.size(), offset), Math.min(all.size(), offset + limit));
    }

    private static JsonObject pagination(int limit, int offset, int count, int total) {
        return obj("limit", limit, "offset", offset, "count", count, "total", total);
    }

    // ------------------------------------------------------------------ pages and segments

    private Resp pages(Req r) {
        client.signed(r);
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject page : cat.pages.values()) {
            final String template = str(page, "web_url_template", "");
            out.add(obj("type", "page", "id", str(page, "id"), "attributes", obj("name", str(page, "name"),
                    "kind", str(page, "kind"), "web_url_template", template.isEmpty() ? "" : r.base + template,
                    "images", arr(List.of(Catalogue.imageDto(r.base, "icon", str(page, "id"), 64, 64, null))))));
        }
        return document(out, null, pagination(out.size(), 0, out.size(), out.size()));
    }

    private JsonObject segmentResource(Req r, JsonObject seg) {
        final JsonObject attributes = obj("name", str(seg, "name", ""), "layout", str(seg, "layout", "horizontal_preview"),
                "images", arr(List.of(Catalogue.imageDto(r.base, "poster", str(seg, "id"), 400, 600, null),
                        Catalogue.imageDto(r.base, "background", str(seg, "id"), 1280, 720, null))),
                "style", seg.has("style") ? seg.get("style") : null, "link", "");
        if (seg.has("refresh_interval")) {
            attributes.add("refresh_interval", seg.get("refresh_interval"));
        }
        return obj("type", "segment", "id", str(seg, "id"), "attributes", attributes);
    }

    private Resp pageSegments(Req r) {
        client.signed(r);
        final JsonObject page = cat.pages.get(r.var("id"));
        if (page == null) {
            return Resp.notFound("page " + r.var("id"));
        }
        final List<JsonObject> all = objects(page, "segments");
        final int offset = Math.max(0, r.i("offset", 0));
        final int limit = Math.max(1, r.i("limit", 20));
        final List<JsonObject> out = new ArrayList<>();
        page(all, offset, limit).forEach(seg -> out.add(segmentResource(r, seg)));
        return document(out, null, pagination(limit, offset, out.size(), all.size()));
    }

    private JsonObject segmentOrThrow(Req r) {
        final JsonObject seg = cat.segments.get(r.var("id"));
        if (seg == null) {
            throw new ClientApi.Reject(Resp.notFound("segment " + r.var("id")));
        }
        return seg;
    }

    private Resp segment(Req r) {
        client.signed(r);
        return Resp.ok(obj("data", segmentResource(r, segmentOrThrow(r))));
    }

    /** The items a segment's source yields for the caller, before filters and sorts. */
    private List<JsonObject> sourceItems(JsonObject seg, Ctx ctx) {
        final JsonObject source = seg.getAsJsonObject("source");
        final List<JsonObject> out = new ArrayList<>();
        switch (str(source, "type", "")) {
            case "channels" -> {
                out.addAll(cat.channels.values());
                Catalogue.sort(out, "number");
            }
            case "movies" -> {
                out.addAll(cat.movies.values());
                if (Http.bool(source, "new")) {
                    out.removeIf(m -> !Http.bool(m, "new"));
                }
            }
            case "series" -> out.addAll(cat.series.values());
            case "section" -> out.addAll(cat.filter(cat.videos(), "section", List.of(str(source, "section"))));
            case "free" -> out.addAll(cat.filter(cat.videos(), "free", List.of("true")));
            case "collection" -> out.addAll(cat.collectionItems(cat.collections.get(str(source, "id"))));
            case "banners" -> {
                for (JsonObject b : objects(cat.root, "banners")) {
                    final JsonObject target = cat.content(str(b, "resource_id"));
                    if (strings(b, "targets").contains(str(source, "target")) && target != null) {
                        out.add(target);
                    }
                }
            }
            case "continue" -> {
                for (Progress pr : client.history(ctx.profile(), null)) {
                    final JsonObject item = cat.content(pr.contentId);
                    if (item != null && !"channel".equals(pr.kind) && ClientApi.inProgress(pr)) {
                        out.add(item);
                    }
                }
            }
            case "favorites" -> {
                if (ctx.profile() != null) {
                    out.addAll(client.favourites(ctx.profile(), null));
                }
            }
            default -> {
            }
        }
        return out;
    }

    private List<String> labelIds(JsonObject item) {
        final List<String> out = new ArrayList<>();
        for (JsonObject label : objects(cat.root, "labels")) {
            final String rule = str(label, "rule", "");
            final JsonObject provider = cat.provider(item);
            final boolean on = switch (rule) {
                case "new" -> Http.bool(item, "new");
                case "free" -> cat.isFree(item);
                case "hd" -> "hd".equals(str(item, "quality"));
                default -> rule.startsWith("provider:") && provider != null && rule.substring(9).equals(str(provider, "id"));
            };
            if (on) {
                out.add(str(label, "id"));
            }
        }
        return out;
    }

    private JsonObject reference(Req r, JsonObject item, String layout) {
        final String kind = Catalogue.kind(item);
        final String id = str(item, "id");
        final JsonArray images = cat.imageDtos(r.base, kind, id);
        images.add(Catalogue.imageDto(r.base, "thumbnail", id, 320, 180, null));
        if (("banners".equals(layout) || "horizontal_banners".equals(layout)) && "channel".equals(kind)) {
            images.add(Catalogue.imageDto(r.base, "banner", id, 1280, 400, null));
        }
        final JsonObject epgMeta = obj("epg_id", "channel".equals(kind) ? str(item, "epg_id") : null);
        final String summary = "episode".equals(kind)
                ? str(cat.seriesOf(item), "name") + ", " + num(item, "season_number", 1) + " сезон, " + num(item, "number", 1) + " серия"
                : str(item, "description", "");
        return obj("type", "reference", "id", id,
                "attributes", obj("name", str(item, "name", ""), "summary", summary, "link", "", "labels", arr(labelIds(item)),
                        "images", images, "meta", epgMeta, "access_level", cat.accessLevel(item),
                        "age_restriction", Catalogue.ageNumber(cat.age(item))),
                "relationships", obj("reference", obj("data", obj("type", kind, "id", id))),
                "meta", epgMeta);
    }

    private static JsonObject included(JsonObject item) {
        return obj("type", Catalogue.kind(item), "id", str(item, "id"), "attributes", obj("name", str(item, "name", "")));
    }

    private Resp references(Req r, List<JsonObject> all, int offset, int limit, String layout) {
        final List<JsonObject> data = new ArrayList<>();
        final Map<String, JsonObject> included = new LinkedHashMap<>();
        for (JsonObject item : page(all, offset, limit)) {
            data.add(reference(r, item, layout));
            included.putIfAbsent(Catalogue.kind(item) + ":" + str(item, "id"), included(item));
        }
        return document(data, new ArrayList<>(included.values()), pagination(limit, offset, data.size(), all.size()));
    }

    private Resp segmentItems(Req r) {
        final Ctx ctx = client.signed(r);
        final JsonObject seg = segmentOrThrow(r);
        List<JsonObject> items = sourceItems(seg, ctx);
        for (Map.Entry<String, List<String>> param : r.query.entrySet()) {
            final String name = param.getKey();
            if (name.startsWith("filter[") && name.endsWith("]")) {
                items = cat.filter(items, name.substring(7, name.length() - 1), r.csv(name));
            }
        }
        final List<String> sorts = strings(seg, "sorts");
        final String sort = r.q("sort", sorts.isEmpty() ? null : sorts.get(0));
        if ("added".equals(sort) && ctx.profile() != null) {
            final Map<String, Long> favs = ctx.profile().favourites;
            items.sort(Comparator.comparingLong((JsonObject i) -> -favs.getOrDefault(Catalogue.kind(i) + ":" + str(i, "id"), 0L)));
        } else {
            Catalogue.sort(items, sort);
        }
        return references(r, items, Math.max(0, r.i("offset", 0)), Math.max(1, r.i("limit", 20)), str(seg, "layout", ""));
    }

    private static JsonObject filterResource(String type, String id, String name, List<JsonObject> values, boolean multiselect) {
        return obj("type", type, "id", id, "attributes", obj("name", name, "values", arr(values), "multiselect", multiselect));
    }

    /** Quick filters, filters and sorts of a segment; filter values are computed from the segment's items. */
    private Resp segmentMetadata(Req r) {
        final Ctx ctx = client.signed(r);
        final JsonObject seg = segmentOrThrow(r);
        final List<JsonObject> items = sourceItems(seg, ctx);
        final List<JsonObject> out = new ArrayList<>();
        for (String quick : strings(seg, "quick")) {
            if ("free".equals(quick)) {
                out.add(filterResource("quick_filter", "free", "Бесплатно", List.of(obj("name", "Бесплатно", "value", "true")), false));
            } else if ("type".equals(quick)) {
                final List<JsonObject> values = new ArrayList<>();
                final Set<String> kinds = new LinkedHashSet<>(List.of("channel", "movie", "series", "episode"));
                for (String kind : kinds) {
                    values.add(obj("name", switch (kind) {
                        case "channel" -> "Каналы";
                        case "movie" -> "Фильмы";
                        case "series" -> "Сериалы";
                        default -> "Серии";
                    }, "value", kind));
                }
                out.add(filterResource("quick_filter", "type", "Тип", values, true));
            }
        }
        for (String filter : strings(seg, "filters")) {
            if ("genre".equals(filter)) {
                final Set<String> ids = new LinkedHashSet<>();
                items.forEach(i -> ids.addAll(cat.genreIds(i)));
                final List<JsonObject> values = new ArrayList<>();
                for (String id : ids) {
                    values.add(obj("name", str(cat.genres.get(id), "name", id), "value", id));
                }
                out.add(filterResource("filter", "genre", "Жанр", values, true));
            } else if ("year".equals(filter)) {
                final TreeSet<Integer> years = new TreeSet<>(Comparator.reverseOrder());
                items.forEach(i -> years.add(num(i, "year", 0)));
                final List<JsonObject> values = new ArrayList<>();
                years.forEach(y -> values.add(obj("name", String.valueOf(y), "value", String.valueOf(y))));
                out.add(filterResource("filter", "year", "Год", values, true));
            }
        }
        final List<String> sorts = strings(seg, "sorts");
        if (!sorts.isEmpty()) {
            final List<JsonObject> values = new ArrayList<>();
            sorts.forEach(s -> values.add(obj("name", SORT_NAMES.getOrDefault(s, s), "value", s)));
            out.add(filterResource("sort", "sort", "Сортировка", values, false));
        }
        return document(out, null, null);
    }

    private Resp labels(Req r) {
        client.signed(r);
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject label : objects(cat.root, "labels")) {
            final String id = str(label, "id");
            out.add(obj("type", "label", "id", id, "attributes", obj("kind", str(label, "kind"), "name", str(label, "name"),
                    "image", Catalogue.imageDto(r.base, "icon", id, 64, 64, null),
                    "style", obj("background_color_argb", str(label, "color")))));
        }
        return document(out, null, null);
    }

    private Resp search(Req r) {
        client.signed(r);
        final List<String> kinds = new ArrayList<>();
        r.csv("content_type_in").forEach(t -> kinds.add(Catalogue.singular(t)));
        final List<JsonObject> found = cat.search(r.q("q", ""), kinds);
        return references(r, found, Math.max(0, r.i("offset", 0)), Math.max(1, r.i("limit", 50)), "");
    }

    private Resp content(Req r) {
        client.signed(r);
        final JsonObject item = cat.content(r.var("id"));
        if (item == null) {
            return Resp.notFound("content " + r.var("id"));
        }
        return Resp.ok(obj("data", obj("type", "content", "id", str(item, "id"), "attributes", obj("name", str(item, "name", ""),
                "object", Catalogue.kind(item), "season_id", str(item, "season_id", ""), "series_id", str(item, "series_id", "")))));
    }

    private Resp watchProgress(Req r) {
        final Ctx ctx = client.signed(r);
        final JsonObject data = new JsonObject();
        final Profile profile = ctx.profile();
        if (profile != null) {
            for (String id : r.csv("content_ids")) {
                final Progress pr = profile.progress.get(id);
                if (pr != null) {
                    data.add(id, obj("timestamp", pr.positionMs, "duration", pr.durationMs));
                }
            }
        }
        return Resp.ok(obj("data", data));
    }

    private Resp removeFavourite(Req r) {
        final Profile profile = client.member(r).profile();
        profile.favourites.keySet().removeIf(key -> key.substring(key.indexOf(':') + 1).equals(r.var("id")));
        return Resp.noContent();
    }

    // ------------------------------------------------------------------ EPG v3

    private List<JsonObject> channels(Req r) {
        final List<JsonObject> out = new ArrayList<>();
        for (String id : r.csv("channels")) {
            final JsonObject ch = cat.channelsByEpg.containsKey(id) ? cat.channelsByEpg.get(id) : cat.channels.get(id);
            if (ch != null) {
                out.add(ch);
            }
        }
        return out;
    }

    private Resp eventDocument(Req r, List<Catalogue.Ev> events) {
        final List<JsonObject> out = new ArrayList<>();
        events.forEach(ev -> out.add(cat.eventResource(r.base, ev)));
        return document(out, null, pagination(out.size(), 0, out.size(), out.size()));
    }

    private Resp events(Req r) {
        final long from = cat.parseDate(r.q("start_date"), cat.startOfToday());
        final long to = cat.parseDate(r.q("stop_date"), from + Catalogue.DAY_MS);
        final List<Catalogue.Ev> out = new ArrayList<>();
        for (JsonObject ch : channels(r)) {
            out.addAll(cat.events(ch, from, to));
        }
        return eventDocument(r, out);
    }

    private Resp currentEvents(Req r) {
        final long at = cat.parseDate(r.q("date"), ClientApi.now());
        final List<Catalogue.Ev> out = new ArrayList<>();
        for (JsonObject ch : channels(r)) {
            final Catalogue.Ev ev = cat.current(ch, at);
            if (ev != null) {
                out.add(ev);
            }
        }
        return eventDocument(r, out);
    }

    private Resp program(Req r) {
        final String id = r.var("id");
        final Catalogue.Ev ev = cat.program(id) == null ? cat.event(id) : null;
        final String programId = ev != null ? ev.programId() : id;
        if (cat.program(programId) == null) {
            return Resp.notFound("program " + id);
        }
        return Resp.ok(obj("data", cat.programResource(r.base, programId)));
    }

    private Resp programEvents(Req r) {
        final String id = r.var("id");
        if (cat.program(id) == null) {
            return Resp.notFound("program " + id);
        }
        final long from = cat.parseDate(r.q("start_date"), ClientApi.now());
        final long to = cat.parseDate(r.q("stop_date"), from + 7 * Catalogue.DAY_MS);
        return eventDocument(r, cat.programEvents(id, from, to));
    }
}
