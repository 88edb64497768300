/*
 * Keeps one process-wide registry of activities and pages, both keyed by string tags. A request to
 * show a page becomes either a fragment swap inside the current activity or an activity launch.
 * Callers first register activities with flags and pages with their hosting activity tag, then
 * call show, showIfMy or showStart. Launched intents carry the page tag as their action, the same
 * strings createPagesIntentFilter matches. The start page switches to the offline one when the
 * connection is offline and an offline start page has been set.
 */
package com.talnemex.tv5.pages;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tv5.fragment.base.FragmentPageContainer;
import com.talnemex.utils.http.tasks.HttpTaskBase;

import java.util.HashMap;

public class PageManager implements PageManagerImplementation {
    /**
     * Bundle key whose int value is ORed into the launch intent on top of the activity's
     * registered flags.
     */
    public static final String INTENT_FLAGS = "PageManager.INTENT_FLAGS";
    /**
     * Bundle key; when true, show starts the activity directly instead of rebuilding its parent
     * back stack.
     */
    public static final String PRESERVE_STACK = "PRESERVE_STACK";

    /**
     * Created lazily by getInstance, so all callers share the two maps below.
     */
    private static PageManager sInstance;
    /**
     * Activity tag to class and flags; registering the same tag again replaces the earlier entry.
     */
    private final HashMap<String, ActivityWithFlags> mActivities = new HashMap<String, ActivityWithFlags>();
    /**
     * Page tag to page; a repeated tag replaces the earlier page.
     */
    private final HashMap<String, Page> mPages = new HashMap<String, Page>();
    private String mStartPage, mStartOfflinePage;

    private PageManager() {
    }

    public static PageManager getInstance() {
        if (sInstance == null) {
            sInstance = new PageManager();
        }
        return sInstance;
    }

    /**
     * The action is the page tag, which is how the started activity and the pages intent filter
     * identify the page. Precondition: data is non-null, since containsKey is called on it.
     */
    private Intent getIntentFromArgs(Activity source, String tag, Bundle data, ActivityWithFlags info) {
        final Intent intent = new Intent(source, info.activityClass);
        intent.setAction(tag);
        intent.putExtras(data);
        intent.addFlags(info.flags);
        // Flags accumulate, for example registered FLAG_ACTIVITY_CLEAR_TOP plus INTENT_FLAGS
        // FLAG_ACTIVITY_NEW_TASK sets both.
        if (data.containsKey(INTENT_FLAGS))
            intent.addFlags(data.getInt(INTENT_FLAGS));
        return intent;
    }

    @Nullable
    private Page getPageOrDefaultPage(FragmentPageContainer container, String tag) {
        // Falls back to the container's default action only when the tag is unregistered and that
        // action is non-empty. The fallback may itself be unregistered, giving null.
        Page page = getPage(tag);
        if (page == null && !TextUtils.isEmpty(container.getDefaultAction()))
            page = getPage(container.getDefaultAction());
        return page;
    }

    private boolean isKnownPageActivity(@NonNull Activity activity){
        for (ActivityWithFlags activityWithFlags : mActivities.values()) {
            // Compares exact classes, so a subclass of a registered activity class does not count
            // as known.
            if (activityWithFlags.activityClass.equals(activity.getClass())) {
                return true;
            }
        }
        return false;
    }

    private boolean isOfflineSupported() {
        // A null or empty offline start page means offline mode is off.
        return !TextUtils.isEmpty(mStartOfflinePage);
    }

    public void clearPages() {
        mPages.clear();
    }

    public IntentFilter createPagesIntentFilter() {
        final IntentFilter inf = new IntentFilter();
        // Uses the pages registered at call time; pages registered later are not added to a filter
        // already returned.
        for (String tag : mPages.keySet()) {
            inf.addAction(tag);
        }
        return inf;
    }

    public Page getPage(String tag) {
        return mPages.get(tag);
    }

    public Class<? extends Fragment> getPageFragment(String tag) {
        final Page page = getPage(tag);
        if (page != null) {
            return page.getFragment();
        } else {
            return null;
        }
    }

    public String getStartPage() {
        // If offline but no offline start page is set, this falls back to mStartPage.
        boolean offline = ConnectionManager.getInstance().isOffline() && isOfflineSupported();
        return offline ? mStartOfflinePage : mStartPage;
    }

    public boolean isMyPage(Activity activity, String tag) {
        final Page page = getPage(tag);
        // A null activity or an unregistered tag returns false. A page whose activity tag is
        // unregistered counts as belonging to any activity.
        if (page == null || activity == null)
            return false;
        else {
            final ActivityWithFlags activityWithFlags = mActivities.get(page.getActivityTag());
            return activityWithFlags == null || activityWithFlags.activityClass == activity.getClass();
        }
    }

    public void registerActivity(String tag, Class<? extends Activity> activityClass) {
        // Registers with no extra intent flags.
        registerActivity(tag, activityClass, 0);
    }

    public void registerPage(String tag, String activityTag, Class<? extends Fragment> fragment) {
        // Pages registered this way never allow state loss.
        mPages.put(tag, new Page(tag, activityTag, fragment));
    }

