/*
 * Adds a favorites toggle for one content item to the host activity's options menu and draws no UI
 * of its own. mIsFavorites drives the menu. It is null while the status is unknown or a request is
 * running, which shows the refresh item. Once a loader reports back it is true or false, which
 * shows the remove or add icon. Taps start add or remove loaders, signed-out users get the login
 * screen, and a one-time login receiver reruns the status check.
 */
package com.talnemex.tv5.cattani.fragments.behave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;

public class FragmentFavoritesChecker extends BaseLibUiFragment implements LoaderManager.LoaderCallbacks<Bundle> {
	
	public static final String TAG = "fr_tag_favorites_checker";
	private static final String KEY_ITEM = "item";
	private static final String KEY_BUTTON_VISIBLE = "key_button_visible";
	/**
	 * Null means unknown or pending. While it is null the favorites tap is ignored and the refresh
	 * item is shown instead.
	 */
	private Boolean mIsFavorites = null;
	private IContent mItem;
	private boolean mIsButtonVisible = true;
	/**
	 * onPrepareOptionsMenu runs on every menu invalidation, so this flag limits the login receiver
	 * to one registration per fragment instance.
	 */
	private boolean mLoginReceiverRegistered = false;

	private void invalidateOptionsMenu() {
		getSupportActivity().supportInvalidateOptionsMenu();
	}

	private boolean isAuthorized() {
		AuthManager authManager = AuthManager.getInstance();
		return authManager != null ? authManager.isAuthorized() : false;
	}

	private void launchFavoritesUpdate() {
		mIsFavorites = null;
		invalidateOptionsMenu();
		// loader 19: favorites status, 20: add to favorites, 21: remove from favorites
		startLoader(Loaders.FAVORITES_CHECK);
	}

	public static FragmentFavoritesChecker newInstance(final IContent item) {
		Bundle args = new Bundle();
		if(item != null) {
			args.putParcelable(KEY_ITEM, item);
		}
		FragmentFavoritesChecker fragment = new FragmentFavoritesChecker();
		fragment.setArguments(args);
		return fragment;
	}

	private void registerLoginReceiver() {
		BaseReceiverTv5 brLocalFilter = new BaseReceiverTv5() {

			@Override
			public void onReceive(Context context, Intent intent) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						launchFavoritesUpdate();
					}

				});
			}
		};
		registerLocalReciever(new IntentFilter(ApplicationInit.ACTION_LOGIN_COMPLETE), brLocalFilter);
	}

	private void showMessage(int stringId) {
		Intent msgIntent = new Intent(ApplicationInit.ACTION_MAIN_NOTIFICATION);
		msgIntent.putExtra("message", getString(stringId));
		sendLocalBroadcast(msgIntent);
	}

	private void startLoader(int loaderType) {
		if(mItem != null) {
			Bundle args = new Bundle();
			args.putParcelable("item", mItem);
			// restartLoader replaces any loader already running under the same id, and forceLoad
			// starts the load immediately. The item travels in the args under "item".
			getLoaderManager().restartLoader(loaderType, args, this).forceLoad();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setHasOptionsMenu(true);
		mItem = getArguments().getParcelable(KEY_ITEM);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			// onCreate runs after onAttach, so a restored item replaces the one from the arguments
			// and keeps an item that setItem swapped in later.
			mItem = savedInstanceState.getParcelable(KEY_ITEM);
			mIsButtonVisible = savedInstanceState.getBoolean(KEY_BUTTON_VISIBLE);
		}
	}

	@Override
	public Loader<Bundle> onCreateLoader(int id, Bundle args) {
		return TvApplication.getInstance().createLoader(id, getActivity(), args);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.favorites, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.menu_favorites) {
			if(isAuthorized() == false) {
				LoginFullscreen.show();
			} else if(mIsFavorites != null) {
				// A non-favorite item picks 20 and a favorite one picks 21.
				int loaderType = !mIsFavorites ? 20 : 21;
				startLoader(loaderType);

				// Resetting to null hides the toggle at once, so repeated taps are ignored until
				// onLoadFinished stores the new status.
				mIsFavorites = null;
				invalidateOptionsMenu();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem favItem = menu.findItem(R.id.menu_favorites);
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

		if(isAuthorized() == false) {
			favItem.setVisible(true);
			refreshItem.setVisible(false);
			if(!mLoginReceiverRegistered) {
				mLoginReceiverRegistered = true;
				registerLoginReceiver();
			}
		} else {
			// When signed in, exactly one of the two items is visible: favorites once the status
			// is known, refresh while it is null.
			if(mIsButtonVisible) {
				favItem.setVisible(mIsFavorites != null);
				refreshItem.setVisible(mIsFavorites == null);
				if(mIsFavorites != null) {
					if(mIsFavorites) {
						favItem.setIcon(R.drawable.ic_fav_remove);
					} else {
						favItem.setIcon(R.drawable.ic_fav_add);
					}
				} else {
					getSupportActivity().setRefreshActionItemState(menu, true);
				}
			} else {
				favItem.setVisible(false);
				refreshItem.setVisible(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isAuthorized()) {
			// The check reruns on every resume, but only for an item with a non-empty id.
			if((mItem != null) && (TextUtils.isEmpty(mItem.getId()) == false)) {
				launchFavoritesUpdate();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mItem != null) {
			outState.putParcelable(KEY_ITEM, mItem);
		}
		outState.putBoolean(KEY_BUTTON_VISIBLE, mIsButtonVisible);
	}

	public void setButtonVisible(boolean isVisible) {
		if(mIsButtonVisible != isVisible) {
			mIsButtonVisible = isVisible;
			invalidateOptionsMenu();
		}
	}

	public void setItem(IContent item) {
		// Null items are ignored, and so are items with the same id as the current one.
		// TextUtils.equals also treats two null ids as equal.
		if((item != null) && ((mItem == null) || (TextUtils.equals(item.getId(), mItem.getId()) == false))) {
			mItem = item;
			mIsFavorites = null;
			if(isAuthorized()) {
				if(mIsFavorites != null) {
					mIsFavorites = null;
					invalidateOptionsMenu();
				}
				// When signed out, the new item is only stored, and the check waits for onResume
				// or the login receiver.
				invalidateOptionsMenu();
				startLoader(Loaders.FAVORITES_CHECK);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
		if(data != null) {
			boolean result = data.getBoolean("is_favorites");

			// The result is the item's status after the request. For an add, true means success.
			// For a remove, true means the item is still a favorite, so the removal failed.
			if(loader.getId() == Loaders.FAVORITES_ADD) {
				if(result) {
					showMessage(R.string.favorites_added);
				} else {
					showMessage(R.string.favorites_add_error);
				}
			} else if(loader.getId() == Loaders.FAVORITES_REMOVE) {
				if(result) {
					showMessage(R.string.favorites_remove_error);
				} else {
					showMessage(R.string.favorites_removed);
				}
			}
			// Status checks show no message. Every result, whichever loader sent it, becomes the
			// new status, and the menu is redrawn only when that status changes.
			if((mIsFavorites == null) || (mIsFavorites != result)) {
				mIsFavorites = result;
				invalidateOptionsMenu();
			}
		}
		// The loader is destroyed even when data is null, which leaves mIsFavorites as it was, so
		// a failed request keeps the refresh state until another check runs.
		getLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<Bundle> loader) {
	}
}
