/*
 * Holds one purchase offer for a title: an integer amount with a currency code, rental and viewing
 * periods, quality and kind strings, and the keys of the accepted payment methods. Instances are
 * either the shared EMPTY or rebuilt from a Parcel, which reads fields in the same order
 * writeToParcel writes them. Accessors turn null strings into "", and they hand out copies of the
 * payment list. getPaymentMethodsEnum maps those keys through a static table. COMPARATOR ranks
 * offers by quality first and then by kind.
 */
package com.talnemex.tv5.cattani.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.cattani.actions.PaymentMethod;
import com.talnemex.tv5.cattani.utils.CurrencyFormatUtils;
import com.talnemex.tv5.data.BaseItem;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;

public class Rent extends BaseItem implements com.talnemex.baselib.mediacontent.Plan, ImageMap {

    public static final String TVOD = "tvod";
    public static final String EST = "est";
    public static final String SD = "sd";
    public static final String HD = "hd";

    public static final Parcelable.Creator<Rent> CREATOR = new Parcelable.Creator<Rent>() {

        @Override
        public Rent createFromParcel(final Parcel source) {
            return new Rent(source);
        }

        @Override
        public Rent[] newArray(final int size) {
            return new Rent[size];
        }

    };

    /**
     * Puts HD offers first, then tvod offers within the same quality. For example, an HD "est"
     * offer sorts before an SD "tvod" offer because quality is compared before kind. It returns 0
     * when both flags match, so a stable sort such as Collections.sort keeps their input order.
     */
    public static final Comparator<Rent> COMPARATOR = new Comparator<Rent>() {

        @Override
        public int compare(final Rent lhs, final Rent rhs) {
            if (lhs.isHD() != rhs.isHD()) {
                return lhs.isHD() ? -1 : 1;
            } else if (lhs.isTimeLimited() != rhs.isTimeLimited()) {
                return lhs.isTimeLimited() ? -1 : 1;
            } else {
                return 0;
            }
        }

    };

    /**
     * A shared instance with every field at its default and an empty payment list.
     */
    public static final Rent EMPTY = new Rent();
    /**
     * Maps payment keys found in payment_methods to PaymentMethod constants. It is filled once in
     * the static block below and only read afterwards.
     */
    private final static Hashtable<String, PaymentMethod> PAYMENT_METHODS;

    static {
        PAYMENT_METHODS = new Hashtable<>();

        PAYMENT_METHODS.put("billing", PaymentMethod.BILLING);
        PAYMENT_METHODS.put("mobile", PaymentMethod.MOBILE);
        PAYMENT_METHODS.put("card", PaymentMethod.CARD);
        PAYMENT_METHODS.put("gateway", PaymentMethod.GATEWAY);
    }

    private String id;
    private String name;
    private int amount;
    private String currency;
    private int rental_period;
    private int viewing_period;
    private String content_quality;
    private String kind;

    /**
     * Initialised here because the Parcel constructor fills this existing list through
     * readStringList rather than creating a new one.
     */
    private List<String> payment_methods = new ArrayList<>();

    private Rent() {

    }

    /**
     * The base class state must be read first, then the fields in exactly the order writeToParcel
     * writes them. Changing one side without the other shifts every later value.
     */
    private Rent(final Parcel source) {
        super(source);

        id = source.readString();
        name = source.readString();
        amount = source.readInt();
        currency = source.readString();
        rental_period = source.readInt();
        viewing_period = source.readInt();
        content_quality = source.readString();
        kind = source.readString();

        source.readStringList(payment_methods);
    }

    /**
     * Compares amount, currency, id, the payment list, both periods and kind, treating two nulls
     * as equal. hashCode combines the same fields, so objects that are equal here also hash alike.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Rent other = (Rent) obj;
        if (amount != other.amount) {
            return false;
        }
        if (currency == null) {
            if (other.currency != null) {
                return false;
            }
        } else if (!currency.equals(other.currency)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (payment_methods == null) {
            if (other.payment_methods != null) {
                return false;
            }
        } else if (!payment_methods.equals(other.payment_methods)) {
            return false;
        }
        if (rental_period != other.rental_period) {
            return false;
        }
        if (viewing_period != other.viewing_period) {
            return false;
        }

        if (kind == null) {
            if (other.kind != null) {
                return false;
            }
        } else if (!kind.equals(other.kind)) {
            return false;
        }

        return true;
    }

    public int getAmount() {
        return amount;
    }

    public String getContentQuality() {
        return (content_quality == null) ? "" : content_quality;
    }

    @Override
    @NonNull
    public String getCostWithCurrency() {
        return getFormattedCost(null);
    }

    public String getCurrency() {
        return (currency == null) ? "" : currency;
    }

    /**
     * Prefers the viewing period when it is positive. For example, viewing 48 with rental 720
     * gives 48, and viewing 0 with rental 720 gives 720.
     */
    @Override
    public int getExpirationTimestamp() {
        return viewing_period > 0 ? viewing_period : rental_period;
    }

