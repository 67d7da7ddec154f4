/*
 * Shows a dialog fragment that asks the user to rate the app. The positive button opens the app's
 * store page, falling back to the web page when no app handles the store link.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dordafen.metro.bangkok.R;

/**
 * Asks the user to rate the app; the positive button opens the app's page in the store.
 */
public class RateDialog extends DialogFragment {

    public static void show(Context context, FragmentManager fm) {
        // A new fragment is added under the tag "rate" each time this is called.
        new RateDialog().show(fm, "rate");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name is the app's id in the store.
                        String id = getActivity().getPackageName();
                        try {
                            // Thrown when no installed app handles the market: scheme, as on
                            // devices without the store.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
