/*
 * Stand-in for the operator's content backend: the per-run state of the replacement server
 * (users and their SMS codes, profiles, tokens, devices, favourites, watch progress and history,
 * ratings, subscriptions, purchases, cards, watch sessions). Nothing is persisted; every run
 * starts empty. Callers hold the server's lock while they use it.
 */
package com.torbedor.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps all server state in memory, in maps and lists keyed by phone numbers and token strings.
 * Every id prefix draws on one counter, so the first id is prefix plus 1001, and secrets are 36
 * hex characters taken from SecureRandom. createUser registers a user with one default profile at
 * the given access level, and issueAccess stores a token that expires 3600 seconds after now.
 * Callers run expirePending with the current time: pending subscriptions older than 90 seconds
 * become inactive, such purchases become failed, and available purchases past their expiry become
 * expired.
 */
final class Store {
    static final int ACCESS_TOKEN_SECONDS = 3600;
    static final long PENDING_MS = 90_000L;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);

    final Map<String, User> usersByPhone = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new LinkedHashMap<>();
    final Map<String, Grant> refreshTokens = new LinkedHashMap<>();
    final Map<String, String> helloTokens = new LinkedHashMap<>();
    final Map<String, WatchSession> sessions = new LinkedHashMap<>();
    final List<Map<String, String>> pushRegistrations = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    final List<Map<String, String>> pings = new ArrayList<>();

    /** Phone number the "mobile network" reports for this machine; empty = not on the operator's network. */
    String networkMsisdn = "";
    /** Test-only switch; when false no payment ever succeeds. */
    boolean billingPaid = false;

    static final class User {
        final String id;
        final String phone;
        String smsCode;
        final List<Long> codeRequests = new ArrayList<>();
        String region;
        String email = "";
        boolean parentalControl;
        String pin;
        final List<Profile> profiles = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<Subscription> subscriptions = new ArrayList<>();
        final List<Purchase> purchases = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();

        User(String id, String phone, String region) {
            this.id = id;
            this.phone = phone;
            this.region = region;
        }

        Profile profile(String profileId) {
            for (Profile p : profiles) {
                if (p.id.equals(profileId)) {
                    return p;
                }
            }
            return null;
        }

        Profile defaultProfile() {
            for (Profile p : profiles) {
                if (p.isDefault) {
                    return p;
                }
            }
            return profiles.isEmpty() ? null : profiles.get(0);
        }
    }

    static final class Profile {
        final String id;
        String name;
        final boolean isDefault;
        boolean parentalControl;
        String uiMode = "default";
        int accessLevel;
        /** "kind:id" in the user's order, with the time each was added. */
        final LinkedHashMap<String, Long> favourites = new LinkedHashMap<>();
        /** content id -> progress. */
        final Map<String, Progress> progress = new LinkedHashMap<>();
        /** content id -> rating value. */
        final Map<String, Float> ratings = new LinkedHashMap<>();

        Profile(String id, String name, boolean isDefault, int accessLevel) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
            this.accessLevel = accessLevel;
        }
    }

    static final class Progress {
        final String kind;
        final String contentId;
        long positionMs;
        long durationMs;
        long startedAt;
        long updatedAt;

        Progress(String kind, String contentId, long now) {
            this.kind = kind;
            this.contentId = contentId;
            this.startedAt = now;
            this.updatedAt = now;
        }
    }

    static final class Device {
        final String id;
        final String deviceId;
        String platform;
        String model;
        String vendor;
        long lastSeen;

        Device(String id, String deviceId) {
            this.id = id;
            this.deviceId = deviceId;
        }
    }

    static final class Subscription {
        final String id;
        final String planId;
        final String method;
        final long createdAt;
        String state;
        long expiresAt;

        Subscription(String id, String planId, String method, String state, long createdAt) {
            this.id = id;
            this.planId = planId;
            this.method = method;
            this.state = state;
            this.createdAt = createdAt;
        }
    }

    static final class Purchase {
        final String id;
        final String rentId;
        final String contentId;
        final String method;
        final long createdAt;
        String state;
        long expiresAt;

        Purchase(String id, String rentId, String contentId, String method, String state, long createdAt) {
            this.id = id;
            this.rentId = rentId;
            this.contentId = contentId;
            this.method = method;
            this.state = state;
            this.createdAt = createdAt;
        }
    }

    static final class Card {
        final String id;
        final String lastDigits;
        final String brand;
        final int year;
        final int month;

        Card(String id, String lastDigits, String brand, int year, int month) {
            this.id = id;
            this.lastDigits = lastDigits;
            this.brand = brand;
            this.year = year;
            this.month = month;
        }
    }

    /** An access token: anonymous when user is null. */
    static final class Token {
        final String value;
        final User user;
        final String profileId;
        final String deviceId;
        final int elevatedLevel;
        final long expiresAt;

        Token(String value, User user, String profileId, String deviceId, int elevatedLevel, long expiresAt) {
            this.value = value;
            this.user = user;
            this.profileId = profileId;
            this.deviceId = deviceId;
            this.elevatedLevel = elevatedLevel;
            this.expiresAt = expiresAt;
        }

        Profile profile() {
            if (user == null) {
                return null;
            }
            final Profile p = user.profile(profileId);
            return p != null ? p : user.defaultProfile();
        }
    }

    /** What a refresh token stands for. */
    static final class Grant {
        final User user;
        String profileId;
        final String deviceId;

        Grant(User user, String profileId, String deviceId) {
            this.user = user;
            this.profileId = profileId;
            this.deviceId = deviceId;
        }
    }

    /** One playback started by the stream call; the heartbeat reports into it. */
    static final class WatchSession {
        final String id;
        final User user;
        final String profileId;
        final String deviceId;
        final String kind;
        final String contentId;
        final long durationMs;
        final boolean noRecent;
        long lastBeat;
        boolean ended;

        WatchSession(String id, User user, String profileId, String deviceId, String kind, String contentId,
                     long durationMs, boolean noRecent, long now) {
            this.id = id;
            this.user = user;
            this.profileId = profileId;
            this.deviceId = deviceId;
            this.kind = kind;
            this.contentId = contentId;
            this.durationMs = durationMs;
            this.noRecent = noRecent;
            this.lastBeat = now;
        }
    }

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    String secret() {
        final byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        final StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    String smsCode() {
        return String.format("%04d", random.nextInt(10_000));
    }

    /** Digits only, with a leading 8 of a ten-digit national number turned into 7. */
    static String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 11 && digits.startsWith("8")) {
            digits = "7" + digits.substring(1);
        } else if (digits.length() == 10) {
            digits = "7" + digits;
        }
        return digits.length() >= 10 && digits.length() <= 15 ? digits : null;
    }

    User createUser(String phone, String region, int topAccessLevel) {
        final User user = new User(newId("user-"), phone, region);
        user.profiles.add(new Profile(newId("profile-"), "Основной", true, topAccessLevel));
        usersByPhone.put(phone, user);
        return user;
    }

    User userById(String id) {
        for (User u : usersByPhone.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    Token issueAccess(User user, String profileId, String deviceId, int elevatedLevel, long now) {
        final Token token = new Token(secret(), user, profileId, deviceId, elevatedLevel, now + ACCESS_TOKEN_SECONDS * 1000L);
        accessTokens.put(token.value, token);
        return token;
    }

    /** Moves pending payments that were never paid to their failed state. */
    void expirePending(User user, long now) {
        for (Subscription s : user.subscriptions) {
            if ("pending".equals(s.state) && now - s.createdAt > PENDING_MS) {
                s.state = "inactive";
            }
        }
        for (Purchase p : user.purchases) {
            if ("pending".equals(p.state) && now - p.createdAt > PENDING_MS) {
                p.state = "failed";
            }
            if ("available".equals(p.state) && p.expiresAt > 0 && p.expiresAt < now) {
                p.state = "expired";
            }
        }
    }
}
