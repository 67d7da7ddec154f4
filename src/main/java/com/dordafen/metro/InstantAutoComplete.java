/*
 * An autocomplete station field whose dropdown opens on touch and focus with no typed characters,
 * since enoughToFilter always returns true. Its tag decides the role: "from" drives the departure,
 * anything else the destination. Picking a row stores the station_id in a MyApplication static and
 * posts a setFrom./setTo. message followed by "route" on the EventBus. Tapping the clear icon
 * empties the field, resets the stored id and posts resetRoute, setFrom.0 or setTo.0, then
 * softCancelRoute; focus changes toggle that icon and post the show/hide mark messages.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dordafen.metro.bangkok.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    private void setupListeners() {
        MyApplication app = (MyApplication) (getContext().getApplicationContext());
        setAdapter(new StationSearchAdapter(getContext(), R.layout.instant_row));
        setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_UP checks for the clear icon; any other action opens the dropdown,
                // and returning false lets normal text handling continue.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Index 2 is the right drawable, which exists only while the field has focus.
                    Drawable drawableRight = getCompoundDrawables()[2];
                    if (drawableRight == null) return false;

                    // Tap on the clear icon at the right edge resets the field
                    int drawableEnd = getWidth() - getCompoundDrawables()[2].getBounds().width();
                    // Any tap at or right of the icon's left edge counts, e.g. width 600 and icon
                    // 48 means x >= 552.
                    if (event.getX() >= drawableEnd) {
                        EventBus.getDefault().post(new MessageEvent("resetRoute"));

                        setText("");

                        // Any tag other than "from" is treated as the destination field.
                        if (getTag().toString().equals("from")) {
                            MyApplication.departureId = "";
                            EventBus.getDefault().post(new MessageEvent("setFrom.0"));
                        } else {
                            MyApplication.destinationId = "";
                            EventBus.getDefault().post(new MessageEvent("setTo.0"));
                        }

                        EventBus.getDefault().post(new MessageEvent("softCancelRoute"));

                        // Consuming the event stops the normal touch handling for this tap.
                        return true;
                    }
                } else {
                    showDropDown();
                }

                return false;
            }
        });


        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (getTag().toString().equals("from"))
                        EventBus.getDefault().post(new MessageEvent("hideMarkFrom"));
                    else
                        EventBus.getDefault().post(new MessageEvent("hideMarkTo"));


                    // The clear icon is added only while focused, so unfocused taps never match
                    // the check above.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_highlight_off, 0);

                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Requests the soft keyboard for this field as it gains focus.
                    inputMethodManager.showSoftInput(InstantAutoComplete.this, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    if (getTag().toString().equals("from"))
                        EventBus.getDefault().post(new MessageEvent("showMarkFrom"));
                    else
                        EventBus.getDefault().post(new MessageEvent("showMarkTo"));
                }
            }
        });


        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter rows are JSONObjects carrying a station_id.
                JSONObject station = (JSONObject) parent.getItemAtPosition(position);
                // If station_id is missing the exception is printed and the message carries the id
                // stored previously.
                String message = "";
                if (getTag().equals("from")) {
                    try {
                        MyApplication.departureId = station.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    message = "setFrom." + MyApplication.departureId;
                } else {
                    try {
                        MyApplication.destinationId = station.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    message = "setTo." + MyApplication.destinationId;
                }

                EventBus.getDefault().post(new MessageEvent(message));
                // Posted after the set message, so "route" follows the new departure or
                // destination id.
                EventBus.getDefault().post(new MessageEvent("route"));
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Filtering the current text on focus, even when empty, brings the list back at once.
            performFiltering(getText(), KeyEvent.KEYCODE_UNKNOWN);
        }
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

}