    public void setStartOfflinePage(String startOfflinePage) {
        mStartOfflinePage = startOfflinePage;
        // Copies offline support into HttpTaskBase's static flag so it matches the offline start
        // page just set.
        HttpTaskBase.sOfflineSupported = isOfflineSupported();
    }

    public void setStartPage(String startPage) {
        mStartPage = startPage;
    }

    /**
     * Returns false only for an unregistered tag. Otherwise it returns true even when nothing is
     * shown, for example when source is null or the page's activity tag is unregistered.
     */
    public boolean show(Activity source, String tag, Bundle data) {
        final Page page = getPage(tag);
        if (page == null) {
            return false;
        }

        Bundle dataCopy = data;
        // When the caller passes a bundle, dataCopy is that same object, so the tag put below is
        // also visible to the caller.
        if (dataCopy == null) {
            dataCopy = new Bundle();
        }
        dataCopy.putString("key_page_tag", tag);

        final ActivityWithFlags activityWithFlags = mActivities.get(page.getActivityTag());
        // Swaps a fragment in place only when the source is exactly the page's registered activity
        // class, implements FragmentPageContainer and is not finishing. Any other case launches an
        // activity instead.
        if (page.getFragment() != null && source != null && activityWithFlags != null
                && activityWithFlags.activityClass == source.getClass()
                && source instanceof FragmentPageContainer && !source.isFinishing()) {
            final FragmentPageContainer page_container = (FragmentPageContainer) source;
            page_container.showFragmentPage(page.getFragment(),
                    page.getTag(), page.getAllowStateLoss(), dataCopy);
        } else if (activityWithFlags != null && source != null) {
            final Intent intent = getIntentFromArgs(source, tag, dataCopy, activityWithFlags);
            final String page_tag = page.getActivityTag();
            final Bundle sceneTransition = dataCopy.getBundle("scene_transition");

            // The parent chain is rebuilt only when all of these hold: the page is hosted outside
            // the activity tagged main, the source is not a registered page activity, and
            // PRESERVE_STACK is not set. In that case the target starts with its declared parents
            // beneath it, so Back leads through them.
            if (!page_tag.equals("main") && !isKnownPageActivity(source) && !dataCopy.getBoolean(PRESERVE_STACK, false)) {
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(source);
                stackBuilder.addNextIntentWithParentStack(intent);
                // Every intent in the built stack, parents included, gets the same extras,
                // including the page tag.
                for (int i = 0; i < stackBuilder.getIntentCount(); i++) {
                    Intent intent_at = stackBuilder.editIntentAt(i);
                    intent_at.putExtras(dataCopy);
                }
                stackBuilder.startActivities(sceneTransition);
            } else {
                // "next_intent" chains a second page, started together with this one and placed on
                // top of it. It is used only when it has extras and its action is a registered
                // page whose activity tag is registered.
                final Intent nextIntent = (Intent) dataCopy.getParcelable("next_intent");
                final Page nextPage = nextIntent != null && nextIntent.getExtras() != null ? getPage(nextIntent.getAction()) : null;
                final ActivityWithFlags nextActivityFlags = nextPage != null ? mActivities.get(nextPage.getActivityTag()) : null;
                if (nextActivityFlags != null) {
                    // The chained intent is rebuilt through getIntentFromArgs, so its own
                    // registered flags apply and its action stays the page tag.
                    ContextCompat.startActivities(source, new Intent[]{
                            intent,
                            getIntentFromArgs(source, nextIntent.getAction(), nextIntent.getExtras(), nextActivityFlags)
                    });
                } else if (sceneTransition != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    source.startActivity(intent, sceneTransition);
                } else {
                    source.startActivity(intent);
                }
            }
        }
        return true;
    }

    @Override
    public boolean showIfMy(FragmentPageContainer source, String tag, Bundle data) {
        Page page = getPageOrDefaultPage(source, tag);
        if (page == null)
            return false;

        Bundle dataCopy = data;
        if (dataCopy == null) {
            dataCopy = new Bundle();
        }

        final ActivityWithFlags activityWithFlags = mActivities.get(page.getActivityTag());
        if (page.getFragment() != null && activityWithFlags != null && activityWithFlags.activityClass == source.getClass()) {
            source.showFragmentPage(page.getFragment(),
                    page.getTag(), page.getAllowStateLoss(), dataCopy);
            return true;
        }
        return false;
    }

    public boolean showStart(Activity source) {
        // Passes null data, so show creates a bundle holding only the page tag.
        return show(source, getStartPage(), null);
    }

    public void registerActivity(String tag, Class<? extends Activity> activityClass, int flags) {
        // Replaces any activity already registered under this tag.
        mActivities.put(tag, new ActivityWithFlags(activityClass, flags));
    }

    public void registerPage(String tag, String activityTag, Class<? extends Fragment> fragment, boolean allowStateLoss) {
        mPages.put(tag, new Page(tag, activityTag, fragment, allowStateLoss));
    }
}
