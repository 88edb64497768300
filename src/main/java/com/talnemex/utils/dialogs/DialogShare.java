/*
 * Builds and shows a share chooser as a plain AlertDialog, not a fragment. On the first show, two
 * package lists are loaded from resources into static fields. Each show then queries the
 * activities that handle the share intent, sorts them so packages in the primary list come first,
 * and displays them in a grid. A tap either launches the chosen activity directly or, for packages
 * in the custom list, sends the package name and intent in a local broadcast. When the chosen
 * activity matches the deeplink activity, it gets a plain-text deeplink instead of the original
 * intent.
 */
package com.talnemex.utils.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.baselib.R;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogShare implements AdapterView.OnItemClickListener {

    public static final String DEEPLINK = "deeplink";
    public static final String DEEPLINK_ACTIVITY = "deeplink_activity";

    /**
     * One resolved share target; its icon and label are loaded from the PackageManager when it is
     * constructed.
     */
    private static final class ShareProvider {
        public Drawable icon;
        public CharSequence name;
        public ResolveInfo resolveInfo;
        /**
         * True when the package is in the custom-providers list, which routes a tap to the local
         * broadcast instead of startActivity.
         */
        public boolean isCustom;

        public ShareProvider(PackageManager pm, ResolveInfo resolveInfo, boolean isCustom) {
            this.icon = resolveInfo.loadIcon(pm);
            this.name = resolveInfo.loadLabel(pm);
            this.resolveInfo = resolveInfo;
            this.isCustom = isCustom;
        }
    }

    /**
     * Orders providers by their position in the primary list, with unlisted packages last.
     * Example: primary list [x, y] and packages y and z give indexes 1 and -1; -1 becomes
     * MAX_VALUE, so y sorts before z. Two unlisted packages compare equal, and because
     * Collections.sort is stable they keep their query order.
     */
    private static final class ShareProviderComparator implements Comparator<ShareProvider> {
        @Override
        public int compare(ShareProvider s1, ShareProvider s2) {
            int p1 = sPrimaryProviders.indexOf(s1.resolveInfo.activityInfo.packageName);
            int p2 = sPrimaryProviders.indexOf(s2.resolveInfo.activityInfo.packageName);
            if (p1 == p2) {
                return 0;
            } else {
                if (p1 == -1) {
                    p1 = Integer.MAX_VALUE;
                }
                if (p2 == -1) {
                    p2 = Integer.MAX_VALUE;
                }
                return (p1 < p2) ? -1 : (p1 > p2) ? 1 : 0;
            }
        }
    }

    /**
     * Caches a row's icon and label views in the row's tag, so recycled rows skip findViewById.
     */
    private static final class ViewHolder {
        public final ImageView icon;
        public final TextView name;

        public ViewHolder(ImageView icon, TextView name) {
            this.icon = icon;
            this.name = name;
        }
    }

    private static final class ShareProviderAdapter extends BaseAdapter {
        private List<ShareProvider> items = new ArrayList<ShareProvider>();

        private final LayoutInflater inflater;

        public ShareProviderAdapter(final LayoutInflater inflater, final List<ShareProvider> items) {
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuse view
            ImageView icon;
            TextView name;
            // A new row is inflated and its views are stored in a ViewHolder; a recycled row
            // reuses the holder it was given when first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.share_item, parent, false);
                icon = (ImageView)convertView.findViewById(android.R.id.icon);
                name = (TextView)convertView.findViewById(android.R.id.text1);
                convertView.setTag(new ViewHolder(icon, name));
            } else {
                final ViewHolder holder = (ViewHolder)convertView.getTag();
                icon = holder.icon;
                name = holder.name;
            }

            final ShareProvider item = (ShareProvider)getItem(position);
            icon.setImageDrawable(item.icon);
            name.setText(item.name);

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }

    private List<ShareProvider> mShareProviders;

    /**
     * Loaded from resources on the first show and then shared by all instances, since the field is
     * static.
     */
    private static List<String> sCustomProviders;

    private static List<String> sPrimaryProviders;

    private Dialog mDialog;

    private Context mContext;

    private Intent mShareIntent;

    private String mDeeplink;

    private String mDeeplinkActivity;

    /**
     * Plain-text ACTION_SEND intent; onItemClick also uses it to carry a deeplink.
     */
    public static Intent createShareIntent(final String text) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        return share;
    }

    /**
     * Custom providers are not launched here; a local broadcast with action .custom_share carries
     * the target package in EXTRA_TEXT and the share intent in EXTRA_INTENT.
     */
    private void customShareWith(final String packageName, final Intent shareIntent) {
        final Intent newIntent = new Intent(".custom_share");
        newIntent.putExtra(Intent.EXTRA_TEXT, packageName);
        newIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        TvLocalBroadcastManager.getInstance().sendBroadcast(newIntent);
    }

    /**
     * Needs mShareIntent from setArguments and both static lists from show. Every activity that
     * answers the intent becomes a provider, and the list is then sorted into primary order.
     */
    private List<ShareProvider> getShareProviders(final Context context) {
        final List<ShareProvider> result = new ArrayList<ShareProvider>();
        final PackageManager packageManager = context.getPackageManager();
        for (final ResolveInfo resolveInfo : packageManager.queryIntentActivities(mShareIntent, 0)) {
            boolean isCustom = sCustomProviders.contains(resolveInfo.activityInfo.packageName);
            final ShareProvider provider = new ShareProvider(packageManager, resolveInfo, isCustom);
            result.add(provider);
        }
        Collections.sort(result, new ShareProviderComparator());
        return result;
    }

    public static DialogShare newInstance(final Intent shareIntent) {
        return newInstance(shareIntent, null, null);
    }

    public static Intent createShareIntent(String text, Uri imageUri) {
        if(imageUri == null) {
            return createShareIntent(text);
        } else {
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.putExtra(Intent.EXTRA_TEXT, text);
            return share;
        }
    }

    /**
     * The Bundle goes through setArguments, which copies its values into fields at once; the
     * Bundle itself is not kept.
     */
    public static DialogShare newInstance(final Intent shareIntent, String deeplink, String deeplinkAtivity) {
        final Bundle args = new Bundle();
        args.putParcelable(Intent.EXTRA_INTENT, shareIntent);
        args.putString(DEEPLINK, deeplink);
        args.putString(DEEPLINK_ACTIVITY, deeplinkAtivity);
        return DialogShare.newInstance(args);
    }

    public static DialogShare newInstance() {
        return DialogShare.newInstance(new Bundle());
    }

    public static DialogShare newInstance(Bundle args) {
        final DialogShare dialog = new DialogShare();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a click arriving when no providers are loaded.
        if (mShareProviders == null || mShareProviders.isEmpty()) {
            return;
        }
        ShareProvider si = mShareProviders.get(position);
        Intent intent = mShareIntent;
        // The deeplink replaces the share intent only when a non-empty deeplink exists and the
        // target's activity class name contains the configured activity string. The replacement is
        // a plain-text intent, so any image stream is dropped for that target.
        if(mDeeplinkActivity != null && !TextUtils.isEmpty(mDeeplink) && si.resolveInfo != null && si.resolveInfo.activityInfo != null && si.resolveInfo.activityInfo.name != null &&
                si.resolveInfo.activityInfo.name.contains(mDeeplinkActivity)){
            intent = createShareIntent(mDeeplink);
        }
        if (!si.isCustom) {
            // setPackage acts on the intent object in use, which is mShareIntent itself when no
            // deeplink applies.
            intent.setPackage(si.resolveInfo.activityInfo.packageName);
            mContext.startActivity(intent);
        } else {
            customShareWith(si.resolveInfo.activityInfo.packageName, intent);
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Not a Fragment method: it reads the share intent, deeplink and deeplink activity into fields
     * and must be called before show. Missing keys leave those fields null.
     */
    public void setArguments(Bundle args){
        mShareIntent = args.getParcelable(Intent.EXTRA_INTENT);
        mDeeplink = args.getString(DEEPLINK);
        mDeeplinkActivity = args.getString(DEEPLINK_ACTIVITY);
    }

    @SuppressLint("InflateParams")
    public void show(final Activity activity) {
        mContext = activity;
        // Each list is loaded only on the first show; later instances reuse it.
        if (sCustomProviders == null) {
            final Resources res = activity.getResources();
            final String[] list = res.getStringArray(R.array.custom_action_providers);
            sCustomProviders = Arrays.asList(list);
        }
        if (sPrimaryProviders == null) {
            final Resources res = activity.getResources();
            final String[] list = res.getStringArray(R.array.primary_action_providers);
            sPrimaryProviders = Arrays.asList(list);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = activity.getLayoutInflater();
        GridView grid = (GridView)inflater.inflate(R.layout.share_dialog, null);
        mShareProviders = getShareProviders(activity);
        // The adapter gets the same list that onItemClick indexes, so a grid position maps
        // directly to a provider.
        grid.setAdapter(new ShareProviderAdapter(inflater, mShareProviders));
        grid.setOnItemClickListener(this);
        builder.setCancelable(true).setTitle(R.string.share_via).setView(grid);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);
        // When the activity is finishing, the dialog is built but not shown.
        if(!activity.isFinishing()) {
            mDialog.show();
        }
    }

}
