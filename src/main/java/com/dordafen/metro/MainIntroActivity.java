/*
 * Hosts a two-page ViewPager whose first page is an animated tile intro and whose second is
 * MainTabFragment, and drives the route screen through EventBus string messages and the shared
 * static fields of MyApplication. onCreate and onNewIntent capture a deep link into pendingLink.
 * onStart turns that link into setFrom/setTo/route messages, or else reloads the route state that
 * onPause wrote to preferences. onActivityResult replaces that state with a saved favorite. The
 * static skipIntro flag is shared with IntroFragment: once it is true, paging locks on page 1 and
 * the tile animation stops rescheduling itself.
 */
package com.dordafen.metro;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MainIntroActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set when onActivityResult has loaded or finished a route; onStart then skips reloading saved
     * preferences and replaying events, and clears the flag at its end.
     */
    private boolean resultReceived = false;
    /**
     * Static so IntroFragment and the adapter can read it; true means the intro page is bypassed
     * or already dismissed.
     */
    public static boolean skipIntro;
    private DeactivatedViewPager viewPager;
    private IntroPagerAdapter pagerAdapter;
    /**
     * Deep-link path left after the site prefix is stripped, such as "#scheme/12/34"; onStart or
     * onNewIntent consumes it and resets it to null.
     */
    private String pendingLink = null;

    public void resumeActivity() {
        onResume();
    }

    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        // Handles only request code 111. The result's "fav" extra names a key in
        // MyApplication.favorites, and an empty value just signals completion after 300 ms.
        if (requestCode == 111) {
            if (intent == null) return;
            String fav = intent.getStringExtra("fav");
            if (fav.length() == 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 300);
                resultReceived = true;
                return;
            }
            Log.d("fav", fav);
            // Rebuilds the favorite as the single overlay with index 0, publishes datachanged at
            // once and delays the field updates by 300 ms; if parsing throws, the trace is printed
            // and resultReceived stays false, so onStart reloads saved state instead.
            try {
                Route route = new Route();
                route.parseJson(MyApplication.favorites.getJSONObject(fav));
                MyApplication.departureId = route.from.getString("station_id");
                MyApplication.destinationId = route.to.getString("station_id");
                MyApplication.departure = route.from;
                MyApplication.destination = route.to;
                MyApplication.overlays.clear();
                MyApplication.overlays.add(route);
                MyApplication.selectedIndex = 0;
                EventBus.getDefault().post(new MessageEvent("datachanged"));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.departureId));
                        EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.destinationId));
                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 300);
                resultReceived = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_intro);
        Intent intent = getIntent();
        intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            // Lower-cases the whole URI, then removes the site prefix followed by the app_prefix
            // string, leaving a fragment path for onStart to split on "/".
            pendingLink = data.toString().toLowerCase().replace("https://metroguides.example" + getString(R.string.app_prefix), "");
        }
        // 86400 * 1000 ms is one day, so the interval is 60 days (5,184,000,000 ms); skipIntro is
        // set when MetroUtils.intervalPassed returns false for the "intro" key.
        if (!MetroUtils.intervalPassed("intro", 86400 * 1000L * 60)) skipIntro = true;
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (DeactivatedViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setPagingEnabled(true);
        // A limit of 4 is more than the two pages need, so both fragments stay alive while paging.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                int current = viewPager.getCurrentItem();
                // Fires the first time the user swipes from the intro to page 1. Setting skipIntro
                // stops the tile loop, and after 300 ms paging is locked so the intro cannot be
                // reached again.
                if ((position == 1 && current > 0) && !skipIntro) {
                    viewPager.setCurrentItem(1, true);
                    skipIntro = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            viewPager.setCurrentItem(1, false);
                            viewPager.setPagingEnabled(false);
                            pagerAdapter.refresh();
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }, 300);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Returning users land directly on page 1; the delayed repeat applies the page and the
        // lock again 300 ms later.
        if (skipIntro) {
            viewPager.setCurrentItem(1);
            viewPager.setPagingEnabled(false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(1, false);
                    viewPager.setPagingEnabled(false);
                    pagerAdapter.refresh();
                    pagerAdapter.notifyDataSetChanged();
                }
            }, 300);
        }
        app.requestConsent(this, false, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            pendingLink = data.toString().toLowerCase().replace("https://metroguides.example" + getString(R.string.app_prefix), "");
        }
        // Handles a link delivered to an already running instance the same way onStart does, but
        // needs at least three segments and acts here rather than waiting for onStart.
        if (pendingLink != null) {
            final String[] parts = pendingLink.split("/");
            if (parts.length > 2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Example: "#map/5/9" sets departure 5 and destination 9, then posts
                        // setFrom.5, setTo.9, route and showMap, all 500 ms after the intent
                        // arrives.
                        MyApplication.departureId = parts[1];
                        MyApplication.destinationId = parts[2];
                        app.adCounter = 1;
                        EventBus.getDefault().post(new MessageEvent("setFrom." + parts[1]));
                        EventBus.getDefault().post(new MessageEvent("setTo." + parts[2]));
                        EventBus.getDefault().post(new MessageEvent("route"));
                        if (parts[0].equals("#scheme")) {
                            EventBus.getDefault().post(new MessageEvent("showScheme"));
                        }
                        if (parts[0].equals("#map")) {
                            EventBus.getDefault().post(new MessageEvent("showMap"));
                        }
                    }
                }, 500);
            }
            // Cleared in both branches so each link is acted on only once.
            pendingLink = null;
        } else pendingLink = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        // Joins every overlay route's JSON with "~~~" and stores it with the endpoints, ids and
        // selected index, using a synchronous commit so onStart can restore them.
        String allStr = "";
        for (Route route : MyApplication.overlays) {
            String str = route.toJsonString();
            if (allStr.length() > 0) allStr += "~~~";
            allStr += str;
        }
        MyApplication.prefsEditor.putString("allstr", allStr);
        MyApplication.prefsEditor.putString("stationFrom", MyApplication.departure.toString());
        MyApplication.prefsEditor.putString("stationTo", MyApplication.destination.toString());
        MyApplication.prefsEditor.putString("from", MyApplication.departureId);
        MyApplication.prefsEditor.putString("to", MyApplication.destinationId);
        MyApplication.prefsEditor.putInt("currentRoute", MyApplication.selectedIndex);
        MyApplication.prefsEditor.commit();
        super.onPause();
    }

    public void onStart() {
        super.onStart();
        // A pending deep link takes priority: it schedules its route messages and returns before
        // saved state is touched, so the stored preferences are left as they were.
        if (pendingLink != null) {
            final String[] parts = pendingLink.split("/");
            Handler handler = new Handler();
            if (parts.length >= 3) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        MyApplication.departureId = parts[1];
                        MyApplication.destinationId = parts[2];
                        app.adCounter = 1;
                        EventBus.getDefault().post(new MessageEvent("setFrom." + parts[1]));
                        EventBus.getDefault().post(new MessageEvent("setTo." + parts[2]));
                        EventBus.getDefault().post(new MessageEvent("route"));
                        if (parts[0].equals("#scheme")) {
                            EventBus.getDefault().post(new MessageEvent("showScheme"));
                        }
                        if (parts[0].equals("#map")) {
                            EventBus.getDefault().post(new MessageEvent("showMap"));
                        }
                    }
                }, 500);

            }
            pendingLink = null;
            return;
        }
        pendingLink = null;
        // Restores the state written by onPause; any exception is swallowed, keeping whatever
        // fields were set before it was thrown.
        if (!resultReceived) {
            try {
                MyApplication.overlays.clear();
                String allStr = MyApplication.prefs.getString("allstr", "");
                // A length of 3 or less counts as no routes, which covers the empty string onPause
                // writes when there are no overlays.
                if (allStr.length() > 3) {
                    String[] allRoutes = allStr.split("~~~");
                    if (allRoutes.length > 0) {
                        for (String routeStr : allRoutes) {
                            Route route = new Route();
                            route.parseJsonString(routeStr);
                            MyApplication.overlays.add(route);
                        }
                    }
                }
                MyApplication.departure = new JSONObject(MyApplication.prefs.getString("stationFrom", "{}"));
                MyApplication.destination = new JSONObject(MyApplication.prefs.getString("stationTo", "{}"));
                MyApplication.departureId = "" + MyApplication.prefs.getString("from", "");
                MyApplication.destinationId = "" + MyApplication.prefs.getString("to", "");
                // Defaults to -1 when nothing was saved, which later suppresses the replayed route
                // messages.
                MyApplication.selectedIndex = MyApplication.prefs.getInt("currentRoute", -1);
                EventBus.getDefault().post(new MessageEvent("datachanged"));
            } catch (Exception e) {
            }
        }
        // Wipes the stored state after reading it, so a later start with no fresh onPause restores
        // nothing.
        MyApplication.prefsEditor.putStringSet("alldata", new HashSet<String>());
        MyApplication.prefsEditor.putString("allstr", "");
        MyApplication.prefsEditor.putString("stationFrom", "{}");
        MyApplication.prefsEditor.putString("stationTo", "{}");
        MyApplication.prefsEditor.putString("from", "");
        MyApplication.prefsEditor.putString("to", "");
        MyApplication.prefsEditor.putInt("currentRoute", -1);
        MyApplication.prefsEditor.commit();
        // Replays the restored endpoints and selected page 500 ms later (e.g. routePage.2 for the
        // third route), only when this start reloaded state with a non-negative index.
        if (!resultReceived && MyApplication.selectedIndex >= 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.departureId));
                    EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.destinationId));
                    EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    EventBus.getDefault().post(new MessageEvent("routePage." + MyApplication.selectedIndex));
                }
            }, 500);
        }
        // Reset so the next onStart reloads normally.
        resultReceived = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Reports the current permission state rather than grantResults: codes 1 and 3 post
        // locationPermission.1 or locationPermission.0 for fine location.
        if (requestCode == 0x01 || requestCode == 0x03) {
            String location = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ? "locationPermission.1" : "locationPermission.0";
            EventBus.getDefault().post(new MessageEvent(location));
        }
        if (requestCode == 0x02) {
            // Code 2 posts cameraPermission.1 or cameraPermission.0 from the camera permission
            // check.
            String camera = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED ? "cameraPermission.1" : "cameraPermission.0";
            if (requestCode == 0x03) {
                camera = "cameraPermission.0";
            }
            EventBus.getDefault().post(new MessageEvent(camera));
        }
    }

    /**
     * Intro page with 15 image tiles that flip one at a time in random order; tiles are found by
     * resource names img0..img14 and limg0..limg14.
     */
    public static class IntroFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_COUNT_NUMBER = "section_count";
        private Handler handler;
        View rootView;
        /**
         * Permutation of tile indexes 0..14; each 30-step cycle flips the tiles away and back in
         * this order before it is reshuffled.
         */
        int[] tileOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

        public IntroFragment() {
        }

        public static IntroFragment newInstance(int sectionNumber, int countNumber) {
            IntroFragment fragment = new IntroFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putInt(ARG_COUNT_NUMBER, countNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * In-place Fisher-Yates shuffle: each position from the end swaps with a random index at
         * or below it, so any permutation of the entries can result.
         */
        static void shuffle(int[] ar) {
            Random rnd = new Random();
            for (int i = ar.length - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                int a = ar[index];
                ar[index] = ar[i];
                ar[i] = a;
            }
        }

        // Flips one tile every 1.5 s: steps 0..14 flip tiles away, 15..29 flip them back, then reshuffle
        private void startFlipping() {
            // Does nothing until onCreateView has set handler and rootView. Removing pending
            // callbacks first keeps onCreateView and onStart from running two loops at once.
            if (handler != null && rootView != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    int step = 0;

                    public void run() {
                        // Once skipIntro is true, the runnable returns without reposting, which
                        // ends the loop.
                        if (MainIntroActivity.skipIntro) return;
                        Log.d("intro", "intro");
                        Float direction1 = 0F, direction2 = -90F;
                        int i;
                        // Example: if tileOrder[0] is 7, step 0 rotates limg7 from 0 to -90
                        // degrees, hiding it, and step 15 rotates it from 90 back to 0, showing it
                        // again.
                        if (step >= 15) {
                            direction1 = 90F;
                            direction2 = 0F;
                            i = tileOrder[step - 15];
                        } else {
                            i = tileOrder[step];
                        }
                        int resId = getResources().getIdentifier(
                                "limg" + i, "id", rootView.getContext().getPackageName());
                        LinearLayout item = (LinearLayout) rootView.findViewById(resId);
                        // Raised above its neighbors so the rotating tile is drawn over them.
                        item.bringToFront();
                        ObjectAnimator flipAnimation = ObjectAnimator
                                .ofFloat(item, "rotationY",
                                        direction1, direction2);
                        flipAnimation.setDuration(700);
                        flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        flipAnimation.start();

                        step++;
                        // After both halves the order is reshuffled, so the next cycle hides the
                        // tiles in a new sequence.
                        if (step >= 30) {
                            step = 0;
                            shuffle(tileOrder);
                        }
                        handler.postDelayed(this, 1500);
                    }
                }, 1500);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            startFlipping();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stops the pending flip; onStart later starts a fresh runnable whose step count
            // begins at 0.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            getArguments().getInt(ARG_SECTION_NUMBER);
            getArguments().getInt(ARG_COUNT_NUMBER);
            View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
            try {
                // Decodes assets img/0.png to img/14.png into the matching ImageViews. If an asset
                // fails to open, the handler and rootView assignments are skipped, so
                // startFlipping stays inactive while they are unset.
                for (int i = 0; i < 15; i++) {
                    int resId = getResources().getIdentifier(
                            "img" + i, "id", rootView.getContext().getPackageName());
                    ImageView item = (ImageView) rootView.findViewById(resId);
                    InputStream ims = rootView.getContext().getAssets().open("img/" + i + ".png");
                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                    item.setImageBitmap(bmp);
                    ims.close();
                }
                // Bound to the main looper because the runnable changes views.
                handler = new Handler(rootView.getContext().getApplicationContext().getMainLooper());
                this.rootView = rootView;
                shuffle(tileOrder);
                startFlipping();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }
    }

    /**
     * Two pages: position 0 is the intro, or an empty Fragment when skipIntro is set, and position
     * 1 is MainTabFragment.
     */
    public class IntroPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refresh() {
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (skipIntro) return new Fragment();
                return IntroFragment.newInstance(position, getCount());
            }
            return new MainTabFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
