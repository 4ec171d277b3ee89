/*
 * Shows a dialog that asks the user to rate the app, with a rate button and a dismiss button. Both
 * buttons store false under the "openRatingDialog" preference through Utils and then close the
 * dialog. The rate button also opens the store listing for the running package.
 */
package com.lanlevio.socialmedia.videodownloader.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanlevio.socialmedia.videodownloader.R;

public class RateTheApp extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The app name is passed as the format argument of the rate_app_msg string and is also
        // used as the title.
        String message = getString(R.string.rate_app_msg,
                getString(R.string.app_name));
        String title = getString(R.string.app_name);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.rate_app),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The preference is cleared before the store is launched, so the
                                // choice is recorded even if no store app can handle the intent.
                                Utils.saveToSharedPreferencesBoolean("openRatingDialog", false);
                                dismiss();
                                try {
                                    // The market: URI is built from the package name of the
                                    // hosting activity, so it points at whichever package is
                                    // running.
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + getActivity()
                                                    .getPackageName())));
                                } catch (ActivityNotFoundException e) {
                                    // No app store on this device.
                                    e.printStackTrace();
                                }

                            }
                        })
                .setNegativeButton(getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing stores the same false value as rating, so the two
                                // buttons differ only in opening the store.
                                Utils.saveToSharedPreferencesBoolean("openRatingDialog", false);
                                dismiss();
                            }

                        }).create();
    }
}
