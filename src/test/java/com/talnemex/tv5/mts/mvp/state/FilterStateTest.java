/*
 * Checks how FilterState builds new selections on a two-entry state: a genre filter that keeps
 * several values and a sort that keeps one. Each test chains copyWith calls and reads only the
 * states those calls return.
 */
package com.talnemex.tv5.mts.mvp.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnemex.tv5.mts.items.Filter;
import com.talnemex.tv5.mts.items.FilterSelection;

import org.junit.Test;

import java.util.List;

/** Choosing filter values and sorts of a segment. */
public class FilterStateTest {

    private static final Filter.FilterValue DRAMA = new Filter.FilterValue("Драма", "drama");
    private static final Filter.FilterValue COMEDY = new Filter.FilterValue("Комедия", "comedy");
    private static final Filter.FilterValue BY_NAME = new Filter.FilterValue("По названию", "name");
    private static final Filter.FilterValue BY_YEAR = new Filter.FilterValue("По году", "year");

    /**
     * The order matters: the asserts read getSelection() by index, 0 for genre and 1 for sort. The
     * boolean argument is the one that differs between the two filters, and the first test expects
     * genre to keep both values and sort only its last.
     */
    private final FilterState state = new FilterState(List.of(
            new FilterSelection(new Filter("genre", Filter.FilterType.Filter, "Жанр", true, List.of(DRAMA, COMEDY)), List.of()),
            new FilterSelection(new Filter("sort", Filter.FilterType.Sort, "Сортировка", false, List.of(BY_NAME, BY_YEAR)), List.of())));

    @Test
    public void multiselectAddsValuesWhileASingleChoiceReplacesItsValue() {
        // Trace: genre gets DRAMA and then COMEDY, and both are kept in the order chosen; sort
        // gets BY_NAME, and then BY_YEAR replaces it.
        final FilterState chosen = state
                .copyWithToggleSelected("genre", DRAMA).copyWithToggleSelected("genre", COMEDY)
                .copyWithToggleSelected("sort", BY_NAME).copyWithToggleSelected("sort", BY_YEAR);
        assertEquals(List.of(DRAMA, COMEDY), chosen.getSelection().get(0).getSelectedValues());
        assertEquals(List.of(BY_YEAR), chosen.getSelection().get(1).getSelectedValues());
        // Both entries now hold values, and the test expects both in this count, the sort
        // included.
        assertEquals(2, chosen.findNotQuickActiveFilters().size());

        // choosing a value again unchooses it
        assertEquals(List.of(COMEDY), chosen.copyWithToggleSelected("genre", DRAMA).getSelection().get(0).getSelectedValues());
    }

    @Test
    public void removingAFilterClearsOnlyItsValues() {
        final FilterState chosen = state.copyWithToggleSelected("genre", DRAMA).copyWithToggleSelected("sort", BY_NAME);
        assertTrue(chosen.isAnyActive());
        // Removing genre must leave sort's BY_NAME in place; isAnyActive stays true until sort is
        // removed as well.
        final FilterState cleared = chosen.copyWithRemoveSelected("genre");
        assertEquals(List.of(), cleared.getSelection().get(0).getSelectedValues());
        assertEquals(List.of(BY_NAME), cleared.getSelection().get(1).getSelectedValues());
        assertFalse(cleared.copyWithRemoveSelected("sort").isAnyActive());
    }
}
