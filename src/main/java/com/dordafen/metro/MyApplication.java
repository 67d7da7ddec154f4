/*
 * Holds process-wide state and helpers for the metro app. On start it restores preferences and
 * favourites, sets up the image loader and map graphics singletons, and loads the metro scheme
 * JSON into static fields that the screens read. The scheme comes from a downloaded copy in the
 * files dir, else the bundled asset; downloadMetro replaces that copy when allowed, reloads it and
 * posts EventBus messages so views redraw. String helpers pick a value for the chosen language,
 * falling back to English, then to the plain key. The stored consent choice decides whether
 * interstitial requests ask for non-personalised ads.
 */
package com.dordafen.metro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dordafen.metro.bangkok.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    private static final String METRO_FILE = "metro.json";

    /**
     * Set to this Application in onCreate; static helpers such as getContext and uses24HourFormat
     * rely on onCreate having run.
     */
    private static Context context;
    public static SharedPreferences prefs;
    /**
     * One editor shared by all callers, so a commit through it also writes changes others have put
     * but not yet committed.
     */
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Stays null until a load succeeds; loadMetroData without force skips only while this is
     * non-null.
     */
    public static JSONObject metroData;
    public static JSONObject config;
    public static JSONObject favorites;
    public static ArrayList<Route> overlays;
    public static int selectedIndex;
    public static String departureId;
    public static String destinationId;
    public static JSONObject departure;
    public static JSONObject destination;
    public static int mapWidth;
    public static int mapHeight;
    public static double lat;
    public static double lng;
    public static String bannerId;
    public static String rewardId;
    public static boolean ready;
    public static String systemLanguage;

    public Location location;
    /**
     * Counts showInterstitial calls since the last ad request; it is reset to 0 when a request is
     * made.
     */
    public int adCounter;
    public String metroId;

    /**
     * The chosen language code, or the system one when the stored choice is empty.
     */
    private String language;
    private RequestQueue requestQueue;
    /**
     * Kept so that a call made while the dialog is still showing does not stack a second one.
     */
    private AlertDialog consentDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        try {
            // Favourites are stored as JSON text under "favs"; a missing key gives "{}", and
            // unparsable text falls back to an empty object instead of failing startup.
            favorites = new JSONObject(prefs.getString("favs", "{}"));
        } catch (JSONException e) {
            favorites = new JSONObject();
        }
        overlays = new ArrayList<>();
        selectedIndex = -1;
        departureId = "";
        destinationId = "";
        departure = new JSONObject();
        destination = new JSONObject();
        systemLanguage = Locale.getDefault().getLanguage();
        // Must come after systemLanguage is set, since an empty stored language falls back to it.
        setLanguage(prefs.getString("lang", ""));

        AssetImageRequestHandler assetImages = new AssetImageRequestHandler();
        assetImages.context = this;
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(assetImages).build());
        } catch (IllegalStateException e) {
            // set already by an earlier Application in this process (several app starts in one test JVM)
        }
        // mapsforge needs its graphic factory before any map bitmap or layer is created.
        AndroidGraphicFactory.createInstance(this);
        // Forced so the scheme is read on every start, even when static fields survive from an
        // earlier Application in the same process.
        loadMetroData(true);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean uses24HourFormat() {
        return DateFormat.is24HourFormat(context);
    }

    /** Reads the downloaded copy in the files dir when there is one, else the bundled asset; without force only when nothing is loaded. */
    public void loadMetroData(boolean force) {
        if (!force && metroData != null)
            return;
        File file = new File(getFilesDir(), METRO_FILE);
        // length() is 0 both for a missing file and for an empty one, so either case falls back to
        // the bundled asset.
        try (InputStream in = file.length() > 0 ? new FileInputStream(file) : getAssets().open(METRO_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            JSONObject data = new JSONObject(out.toString("UTF-8"));
            // Computed only when the data lacks jlines, so a file that already carries its own
            // keeps it.
            if (!data.has("jlines"))
                data.put("jlines", buildLines(data.getJSONObject("metro")));
            // Map size comes from the first entry of metro.metro; an empty array throws
            // JSONException, which is caught below.
            JSONObject first = data.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
            mapWidth = first.getInt("map_w");
            mapHeight = first.getInt("map_h");
            config = data.getJSONObject("config");
            metroId = config.getString("metro_id");
            bannerId = config.optString("banner_id");
            rewardId = config.optString("reward_id");
            // Assigned last, so metroData changes only after every earlier read succeeded, though
            // fields set above keep their new values when a later read fails.
            metroData = data;
        } catch (IOException | JSONException e) {
            // On failure the previous metroData stays; on a first start with no data it stays
            // null.
            Log.e(TAG, "metro data not loaded", e);
        }
    }

    // Each line object of metro.lines gets "stations": its stations (the same objects as in
    // metro.stations) in chain order, from the one without a parent along next_station_id.
    private static JSONArray buildLines(JSONObject metro) throws JSONException {
        JSONObject lines = metro.getJSONObject("lines");
        JSONObject stations = metro.getJSONObject("stations");
        JSONArray jlines = new JSONArray();
        for (Iterator<String> li = lines.keys(); li.hasNext(); ) {
            String lineId = li.next();
            JSONArray chain = new JSONArray();
            for (Iterator<String> si = stations.keys(); si.hasNext(); ) {
                JSONObject station = stations.getJSONObject(si.next());
                // Only stations with parent_station_id "0" start a chain; the rest are reached
                // only by following next_station_id.
                if (!station.getString("line_id").equals(lineId) || !station.getString("parent_station_id").equals("0"))
                    continue;
                // Example: A (next B), B (next C), C (next id not in stations) gives [A, B, C],
                // because optJSONObject returns null for an unknown key; several starts on one
                // line are appended one after another in key order.
                for (; station != null; station = stations.optJSONObject(station.getString("next_station_id")))
                    chain.put(station);
            }
            // put returns the same line object, so the entries in metro.lines also gain
            // "stations".
            jlines.put(lines.getJSONObject(lineId).put("stations", chain));
        }
        return jlines;
    }

    // Without force the server's copy is kept only when its "version" is higher than ours.
    public void downloadMetro(final boolean force) {
        // With no network nothing is queued and no listener runs.
        if (!isNetworkAvailable(this))
            return;
        // One queue is created lazily and reused by later downloads.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        // The file name is the metro_id from the currently loaded config.
        String url = "https://downloads.example/uploads/metro/data/" + metroId + ".json";
        requestQueue.add(new InflatedJsonRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                // Answers without a "metro" object are dropped, so they never overwrite the saved
                // copy.
                if (data == null || !data.has("metro"))
                    return;
                // Example without force: server version 5 and ours 5 are ignored, 6 is saved;
                // optInt gives 0 when a version is missing, so two version-less copies count as
                // equal.
                if (!force && metroData != null && data.optInt("version") <= metroData.optInt("version"))
                    return;
                // MODE_PRIVATE replaces the whole file rather than appending to it.
                try (FileOutputStream out = openFileOutput(METRO_FILE, MODE_PRIVATE)) {
                    out.write(data.toString().getBytes("UTF-8"));
                } catch (IOException e) {
                    Log.e(TAG, "metro data not saved", e);
                    // Returning here skips both the reload and the events, so listeners see no
                    // change.
                    return;
                }
                // Now reads the file just written, since its length is above 0.
                loadMetroData(true);
                // Both events are posted after metroData, config and map size have been replaced.
                EventBus.getDefault().post(new MessageEvent("reloadMap"));
                EventBus.getDefault().post(new MessageEvent("datachanged"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "metro data download failed: " + error);
            }
        }));
    }

    public void setLanguage(String lang) {
        // lang must not be null; an empty string selects the system language.
        language = lang.length() > 0 ? lang : systemLanguage;
    }

    public boolean isNativeLanguage() {
        // Needs config loaded; English is skipped in getLocalizedString when this is true.
        return language.equals(config.optString("native_lang"));
    }

    /** The value for the UI language (key_lang), else the English one (key_en), else the native one (key). */
    public String getLocalizedString(JSONObject o, String key) {
        // Example with language "th" and key "name": name_th, then name_en unless "th" is
        // native_lang, then name.
        String value = o.optString(key + "_" + language);
        if (value.length() == 0 && !isNativeLanguage())
            value = o.optString(key + "_en");
        return value.length() > 0 ? value : o.optString(key);
    }

    /** The localised value without the scheme's line-break marks. */
    public String getCleanedString(JSONObject o, String key) {
        // "/|" is replaced before "|", so "Siam/|Paragon|Hall" becomes "Siam/Paragon Hall" with no
        // space after the slash.
        return getLocalizedString(o, key).replace("/|", "/").replace("|", " ");
    }

    /** The cleaned English value, or "" when the localised value already shows it. */
    public String getEnglishString(JSONObject o, String key) {
        String english = o.optString(key + "_en").replace("/|", "/").replace("|", " ");
        // An empty result lets callers skip a second line, for example when the UI language is
        // English and both strings match.
        return english.equals(getCleanedString(o, key)) ? "" : english;
    }

    public String formatDistance(double metres) {
        // The test uses the raw value, so 999.6 shows as "1000 m" while 1500 shows as "1.5 km";
        // the default locale picks the decimal mark.
        if (metres < 1000)
            return String.format(Locale.getDefault(), "%d m", Math.round(metres));
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    public void styleLineMark(String lineId, TextView mark) {
        try {
            JSONObject line = metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(lineId);
            mark.setText(line.getString("line_mark"));
            ((GradientDrawable) mark.getBackground().mutate()).setColor(Color.parseColor("#" + line.getString("line_color")));
            mark.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            // On a missing line the mark's text and visibility are left as they were.
            Log.e(TAG, "no line " + lineId, e);
        }
    }

    public boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return info != null && info.isConnected();
    }

    public boolean hasOfflineMap() {
        // An empty or missing file both count as having no offline map.
        return new File(getFilesDir(), "offline.map").length() > 0;
    }

    /** A JSONArray as it is, a JSON text of one parsed, any other value as a one-element array. */
    public JSONArray toJsonArray(Object value) throws JSONException {
        // Examples: a JSONArray comes back as is, "[1,2]" is parsed, 5 becomes [5]; a String that
        // is not a JSON array throws JSONException.
        if (value instanceof JSONArray)
            return (JSONArray) value;
        if (value instanceof String)
            return new JSONArray((String) value);
        return new JSONArray().put(value);
    }

    /** Shows the consent popup when no choice is stored yet, or when forced; true when it did. */
    public boolean requestConsent(Context ctx, boolean force, View root) {
        // Without force, any stored "GDPR" value means the choice was made, so no dialog is shown.
        if (!force && prefs.contains("GDPR"))
            return false;
        // Passes true so that showGdprPopup's own stored-choice check does not skip the dialog.
        showGdprPopup(ctx, true, root);
        return true;
    }

    /** Asks for personalised or non-personalised ads; stores "GDPR" (999 = non-personalised) and "GDPREU". */
    public void showGdprPopup(Context ctx, boolean force, View root) {
        // Returns when a choice is stored and not forced, or when this app's dialog is already on
        // screen.
        if ((!force && prefs.contains("GDPR")) || (consentDialog != null && consentDialog.isShowing()))
            return;
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog cannot be cancelled, so one of these two buttons sets the value.
                prefsEditor.putInt("GDPR", which == DialogInterface.BUTTON_POSITIVE ? 1 : 999);
                // commit writes both values at once, before the dialog is gone.
                prefsEditor.putBoolean("GDPREU", true).commit();
            }
        };
        consentDialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_personalized, choice)
                .setNegativeButton(R.string.consent_non_personalized, choice)
                .setCancelable(false)
                .show();
    }

    /** Shows an interstitial after every third route plan. */
    public void showInterstitial() {
        // Pre-increment: the first two calls return and the third requests an ad, so requests come
        // on calls 3, 6, 9 and so on.
        if (++adCounter < 3)
            return;
        adCounter = 0;
        AdRequest.Builder builder = new AdRequest.Builder();
        // Defaults to 1 when no choice is stored, so requests stay personalised until
        // non-personalised ads are chosen.
        if (prefs.getInt("GDPR", 1) == 999) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The "npa" extra set to "1" asks AdMob for non-personalised ads.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        final InterstitialAd ad = new InterstitialAd(this);
        // Needs config loaded; the ad unit comes from the scheme's config.
        ad.setAdUnitId(config.optString("interstitial_id"));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown as soon as it loads; ad is final so that this listener can reach
                // it.
                ad.show();
            }
        });
        ad.loadAd(builder.build());
    }

    public void logOfflineEvent(String name) {
        Log.i(TAG, "offline map event: " + name);
    }
}
