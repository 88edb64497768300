/*
 * Abstract base for payment screens that adds a list of selectable payment options to the layout
 * built by FragmentPaymentStatusChecker. onCreateView lets the parent build its view, places the
 * payment-options layout into the base container with setContentView, and keeps the message,
 * options container and content container. Each addElement overload builds one row through
 * getElementView and appends it to mOptionsContainer. The overloads differ only in the icon
 * source: a local drawable or a remote image. They can be used only after onCreateView, because
 * mOptionsContainer is set there.
 */
package com.talnemex.tv5.cattani.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.MobileOperator;
import com.talnemex.widgets.BaseImageView;
import com.squareup.picasso.MemoryPolicy;

public abstract class FragmentPaymentBase extends FragmentPaymentStatusChecker {

    protected TextView mMessage;
    protected ViewGroup mOptionsContainer;
    protected ViewGroup mContentContainer;
    protected View mLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with the base container for layout parameters but not attached; setContentView
        // places it, and the parent's root view is what gets returned.
        View contentView = inflater.inflate(R.layout.fragment_payment_options, mBaseContainer, false);
        setContentView(contentView);

        mMessage = (TextView) contentView.findViewById(R.id.message);
        // Both containers are cast to LinearLayout, so the layout must provide LinearLayouts for
        // these ids.
        mOptionsContainer = (LinearLayout) contentView.findViewById(R.id.container);
        mContentContainer = (LinearLayout) contentView.findViewById(R.id.content_container);

        return baseView;
    }

    protected void addElement(LayoutInflater inflater, int iconId, int nameId, View.OnClickListener listener) {
        // Resolves the string resource and delegates to the drawable-id overload.
        addElement(inflater, iconId, getResources().getString(nameId), listener);
    }


    protected View getElementView(LayoutInflater inflater, String name, View.OnClickListener listener){
        // Inflated with the options container for layout parameters but not attached; each caller
        // adds the row after setting its icon.
        final View item = inflater.inflate(R.layout.item_payment_option, mOptionsContainer, false);
        TextView textView = (TextView) item.findViewById(R.id.name);
        textView.setText(name);

        if (listener != null) item.setOnClickListener(listener);

        return item;
    }

    protected void addElement(LayoutInflater inflater, String url, String name, View.OnClickListener listener) {
        final View item = getElementView(inflater, name, listener);
        ImageView icon = (ImageView) item.findViewById(R.id.icon);
        // Remote icons bypass Picasso's memory cache and skip the fade-in; a null or empty URL
        // leaves the layout's default icon.
        if (!TextUtils.isEmpty(url)) BaseImageView.getPicasso(getActivity())
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .noFade()
                .into(icon, null);

        mOptionsContainer.addView(item);

    }

    protected void addElement(LayoutInflater inflater, MobileOperator item, View.OnClickListener listener){
        final View view = getElementView(inflater, item.getName(), listener);
        // The operator is stored as the row's tag so a click listener can get it back from the
        // clicked view.
        view.setTag(item);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (!TextUtils.isEmpty(item.getLogo())) BaseImageView.getPicasso(getActivity())
                .load(item.getLogo())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .noFade()
                .into(icon, null);

        mOptionsContainer.addView(view);
    }

    protected void addElement(LayoutInflater inflater, int iconId, String name, View.OnClickListener listener) {
        View item = getElementView(inflater, name, listener);
        ImageView icon = (ImageView) item.findViewById(R.id.icon);
        // An icon id of -1 means the row keeps the layout's default icon.
        if (iconId != -1) icon.setImageResource(iconId);

        mOptionsContainer.addView(item);
    }
}
