/*
 * Empties the search field, drops its focus, hides the keyboard and leaves only the search icon;
 * SearchTouchListener posts it 200 ms after the clear icon is tapped.
 */
package com.dordafen.metro;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dordafen.metro.bangkok.R;

class ClearSearchTask implements Runnable {
    final SearchTouchListener listener;
    final View view;

    ClearSearchTask(SearchTouchListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        listener.editText.setText("");
        listener.editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        listener.editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
    }
}
