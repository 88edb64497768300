/*
 * Holds a mutable set of settings in single-letter fields, plus a nested immutable value type a
 * and a builder b. The builder makes an empty ll through the byte constructor and lets its
 * superclass fill the base part from an lg.c. It then copies the nested a values and two values
 * read from its held ab into the object. Last, it applies values from the mr request carried in
 * that same lg.c. Nested a defines equals and hashCode over all its fields, including a
 * field-by-field comparison of its Location. Getter and setter letters do not match field letters,
 * so the field groups below name which methods touch each field.
 */
package com.yandex.metrica.impl.ob;

import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.List;

public class ll extends lj {

    /**
     * Int fields and their methods: g is set by b(int) and read by Q, f by a(int) and P, i by
     * c(int) and R, s by d(int) and S.
     */
    private int g;
    private int f;
    private int i;
    private int s;

    /**
     * b is set by a(Location) and read by L, k is written directly by the builder and read by E, q
     * is set by a(List) and read by b(), and p is set by a(String) and read through a().
     */
    private Location b;
    private String k;
    private List<String> q;
    private String p;

    /**
     * c is set by f(boolean) and read by M, d by g and N, e by h and O; h is written by
     * i(boolean).
     */
    private boolean c;
    private boolean d;
    private boolean e;
    private boolean h;

    /**
     * j is set by j(boolean) and read by T, l by a(boolean) and F, m by b(boolean) and G, n by
     * c(boolean) and H, o by d(boolean) and I, r by the builder directly and J, a by e(boolean)
     * and K.
     */
    private boolean j;
    private boolean l;
    private boolean m;
    private boolean n;
    private boolean o;
    private boolean r;
    private boolean a;

    /**
     * Immutable snapshot of the values the builder copies into ll; each nullable argument is
     * passed to on.a with a constant second argument before being stored in a final field.
     */
    public static final class a extends lg.a {
        @Nullable
        public final String a;

        public final boolean f;
        @Nullable
        public final Location e;
        public final boolean g;
        public final boolean h;
        public final boolean n;
        public final int i;
        public final int j;
        public final int k;
        public final boolean l;
        public final boolean m;

        public a(@Nullable String locationApiKey, @Nullable String preloadInfo, @Nullable String appVersion,
                 @Nullable String sessionToken, @Nullable Boolean trackingEnabled, @Nullable Location lastLocation,
                 @Nullable Boolean collectWifi, @Nullable Boolean collectCells, @Nullable Boolean collectBluetooth,
                 @Nullable Integer maxRecordCount, @Nullable Integer maxAgeDays, @Nullable Integer retentionDays,
                 @Nullable Boolean foregroundOnly, @Nullable Boolean sendEnabled) {
            // The first three arguments are handed to lg.a; only the remaining eleven are kept in
            // this class.
            super(locationApiKey, preloadInfo, appVersion);
            this.a = sessionToken;
            this.f = on.a(trackingEnabled, true);
            this.e = lastLocation;
            this.g = on.a(collectWifi, false);
            this.h = on.a(collectCells, false);
            this.n = on.a(collectBluetooth, false);
            // Math.max keeps i at 10 or more: if on.a yields 3, i becomes 10; if it yields 25, i
            // stays 25.
            this.i = Math.max(10, on.a(maxRecordCount, 10));
            this.j = on.a(maxAgeDays, 7);
            this.k = on.a(retentionDays, 90);
            this.l = on.a(foregroundOnly, false);
            this.m = on.a(sendEnabled, true);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ll.a that = (ll.a) o;

            if (f != that.f) return false;
            if (g != that.g) return false;
            if (h != that.h) return false;
            if (i != that.i) return false;
            if (j != that.j) return false;
            if (k != that.k) return false;
            if (l != that.l) return false;
            if (m != that.m) return false;
            if (n != that.n) return false;
            // a is compared null-safely: two nulls match, and one null against a string does not.
            if (a != null ? !a.equals(that.a) : that.a != null)
                return false;
            // All scalar fields and a already match at this point, so the same Location reference,
            // or null on both sides, makes the objects equal without reading the location.
            if (e == that.e)
                return true;
            // Exactly one side holds a location here, so the objects cannot be equal.
            if (e == null || that.e == null)
                return false;
            if (e.getTime() != that.e.getTime())
                return false;
            // Fields that only exist from certain API levels are compared only where available.
            if (com.yandex.metrica.impl.bv.a(Build.VERSION_CODES.JELLY_BEAN_MR1))
                if (e.getElapsedRealtimeNanos() != that.e.getElapsedRealtimeNanos())
                    return false;
            // Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as different from
            // -0.0, unlike ==, which keeps equals in step with the bit-based hashing in hashCode.
            if (Double.compare(that.e.getLatitude(), e.getLatitude()) != 0)
                return false;
            if (Double.compare(that.e.getLongitude(), e.getLongitude()) != 0)
                return false;
            if (Double.compare(that.e.getAltitude(), e.getAltitude()) != 0)
                return false;
            if (Float.compare(that.e.getSpeed(), e.getSpeed()) != 0)
                return false;
            if (Float.compare(that.e.getBearing(), e.getBearing()) != 0)
                return false;
            if (Float.compare(that.e.getAccuracy(), e.getAccuracy()) != 0)
                return false;
            // The three accuracy values are compared only when bv.a is true for
            // Build.VERSION_CODES.O, and hashCode tests the same condition, so equal objects still
            // hash alike.
            if (com.yandex.metrica.impl.bv.a(Build.VERSION_CODES.O)) {
                if (Float.compare(that.e.getVerticalAccuracyMeters(), e.getVerticalAccuracyMeters()) != 0)
                    return false;
                if (Float.compare(that.e.getSpeedAccuracyMetersPerSecond(), e.getSpeedAccuracyMetersPerSecond()) != 0)
                    return false;
                if (Float.compare(that.e.getBearingAccuracyDegrees(), e.getBearingAccuracyDegrees()) != 0)
                    return false;
            }
            if (e.getProvider() != null ? !e.getProvider().equals(that.e.getProvider()) : that.e.getProvider() != null)
                return false;
            // Provider and extras are compared last, each null-safely.
            return e.getExtras() != null ? e.getExtras().equals(that.e.getExtras()) : that.e.getExtras() == null;
        }

