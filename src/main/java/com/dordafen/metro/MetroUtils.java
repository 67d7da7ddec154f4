/*
 * Static helpers for runtime location permission: reading a permission result, and requesting a
 * permission after first showing a rationale dialog when the system asks for one. The two dialog
 * fragments keep their settings in argument Bundles and read them back in onCreateDialog, so the
 * values survive fragment recreation. Their finish flag only decides whether a rationale toast
 * appears when the dialog closes.
 */
package com.dordafen.metro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordafen.metro.bangkok.R;

public abstract class MetroUtils {
    /**
     * Searches the parallel permissions and grantResults arrays, as delivered to a permission
     * result callback, and reports whether the first matching entry was granted; a permission
     * absent from the array counts as not granted. Expects grantResults to be at least as long as
     * permissions.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults,
                                              String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /** True, and records now, when intervalMillis has passed since key was last recorded (or it never was). */
    public static boolean intervalPassed(String key, long intervalMillis) {
        long now = System.currentTimeMillis();
        if (MyApplication.prefs.contains("last_" + key) && now - MyApplication.prefs.getLong("last_" + key, 0) < intervalMillis) return false;
        MyApplication.prefsEditor.putLong("last_" + key, now).commit();
        return true;
    }

    public static void requestPermission(FragmentActivity parent,int requestCode, String permission,boolean finish) {

        // When a rationale is due, the dialog shows first and the request is made only if the user
        // presses OK there.
        if (ActivityCompat.shouldShowRequestPermissionRationale(parent,
                permission)) {
            PermissionRationaleFragment.newInstance(requestCode,finish)
                    .show(parent.getSupportFragmentManager(), "dialog");
        } else {
            // No rationale needed, request the permission directly.
            ActivityCompat.requestPermissions(parent, new String[]{permission},
                    requestCode);
        }
    }

    public static class PermissionNoticeFragment extends DialogFragment {
        private boolean finishOnDismiss=false;
        /**
         * The finish flag goes into the arguments Bundle so it can be read back after recreation.
         */
        public static PermissionNoticeFragment newInstance(boolean finish) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("finish",finish);
            PermissionNoticeFragment dialogFragment = new PermissionNoticeFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            this.finishOnDismiss = arguments.getBoolean("finish");

            // Message only; OK just closes the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permission_rationale_location)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface arg0) {
            super.onDismiss(arg0);
            // Shows the rationale text again as a toast when the fragment was created with finish
            // set.
            if (finishOnDismiss) {
                Toast.makeText(getActivity(),R.string.permission_rationale_location,Toast.LENGTH_SHORT).show();
            }
        }


    }

    public static class PermissionRationaleFragment extends DialogFragment {
        private boolean finishOnDismiss=false;
        public static PermissionRationaleFragment newInstance(final int requestCode,boolean finish) {
            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestCode);
            arguments.putBoolean("finish",finish);
            PermissionRationaleFragment dialogFragment =
                    new PermissionRationaleFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            final int requestCode = arguments.getInt("requestCode");
            this.finishOnDismiss = arguments.getBoolean("finish");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permission_rationale_location)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK always requests ACCESS_FINE_LOCATION with the stored
                                    // request code, whatever permission requestPermission was
                                    // given; clearing finishOnDismiss then suppresses the toast
                                    // since a request is under way.
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission
                                                    .ACCESS_FINE_LOCATION}, requestCode);
                                    finishOnDismiss=false;
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface arg0) {
            super.onDismiss(arg0);
            // The flag is still set here only when the dialog closes without OK, for example
            // through Cancel.
            if (finishOnDismiss) {
                // Any failure while showing the toast is ignored so the dismissal completes.
                try {
                    Toast.makeText(getActivity(),R.string.permission_rationale_location,Toast.LENGTH_SHORT).show();
                }catch (Exception e){

                }
            }
        }


    }
}
