/*
 * Stand-in for the operator's content backend: everything around the APIs that the app loads by
 * absolute URL - web pages (FAQ, licence, feedback, card and gateway payment pages, subscriptions,
 * content pages), generated PNG images, tiny HLS playlists (two picture qualities, two sound tracks,
 * subtitles for video on demand) with their segments for the player and its
 * on-pause ping, the speed-test files, the connectivity probe, push registration and push content,
 * and the log-upload sink.
 */
package com.torbedor.backend;

import com.google.gson.JsonObject;
import com.torbedor.backend.Http.Req;
import com.torbedor.backend.Http.Resp;
import com.torbedor.backend.Http.Router;
import com.torbedor.backend.Store.Subscription;
import com.torbedor.backend.Store.Token;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static com.torbedor.backend.Http.html;
import static com.torbedor.backend.Http.obj;
import static com.torbedor.backend.Http.objects;
import static com.torbedor.backend.Http.str;

/**
 * Serves the endpoints outside the JSON APIs from Catalogue data and the shared Store. HTML pages
 * are all wrapped by page. PNGs are generated by png and cached in pngCache per kind, id and size.
 * HLS master and rendition playlists copy the request query into their URLs, and every transport
 * stream segment is the same set of null packets. Pings, push registrations (one kept per
 * device_id), uploaded log details and feedback text are appended to Store lists. Web payments
 * redirect through paymentResult with a status taken from store.billingPaid, and contentPage then
 * shows that outcome.
 */
final class Extras {
    private final Catalogue cat;
    private final Store store;
    private final Map<String, byte[]> pngCache = new LinkedHashMap<>();

    Extras(Catalogue cat, Store store) {
        this.cat = cat;
        this.store = store;
    }

    void routes(Router router) {
        router.add("GET", "/", r -> page("Backend stand-in", "<p>Local replacement of the content backend.</p>"));
        router.add("GET", "/generate_204", r -> Resp.noContent());
        router.add("GET", "/img/{kind}/{file}", this::image);
        router.add("GET", "/media/speedtest/{size}", this::speedTest);
        router.add("GET", "/media/{type}/{id}/index.m3u8", this::master);
        router.add("GET", "/media/{type}/{id}/{file}", this::media);
        router.add("POST", "/v1/push/register", this::pushRegister);
        router.add("GET", "/v1/push/{id}", this::pushContent);
        router.add("POST", "/logs/submit", this::logUpload);
        router.add("GET", "/web/faq", this::faq);
        router.add("GET", "/web/license", this::license);
        router.add("GET", "/web/feedback", this::feedbackForm);
        router.add("POST", "/web/feedback", this::feedbackSent);
        router.add("GET", "/bug/sent/ticket/{id}", r -> page("Спасибо!", "<p>Сообщение отправлено.</p>"));
        router.add("GET", "/web/subscriptions", this::subscriptions);
        router.add("GET", "/web/card_payment", r -> paymentForm(r, "Оплата банковской картой",
                "<label>Номер карты <input name=\"card\" inputmode=\"numeric\"></label><label>Срок <input name=\"exp\"></label>"
                        + "<label>CVC <input name=\"cvc\"></label>"));
        router.add("GET", "/web/card_topup", r -> paymentForm(r, "Пополнение счёта " + html(r.q("msisdn", "")),
                "<label>Сумма <input name=\"amount\" value=\"300\"></label><label>Номер карты <input name=\"card\"></label>"));
        router.add("GET", "/web/plans/{id}", this::gatewayPlan);
        router.add("GET", "/web/payment_result", this::paymentResult);
        router.add("GET", "/web/tvanywhere", r -> page("Смотрите везде", "<p>Смотрите телеканалы и фильмы на телефоне, "
                + "планшете и телевизоре с одной учётной записью.</p>"));
        router.add("GET", "/web/apps", r -> page("Другие приложения", "<p>Других приложений пока нет.</p>"));
        router.add("GET", "/web/notifications", r -> page("Уведомления", "<p>Новых уведомлений нет.</p>"));
        router.add("GET", "/web/import_purchases", r -> page("Перенос покупок", "<p>Покупок для переноса не найдено.</p>"));
        router.add("GET", "/web/{type}/{id}", this::contentPage);
    }

