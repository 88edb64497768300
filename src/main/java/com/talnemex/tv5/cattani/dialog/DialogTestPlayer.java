/*
 * Shows an alert dialog with accept and pass buttons and exposes the user's choice as an RxJava
 * boolean stream. showTestPlayerDialog returns a function that skips the dialog entirely when the
 * earlier check already passed. Otherwise showDialog creates and shows the fragment on
 * subscription, and its listener turns the clicked button into one boolean emission. Accept also
 * saves a preference; pass also launches the test player.
 */
package com.talnemex.tv5.cattani.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.dialogs.BaseDialog;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class DialogTestPlayer extends BaseDialog implements
      DialogInterface.OnClickListener {
   private DialogInterface.OnClickListener mListener;

   public static DialogTestPlayer newInstance(DialogInterface.OnClickListener listener) {
      DialogTestPlayer dialog = new DialogTestPlayer();
      dialog.setOnClickListener(listener);
      return dialog;
   }

   /**
    * Each subscription shows a new dialog; a button click emits one value and then completes the
    * stream.
    */
   private static Observable<Boolean> showDialog(final Fragment parent) {
      return Observable.create(new Observable.OnSubscribe<Boolean>() {
         @Override public void call(final Subscriber<? super Boolean> subscriber) {
            DialogTestPlayer.newInstance(new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                     // Accepting records the pass under this preference key before true is
                     // emitted.
                     PreferenceUtil.putBool("player check passed", true);
                     subscriber.onNext(true);
                  } else {
                     // Declining emits false, then starts the test player with errors only logged;
                     // that result is not fed back into this stream.
                     subscriber.onNext(false);
                     ConfigManager.getInstance().showTestPlayer(parent.getActivity())
                           .subscribe(LogErrorSubscriber.empty());
                  }
                  subscriber.onCompleted();
               }
            }).show(parent.getFragmentManager(), "test_player");
         }
      });
   }

	/**
	 * Suits flatMap: true passes straight through with no UI, while false is replaced by the
	 * dialog's answer.
	 */
	public static Func1<Boolean, Observable<? extends Boolean>> showTestPlayerDialog(final Fragment parent) {
		return new Func1<Boolean, Observable<? extends Boolean>>() {
			@Override
			public Observable<? extends Boolean> call(Boolean checkPlayerPassed) {
				if (checkPlayerPassed) {
					return Observable.just(true);
				} else {
					return showDialog(parent);
				}
			}
		};
	}

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // With no listener set, clicks do nothing beyond the dialog's own dismissal.
      if (mListener != null) {
         mListener.onClick(dialog, which);
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.test_drm);
      builder.setMessage(R.string.test_drm_recommend);

      // Both buttons route to this fragment's onClick, which forwards BUTTON_POSITIVE or
      // BUTTON_NEGATIVE to the listener.
      builder.setPositiveButton(R.string.accept, this);
      builder.setNegativeButton(R.string.pass_the_test, this);
      return builder.create();
   }

   public void setOnClickListener(DialogInterface.OnClickListener listener) {
      mListener = listener;
   }
}
