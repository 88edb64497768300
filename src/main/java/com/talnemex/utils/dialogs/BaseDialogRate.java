/*
 * Builds a rating dialog: an alert with a title from the subclass, a one-row list whose only row
 * is a RatingBar, and OK and Cancel buttons. The current rating lives in mRating, which both the
 * bar's listener and setRating update. OK stays disabled while the rating is zero, and pressing it
 * calls the subclass's saveRate and then dismisses. Subclasses supply getTitle and saveRate and
 * may change the star count and step size before the dialog is built.
 */
package com.talnemex.utils.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.baselib.R;

public abstract class BaseDialogRate extends BaseDialog {

    private AlertDialog mAlertDialog;

    /**
     * Star count and step size together fix the allowed values: with 5 and 0.5 the bar offers 0,
     * 0.5, 1, up to 5.
     */
    protected int mMaxRating = 5;
    protected float mRating = 0;
    protected float mStepSize = 0.5f;
    protected BaseAdapter mAdapter;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getTitle());

        builder.setCancelable(true);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        saveRate();
                        BaseDialogRate.this.dismiss();
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel, null);

        // The adapter is created here, so setRating must not be called before onCreateDialog.
        mAdapter = new MyDialogContentAdapter();

        // No row is preselected and no click listener is set; the single row exists only to host
        // the RatingBar.
        builder.setSingleChoiceItems(mAdapter, -1, null);

        mAlertDialog = builder.create();

        return mAlertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // DialogFragment shows the dialog during super.onStart, so the positive button exists only
        // after that call; this applies the initial enabled state.
        syncOkButton();
    }

    protected void setRating(float rating) {
        mRating = rating;
        // Refreshing the adapter rebuilds the row, so the bar is redrawn with the new value.
        mAdapter.notifyDataSetChanged();
        syncOkButton();
    }

    protected void syncOkButton() {
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(mRating != 0);
    }

    protected abstract String getTitle();
    protected abstract void saveRate();

    private class MyDialogContentAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(getActivity()==null) {
                return convertView;
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate, parent, false);

                RatingBar ratingBar = (RatingBar)view.findViewById(R.id.dialog_rate_rate);

                ratingBar.setRating(mRating);
                ratingBar.setNumStars(mMaxRating);
                ratingBar.setStepSize(mStepSize);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Only a change between zero and a positive value refreshes the button;
                        // other changes just store the value.
                        if((mRating == 0) != (rating == 0)) {
                            mRating = rating;
                            syncOkButton();
                        } else {
                            mRating = rating;
                        }
                    }
                });

                return view;
            }
        }

    }

}
