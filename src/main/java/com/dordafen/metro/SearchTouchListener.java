/*
 * Touch listener for the search field: a finger lift over the right-hand compound drawable counts
 * as a tap on the clear icon and posts ClearSearchTask 200 ms later on the main thread. Other
 * touches go on to the EditText's normal handling.
 */
package com.dordafen.metro;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

class SearchTouchListener implements View.OnTouchListener {
    final EditText editText;

    SearchTouchListener(AirportBoardFragment f,EditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 is the right drawable; when the clear icon is not shown it is null and the
            // touch is left to the EditText.
            if (editText.getCompoundDrawables()[2] == null) {
                return false;
            }
            // touch landed on the clear icon at the right edge
            if (event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width())) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new ClearSearchTask(this, v), 200);
                return true;
            }
        }
        return false;
    }
}