        @Override
        public int hashCode() {
            // Folds super.hashCode, a, the location hash and then the scalar fields in the same
            // order every time, with the usual multiply-by-31 chain.
            int result = super.hashCode();
            result = 31 * result + (a != null ? a.hashCode() : 0);
            // The location hash is added after this single multiply rather than folded with its
            // own, so a null location contributes 0.
            result = 31 * result;
            // The location is hashed on its own and then added to the running result.
            int locationHash = 0;
            if (e != null) {
                locationHash = e.getProvider() != null ? e.getProvider().hashCode() : 0;
                // A long is folded by XOR of its halves: time 2^32 + 5 gives 5 ^ 1 = 4.
                locationHash = 31 * locationHash + (int) (e.getTime() ^ (e.getTime() >>> 32));
                if (com.yandex.metrica.impl.bv.a(Build.VERSION_CODES.JELLY_BEAN_MR1))
                    locationHash = 31 * locationHash + (int) (e.getElapsedRealtimeNanos() ^ (e.getElapsedRealtimeNanos() >>> 32));
                long temp;
                temp = Double.doubleToLongBits(e.getLatitude());
                locationHash = 31 * locationHash + (int) (temp ^ (temp >>> 32));
                temp = Double.doubleToLongBits(e.getLongitude());
                locationHash = 31 * locationHash + (int) (temp ^ (temp >>> 32));
                temp = Double.doubleToLongBits(e.getAltitude());
                locationHash = 31 * locationHash + (int) (temp ^ (temp >>> 32));
                // A zero speed adds 0; any other value, including -0.0f, adds its raw bits, which
                // matches Float.compare in equals telling 0.0f and -0.0f apart.
                locationHash = 31 * locationHash + (e.getSpeed() != 0.0f ? Float.floatToIntBits(e.getSpeed()) : 0);
                locationHash = 31 * locationHash + (e.getBearing() != 0.0f ? Float.floatToIntBits(e.getBearing()) : 0);
                locationHash = 31 * locationHash + (e.getAccuracy() != 0.0f ? Float.floatToIntBits(e.getAccuracy()) : 0);
                if (com.yandex.metrica.impl.bv.a(Build.VERSION_CODES.O)) {
                    locationHash = 31 * locationHash + (e.getVerticalAccuracyMeters() != 0.0f ? Float.floatToIntBits(e.getVerticalAccuracyMeters()) : 0);
                    locationHash = 31 * locationHash + (e.getSpeedAccuracyMetersPerSecond() != 0.0f ? Float.floatToIntBits(e.getSpeedAccuracyMetersPerSecond()) : 0);
                    locationHash = 31 * locationHash + (e.getBearingAccuracyDegrees() != 0.0f ? Float.floatToIntBits(e.getBearingAccuracyDegrees()) : 0);
                }
                locationHash = 31 * locationHash + (e.getExtras() != null ? e.getExtras().hashCode() : 0);
            }
            result = result + locationHash;
            result = 31 * result + (f ? 1 : 0);
            result = 31 * result + (g ? 1 : 0);
            result = 31 * result + (h ? 1 : 0);
            result = 31 * result + i;
            result = 31 * result + j;
            result = 31 * result + k;
            result = 31 * result + (l ? 1 : 0);
            result = 31 * result + (m ? 1 : 0);
            result = 31 * result + (n ? 1 : 0);
            return result;
        }
    }

    // Lets the builder create instances while the no-argument constructor stays private.
    ll(byte marker) {
        this();
    }

    private ll() {
    }