    private static Resp page(String title, String body) {
        return Resp.html(200, "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>"
                + body + "</body></html>");
    }

    // ------------------------------------------------------------------ images and media

    /** A PNG in a colour derived from the id, sized by width/height (template) parameters. */
    private Resp image(Req r) {
        final String file = r.var("file");
        final String id = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
        final int width = Math.max(1, Math.min(1280, r.i("width", 320)));
        final int height = Math.max(1, Math.min(1280, r.i("height", "logo".equals(r.var("kind")) ? 320 : 180)));
        final String key = r.var("kind") + "/" + id + "/" + width + "x" + height;
        final byte[] png = pngCache.computeIfAbsent(key, k -> png(width, height, (r.var("kind") + id).hashCode()));
        return Resp.bytes("image/png", png).header("Cache-Control", "max-age=3600");
    }

    static byte[] png(int width, int height, int seed) {
        final int rgb = 0x404040 | (seed & 0x7f7f7f);
        final byte[] raw = new byte[(width * 3 + 1) * height];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0;
            final boolean band = y > height * 2 / 3;
            for (int x = 0; x < width; x++) {
                final int c = band ? (rgb >> 1) & 0x7f7f7f : rgb;
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        final Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        final byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * HLS master playlist: 360p and 720p, the sound in Russian (the default) and in English, and
     * Russian subtitles for video on demand. The renditions keep the query (session, catch-up times).
     */
    private Resp master(Req r) {
        store.pings.add(Map.of("path", r.path, "session", r.q("session", ""), "time", String.valueOf(System.currentTimeMillis())));
        final StringBuilder query = new StringBuilder();
        r.query.forEach((name, values) -> values.forEach(value -> query.append(query.length() == 0 ? '?' : '&')
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8))));
        final boolean live = live(r);
        final StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
        m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"rus\",NAME=\"Русский\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio-rus.m3u8")
                .append(query).append("\"\n");
        m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"eng\",NAME=\"English\",DEFAULT=NO,AUTOSELECT=YES,URI=\"audio-eng.m3u8")
                .append(query).append("\"\n");
        if (!live) {
            m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"rus\",NAME=\"Русские\",DEFAULT=NO,AUTOSELECT=NO,URI=\"subs-rus.m3u8")
                    .append(query).append("\"\n");
        }
        for (int height : new int[] {720, 360}) {
            m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(height * 3500).append(",RESOLUTION=").append(height * 16 / 9).append('x')
                    .append(height).append(",AUDIO=\"audio\"").append(live ? "" : ",SUBTITLES=\"subs\"").append('\n')
                    .append(height).append("p.m3u8").append(query).append('\n');
        }
        return Resp.bytes("application/x-mpegURL", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean live(Req r) {
        return "channels".equals(r.var("type")) && r.q("start") == null;
    }

    /** A rendition's playlist, a WebVTT subtitle segment or a transport stream segment. */
    private Resp media(Req r) {
        final String file = r.var("file");
        if (file.endsWith(".m3u8")) {
            return playlist(r, file.substring(0, file.length() - 5));
        }
        if (file.endsWith(".vtt")) {
            final int segment = Integer.parseInt(file.substring(file.lastIndexOf('-') + 1, file.length() - 4));
            final String cue = "WEBVTT\n\n" + vttTime(segment * 10 + 2) + " --> " + vttTime(segment * 10 + 8) + "\nРеплика " + (segment + 1) + "\n";
            return Resp.bytes("text/vtt", cue.getBytes(StandardCharsets.UTF_8));
        }
        return Resp.bytes("video/mp2t", tsSegment());
    }

    private static String vttTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** HLS playlist of a rendition: a live window for channels, the whole item (10 s segments) for video on demand. */
    private Resp playlist(Req r, String rendition) {
        final String session = r.q("session", "");
        final String segment = rendition.startsWith("subs") ? ".vtt?session=" : ".ts?session=";
        final StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        final boolean live = live(r);
        if (live) {
            final long sequence = System.currentTimeMillis() / 10_000L;
            m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
            for (long s = sequence; s < sequence + 6; s++) {
                m3u8.append("#EXTINF:10.0,\n").append(rendition).append('-').append(s).append(segment).append(session).append('\n');
            }
        } else {
            final JsonObject item = cat.content(r.var("id"));
            long seconds = item == null ? 120 : cat.durationMs(item) / 1000;
            if (r.q("start") != null && r.q("end") != null) {
                seconds = (cat.parseDate(r.q("end"), 0) - cat.parseDate(r.q("start"), 0)) / 1000;
            }
            m3u8.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (long s = 0; s * 10 < Math.max(10, seconds); s++) {
                m3u8.append("#EXTINF:10.0,\n").append(rendition).append('-').append(s).append(segment).append(session).append('\n');
            }
            m3u8.append("#EXT-X-ENDLIST\n");
        }
        return Resp.bytes("application/x-mpegURL", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** MPEG-TS null packets: a valid but empty transport stream segment. */
    private static byte[] tsSegment() {
        final byte[] out = new byte[188 * 8];
        for (int p = 0; p < 8; p++) {
            final int o = p * 188;
            out[o] = 0x47;
            out[o + 1] = 0x1f;
            out[o + 2] = (byte) 0xff;
            out[o + 3] = 0x10;
            for (int i = 4; i < 188; i++) {
                out[o + i] = (byte) 0xff;
            }
        }
        return out;
    }

    private Resp speedTest(Req r) {
        final int megabytes = "2M".equalsIgnoreCase(r.var("size")) ? 2 : 1;
        return Resp.bytes("application/octet-stream", new byte[megabytes * 1024 * 1024]).header("Cache-Control", "no-store");
    }

    // ------------------------------------------------------------------ push and logs

    private Resp pushRegister(Req r) {
        if (r.q("push_token", "").isEmpty() || r.q("device_id", "").isEmpty()) {
            return Resp.error(400, "invalid_param", "invalid_param", "push_token and device_id are required");
        }
        final Map<String, String> registration = new LinkedHashMap<>();
        for (String name : List.of("gcm", "push_token", "v", "device_id", "manufacturer", "device", "platform", "features", "appversion", "oid")) {
            registration.put(name, r.q(name, ""));
        }
        store.pushRegistrations.removeIf(reg -> reg.get("device_id").equals(registration.get("device_id")));
        store.pushRegistrations.add(registration);
        return Resp.ok(obj("status", "ok"));
    }

    private Resp pushContent(Req r) {
        for (JsonObject push : objects(cat.root, "pushes")) {
            if (str(push, "id").equals(r.var("id"))) {
                final JsonObject out = push.deepCopy();
                final JsonObject data = out.getAsJsonObject("action").getAsJsonObject("data");
                if (data.has("url") && !str(data, "url").startsWith("http")) {
                    data.addProperty("url", r.base + str(data, "url"));
                }
                return Resp.ok(out);
            }
        }
        return Resp.notFound("push " + r.var("id"));
    }

    private Resp logUpload(Req r) {
        final Map<String, String> entry = new LinkedHashMap<>();
        for (String name : List.of("email", "hash", "did", "appversion", "appname", "storefront", "language", "platform", "device")) {
            entry.put(name, r.q(name, ""));
        }
        entry.put("bytes", String.valueOf(r.body.length));
        store.feedback.add(entry);
        return Resp.ok(obj("status", "ok"));
    }

    // ------------------------------------------------------------------ web pages

    private Resp faq(Req r) {
        final StringBuilder body = new StringBuilder();
        for (JsonObject qa : objects(cat.root, "faq")) {
            body.append("<h3>").append(html(str(qa, "q"))).append("</h3><p>").append(html(str(qa, "a"))).append("</p>");
        }
        return page("Вопросы и ответы", body.toString());
    }

    private Resp license(Req r) {
        final StringBuilder body = new StringBuilder();
        cat.root.getAsJsonArray("license").forEach(p -> body.append("<p>").append(html(p.getAsString())).append("</p>"));
        return page("Пользовательское соглашение", body.toString());
    }

    private Resp feedbackForm(Req r) {
        return page("Обратная связь", "<form method=\"post\" action=\"feedback\"><input type=\"hidden\" name=\"msisdn\" value=\""
                + html(r.q("msisdn", "")) + "\"><input type=\"hidden\" name=\"version\" value=\"" + html(r.q("version", ""))
                + "\"><textarea name=\"text\" rows=\"6\"></textarea><button type=\"submit\">Отправить</button></form>");
    }

    private Resp feedbackSent(Req r) {
        final String text = r.q("text", "").trim();
        if (text.isEmpty()) {
            return page("Обратная связь", "<p>Напишите, пожалуйста, текст сообщения.</p>");
        }
        store.feedback.add(Map.of("text", text, "msisdn", r.q("msisdn", ""), "version", r.q("version", "")));
        return new Resp(303, null, new byte[0]).header("Location", r.base + "bug/sent/ticket/" + store.feedback.size());
    }

    private Resp subscriptions(Req r) {
        final Token token = store.accessTokens.get(r.q("access_token", ""));
        final StringBuilder body = new StringBuilder();
        if (token == null || token.user == null) {
            body.append("<p>Войдите в приложение, чтобы увидеть свои подписки.</p>");
        } else {
            store.expirePending(token.user, System.currentTimeMillis());
            body.append("<ul>");
            for (Subscription s : token.user.subscriptions) {
                body.append("<li>").append(html(str(cat.plans.get(s.planId), "name", s.planId))).append(": ").append(html(s.state)).append("</li>");
            }
            body.append("</ul>");
            if (token.user.subscriptions.isEmpty()) {
                body.append("<p>Подписок пока нет.</p>");
            }
        }
        body.append("<h2>Пакеты</h2><ul>");
        for (JsonObject plan : cat.plans.values()) {
            body.append("<li>").append(html(str(plan, "name"))).append(" — ").append(Http.num(plan, "amount", 0)).append(" ₽</li>");
        }
        return page("Мои подписки", body.append("</ul>").toString());
    }

    private Resp paymentForm(Req r, String title, String fields) {
        return page(title, "<form method=\"get\" action=\"payment_result\">" + fields
                + "<button type=\"submit\">Оплатить</button></form>");
    }

    private Resp gatewayPlan(Req r) {
        final JsonObject plan = cat.plans.get(r.var("id"));
        if (plan == null) {
            return Resp.html(404, "<p>Пакет не найден</p>");
        }
        return page(str(plan, "name"), "<p>" + html(str(plan, "description")) + "</p><p>" + Http.num(plan, "amount", 0)
                + " ₽</p><form method=\"get\" action=\"../payment_result\"><button type=\"submit\">Оплатить</button></form>");
    }

    /** End of every web payment: the app watches for card_payment_status in the URL. */
    private Resp paymentResult(Req r) {
        final String status = store.billingPaid ? "success" : "failed";
        return new Resp(302, null, new byte[0]).header("Location", r.base + "web/payment_result/done?card_payment_status=" + status);
    }

    private Resp contentPage(Req r) {
        if ("payment_result".equals(r.var("type"))) {
            final boolean ok = "success".equals(r.q("card_payment_status"));
            return page(ok ? "Оплата прошла" : "Оплата не прошла", ok ? "<p>Спасибо!</p>" : "<p>Платёж отклонён.</p>");
        }
        final JsonObject item = cat.content(r.var("id"));
        if (item == null) {
            return Resp.html(404, "<p>Не найдено</p>");
        }
        return page(str(item, "name"), "<img src=\"" + Catalogue.imageUrl(r.base, "poster", str(item, "id"))
                + "\" alt=\"\"><p>" + html(str(item, "description", "")) + "</p>");
    }
}
