/*
 * Drives the favourites page and an item's favourite menu toggle through the running app under
 * Robolectric, with each test signing in against the backend rule's server. Favourites are added
 * either through the item's menu or straight through the FAVORITES_ADD loader. The page is then
 * opened by sending the "favorites" intent, and MainLooper.await polls its list or empty view
 * until the expected names show. The private helpers read fresh state on every call: menuItem
 * rebuilds the options menu, list lays the page out before returning its RecyclerView, and names
 * treats a missing or hidden list as empty, so the await conditions can be polled repeatedly.
 */
package com.talnemex.tv5.mts.mvp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.fragments.behave.FragmentFavoritesChecker;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** The favourites page (tag "favorites") and the favourite toggle of an item, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void favouriteAddedAndRemovedOnAnItemShowsOnThePage() throws Exception {
        AppRun.signIn(mBackend.server(), "+79001234502");
        final FragmentActivity main = AppRun.home(AppRun.launch());
        // A minimal movie with only an id, an object type and a name; the name is what the
        // favourites list is later expected to show.
        final Movie movie = new Gson().fromJson("{\"id\":\"mv-4\",\"object\":\"movie\",\"name\":\"Пятый ключ\"}", Movie.class);
        // commitNow attaches the checker fragment before the next line runs, rather than on a
        // later pass of the main looper.
        main.getSupportFragmentManager().beginTransaction()
                .add(FragmentFavoritesChecker.newInstance(movie), FragmentFavoritesChecker.TAG).commitNow();
        // The icon starts as ic_fav_add; only the wait for ic_fav_remove after the click shows
        // that the toggle took effect.
        MainLooper.await(() -> favouriteIcon(main) == R.drawable.ic_fav_add);
        shadowOf(main).clickMenuItem(R.id.menu_favorites);
        MainLooper.await(() -> favouriteIcon(main) == R.drawable.ic_fav_remove);

        openFavorites(main);
        MainLooper.await(() -> names(main).equals(List.of("Пятый ключ")));

        // A second click removes the favourite again, and its icon goes back to ic_fav_add.
        shadowOf(main).clickMenuItem(R.id.menu_favorites);
        MainLooper.await(() -> favouriteIcon(main) == R.drawable.ic_fav_add);
        // Going to the home segments page and waiting for it means the favourites page is next
        // opened from another page; it must then show its empty view.
        AppRun.send(new Intent("segments").putExtra("pageId", "home"));
        MainLooper.await(() -> AppRun.page(main, SegmentsListFragment.class) != null);
        openFavorites(main);
        MainLooper.await(() -> emptyShown(main));
    }

    @Test
    public void itemsSelectedByLongPressAreRemovedFromThePage() throws Exception {
        AppRun.signIn(mBackend.server(), "+79001234503");
        final FragmentActivity main = AppRun.home(AppRun.launch());
        // Two movies are added through the application's FAVORITES_ADD loader rather than through
        // the UI.
        final Movie first = new Gson().fromJson("{\"id\":\"mv-3\",\"object\":\"movie\"}", Movie.class);
        final Movie second = new Gson().fromJson("{\"id\":\"mv-6\",\"object\":\"movie\"}", Movie.class);
        for (Movie movie : List.of(first, second)) {
            // The loader is read with toBlocking().first(), so it runs on its own thread while
            // MainLooper.await keeps polling on the test thread until that thread has ended; each
            // add therefore finishes before the next starts.
            final Thread add = new Thread(() -> com.talnemex.tv5.app.TvApplication.getInstance()
                    .getBundleFromLoader(Loaders.FAVORITES_ADD, itemArgs(movie)).toBlocking().first());
            add.start();
            MainLooper.await(() -> !add.isAlive());
        }
        openFavorites(main);
        MainLooper.await(() -> names(main).size() == 2);

        // The name of whichever card is laid out first is kept, so the test does not depend on the
        // order of the list.
        final View card = firstCard(list(main));
        final String removed = ((android.widget.TextView) card.findViewById(R.id.name)).getText().toString();
        // The long press selects the card; the action_text menu item that becomes visible then
        // removes the selected items.
        longPress(list(main), card);
        MainLooper.await(() -> menuItem(main, R.id.action_text) != null && menuItem(main, R.id.action_text).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_text);
        MainLooper.await(() -> names(main).size() == 1);
        assertTrue(!names(main).contains(removed));
        // Opening the page again checks that the removal still holds, not just in the list already
        // shown.
        openFavorites(main);
        MainLooper.await(() -> names(main).size() == 1 && !names(main).contains(removed));
    }

    /**
     * Wraps the movie as the "item" parcelable, the argument form this test passes to the
     * FAVORITES_ADD loader.
     */
    private static android.os.Bundle itemArgs(Movie movie) {
        final android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("item", movie);
        return args;
    }

    /**
     * Sends the favourites intent with its page id and title, then runs the tasks already queued
     * on the main looper before returning.
     */
    private static void openFavorites(FragmentActivity main) {
        AppRun.send(new Intent("favorites").putExtra("pageId", "favorites").putExtra("title", "Избранное"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fakes a long press: a DOWN at the card's centre, then Robolectric's main-looper clock moves
     * past the system long-press timeout plus a 100 ms margin, then an UP. With a 400 ms timeout,
     * for example, the looper idles for 500 ms.
     */
    private static void longPress(RecyclerView list, View card) {
        final long down = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the list, which is the coordinate space the list's
        // own dispatchTouchEvent takes.
        final float x = card.getLeft() + card.getWidth() / 2f;
        final float y = card.getTop() + card.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The UP keeps the DOWN's time as its down time, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the first laid-out child that has a name view, skipping children without one; null
     * when there is no such child.
     */
    private static View firstCard(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The menu is invalidated and rebuilt on every call, so visibility and icon follow the current
     * state; null while the activity has no options menu.
     */
    private static MenuItem menuItem(FragmentActivity main, int id) {
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getOptionsMenu() == null ? null : shadowOf(main).getOptionsMenu().findItem(id);
    }

    /** The drawable the item's favourite button shows, or 0 while it is hidden. */
    private static int favouriteIcon(FragmentActivity main) {
        final MenuItem item = menuItem(main, R.id.menu_favorites);
        // A missing, hidden or iconless item reads as 0, which matches neither favourite icon, so
        // the awaits keep polling.
        if (item == null || !item.isVisible() || item.getIcon() == null) {
            return 0;
        }
        // Robolectric's drawable shadow gives the resource id the drawable was created from, which
        // can be compared with R.drawable ids.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /**
     * Returns null until the favourites page is present, and lays the activity out first so the
     * list's children are measured and placed before being read.
     */
    private static RecyclerView list(FragmentActivity main) {
        final FavoritesFragment page = AppRun.page(main, FavoritesFragment.class);
        if (page == null) {
            return null;
        }
        AppRun.layout(main);
        return page.getView().findViewById(R.id.list);
    }

    private static List<String> names(FragmentActivity main) {
        final RecyclerView list = list(main);
        // A hidden list, as when the empty view is shown, reads as no names.
        return list == null || list.getVisibility() != View.VISIBLE ? List.of() : AppRun.names(list);
    }

    private static boolean emptyShown(FragmentActivity main) {
        // True only once the page exists and its favoritesEmpty view is visible.
        final FavoritesFragment page = AppRun.page(main, FavoritesFragment.class);
        return page != null && page.getView().findViewById(R.id.favoritesEmpty).getVisibility() == View.VISIBLE;
    }
}