    /**
     * Looks up java.util.Currency for the stored code and joins the CurrencyFormatUtils price
     * string and the currency symbol with a space. Currency.getInstance throws on a null or
     * unknown code; the catch logs the error and the method then returns "".
     */
    public String getFormattedCost(Context context) {
        String result = "";

        try {
            Currency currencyData = Currency.getInstance(currency);

            result = String.format(
                    "%s %s",
                    CurrencyFormatUtils.getPriceString(currencyData.getDefaultFractionDigits(), amount),
                    currencyData.getSymbol());
        } catch (Exception e) {
            LogTv.e(this, e);
        }

        return result;
    }

    @Override
    @NonNull
    public String getId() {
        return (id == null) ? "" : id;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return (name == null) ? "" : name;
    }

    /**
     * Returns a new list on every call, so callers can change it without affecting this offer.
     */
    public List<String> getPaymentMethods() {
        return payment_methods == null ? new ArrayList<>(0) : new ArrayList<>(payment_methods);
    }

    /**
     * Keys with no entry in PAYMENT_METHODS are skipped, and the rest keep their order and any
     * repeats. For example, ["card","cash","billing"] becomes [CARD, BILLING].
     */
    public List<PaymentMethod> getPaymentMethodsEnum() {
        List<PaymentMethod> result = new ArrayList<>();

        if (payment_methods == null) {
            return result;
        }

        for (String method : payment_methods) {
            if (PAYMENT_METHODS.containsKey(method)) {
                result.add(PAYMENT_METHODS.get(method));
            }
        }

        return result;
    }

    public int getRentalPeriod() {
        return rental_period;
    }

    /**
     * Returns 1 only when kind is "tvod"; any other value, including null, gives 0. This matches
     * isTimeLimited.
     */
    @Override
    public int getType() {
        if (TVOD.equals(kind)) {
            return 1;
        }

        return 0;
    }

    public int getViewingPeriod() {
        return viewing_period;
    }

    /**
     * The offer serves as its own image map, so image lookups go to the two getImage overloads
     * below, which return null.
     */
    @Override
    @NonNull
    public ImageMap getImageMap() {
        return this;
    }

    /**
     * Uses the same fields as equals, folded in with the usual multiplier of 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + amount;
        result = prime * result + ((currency == null) ? 0 : currency.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((payment_methods == null) ? 0 : payment_methods.hashCode());
        result = prime * result + rental_period;
        result = prime * result + viewing_period;
        result = prime * result + ((kind == null) ? 0 : kind.hashCode());

        return result;
    }

    public boolean isHD() {
        return HD.equals(content_quality);
    }

    public boolean isSD() {
        return SD.equals(content_quality);
    }

    public boolean isTimeLimited() {
        return TVOD.equals(kind);
    }

    public boolean isUnlimited() {
        return EST.equals(kind);
    }

    @Override
    public IImage getImage(final String... typePreferences) {
        return null;
    }

    @Override
    public IImage getImage(final String imageType) {
        return null;
    }

    @Override
    public String toString() {
        return "Rent [id=" + id + ", currency=" + currency + ", amount=" + amount + ", rental_period=" + rental_period + ", viewing_period=" + viewing_period + ", kind=" + kind + ", payment_methods=" + payment_methods + "]";
    }

    /**
     * Writes the base class state first, then each field in the order the Parcel constructor reads
     * them back.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(amount);
        dest.writeString(currency);
        dest.writeInt(rental_period);
        dest.writeInt(viewing_period);
        dest.writeString(content_quality);
        dest.writeString(kind);

        dest.writeStringList(payment_methods);
    }
}
