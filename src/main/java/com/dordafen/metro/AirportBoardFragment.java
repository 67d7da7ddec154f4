/*
 * Shows a flight board for the airport named in the app config, with a departures tab and an
 * arrivals tab whose flights are fetched as JSON through Volley and shown in a RecyclerView by
 * FlightAdapter. onCreateView builds the views, reads the airport and starts the clock. Every
 * fetch goes through loadData, which is called from tab changes, the refresh button,
 * swipe-to-refresh, scrolling to the end, becoming visible and a timed refresh. The flags
 * updating, loadingNext, showArrivals, previousArrivals and page together decide whether a request
 * is skipped, cancelled, replaces the list or appends to it. Handlers are cleared in onStop and
 * when the fragment is hidden, so no refresh or clock tick runs then.
 */
package com.dordafen.metro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dordafen.metro.bangkok.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirportBoardFragment extends Fragment {
    /**
     * Static, so every instance shares it; onCreateView sets it from the activity and it is sent
     * as the language parameter of each request.
     */
    static String language;
    MyApplication app;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private FlightAdapter adapter;
    /**
     * Current flight list; a normal load replaces it and a next-batch load appends the new array
     * to it.
     */
    public JSONArray items;
    public TextView airportNameView;
    public TextView airportCodeView;
    TextView dateView;
    static String TAG = "airport";
    private ProgressBar progressBar;
    /**
     * Selects the tab; previousArrivals keeps the tab of the last request so loadData can tell
     * when the tab changed.
     */
    private boolean showArrivals = false;
    /**
     * True from the moment a request is queued until its response or error arrives.
     */
    private boolean updating = false;
    private boolean previousArrivals = false;
    private int page = 0;
    /**
     * True when the request should ask for the next batch and append it instead of replacing the
     * list.
     */
    private boolean loadingNext = false;
    private String airportId;
    private ImageButton refreshButton;
    private SwipeRefreshLayout swipeRefresh;
    public View.OnClickListener clickListener;
    /**
     * Mirrors the last setUserVisibleHint call; the scroll listener and onStart act only while it
     * is true.
     */
    boolean visible = false;

    private Handler clockHandler;
    private Handler refreshHandler;

    /**
     * Stays "UTC" until the airport's "tz" value is read; the clock formats both date and time in
     * this zone.
     */
    String timeZoneId = "UTC";
    /**
     * Created once and shared by all instances; each request is tagged with its fragment so
     * cancelAll(this) drops only that fragment's requests.
     */
    private static RequestQueue requestQueue;

    /**
     * Copies the elements of each array, in argument order, into a new array; the inputs are only
     * read.
     */
    private JSONArray concatArrays(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Removing pending callbacks first keeps a single refresh timer; the delay is 3 * 60 * 1000 =
     * 180000 ms, three minutes. The timed run clears loadingNext so it replaces the list rather
     * than appending.
     */
    private void scheduleRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingNext = false;
                loadData();
            }
        }, 3 * 60 * 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop cleared both handlers, replaying the visible hint reloads the data and
        // restarts the clock.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (visible) {
            setUserVisibleHint(true);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Drops every pending refresh and clock tick so nothing runs while the fragment is
        // stopped.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        if (clockHandler != null) {
            clockHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Same end-of-list test as the scroll listener, used after a response and after filtering.
     * Example: 8 children shown, first visible at position 12, 20 items: 8 + 12 = 20 ≥ 20, so the
     * next batch is requested. Returns at once while a request runs or a next batch is pending.
     */
    void loadMoreIfAtEnd(){
        if (updating || loadingNext) return;
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
            loadingNext = true;
            progressBar.setVisibility(View.VISIBLE);
            loadData();
        }
    }

    public void onTabClose(){
        Log.d(TAG, "onTabClose: ");
    }

    public void onTabOpen(){
        Log.d(TAG, "onTabOpen: ");
    }

    /**
     * Ticks every 500 ms after a first run at 10 ms; removing callbacks first means a second call
     * does not double the ticks. The colon flag flips each tick, so "14:05" and "14 05" alternate
     * and the colon blinks once a second.
     */
    public void startClock(){
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        if (clockHandler==null){
            clockHandler = new Handler(app.getMainLooper());
        }
        clockHandler.removeCallbacksAndMessages(null);
        clockHandler.postDelayed(new Runnable() {
            boolean colon = false;
            @Override
            public void run() {
                colon = !colon;
                Date date = new Date();
                // Long date style in the activity's locale, shifted to the airport's time zone
                // like the time.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, ((BaseActivity)getActivity()).locale);
                dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                String dateVal = dateFormat.format(date);
                String timeVal = timeFormat.format(date);
                if (colon) {
                    timeVal = timeVal.replace(':', ' ');
                }
                dateView.setText(dateVal + " " + timeVal);
                clockHandler.postDelayed(this, 500);
            }
        }, 10);

    }

    /**
     * While a request runs, a call for the same tab only pushes the timed refresh back; a call
     * after a tab switch cancels the running request and goes on.
     */
    public void loadData(){
        if (updating) {
            if (previousArrivals == showArrivals) {
                scheduleRefresh();
                Log.d("UPD", "Update in progress...");
                return;
            } else {
                requestQueue.cancelAll(this);
                Log.d("UPD", "Cancel prev update");
            }
        }
        // On a tab switch the old tab's flights are cleared at once so they do not show under the
        // new tab while it loads.
        if (previousArrivals != showArrivals) {
            adapter.updateData(null, showArrivals);
            adapter.notifyDataSetChanged();
            Log.d("UPD", "Clear data");
        }
        previousArrivals = showArrivals;
        updating = true;

        // Built from the airport id, "1" for arrivals or "0" for departures, the page, an "&n"
        // flag for a next-batch load, and the language.
        String url = "https://flights.example/fs/x/"+airportId+"/" + (showArrivals?"1":"0") + "?p=" + page + (loadingNext?"&n":"") + "&ln=" + language;
        Log.d("UPD", url);

        Request<JSONObject> req = new InflatedJsonRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Clearing updating before anything else lets the null retry below, and
                        // later triggers, start a new request.
                        updating = false;
                        progressBar.setVisibility(View.GONE);
                        refreshButton.clearAnimation();
                        swipeRefresh.setRefreshing(false);

                        // A null body is retried after 300 ms, with the same tab and loadingNext
                        // as this request.
                        if (json == null){
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadData();
                                }
                            }, 300);

                            return;
                        }
                        Log.d("a", "Download done");

                        Log.d("a", "Next 12: " + loadingNext);

                        try {
                            // The flights come from the "x" array; a parse error is only logged,
                            // so the list keeps its previous content while the refresh is still
                            // scheduled.
                            if (loadingNext) {
                                items = concatArrays(items, json.getJSONArray("x"));
                            } else {
                                items = json.getJSONArray("x");
                            }
                           adapter.updateData(items, showArrivals);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        scheduleRefresh();
                        // After a replacing load loadingNext is false, so this can fetch the next
                        // batch at once when the list does not fill the screen; after an appending
                        // load loadingNext is still true and it returns.
                        loadMoreIfAtEnd();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both flags are reset so the next trigger can try again, and the timed
                        // refresh retries in three minutes.
                        updating = false;
                        loadingNext = false;
                        progressBar.setVisibility(View.GONE);
                        refreshButton.clearAnimation();
                        scheduleRefresh();
                        swipeRefresh.setRefreshing(false);
                    }
                }
        );
        // The tag is what cancelAll(this) matches on a tab switch.
        req.setTag(this);
        requestQueue.add(req);

        // A failure to start the spinning animation is ignored; both listeners stop it with
        // clearAnimation.
        try {
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
            refreshButton.startAnimation(rotation);
        }catch (Exception e){}

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.app = ((MyApplication) getActivity().getApplicationContext());
        // The first instance to create a view builds the shared queue with its own context.
        if (AirportBoardFragment.requestQueue == null) AirportBoardFragment.requestQueue = Volley.newRequestQueue(getContext());
        AirportBoardFragment.language = ((BaseActivity)getActivity()).language;

        // "en_GB" is sent as plain "en"; any other language passes through unchanged.
        if (AirportBoardFragment.language.equals("en_GB")) {
            AirportBoardFragment.language = "en";
        }

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ImageButton back = (ImageButton)view.findViewById(R.id.LeftButton);
        ImageButton forward = (ImageButton)view.findViewById(R.id.RightButton);

        // setUserVisibleHint loads data only once this handler exists, so a visibility hint before
        // the view is built does not start a request.
        refreshHandler = new Handler(MyApplication.getContext()
                .getMainLooper());

        Log.d("UPD",  "Created handler: " + refreshHandler.toString());


        // Tab "tag1" is departures and "tag2" arrivals; the listener maps each tag to
        // showArrivals.
        TabHost tabHost = (TabHost)view.findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec=tabHost.newTabSpec("tag1");

        spec.setContent(R.id.tab1);
        spec.setIndicator(getContext().getString(R.string.departures));
        tabHost.addTab(spec);

        spec=tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getContext().getString(R.string.arrivals));
        tabHost.addTab(spec);

        progressBar = (ProgressBar)view.findViewById(R.id.next12progress);
        // The tab is set before the listener is attached, so this does not start a load.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            public void onTabChanged(String tabId) {
                if (tabId.equals("tag1")) {
                    // Resetting page and loadingNext and flipping showArrivals makes loadData see
                    // a tab switch, cancel the running request and clear the list.
                    page = 0;
                    loadingNext = false;
                    showArrivals = false;
                    loadData();
                }
                if (tabId.equals("tag2")) {
                    page = 0;
                    loadingNext = false;
                    showArrivals = true;
                    loadData();
                }
            }
        });

        refreshButton = (ImageButton)view.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual refresh reloads the current page and replaces the list.
                loadingNext = false;
                loadData();
            }
        });

        try {
            // The airport object supplies id, name, iata, city, country and tz; a missing key
            // stops the block there, leaving later views empty and timeZoneId at "UTC".
            JSONObject airport = MyApplication.config.getJSONObject("airport");
            airportId = airport.getString("id");
            airportNameView = ((TextView) view.findViewById(R.id.AirportName));
            airportNameView.setText(app.getLocalizedString(airport, "name"));
            // Uses whatever clickListener holds now; assigning the field after onCreateView does
            // not reach these views.
            airportNameView.setOnClickListener(clickListener);
            airportCodeView = ((TextView) view.findViewById(R.id.AirportCode));
            airportCodeView.setText(airport.getString("iata") + ", " + app.getLocalizedString(airport, "city") + ", " + app.getLocalizedString(airport, "country"));
            airportCodeView.setOnClickListener(clickListener);
            timeZoneId = airport.getString("tz");
            if (timeZoneId == null){
                timeZoneId = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));

        dateView = (TextView) view.findViewById(R.id.Date);

        // dateView must be found before the clock starts, because the first tick writes to it.
        startClock();

        final EditText search = (EditText) view.findViewById(R.id.Search);
        // A tap on the right-hand clear icon is handled by SearchTouchListener; focus shows that
        // icon and the search action hides it again.
        search.setOnTouchListener(new SearchTouchListener(this, search));
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_highlight_off, 0);
                }
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    // Returning true consumes the search action after the keyboard is hidden.
                    return true;
                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Filtering is lowercased, and it may shorten the list below the screen, so the
                // end-of-list check runs again.
                adapter.applyFilter(s.toString().toLowerCase());
                loadMoreIfAtEnd();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Swipe moves to the following page and reloads with loadingNext false, so
                        // that page replaces the list.
                        page = page + 1;
                        loadingNext = false;
                        loadData();
                    }
                }
        );

        recyclerView = (RecyclerView)view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()  {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Besides the checks in loadMoreIfAtEnd, scrolling triggers a load only while the
                // fragment is visible.
                if (updating || loadingNext) return;
                if (!visible) return;
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    //Do pagination.. i.e. fetch new data
                    loadingNext = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadData();
                }

            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with no data; the first load fills it.
        adapter = new FlightAdapter(getContext(), null, showArrivals);
        recyclerView.setAdapter(adapter);

        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Showing reloads with a replacing load and restarts the clock, but only once the handlers
     * exist; hiding clears both handlers so no refresh or tick runs off-screen.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        if (visible) {
            Log.d("show", toString());
            loadingNext = false;
            if (refreshHandler != null) {
                loadData();
            }
            if (clockHandler != null) {
                startClock();
            }
        } else {
            Log.d("hide", toString());
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            if (clockHandler != null) {
                clockHandler.removeCallbacksAndMessages(null);
            }
        }
    }
}
