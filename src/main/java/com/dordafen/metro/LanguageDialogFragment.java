/*
 * Dialog listing the app's languages as single-choice items, built from the listArray labels and
 * listValues codes loaded in onCreate, with the current "lang" preference checked. Picking a
 * different row saves the code, passes it to MyApplication.setLanguage and asks the host activity
 * to resume. Picking the checked row only closes the dialog. The host must be a MainIntroActivity.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordafen.metro.bangkok.R;

public class LanguageDialogFragment extends DialogFragment {

    private CharSequence[] items;
    private CharSequence[] values;
    private String selectedValue;
    private int selectedIndex;

    DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(selectedIndex!=which) {
                        selectedIndex = which;
                        selectedValue = values[selectedIndex].toString();
                        // commit writes synchronously, so the saved value is in place before
                        // resumeActivity runs.
                        MyApplication.prefsEditor.putString("lang", selectedValue).commit();
                        ((MyApplication)getActivity().getApplicationContext()).setLanguage(selectedValue);
                        ((MainIntroActivity)getActivity()).resumeActivity();
                    }
                    dialog.dismiss();
                }
            };

    private int getSelectedIndex() {
        return indexOfValue(selectedValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.action_settings));

        builder.setPositiveButton(null, null);
        selectedIndex = getSelectedIndex();
        builder.setSingleChoiceItems(items, selectedIndex, clickListener);
        return builder.create();
    }

    /**
     * Searches from the end, so the last duplicate wins; returns -1 for a null or unknown value,
     * which leaves no row checked.
     */
    public int indexOfValue(String value) {
        if (value != null && values != null) {
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i].equals(value))
                    return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication app = ((MyApplication)getActivity().getApplicationContext());
        items = getResources().getStringArray(R.array.listArray);
        values = getResources().getStringArray(R.array.listValues);
        selectedValue = MyApplication.prefs.getString("lang", "");
    }
}