    /**
     * Builder that produces ll objects; it keeps the ab passed in and reads C() and r() from it
     * each time a new ll is filled.
     */
    public static class b extends lj.a {
        @NonNull
        private final ab c;

        public b(@NonNull ab source) {
            super(source.c(), source.b().b());
            this.c = source;
        }

        /**
         * Untyped entry point: a non-lg.c input throws ClassCastException at the cast, and the
         * cast routes the call to the typed a(lg.c) below.
         */
        @Override
        @NonNull
        public lg a(@NonNull Object input) {
            return a((lg.c) input);
        }

        @Override
        @NonNull
        protected lg b() {
            return a();
        }

        @Override
        @NonNull
        public lg c(@NonNull lg.c preloadInfoConfig) {
            return a(preloadInfoConfig);
        }

        @NonNull
        protected ll a() {
            return new ll((byte) 0);
        }

        @Override
        @NonNull
        public lj b(@NonNull lg.c preloadInfoConfig) {
            return a(preloadInfoConfig);
        }

        /**
         * Copies four values from request.o; several setters share a name, so which one each call
         * reaches depends on the declared types of those fields.
         */
        void c(ll config, mr request) {
            config.a(request.o.a_4);
            config.b(request.o.b_3);
            config.c(request.o.c);
            config.d(request.o.d);
        }

        @NonNull
        public ll a(@NonNull lg.c<ll.a> preloadInfoConfig) {
            // The cast assumes super.b returns an ll; any other result throws ClassCastException
            // here.
            final ll config = (ll) super.b(preloadInfoConfig);
            config.k = preloadInfoConfig.b.a;
            config.r = c.C();
            config.d(c.r());
            // Nested a fields land in ll fields as f to a, e to b, g to c, h to d, i to f, j to i,
            // k to g, l to h, n to e and m to j.
            config.e(preloadInfoConfig.b.f);
            config.a(preloadInfoConfig.b.e);
            config.f(preloadInfoConfig.b.g);
            config.g(preloadInfoConfig.b.h);
            config.a(preloadInfoConfig.b.i);
            config.c(preloadInfoConfig.b.j);
            config.b(preloadInfoConfig.b.k);
            config.i(preloadInfoConfig.b.l);
            config.h(preloadInfoConfig.b.n);
            config.j(preloadInfoConfig.b.m);
            // Request values are applied last, so any setter they reach overwrites what the lines
            // above wrote.
            a(config, preloadInfoConfig.a);
            return config;
        }

        void b(ll config, mr request) {
            config.a(request.e);
        }

        @VisibleForTesting
        void a(@NonNull ll config, @NonNull mr request) {
            b(config, request);
            c(config, request);
            config.a(request.m);
        }
    }

    public String E() {
        return k;
    }

    public boolean F() {
        return l;
    }

    public boolean G() {
        return m;
    }

    public boolean H() {
        return n;
    }

    public boolean I() {
        return o;
    }

    public boolean J() {
        return r;
    }

    public boolean K() {
        return a;
    }

    public Location L() {
        return b;
    }

    public boolean M() {
        return c;
    }

    public boolean N() {
        return d;
    }

    public boolean O() {
        return e;
    }

    public int P() {
        return f;
    }

    public int Q() {
        return g;
    }

    public int R() {
        return i;
    }

    public int S() {
        return s;
    }

    public boolean T() {
        return j;
    }

    @NonNull
    public String a() {
        return on.b(p, "");
    }

    public List<String> b() {
        return q;
    }

    public void c(boolean searchCells) {
        this.n = searchCells;
    }

    public void d(boolean statisticsEnabled) {
        this.o = statisticsEnabled;
    }

    @Override
    public boolean e() {
        // True only when super.e() is true and bv.a returns false for the host list q returned by
        // b().
        return super.e() && !com.yandex.metrica.impl.bv.a(b());
    }

    public void f(boolean manualLocation) {
        this.c = manualLocation;
    }

    public void g(boolean bluetoothEnabled) {
        this.d = bluetoothEnabled;
    }

    public void h(boolean wifiEnabled) {
        this.e = wifiEnabled;
    }

    public void i(boolean cellsEnabled) {
        this.h = cellsEnabled;
    }

    public void j(boolean eventsEnabled) {
        this.j = eventsEnabled;
    }

    void a(String deviceId) {
        this.p = deviceId;
    }

    public void b(boolean crashesEnabled) {
        this.m = crashesEnabled;
    }

    public void c(int batchSize) {
        this.i = batchSize;
    }

    public void d(int retryCount) {
        this.s = retryCount;
    }

    public void e(boolean enabled) {
        this.a = enabled;
    }

    public void a(List<String> hosts) {
        this.q = hosts;
    }

    public void b(int maxRecords) {
        this.g = maxRecords;
    }

    public void a(boolean sendEnabled) {
        this.l = sendEnabled;
    }

    public void a(Location location) {
        this.b = location;
    }

    public void a(int sessionTimeout) {
        this.f = sessionTimeout;
    }
}
