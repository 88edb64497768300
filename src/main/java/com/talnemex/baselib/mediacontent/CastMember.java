/*
 * Defines the role strings used to group people in credits, plus two helpers. Builder collects
 * people into a role-keyed map in insertion order, and Extractor joins the names for one role into
 * a comma-separated string. PersonRole limits role arguments to the listed constants, and this
 * check applies to source only.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.talnemex.baselib.mediacontent.simple.SimplePerson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public interface CastMember {
    String UNDEFINED = "";
    String ACTOR = "actor";
    String WRITER = "writer";
    String PRODUCER = "producer";
    String COMPOSER = "composer";
    String EDITOR = "editor";
    String DIRECTOR = "director";
    String PRESENTER = "presenter";

    @NonNull
    String getId();

    @NonNull
    Person getPerson();

    @NonNull
    String getRole();


    class Extractor {

        @NonNull
        public static String getNamesByRole(String role, HashMap<String, List<Person>> persons) {
            // If a role is absent from the map, UNDEFINED is returned instead of an empty join.
            if (!persons.containsKey(role)) return UNDEFINED;
            final List<Person> people = persons.get(role);
            final StringBuilder result = new StringBuilder();
            for (Person person : people) {
                result.append(person.getFullName()).append(", ");
            }
            // Strips the trailing ", ". For names "A B" and "C D", the builder holds "A B, C D, "
            // and the result is "A B, C D". An empty list stays empty.
            if (result.length() > 2) {
                result.setLength(result.length() - 2);
            }
            return result.toString();
        }
    }

    class Builder {
        /**
         * A LinkedHashMap keeps roles in the order they were first added.
         */
        private HashMap<String, List<Person>> persons = new LinkedHashMap<>();

        private Builder addPerson(@PersonRole String role, @NonNull String... name) {
            // Reuses the existing list for a role or starts a new one, and the put below stores a
            // new list in the map.
            List<Person> personeList = persons.get(role);
            if (personeList == null) {
                personeList = new ArrayList<>();
            }
            // With two or more names, only the first two are passed as separate parts and any
            // extra names are ignored. One name uses the single-argument constructor. An empty
            // varargs array throws an index exception.
            if (name.length > 1) {
                personeList.add(new SimplePerson(name[0], name[1]));
            } else {
                personeList.add(new SimplePerson(name[0]));
            }
            persons.put(role, personeList);
            return this;
        }

        public Builder addActor(@NonNull String... name) {
            return addPerson(ACTOR, name);
        }

        public Builder addComposer(@NonNull String... name) {
            return addPerson(COMPOSER, name);
        }

        public Builder addDirector(@NonNull String... name) {
            return addPerson(DIRECTOR, name);
        }

        public Builder addEditor(@NonNull String... name) {
            return addPerson(EDITOR, name);
        }

        public Builder addPresenter(@NonNull String... name) {
            return addPerson(PRESENTER, name);
        }

        public Builder addProducer(@NonNull String... name) {
            return addPerson(PRODUCER, name);
        }

        public Builder addWriter(@NonNull String... name) {
            return addPerson(WRITER, name);
        }

        public HashMap<String, List<Person>> build() {
            // Returns the builder's own map, not a copy, so further add calls made afterwards also
            // change the returned map.
            return persons;
        }

    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({UNDEFINED, ACTOR, WRITER, PRODUCER, COMPOSER, EDITOR, DIRECTOR, PRESENTER})
    @interface PersonRole {

    }
}
