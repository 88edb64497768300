package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.AppRun;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A collection page as the user reaches it by its link: its items, the next page loaded when the
 * list is scrolled to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionPageTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void collectionPageShowsItsItemsPageByPage() throws Exception {
        AppRun.start();
        final FragmentActivity details = AppRun.openLink("movies/col-all");
        assertTrue(AppRun.page(details) instanceof FragmentCollectionItems);
        final AbsListView list = AppRun.page(details).getView().findViewById(R.id.list);
        // the first page of 20 and the loading row
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        assertEquals("Маяк на краю карты", SearchPageTest.texts(list).get(0));

        list.setSelection(20);
        AppRun.layout(details);
        AppRun.await(() -> list.getAdapter().getCount() == 29);
        assertEquals("Участок у реки. Новый участковый", SearchPageTest.texts(list).get(13));
    }
}
