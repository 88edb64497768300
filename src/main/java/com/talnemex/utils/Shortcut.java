/*
 * Builds a home-screen shortcut icon from a poster image and asks the launcher to install it.
 * create() starts an asynchronous Picasso load. When the bitmap arrives, it is drawn onto an
 * app-icon-sized canvas, a translucent circle is drawn near the bottom-right corner, and the app
 * icon is drawn inside that circle. The result is sent with a VIEW intent for the deep link in an
 * INSTALL_SHORTCUT broadcast, and a toast confirms it. A failed load ends silently.
 * isFeatureAvailable reports whether the platform level and launcher permission allow this.
 */
package com.talnemex.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libcommonutils.PermissionUtil;
import com.talnemex.widgets.BaseImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class Shortcut {

    public static final String SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

    // Picasso keeps targets only weakly, so pending targets are held here until they complete.
    private static final Set<Target> PENDING_TARGETS = new HashSet<Target>();

    /**
     * Picasso's into() must be called on the main thread, so create must be too. Results arrive
     * later through the target's callbacks.
     */
    public static void create(String posterUrl, final String shortcutName, final Uri deepLinkUri, final float circleRadius) {
        final Picasso picasso = BaseImageView.getPicasso(ApplicationBase.getInstance());
        Target posterLoadedCallback = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removed before drawing, so the target is released even if the rest throws.
                PENDING_TARGETS.remove(this);
                try {
                    ApplicationBase application = ApplicationBase.getInstance();
                    Resources resources = application.getResources();

                    // Example: with a 48 px icon size and circleRadius 12, the poster is drawn at
                    // (6,6) at its own size and clipped to the canvas. The circle is centred at
                    // (36,36) with radius 12, so it touches the right and bottom edges. The logo
                    // square has side 12 x 1.4142 ≈ 17, spanning about 27.5 to 44.5, which is the
                    // square inscribed in that circle.
                    final float defaultAppIconSize = resources.getDimension(android.R.dimen.app_icon_size);
                    final int defaultSize = (int)defaultAppIconSize;
                    Bitmap shortcut = Bitmap.createBitmap(defaultSize, defaultSize, bitmap.getConfig());
                    Canvas canvas = new Canvas(shortcut);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                    float addition = circleRadius / 2f;
                    canvas.drawBitmap(bitmap, addition, addition, paint);

                    float centerX, centerY, circleCentralPartSize, circleInnerDiameter;
                    circleCentralPartSize = circleRadius;
                    centerX = centerY = defaultAppIconSize - circleCentralPartSize;
                    circleInnerDiameter = circleCentralPartSize;

                    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    circlePaint.setColor(Color.GRAY);
                    circlePaint.setAlpha(140);
                    // The gray and white layers share one circle, and their alphas blend into a
                    // single translucent disc.
                    canvas.drawCircle(centerX, centerY, circleInnerDiameter, circlePaint);
                    circlePaint.setColor(Color.WHITE);
                    circlePaint.setAlpha(120);
                    canvas.drawCircle(centerX, centerY, circleInnerDiameter, circlePaint);

                    float scaledCirlceCenterPart = circleCentralPartSize * 1.4142f;
                    float logoPositionX, logoPositionY, logoPositionR, logoPositionB;
                    logoPositionX = logoPositionY = centerX - scaledCirlceCenterPart / 2;
                    logoPositionR = logoPositionB = centerY + scaledCirlceCenterPart / 2;
                    canvas.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon), null,
                            new RectF(logoPositionX, logoPositionY, logoPositionR, logoPositionB), paint);

                    final Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(deepLinkUri);
                    // Restricting the intent to this app's package means the deep link resolves
                    // only inside the app.
                    i.setPackage(application.getPackageName());

                    Intent hintent = new Intent(SHORTCUT_ACTION);
                    // Asks the launcher not to add a second icon when a shortcut with this name
                    // already exists.
                    hintent.putExtra("duplicate", false);
                    hintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                    hintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcut);
                    hintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
                    application.sendBroadcast(hintent);

                    Toast.makeText(application, resources.getString(R.string.added_shortcut),
                            Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                    LogTv.e(e.toString());
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                PENDING_TARGETS.remove(this);

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        PENDING_TARGETS.add(posterLoadedCallback);
        picasso.load(posterUrl)
                .into(posterLoadedCallback);
    }

    public static boolean isFeatureAvailable() {
        ApplicationBase app = ApplicationBase.getInstance();
        // Requires API level 19 or higher and the launcher's install-shortcut permission granted
        // to the app.
        return Build.VERSION.SDK_INT >= 19
                && PermissionUtil.hasPermission(app, "com.android.launcher.permission.INSTALL_SHORTCUT");
    }
}
