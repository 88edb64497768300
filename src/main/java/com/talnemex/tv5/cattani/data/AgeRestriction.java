/*
 * Represents a minimum viewer age, such as 16 for "16+", and makes it from JSON through a Gson
 * deserializer or from a Parcel. The rating label is always the age followed by "+". Only the age
 * is written to a parcel, and the label is rebuilt when the object is read back. Equality and the
 * hash code depend on the age alone.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.tv5.data.BaseItem;

import java.lang.reflect.Type;

public class AgeRestriction extends BaseItem implements Parcelable {

	/**
	 * Shared age-0 instance. parse returns it for input it can't read, and other classes compare
	 * against it by reference to mean "no restriction".
	 */
	public final static AgeRestriction ANYONE = new AgeRestriction(0);

	public static final JsonDeserializer<AgeRestriction> DESERIALIZER = new Deserializer();

	public final static Parcelable.Creator<AgeRestriction> CREATOR = new Creator<AgeRestriction>() {
		@Override
		public AgeRestriction createFromParcel(Parcel parcel) {
			return new AgeRestriction(parcel);
		}

		@Override
		public AgeRestriction[] newArray(int i) {
			return new AgeRestriction[i];
		}
	};

	/**
	 * Gson calls this for values of this type: it reads the element as a string and hands it to
	 * parse.
	 */
	public static final class Deserializer implements JsonDeserializer<AgeRestriction> {
		@Override
		public AgeRestriction deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
			return AgeRestriction.parse(jsonElement.getAsString());
		}
	}

	/**
	 * Parse 16+
	 */
	public final static AgeRestriction parse(String ageStr) {
		// Removes every plus sign before parsing, so "16+" becomes "16" and gives age 16; a bare
		// "18" also parses.
		ageStr = ageStr.replace("+", "");
		AgeRestriction restriction;
		try {
			restriction = new AgeRestriction(Integer.parseInt(ageStr));
		} catch (Exception e) {
			restriction = AgeRestriction.ANYONE;

		}

		return restriction;
	}

	private final int age;

	private final String rating;

	/**
	 * Reads only the int that writeToParcel writes; the label is rebuilt here, as in the int
	 * constructor, so both keep rating equal to age plus "+".
	 */
	private AgeRestriction(Parcel parcel) {
		age = parcel.readInt();
		rating = age + "+";
	}

	private AgeRestriction(int age) {
		this.age = age;
		rating = age + "+";
	}

	/**
	 * Get if this age makes it adult (18 or above)
	 */
	public boolean isAdult() {
		return age >= 18;
	}

	public int getAge() {
		return age;
	}

	public String getRating() {
		return rating;
	}

	/**
	 * Uses only age, which keeps it consistent with equals; for age 16 the result is 31 * 1 + 16 =
	 * 47.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + age;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Requires the exact class, so equality also works with the parcelled copies made by
		// CREATOR.
		if (AgeRestriction.class != obj.getClass()) { return false; }
		AgeRestriction other = (AgeRestriction) obj;
		if (age != other.age) { return false; }
		return true;
	}

	@Override
	public String toString() {
		return "AgeRestrictions [data=" + age + "]";
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(age);
	}
}
