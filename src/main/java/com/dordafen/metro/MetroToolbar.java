/*
 * Toolbar fragment that holds the departure and destination station fields, their colored line
 * marks and a swap button, kept in step with the rest of the app through EventBus string messages.
 * It subscribes only between onStart and onStop, so messages posted while it is stopped are not
 * applied here. User actions, either the Go key in a field or a swap, post "route". Incoming
 * setFrom/setTo messages fill the fields from MyApplication.metroData using the shared departureId
 * and destinationId.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.bangkok.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroToolbar extends Fragment {
    View rootView;
    MyApplication app;
    InstantAutoComplete fromInput;
    InstantAutoComplete toInput;
    ImageButton swapButton;
    TextView fromLineMark;
    TextView toLineMark;

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        rootView = getView();
        app = (MyApplication) getActivity().getApplicationContext();
        fromInput = rootView.findViewById(R.id.from);
        fromInput.setTag("from");
        fromLineMark = rootView.findViewById(R.id.fromLineMark);
        GradientDrawable fromBackground = (GradientDrawable) fromLineMark.getBackground();
        fromBackground.setColor(Color.RED);
        toLineMark = rootView.findViewById(R.id.toLineMark);
        GradientDrawable toBackground = (GradientDrawable) toLineMark.getBackground();
        toBackground.setColor(Color.BLUE);
        fromInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // Consumes only the IME Go action: it drops focus, hides the keyboard and asks for
                // a route. Other actions return false so the field handles them itself.
                if (actionID == EditorInfo.IME_ACTION_GO) {
                    fromInput.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager)
                            textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    postRouteEvent();
                    return true;
                }
                return false;
            }
        });
        toInput = rootView.findViewById(R.id.to);
        toInput.setTag("to");
        toInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                if (actionID == EditorInfo.IME_ACTION_GO) {
                    toInput.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager)
                            textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    postRouteEvent();
                    return true;
                }
                return false;
            }
        });
        swapButton = rootView.findViewById(R.id.swap);
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the shared ids and refreshes both fields right away, then requests the
                // route 500 ms later; swapping 5 and 9 posts setFrom.9 and setTo.5.
                String from = MyApplication.departureId;
                MyApplication.departureId = MyApplication.destinationId;
                MyApplication.destinationId = from;
                app.adCounter = 1;
                EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.departureId));
                EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.destinationId));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        postRouteEvent();
                    }
                }, 500);

            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_metro_toolbar, viewGroup, false);
    }

    public void postRouteEvent() {
        EventBus.getDefault().post(new MessageEvent("route"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Splits on literal dots, so "setFrom.12" gives ["setFrom", "12"] and a plain message
        // gives one element. The checks below are independent, so one message can trigger more
        // than one branch.
        String[] parts = event.text.split("\\.");
        // A route request or clearFocus closes the keyboard for whichever field has focus.
        if (event.text.equals("clearFocus") || event.text.equals("route")) {
            if (fromInput.isFocused()) {
                fromInput.clearFocus();
                InputMethodManager inputManager = (InputMethodManager)
                        rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            if (toInput.isFocused()) {
                toInput.clearFocus();
                InputMethodManager inputManager = (InputMethodManager)
                        rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
        if (event.text.equals("cancelRoute")) {
            fromInput.setText("");
            fromLineMark.setText("");
            fromLineMark.setVisibility(View.GONE);
            toInput.setText("");
            toLineMark.setText("");
            toLineMark.setVisibility(View.GONE);
        }
        if (event.text.equals("showMarkFrom")) {
            // A mark is shown only when it already has text; an empty mark stays hidden.
            if(fromLineMark.getText()!=null && fromLineMark.getText().length()>0) fromLineMark.setVisibility(View.VISIBLE); else fromLineMark.setVisibility(View.GONE);
        }
        if (event.text.equals("showMarkTo")) {
            if(toLineMark.getText()!=null && toLineMark.getText().length()>0) {
                toLineMark.setVisibility(View.VISIBLE);
            } else toLineMark.setVisibility(View.GONE);
        }
        if (event.text.equals("hideMarkFrom")) {
            fromLineMark.setVisibility(View.GONE);
        }
        if (event.text.equals("hideMarkTo")) {
            toLineMark.setVisibility(View.GONE);
        }
        if (parts[0].equals("setFrom")) {
            try {
                // A missing id or "0" clears the field. Otherwise the station is looked up by
                // MyApplication.departureId, not by the id in the message, so senders must set the
                // shared id before posting, as the swap handler does.
                if (parts.length == 1 || parts[1].equals("0")) {
                    fromInput.setText("");
                    fromLineMark.setText("");
                    fromLineMark.setVisibility(View.GONE);
                } else {
                    JSONObject station = MyApplication.metroData
                            .getJSONObject("metro")
                            .getJSONObject("stations")
                            .getJSONObject(MyApplication.departureId);
                    fromInput.setText(app.getCleanedString(station, "station_name"));
                    app.styleLineMark(station.getString("line_id"), fromLineMark);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (parts[0].equals("setTo")) {
            try {
                // Mirrors setFrom, but reads MyApplication.destinationId.
                if (parts.length == 1 || parts[1].equals("0")) {
                    toInput.setText("");
                    toLineMark.setText("");
                    toLineMark.setVisibility(View.GONE);
                } else {
                    JSONObject station = MyApplication.metroData
                            .getJSONObject("metro")
                            .getJSONObject("stations")
                            .getJSONObject(MyApplication.destinationId);
                    toInput.setText(app.getCleanedString(station, "station_name"));

                    app.styleLineMark(station.getString("line_id"), toLineMark);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
