/*
 * Builds the main info screen: an image gallery fed from the "img_info" array of the shared metro
 * data, plus buttons for fare, ticketing and lines text, language, feedback email, rating,
 * consent, privacy policy and an offline map prompt. onCreateView inflates the layout and grabs
 * the application object, and refresh then calls setupButtons once per start to wire listeners and
 * create the pager adapter. onStop clears the flag, so the next refresh wires everything again.
 * The static imgInfo array, sorted by each item's "pos", is shared between the adapter's page
 * count and the gallery pages, which re-read it on their own.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainInfoFragment extends Fragment {
    /**
     * Set in onCreateView from the application context; used for the offline map check, data
     * loading and consent prompts.
     */
    public MyApplication app;
    LinearLayout offlineMapLayout;

    /**
     * Guards refresh so listeners and the adapter are set up only once per visible period; onStop
     * resets it.
     */
    boolean buttonsInitialized = false;

    public void clearState(){

    }

    /**
     * Starts as an empty array, so the adapter reports zero pages until metro data has been read;
     * reloads replace the array rather than change it.
     */
    static JSONArray imgInfo = new JSONArray();
    static int screenWidth;
    static Double widthRatio;
    private View rootView;
    private ViewPager galleryPager;
    private ImagePagerAdapter adapter;

    /**
     * Copies the objects into a list, sorts them ascending by their integer "pos" and returns a
     * new array, leaving the input untouched; for pos values 3, 1, 2 the result is ordered 1, 2,
     * 3, and an empty input gives an empty array.
     */
    public static JSONArray sortByPos(JSONArray array) throws JSONException
    {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }

        if (jsons.size() > 0) {
            Collections.sort(jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        // The difference is negative, zero or positive as the comparator contract
                        // needs; comparing pos 1 with pos 3 gives -2, so pos 1 comes first.
                        return lhs.getInt("pos") - rhs.getInt("pos");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An item without an integer "pos" is reported as equal to the other item,
                    // after the exception is printed.
                    return 0;
                }
            });
        }

        return new JSONArray(jsons);
    }

    /**
     * Builds a multi-line text of package name, version, OS level, device, model, manufacturer and
     * screen size for the feedback email; if the package lookup fails, the version lines are left
     * out and the rest is still added.
     */
    public static String buildDebugInfo(Activity activity) {
        String debugInfo="";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            debugInfo+="\n APP Package Name: "+activity.getPackageName();
            debugInfo+="\n APP Version Name: "+info.versionName;
            debugInfo+="\n APP Version Code: "+info.versionCode;
            debugInfo+="\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        debugInfo+="\n OS API Level: "+ Build.VERSION.SDK+" ("+Build.VERSION.RELEASE+")";
        debugInfo+="\n Device: "+ Build.DEVICE;
        debugInfo+="\n Model: "+ Build.MODEL+" ("+ Build.PRODUCT+")";
        debugInfo+="\n Manufacturer: "+Build.MANUFACTURER;
        // This local screenWidth hides the static field, so building debug text never changes the
        // gallery's sizing.
        int screenWidth = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int screenHeigth = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        debugInfo+= "\n screenWidth: " + screenWidth;
        debugInfo+= "\n screenHeigth: " + screenHeigth;
        return debugInfo;
    }

    /**
     * The page count follows whatever imgInfo holds at the moment, which is why refresh calls
     * notifyDataSetChanged after reloading it.
     */
    public class ImagePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public ImagePagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imgInfo.length();
        }

        @Override
        public Fragment getItem(int pos) {
            // Only the index is passed; the page looks up its own item, so a page the framework
            // recreates from saved arguments still finds its data.
            return ImageFragment.newInstance(pos);
        }

    }
    /**
     * Static nested so the framework can recreate it with its no-argument constructor; the page
     * index travels in the arguments bundle.
     */
    public static class ImageFragment extends Fragment {
        public static ImageFragment newInstance(int pos) {
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", pos);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_img, container, false);
            //get item by position and update views below
            ImageView mImageView = (ImageView) rootView.findViewById(R.id.img);

            int position = getArguments().getInt("section_number");
            try {
                // Each page reloads and re-sorts the array so its index matches the adapter's
                // sorted order; if "img_info" is missing, the exception is printed and the
                // previous array stays.
                imgInfo = sortByPos(MyApplication.metroData.getJSONArray("img_info"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Images fill the screen width at a height of 500/666 of it; for 1080 px the ratio is
            // about 1.6216 and the height (int)810.8 = 810 px.
            widthRatio = screenWidth / 666d;
            int screenHeight = (int) (500 * widthRatio);

            try {
                // An index beyond the current array, for example after the data shrank, throws
                // JSONException; it is printed and the image stays empty at its default size.
                JSONObject item = imgInfo.getJSONObject(position);
                mImageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
                // Picasso loads asynchronously into the view, with the item's "img" value appended
                // to a fixed base URL.
                Picasso.get().load("https://image-host.example/uploads/i/i/" + item.getString("img")).into(mImageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rootView;
        }
    }

    /**
     * Needs the view to exist, because the first call after a start runs setupButtons, which reads
     * getView.
     */
    public void refresh(){
        if (!buttonsInitialized) {
            setupButtons();
        }
        // The download prompt is shown only while no offline map is present.
        if (app.hasOfflineMap()) {
            offlineMapLayout.setVisibility(View.GONE);
        }
        else{
            offlineMapLayout.setVisibility(View.VISIBLE);
        }

        try {
            // Without the key, the previous array is kept and sorted again.
            if (MyApplication.metroData.has("img_info")) {
                imgInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            imgInfo = sortByPos(imgInfo);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Tells the pager to read the new page count and contents from imgInfo.
        adapter.notifyDataSetChanged();
      }

    public void setupButtons() {
        // The flag is set first, so even if a step below fails, refresh won't rerun setup until
        // the next onStop.
        buttonsInitialized = true;
        rootView=getView();
        offlineMapLayout = rootView.findViewById(R.id.downloadofflinemap);
        Button downloadofflinemapButton = rootView.findViewById(R.id.downloadofflinemap_button);
        downloadofflinemapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener serves both dialog buttons; only the positive choice acts, and the
                // negative one just lets the dialog close.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Four events are posted in this order on the default EventBus; the
                            // subscribers that react to these texts live outside this fragment.
                            EventBus.getDefault().post(new MessageEvent("showMap"));
                            EventBus.getDefault().post(new MessageEvent("showMapOffline"));
                            EventBus.getDefault().post(new MessageEvent("offline-show"));
                            EventBus.getDefault().post(new MessageEvent("offline-watch"));
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getText(R.string.download_offline_map_text));
                builder.setPositiveButton(getString(R.string.watch_video_to_download), dialogClickListener);
                builder.setNegativeButton(getText(R.string.cancel), dialogClickListener);
                builder.show();
            }
        });
        // Sets the prompt's visibility here too, so it is right even when setupButtons is reached
        // before refresh's own check.
        if (app.hasOfflineMap()) {
            offlineMapLayout.setVisibility(View.GONE);
        }
        else{
            offlineMapLayout.setVisibility(View.VISIBLE);
        }
        Button fareButton = rootView.findViewById(R.id.fare_button);
        fareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fare, ticketing and lines all open MainInfoText and differ only in the "type"
                // extra.
                Intent myIntent = new Intent(getContext(), MainInfoText.class);
                myIntent.putExtra("type", "fare");
                getContext().startActivity(myIntent);
            }
        });
        Button ticketingButton = rootView.findViewById(R.id.ticketing_button);
        ticketingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), MainInfoText.class);
                myIntent.putExtra("type", "ticketing");
                getContext().startActivity(myIntent);
            }
        });
        Button linesButton = rootView.findViewById(R.id.lines_button);
        linesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), MainInfoText.class);
                myIntent.putExtra("type", "lines");
                getContext().startActivity(myIntent);
            }
        });
        Button settingsButton = rootView.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageDialogFragment d = new LanguageDialogFragment();
                d.show(getChildFragmentManager(), "tag");
            }
        });
        settingsButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press reloads metro data with true as the argument; returning true
                // consumes the press, so the normal click that opens the language dialog does not
                // fire as well.
                app.loadMetroData(true);
                Toast.makeText(getActivity(), "...", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        Button discovermoreButton = rootView.findViewById(R.id.discovermore_button);
        discovermoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to start the activity is printed and ignored, so the tap can't crash
                // the screen.
                try {
                    Intent myIntent = new Intent(getContext(), DiscovermoreActivity.class);
                    getContext().startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Button contactButton = rootView.findViewById(R.id.contact_button);
        contactButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String debugInfo=buildDebugInfo(getActivity());
                // ACTION_SENDTO with a mailto URI limits the choices to email apps; the blank
                // lines at the top of the body leave room for the user's message above the debug
                // info.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","contact@app-site.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n*** DO NOT DELETE ***\n\n"+debugInfo);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        Button rateButton = rootView.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialog.show(getContext(), getChildFragmentManager());
            }
        });
        Button gdpr_button = rootView.findViewById(R.id.gdpr_button);
        gdpr_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is requested first and the consent popup shown after, both anchored on
                // the window's root view.
                app.requestConsent(getContext(), true, rootView.getRootView());
                app.showGdprPopup(getContext(), true, rootView.getRootView());
            }
        });
        // The preference defaults to true, so the consent section is hidden only when "GDPREU" has
        // been stored as false.
        if (!MyApplication.prefs.getBoolean("GDPREU", true)) {
            View gdprLayout = rootView.findViewById(R.id.gdpr);
            gdprLayout.setVisibility(View.GONE);
        }
        Button policy_button = rootView.findViewById(R.id.policy_button);
            policy_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPolicyPopup();
                }
            });

        // The pager gets the same width and 500/666 height as its pages.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        widthRatio = screenWidth / 666d;
        int screenHeight = (int) (500 * widthRatio);

        try {
            JSONObject m = MyApplication.metroData;
            // Loads metro data when there is none or it lacks "metro", before "img_info" is read
            // from it.
            if (m == null || !m.has("metro")) {
                app.loadMetroData(false);
            }
            if (MyApplication.metroData.has("img_info")) {
                imgInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            imgInfo = sortByPos(imgInfo);

            // Uses the child fragment manager because the image pages are nested inside this
            // fragment.
            adapter = new ImagePagerAdapter(getChildFragmentManager());
            galleryPager = (ViewPager) rootView.findViewById(R.id.galleryPager);
            galleryPager.setAdapter(adapter);
            // Keeps up to three pages on each side alive, so swiping back and forth doesn't reload
            // nearby images.
            galleryPager.setOffscreenPageLimit(3);
            galleryPager.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

            UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator) rootView.findViewById(R.id.indicators);

            // With fading off, the underline stays visible instead of disappearing after a swipe.
            pageIndicator.setFades(false);
            pageIndicator.setViewPager(galleryPager);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the currently open policy popup, or null when none is shown; the close button and the
     * next showPolicyPopup call both reset it.
     */
    PopupWindow policyPopup = null;
    View policyView = null;

    /**
     * Any open popup is dismissed first, so at most one policy popup exists at a time.
     */
    void showPolicyPopup() {
        try {
            if (policyPopup != null) {
                policyPopup.dismiss();
                policyPopup = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            policyView = inflater.inflate(R.layout.policy, null);
            policyPopup = new PopupWindow(policyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable lets the popup take input, so the WebView can get key events and Back can
            // close the popup.
            policyPopup.setFocusable(true);

            Button closeView = (Button) policyView.findViewById(R.id.back);
            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    policyPopup.dismiss();
                    policyPopup = null;
                }
            });
            final WebView webView = policyView.findViewById(R.id.web);
            // A local placeholder page is shown at once while the real policy page is scheduled.
            webView.loadDataWithBaseURL(null, "<html><head><title>TITLE!!!</title></head><body><p>Loading...</p></body></html>", "text/html", "UTF-8", null);
            // The Handler uses the calling thread's looper; the policy page starts loading into
            // the same WebView one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("https://app-site.example/privacypolicy?appdsg");
                }
            }, 1000);
            policyView.setTag(this);
            Runnable showPopup = new Runnable() {
                @Override
                public void run() {
                    policyPopup.showAtLocation(rootView.getRootView(), Gravity.CENTER, 0, 0);
                }
            };

            // Posting to the root view defers showing until its message queue runs, after pending
            // layout, since showAtLocation needs the anchor attached to a window.
            rootView.getRootView().post(showPopup);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes sure metro data is loaded and imgInfo sorted before pages appear; it touches no views,
     * so it is safe before refresh has wired them.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            JSONObject m = MyApplication.metroData;
            if (m == null || !m.has("metro")) {
                app.loadMetroData(false);
            }
            if (MyApplication.metroData.has("img_info")) {
                imgInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            imgInfo = sortByPos(imgInfo);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so the next refresh after a restart runs setupButtons again and gets a new
        // adapter.
        buttonsInitialized = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is cast to MyApplication, so the app must be configured with
        // that class.
        app = (MyApplication) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_main_info, container, false);
        return rootView;
    }
}
