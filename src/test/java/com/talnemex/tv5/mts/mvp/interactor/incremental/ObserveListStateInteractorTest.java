/*
 * Checks ObserveListStateInteractor's paging against a fake loader. The loader records each
 * requested PaginationParams and answers with the numbers from the offset up to the offset plus
 * the limit, capped at 45, along with the next params PaginationParams derives from the answer's
 * pagination. The test subscribes to the interactor's states, asks for more with
 * handleScrollNearToEnd, and checks the last emitted state and the recorded requests.
 */
package com.talnemex.tv5.mts.mvp.interactor.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talnemex.tv5.cattani.api.dto.core.PaginationDto;
import com.talnemex.tv5.mts.items.PaginationParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.observers.TestSubscriber;

/** Paging of a list: chunk after chunk as the list scrolls, up to its end. */
@RunWith(RobolectricTestRunner.class)
public class ObserveListStateInteractorTest {

    private static final int TOTAL = 45;

    /**
     * Each params the interactor asks for, in order, so the test can check that paging stops at
     * the end.
     */
    private final List<PaginationParams> requested = new ArrayList<>();

    /** A server list of 45 numbers, answered as pages with their pagination. */
    private Single<ItemsChunk<Integer>> load(PaginationParams params) {
        requested.add(params);
        final List<Integer> items = new ArrayList<>();
        // With limit 20 and offset 40 this yields 40 to 44: the min with TOTAL cuts the last page
        // to 5 items.
        for (int i = params.getOffset(); i < Math.min(TOTAL, params.getOffset() + params.getLimit()); i++) {
            items.add(i);
        }
        final PaginationDto pagination = new PaginationDto(params.getLimit(), params.getOffset(), TOTAL, items.size());
        // Single.just answers on subscription with no delay of its own.
        return Single.just(new ItemsChunk<>(items, PaginationParams.Companion.getNextParams(pagination), TOTAL));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageUntilTheListEnds() {
        final ObserveListStateInteractor<Integer> interactor = new ObserveListStateInteractor<>(this::load, new PaginationParams(20, 0));
        final TestSubscriber<ItemsListState<Integer>> states = new TestSubscriber<>();
        // Subscribing with start position 0 brings the first page of 20, no longer loading.
        interactor.interact(0).subscribe(states);
        assertEquals(20, last(states).getItems().size());
        assertFalse(last(states).isLoading());

        interactor.handleScrollNearToEnd();
        interactor.handleScrollNearToEnd();
        // Two scrolls add 20 and then 5 items: 20 + 20 + 5 = 45, and item 44 sits at index 44.
        assertEquals(45, last(states).getItems().size());
        assertEquals(Integer.valueOf(44), last(states).getItems().get(44));

        // the end of the list: nothing more is asked for
        interactor.handleScrollNearToEnd();
        // Three requests in all: the third scroll, made after all 45 items, asks for nothing.
        assertEquals(List.of(new PaginationParams(20, 0), new PaginationParams(20, 20), new PaginationParams(20, 40)), requested);
    }

    /**
     * The most recently emitted value.
     */
    private static <T> T last(TestSubscriber<T> subscriber) {
        final List<T> events = subscriber.getOnNextEvents();
        return events.get(events.size() - 1);
    }
}
