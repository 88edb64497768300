/*
 * Contract for detailed movie data. It covers the release date, cast grouped by role, named
 * ratings, an optional trailer and teaser, the original name, production companies and countries,
 * languages and quotes.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public interface MovieMetadata extends MultiMedia {

    @NonNull
    String getReleaseDate();

    /**
     * Keys are role strings such as the CastMember constants, matching the map CastMember.Builder
     * produces.
     */
    @NonNull
    HashMap<String, List<Person>> getCastMembers();

    @NonNull
    LinkedHashMap<String, Rating> getRatings();

    @Nullable
    ExtraVideo getTrailer();

    @Nullable
    ExtraVideo getTeaser();

    @NonNull
    String getOriginalName();

    /**
     * This is a lower-bounded wildcard, so elements read from the list are typed only as Object.
     */
    @NonNull
    List<? super ProductionCompany> getProductionCompanies();

    @NonNull
    List<? extends Country> getProductionCountries();

    @NonNull
    List<? extends Language> getLanguages();

    @NonNull
    List<? extends Quote> getQuotes();
}
