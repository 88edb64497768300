/*
 * Converts a Gson JSON tree into Android Bundles. deserialize passes an object to toBundle, which
 * walks its members and calls itself for nested objects and for arrays of objects. Single values
 * go through putPrimitive, and arrays go through putArray, which scans every item before choosing
 * one element kind. Both paths use toNumber to classify a number from its text. Even so, a lone
 * whole number is always stored as long, while an array of ints stays int[]. No state is kept
 * between calls.
 */
package com.talnemex.libmediaplayercommon.base.player.utils;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads a JSON object into a Bundle: strings, booleans and numbers (long when whole, as the watch
 * progress readers take them, else double) under their names, objects as nested Bundles, arrays as
 * arrays of one kind (String, int, long, double, boolean) or as a list of Bundles; a mixed array becomes strings.
 * Nulls are left out. Anything but an object gives null.
 */
public class BundleDeserializer implements JsonDeserializer<Bundle>
{
	@Override
	public Bundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException
	{
		// A JSON null, array or primitive yields null rather than an exception.
		return json != null && json.isJsonObject() ? toBundle(json.getAsJsonObject()) : null;
	}

	private static Bundle toBundle(JsonObject object)
	{
		final Bundle bundle = new Bundle();
		for (Map.Entry<String, JsonElement> entry : object.entrySet())
		{
			final String key = entry.getKey();
			final JsonElement value = entry.getValue();
			// A skipped key is absent from the Bundle, so readers get their own defaults, e.g.
			// getLong gives 0.
			if (value == null || value.isJsonNull())
				continue;
			if (value.isJsonObject())
				bundle.putBundle(key, toBundle(value.getAsJsonObject()));
			else if (value.isJsonArray())
				putArray(bundle, key, value.getAsJsonArray());
			else
				putPrimitive(bundle, key, value.getAsJsonPrimitive());
		}
		return bundle;
	}

	private static void putPrimitive(Bundle bundle, String key, JsonPrimitive value)
	{
		// A quoted "true" is a string primitive, so isBoolean is false for it and it is stored as
		// the String "true".
		if (value.isBoolean())
			bundle.putBoolean(key, value.getAsBoolean());
		else if (value.isNumber())
		{
			final Number number = toNumber(value);
			// Integer and Long both become long. So {"a": 5} is read back with getLong("a"), while
			// getInt("a") finds a long and returns its default.
			if (number instanceof Integer || number instanceof Long)
				bundle.putLong(key, number.longValue());
			else
				bundle.putDouble(key, number.doubleValue());
		} else
			bundle.putString(key, value.getAsString());
	}

	/**
	 * Integer, Long or Double.
	 */
	private static Number toNumber(JsonPrimitive value)
	{
		final String text = value.getAsString();
		// Only text without a point or exponent tries the integer path, so "2e3" becomes the
		// double 2000.0 although it is whole.
		if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0)
		{
			try
			{
				final long result = Long.parseLong(text);
				// "42" gives an Integer and "3000000000" gives a Long. "99999999999999999999"
				// makes Long.parseLong throw and falls through to the double.
				if (result >= Integer.MIN_VALUE && result <= Integer.MAX_VALUE)
					return (int) result;
				return result;
			} catch (NumberFormatException ignored)
			{
				// too large for a long
			}
		}
		return value.getAsDouble();
	}

	private static void putArray(Bundle bundle, String key, JsonArray array)
	{
		boolean allStrings = true;
		boolean allBooleans = true;
		boolean allNumbers = true;
		boolean allObjects = true;
		// Each flag stays true only while every item matches, so one odd item clears it. An empty
		// array leaves all four flags true.
		for (JsonElement item : array)
		{
			final boolean primitive = item != null && item.isJsonPrimitive();
			allStrings &= primitive && item.getAsJsonPrimitive().isString();
			allBooleans &= primitive && item.getAsJsonPrimitive().isBoolean();
			allNumbers &= primitive && item.getAsJsonPrimitive().isNumber();
			allObjects &= item != null && item.isJsonObject();
		}
		final int size = array.size();
		// Size 0 is tested first, so [] always becomes an empty String array.
		if (size == 0 || allStrings)
		{
			final String[] result = new String[size];
			for (int i = 0; i < size; i++)
				result[i] = array.get(i).getAsString();
			bundle.putStringArray(key, result);
		} else if (allBooleans)
		{
			final boolean[] result = new boolean[size];
			for (int i = 0; i < size; i++)
				result[i] = array.get(i).getAsBoolean();
			bundle.putBooleanArray(key, result);
		} else if (allNumbers)
			putNumberArray(bundle, key, array);
		else if (allObjects)
		{
			final ArrayList<Bundle> result = new ArrayList<>(size);
			for (JsonElement item : array)
				result.add(toBundle(item.getAsJsonObject()));
			// Read the list back with getParcelableArrayList.
			bundle.putParcelableArrayList(key, result);
		} else
		{
			final String[] result = new String[size];
			for (int i = 0; i < size; i++)
			{
				final JsonElement item = array.get(i);
				// Nulls stay null, primitives give their text, and objects or nested arrays give
				// their JSON text. For example, [1,"a",{"b":2}] becomes "1", "a" and {"b":2}.
				result[i] = item == null || item.isJsonNull() ? null
						: item.isJsonPrimitive() ? item.getAsString() : item.toString();
			}
			bundle.putStringArray(key, result);
		}
	}

	private static void putNumberArray(Bundle bundle, String key, JsonArray array)
	{
		final int size = array.size();
		final Number[] numbers = new Number[size];
		boolean ints = true;
		boolean longs = true;
		for (int i = 0; i < size; i++)
		{
			numbers[i] = toNumber(array.get(i).getAsJsonPrimitive());
			ints &= numbers[i] instanceof Integer;
			// longs also accepts Integer, so [1, 3000000000] widens to long[]. Any Double, as in
			// [1, 2.5], makes the whole array double[].
			longs &= numbers[i] instanceof Integer || numbers[i] instanceof Long;
		}
		if (ints)
		{
			final int[] result = new int[size];
			for (int i = 0; i < size; i++)
				result[i] = numbers[i].intValue();
			bundle.putIntArray(key, result);
		} else if (longs)
		{
			final long[] result = new long[size];
			for (int i = 0; i < size; i++)
				result[i] = numbers[i].longValue();
			bundle.putLongArray(key, result);
		} else
		{
			final double[] result = new double[size];
			for (int i = 0; i < size; i++)
				result[i] = numbers[i].doubleValue();
			bundle.putDoubleArray(key, result);
		}
	}
}
