/*
 * Parcelable payment card record: id, last digits, brand, expiry year and month, and an expiry
 * Date. The string getters replace null with "". equals and hashCode cover all six fields. The
 * only constructor is the private Parcel one, so in this code instances come from CREATOR, which
 * reads the fields in the order writeToParcel writes them.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;

import java.util.Date;

public class Card
        extends BaseItem implements Parcelable {

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {

        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    private String id;

    private String last_digits;

    private String brand;

    private int year;

    private int month;

    /**
     * Parceled through the BaseParcelable date helpers rather than as a plain primitive.
     */
    private Date expires_at;

    public String getLastDigits() {
        return last_digits != null ? last_digits : "";
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public Date getExpiresAt() {
        return expires_at;
    }

    public String getBrand() {
        return brand != null ? brand : "";
    }

    public String getId() {
        return id != null ? id : "";
    }

    @Override
    public String toString() {
        // The label reads "Cards" even though the class is Card.
        return "Cards [id=" + id + ", last_digits=" + last_digits + ", brand=" + brand + ", year=" + year
                + ", month=" + month + ", expires_at=" + expires_at + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Exact class check, so a subclass instance is never equal to a Card.
        if (Card.class != o.getClass()) return false;

        Card cards = (Card) o;

        if (brand == null) {
            if (cards.brand != null) return false;
        } else if (!brand.equals(cards.brand)) return false;

        if (expires_at == null) {
            if (cards.expires_at != null) return false;
        } else if (!expires_at.equals(cards.expires_at)) return false;

        if (id == null) {
            if (cards.id != null) return false;
        } else if (!id.equals(cards.id)) return false;

        if (last_digits == null) {
            if (cards.last_digits != null) return false;
        } else if (!last_digits.equals(cards.last_digits)) return false;

        if (month != cards.month) return false;
        if (year != cards.year) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Seeds with 31 + brand hash, then folds in the other fields with factor 31; with every
        // field null or zero the result is 31 multiplied by 31 five more times.
        int result = 31 + (brand == null ? 0 : brand.hashCode());
        result = 31 * result + (expires_at == null ? 0 : expires_at.hashCode());
        result = 31 * result + (id == null ? 0 : id.hashCode());
        result = 31 * result + (last_digits == null ? 0 : last_digits.hashCode());
        result = 31 * result + month;
        result = 31 * result + year;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state first, then id, last_digits, brand, year, month and the date. The constructor
        // below must read in this same order.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(last_digits);
        dest.writeString(brand);
        dest.writeInt(year);
        dest.writeInt(month);
        BaseParcelable.writeDate(expires_at, dest);
    }

    private Card(Parcel in) {
        // Mirrors writeToParcel field for field; the date goes through the matching BaseParcelable
        // reader.
        super(in);
        id = in.readString();
        last_digits = in.readString();
        brand = in.readString();
        year = in.readInt();
        month = in.readInt();
        expires_at = BaseParcelable.readDate(in);
    }
}
