/*
 * Holds one EPG programme's metadata on top of the id, name and description of BaseData, and
 * parcels it. writeToParcel and the private parcel constructor form one sequence: base fields,
 * type, countries, year, age, images, persons. A field added to one must be added to the other at
 * the same place. The type string is turned into a label resource through a fixed lookup table,
 * and the list getters stand in empty lists for missing ones.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.Person;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An EPG programme, the metadata behind its events: id, name and description, then
 * "program_type", "countries" ([{"name": ...}]), "year", "age_restriction" (the minimum age, e.g.
 * 16), "images" and "persons" ([{"name": ..., "role": ...}]).
 */
public class Program extends BaseData {

    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {

        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Programme types that have a label. getContentTypeStrId gives -1 for any other type.
     */
    private static final Hashtable<String, Integer> CONTENT_TYPES = new Hashtable<>();

    static {
        CONTENT_TYPES.put("movie", R.string.program_type_movie);
        CONTENT_TYPES.put("series", R.string.program_type_series);
        CONTENT_TYPES.put("news", R.string.program_type_news);
        CONTENT_TYPES.put("show", R.string.program_type_show);
        CONTENT_TYPES.put("documentary", R.string.program_type_documentary);
        CONTENT_TYPES.put("cartoon", R.string.program_type_cartoon);
        CONTENT_TYPES.put("sport", R.string.program_type_sport);
        CONTENT_TYPES.put("music", R.string.program_type_music);
    }

    private String program_type;

    private ArrayList<Country> countries;

    /**
     * 0 when unknown.
     */
    private int year;

    private int age_restriction;

    private Images images;

    private ArrayList<Person> persons;

    public Program() {
    }

    public Program(String id, String programType, ArrayList<Country> countries, int year, int ageRestriction,
                   Images images, ArrayList<Person> persons) {
        // Only the id is given; name and description stay null, so getName and getDescription
        // return "" for such a programme.
        super(id, null, null);
        this.program_type = programType;
        this.countries = countries;
        this.year = year;
        this.age_restriction = ageRestriction;
        this.images = images;
        this.persons = persons;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after the base fields.
     */
    private Program(Parcel in) {
        super(in);
        program_type = in.readString();
        // A null list written by writeTypedList reads back as null, which getCountries then turns
        // into an empty list.
        countries = in.createTypedArrayList(Country.CREATOR);
        year = in.readInt();
        age_restriction = in.readInt();
        // Read with the helper that matches writeParcelableItem in writeToParcel; the two calls
        // must stay paired.
        images = BaseParcelable.readParcelableItem(in, Images.CREATOR);
        persons = in.createTypedArrayList(Person.CREATOR);
    }

    /**
     * @return the string resource naming the programme type, e.g. "news", or -1 when the type is
     * missing or has no label
     */
    public int getContentTypeStrId() {
        // A null type is checked before the lookup because Hashtable rejects null keys; "news"
        // gives the news label, while "concert" falls through to -1.
        final Integer result = program_type == null ? null : CONTENT_TYPES.get(program_type);
        return result != null ? result : -1;
    }

    @NonNull
    public ArrayList<Country> getCountries() {
        // When no list was set, a new empty list is made on each call and not stored, so adding to
        // it does not change the programme.
        return countries != null ? countries : new ArrayList<Country>(0);
    }

    @NonNull
    public ArrayList<Person> getPersons() {
        return persons != null ? persons : new ArrayList<Person>(0);
    }

    @Override
    public String toString() {
        return "Program [id=" + id + ", name=" + name + ", program_type=" + program_type + ", countries="
                + countries + ", year=" + year + ", age_restriction=" + age_restriction + ", persons=" + persons + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(program_type);
        dest.writeTypedList(countries);
        dest.writeInt(year);
        dest.writeInt(age_restriction);
        BaseParcelable.writeParcelableItem(images, flags, dest);
        dest.writeTypedList(persons);
    }
}
