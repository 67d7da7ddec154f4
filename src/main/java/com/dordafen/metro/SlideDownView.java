/*
 * A sliding route panel stacks two ViewPagers over the route list in MyApplication.overlays: a
 * small diagram pager and a full route-detail pager. init must run before anything else, because
 * it builds the adapters, stores the static instance and app that the fragments read, and wires
 * the listeners. Selecting a page in either pager records MyApplication.selectedIndex and posts
 * "routePage.N" on EventBus; setPage moves both pagers back in step without reposting. Vertical
 * drags on the small pager resize the panel, and the animation methods move its height between 0,
 * a 75dp peek and peek plus the container height.
 */
package com.dordafen.metro;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Panel whose height is driven by ValueAnimators with ViewHeightEvaluator and by touch drags. The
 * fragments it hosts read the overlay list, selection and favorites from MyApplication statics.
 */
public class SlideDownView extends RelativeLayout {

    private MyPager pager;
    private MyPager bigPager;
    private DiagramPagerAdapter diagramAdapter;
    private RoutePagerAdapter routeAdapter;

    /**
     * Peek height in pixels, converted from 75dp in init; at density 2.0 this is 150px.
     */
    private float peekHeight;
    private View handle;
    /**
     * Panel height when the current touch began; each drag height is measured from it.
     */
    float startHeight;
    /**
     * Set in init; RouteFragment calls it to clean station names and get their English forms.
     */
    private static MyApplication app;
    /**
     * Its height is added to the peek height when a drag or tap on the small pager is released.
     */
    FrameLayout container;
    /**
     * Set in init; RouteFragment sizes every route row to this view's width, so the panel must be
     * laid out before those rows are built.
     */
    static View instance;
    /**
     * Raised by setPage so both page listeners ignore selections made by code while it is set.
     */
    public boolean suppressPageChange=false;

    public SlideDownView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }



    /**
     * Animates from the current height to peekHeight over 500ms, with a slight overshoot before
     * settling.
     */
    void animateToPeek(){
        ValueAnimator va = ValueAnimator.ofObject(new ViewHeightEvaluator(this), getHeight(), (int) peekHeight);
        va.setDuration(500);
        va.setInterpolator(new OvershootInterpolator(1));
        va.start();
    }

    /**
     * Both adapters return POSITION_NONE, so this rebuilds every page from the current overlays.
     */
    void refreshAdapters(){
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the pages from the current overlays, then shrinks the panel linearly to zero height
     * in 300ms.
     */
    void collapse(){
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
        ValueAnimator va = ValueAnimator.ofObject(new ViewHeightEvaluator(this), getHeight(), 0);
        va.setDuration(300);
        va.setInterpolator(new LinearInterpolator());
        va.start();
    }

    /**
     * Must run once the layout holding handle, pager and bigpager is inflated, and before any
     * fragment builds rows, since those read instance and app. The fragment's child manager owns
     * the page fragments. ismap is passed to every RouteFragment to choose the text and event of
     * its map/scheme button.
     */
    public void init(FrameLayout container, Fragment fr, final boolean ismap){
        instance = this;
        handle = this.findViewById(R.id.handle);
        this.container = container;
        app = (MyApplication) this.getContext().getApplicationContext();
        // Each page gets a RouteFragment for the overlay at that position.
        routeAdapter = new RoutePagerAdapter(fr.getChildFragmentManager(),ismap);
        bigPager = (MyPager) this.findViewById(R.id.bigpager);
        bigPager.setAdapter(routeAdapter);
        // Converts 75dp to pixels for the current display density.
        peekHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()
        );
        bigPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int i) {
                // Ignore selections made by setPage, so moving both pagers in code does not post
                // routePage again.
                if(suppressPageChange)return;
                // A new page becomes the selected route, and "routePage.N" is posted 300ms later
                // on a Handler for this thread. A repeat selection of the index already recorded
                // posts nothing.
                if(MyApplication.selectedIndex != i){
                    MyApplication.selectedIndex = i;
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage."+i));
                        }
                    }, 300);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bigPager.setCustomScrollChangeListener(new MyPager.ScrollChangeListener() {
            @Override
            public void onScrolled(View v, int scrollX, int scrollY, int oldX, int oldY) {
                // Makes each page's DiagramView follow the swipe by the pixel offset from the
                // current page. With width 1080, current item 1 and scrollX 1200, each diagram
                // gets 120.
                for(int i=0;i<bigPager.getChildCount();i++){
                    DiagramView dv = (DiagramView)bigPager.getChildAt(i).findViewById(R.id.diagram);
                    dv.setScrolledBy(scrollX-bigPager.getCurrentItem()*bigPager.getWidth());
                }
            }
        });

        // The small pager shows a DiagramFragment per overlay; its count comes from the same list
        // as the route pager, so positions match.
        diagramAdapter = new DiagramPagerAdapter(fr.getChildFragmentManager());
        // Set up the ViewPager with the sections adapter.
        pager = (MyPager) this.findViewById(R.id.pager);
        pager.setAdapter(diagramAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int i) {
                // Same selection handling as bigPager: both pagers post the same routePage event,
                // and setPage brings the other one into line.
                if(suppressPageChange)return;
                if(MyApplication.selectedIndex != i){
                    MyApplication.selectedIndex = i;
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage."+i));
                        }
                    }, 300);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setCustomScrollChangeListener(new MyPager.ScrollChangeListener() {
            @Override
            public void onScrolled(View v, int scrollX, int scrollY, int oldX, int oldY) {
                Log.d("tsx","onScrollChange: "+scrollX);
                // Same offset rule as for bigPager: scrollX minus the current page's left edge,
                // given to every child page's diagram.
                for(int i=0;i<pager.getChildCount();i++){
                    DiagramView dv = (DiagramView)pager.getChildAt(i).findViewById(R.id.diagram);
                    dv.setScrolledBy(scrollX-pager.getCurrentItem()*pager.getWidth());
                }
            }
        });


        // Whole-pixel 75dp used as the release target below, plus the container height.
        final int peekHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()
        );

        // Tells a vertical drag from a horizontal swipe once the finger passes 20dp. Vertical
        // drags resize the panel and consume the events; swipes and undecided moves return false,
        // so ViewPager still pages.
        pager.setOnTouchListener(new View.OnTouchListener() {
            float startY = 0;
            float startX = 0;
            float lastRawY=0;
            // Replaced on every ACTION_DOWN by 20dp in pixels (40px at density 2.0).
            float threshold = 100;
            // 0: direction not decided yet, 1: vertical drag resizes the view, 2: horizontal swipe
            int mode = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Horizontal distance from the press point; on ACTION_DOWN itself it uses the
                // previous gesture's startX and is not read there.
                float diffX =  motionEvent.getRawX() - startX;
                boolean result = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        result = false;
                        startY = motionEvent.getRawY();
                        lastRawY = motionEvent.getRawY();
                        startX = motionEvent.getRawX();
                        float currentx = motionEvent.getRawX();
                        // Height when the touch began; later moves add the vertical distance to
                        // it.
                        startHeight = getHeight();
                        threshold = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()
                        );
                        mode = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        result = false;
                        float diff = motionEvent.getRawY()-startY;
                        // The direction is chosen once per gesture. If a single move passes the
                        // threshold on both axes, the horizontal check runs second and mode 2
                        // wins.
                        if(mode == 0){
                            if(Math.abs(diff) > threshold)mode = 1;
                            if(Math.abs(diffX)>threshold)mode = 2;
                        }
                        if(mode == 1) {
                            ViewGroup.LayoutParams layoutParams = getLayoutParams();
                            // Height follows the finger from the start height and never goes below
                            // zero. Start 300px and a 60px downward drag give 360px; a 400px
                            // upward drag gives 0.
                            layoutParams.height = Math.max(0, (int)(startHeight+diff));
                            setLayoutParams(layoutParams);


                            if((motionEvent.getRawY() > lastRawY)){
                                result = true;
                            }else if(motionEvent.getRawY() == lastRawY){
                            }
                        }
                        lastRawY = motionEvent.getRawY();
                        // While resizing, every move is consumed so the pager does not also swipe.
                        if(mode == 1)result = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // A vertical drag or a tap (mode still 0) expands the panel to peek plus
                        // container height and posts "slidedown"; a horizontal swipe leaves the
                        // height alone.
                        if(mode == 1 || mode == 0) {
                            ValueAnimator va = ValueAnimator.ofObject(new ViewHeightEvaluator(SlideDownView.this), getHeight(), (int) (peekHeight + container.getHeight()));
                            va.setDuration(500);
                            va.setInterpolator(new OvershootInterpolator(1));
                            va.start();
                            EventBus.getDefault().post(new MessageEvent("slidedown"));
                        }
                        mode = 0;
                        result = false;
                        break;
                    }
                }
                // Mode was reset to 0 on release, so only moves in a vertical drag return true
                // here.
                if (mode == 1) {
                    return true;
                }
                else return result;
            }
        });
    }

    /**
     * Moves both pagers back to the first route, only when a later route is selected. Any
     * exception from setCurrentItem is printed and ignored.
     */
    public void resetPages(){
        if(MyApplication.selectedIndex>0) {
            try {
                pager.setCurrentItem(0);
                bigPager.setCurrentItem(0);
            }catch (Exception e){
                e.printStackTrace();
            }}
    }

    /**
     * Keeps both pagers on route i without reposting routePage: the flag is up while
     * setCurrentItem runs and is lowered afterwards. The second parameter is not read.
     */
    public void setPage(final int i, final boolean b){
        suppressPageChange = true;

        if(bigPager.getCurrentItem()!=i){
            bigPager.setCurrentItem(i);
        }
        if(pager.getCurrentItem()!=i){
            pager.setCurrentItem(i);
        }
        suppressPageChange = false;
    }

    /**
     * Rebuilds all pages, goes back to the first route in both pagers, then animates to peekHeight
     * in 300ms with overshoot.
     */
    void resetAndPeek(){
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
        pager.setCurrentItem(0);
        bigPager.setCurrentItem(0);
        ValueAnimator va = ValueAnimator.ofObject(new ViewHeightEvaluator(this), getHeight(), (int) peekHeight);
        va.setDuration(300);
        va.setInterpolator(new OvershootInterpolator(1));
        va.start();
    }

    /**
     * Route-detail pages. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
     * drops every page and getItem builds it again.
     */
    private static class RoutePagerAdapter extends FragmentPagerAdapter {
        boolean ismap;

        public RoutePagerAdapter(FragmentManager fm,boolean ismap) {
            super(fm);
            this.ismap = ismap;
        }

        @Override
        public Fragment getItem(int position) {
            return RouteFragment.newInstance(position, ismap);
        }

        @Override
        public int getCount() {
            // One page per overlay; an empty list gives 0 pages.
            int result = MyApplication.overlays.size();
            if(result < 1)result =0;
            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Diagram pages, one per overlay, also rebuilt in full on every notifyDataSetChanged.
     */
    private static class DiagramPagerAdapter extends FragmentPagerAdapter {
        public DiagramPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return DiagramFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            int result = MyApplication.overlays.size();
            if(result < 0)result =0;
            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Detailed page for one route. It registers with EventBus only between onStart and onStop, and
     * uses scrollView from onCreateView.
     */
    public static class RouteFragment extends Fragment {

        MyScrollView scrollView;
        public RouteFragment() {
        }

        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
            Log.d("vvvv", "onStart: ");
        }

        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }

        /**
         * The section number is the route's index in MyApplication.overlays; it and ismap survive
         * recreation because they are stored in the arguments bundle.
         */
        public static RouteFragment newInstance(int sectionNumber, boolean ismap) {
            RouteFragment fragment = new RouteFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putBoolean("ismap", ismap);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Runs on the main thread. "routeComplited" scrolls the route list to the top.
         * "closeHandle" does the same, then again after 300ms, and the second scroll runs only if
         * the fragment is still attached to an activity.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(MessageEvent event) {
            String[] mes = event.text.split("\\.");
            if(event.text.equals("routeComplited")){
                scrollView.smoothScrollTo(0,0);
            }
            if(event.text.equals("closeHandle")){
                scrollView.smoothScrollTo(0,0);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, 0);
                                }
                            });
                        }
                    }
                }, 300);

            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Index of the overlay this page shows; it also decides which route button is disabled
            // and which favorite key is used.
            int index = getArguments().getInt("section_number");
            final boolean ismap = getArguments().getBoolean("ismap");
            View rootView = inflater.inflate(R.layout.fragment_route, container, false);
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest adRequest;
            // Builds a plain ad request unless the stored "GDPR" value is 999; in that case the
            // AdMobAdapter extras bundle is attached.
            if (MyApplication.prefs.getInt("GDPR", 1) != 999) {
                adRequest = new AdRequest.Builder().build();
            } else {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                adRequest = builder.build();
            }
            AdView adView = new AdView(this.getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            // Uses the configured banner id when it is non-empty, otherwise the fixed unit id
            // below.
            if (MyApplication.bannerId != null && MyApplication.bannerId.length()>0) {
                adView.setAdUnitId(MyApplication.bannerId);
                Log.d("banner id", MyApplication.bannerId);
            } else {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            }

            LinearLayout layout = rootView.findViewById(R.id.greklam);
            layout.addView(adView);
            adView.loadAd(adRequest);

            // Everything after this catches any exception, prints it and still returns the view,
            // so a failure leaves a partly filled page.
            try {
                DiagramView diagramView = rootView.findViewById(R.id.diagram);
                diagramView.setRouteIndex(index);
                final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40,getResources().getDisplayMetrics());
                final int px2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,28,getResources().getDisplayMetrics());

                try {
                    // Summary block of four rows: departure heading, departure station,
                    // destination heading, destination station. A JSONException from the station
                    // objects stops the remaining rows but not the rest of the page.
                    LinearLayout shortRoute = rootView.findViewById(R.id.shortRoute);
                    RouteView r = new RouteView(rootView.getContext(), 1, getString(R.string.Departure), "", "888888");
                    r.setLayoutParams(new RelativeLayout.LayoutParams(instance.getWidth(), px2));
                    shortRoute.addView(r);
                    r = new RouteView(rootView.getContext(), 1, app.getCleanedString(MyApplication.departure, "station_name"), app.getEnglishString(MyApplication.departure, "station_name"), MyApplication.departure.getString("line_color"));
                    r.setLayoutParams(new RelativeLayout.LayoutParams(instance.getWidth(), px));
                    shortRoute.addView(r);
                    r = new RouteView(rootView.getContext(), 1, getString(R.string.Destination), "", "888888");
                    r.setLayoutParams(new RelativeLayout.LayoutParams(instance.getWidth(), px2));
                    shortRoute.addView(r);
                    r = new RouteView(rootView.getContext(), 1, app.getCleanedString(MyApplication.destination, "station_name"), app.getEnglishString(MyApplication.destination, "station_name"), MyApplication.destination.getString("line_color"));
                    r.setLayoutParams(new RelativeLayout.LayoutParams(instance.getWidth(), px));
                    shortRoute.addView(r);
                }catch (JSONException e){
                    e.printStackTrace();
                }


                LinearLayout mRoute = (LinearLayout) rootView.findViewById(R.id.route);
                // Route buttons b0 to b3 are looked up by id name. They are hidden when there is
                // one route or when no route has that index. With 3 routes and index 1: b0 and b2
                // are enabled, b1 is disabled, b3 is gone.
                for(int i=0;i<4;i++){
                    Button b =rootView.findViewById(getResources().getIdentifier("b" + i, "id", getContext().getPackageName()));
                    boolean bshow = true;
                    if(MyApplication.overlays.size()== 1)bshow = false;
                    if(i>MyApplication.overlays.size()-1)bshow = false;
                    if(bshow) {
                        b.setVisibility(View.VISIBLE);
                        if(i == index) {
                            b.setEnabled(false);
                        }else
                            b.setEnabled(true);
                    }else {
                        b.setVisibility(View.GONE);
                    }
                    b.setTag(""+i);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button's tag holds its route index as a string; only a change of
                            // selection posts routePage.
                            int i = Integer.parseInt((String)view.getTag());
                            if(MyApplication.selectedIndex != i){
                                MyApplication.selectedIndex = i;
                                EventBus.getDefault().post(new MessageEvent("routePage."+i));
                            }

                        }
                    });
                }

                int px3 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,45,getResources().getDisplayMetrics());

                // Builds one row per step of this route, only when the route exists and has steps.
                if(MyApplication.overlays.size() >= index+1 && MyApplication.overlays.get(index).steps !=null) {
                    String prevcolor = "";
                    for (int i = 0; i < MyApplication.overlays.get(index).steps.size(); i++) {
                        JSONObject s = MyApplication.overlays.get(index).steps.get(i);

                        // Row type: 3 for the first step, 4 for middle steps, 2 for the last. A
                        // route with one step gets 2, because the last-step check runs after the
                        // others.
                        int type = 3;
                        if(i>0)type=4;
                        try {
                            if (i == MyApplication.overlays.get(index).steps.size()-1)type = 2;
                            RouteView r;
                            // Steps without a station_id become type 5 rows that carry the
                            // previous step's color, the line name when given and the transfer
                            // time as walking text. Steps with one become station rows of the type
                            // above.
                            if (!s.has("station_id")) {

                                if (!s.has("line_name")) {
                                    r = new RouteView(rootView.getContext(), 5, app.getCleanedString(s, "station_name"), app.getEnglishString(s, "station_name"), s.getString("line_color"), "", prevcolor);
                                } else {
                                    r = new RouteView(rootView.getContext(), 5, app.getCleanedString(s, "station_name"), app.getEnglishString(s, "station_name"), s.getString("line_color"), s.getString("line_name"), prevcolor);
                                }
                                if (s.has("transfer_time"))
                                    r.walkingText = s.getString("transfer_time");
                            } else {
                                r = new RouteView(rootView.getContext(), type, app.getCleanedString(s, "station_name"), app.getEnglishString(s, "station_name"), s.getString("line_color"));
                            }
                            r.setLayoutParams(new RelativeLayout.LayoutParams(instance.getWidth(), px3));
                            mRoute.addView(r);
                            // Set only after a row is added; a step that throws JSONException
                            // leaves the previous color for the next row.
                            prevcolor = s.getString("line_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                TextView km = rootView.findViewById(R.id.km);
                if(MyApplication.overlays.size()>=index+1)
                    km.setText(String.format("%.1f km", MyApplication.overlays.get(index).distanceKm));
                TextView time = rootView.findViewById(R.id.time);
                if(MyApplication.overlays.size()>=index+1)
                    time.setText(MyApplication.overlays.get(index).time);
                TextView price = rootView.findViewById(R.id.price);
                if(MyApplication.overlays.size()>=index+1)
                    price.setText(MyApplication.overlays.get(index).price);
                ImageView arr = (ImageView) rootView.findViewById(R.id.pricearr);
                Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.slideright);
                arr.startAnimation(an);


                LinearLayout pr = (LinearLayout) rootView.findViewById(R.id.pricebtn);
                pr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Opens the app's store listing through a market: URI and falls back
                            // to the web listing when no activity handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.currencyconverter")));

                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.currencyconverter")));

                        }
                    }
                });
                final Button favButton = (Button) rootView.findViewById(R.id.showFav);
                favButton.setText(R.string.favorites);
                // Favorite key of departure id, destination id and route index, e.g. "12-40-0";
                // the same pair with another route index is a separate favorite.
                final String favkey = String.format("%s-%s-%d",MyApplication.departureId,MyApplication.destinationId,index);
                final boolean isFavorite = MyApplication.favorites.has(favkey);
                // static background tint helper of the support library
                ViewCompat.setBackgroundTintList(favButton, ColorStateList.valueOf(isFavorite? 0xFFCFD8DC : 0xFF2F3A57));
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the state again at click time, since another page may have changed
                        // the favorites since this view was built.
                        boolean isFavorite = MyApplication.favorites.has(favkey);
                        try {

                            if (isFavorite) {
                                MyApplication.favorites.remove(favkey);
                            } else {
                                // Saves the route's JSON with "n" set to the current time in
                                // milliseconds.
                                MyApplication.favorites.put(favkey, MyApplication.overlays.get(index).toJson().put("n", System.currentTimeMillis()));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        isFavorite = MyApplication.favorites.has(favkey);
                        // The whole favorites object is written under "favs"; commit writes it
                        // synchronously before the tint is updated.
                        MyApplication.prefsEditor.putString("favs",MyApplication.favorites.toString());
                        MyApplication.prefsEditor.commit();
                        ViewCompat.setBackgroundTintList(favButton, ColorStateList.valueOf(isFavorite? 0xFFCFD8DC : 0xFF2F3A57));
                    }
                });


                Button cancel = (Button) rootView.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Handlers that run during this first post still see the old ids; those
                        // run for cancelRoute see them cleared and selectedIndex at -1.
                        EventBus.getDefault().post(new MessageEvent("resetRoute"));
                        MyApplication.departureId="";
                        MyApplication.destinationId="";
                        MyApplication.selectedIndex = -1;
                        EventBus.getDefault().post(new MessageEvent("cancelRoute"));

                    }
                });

                Button showMap = (Button) rootView.findViewById(R.id.showMap);
                // On the map screen the button leads to the scheme, and the other way round; ismap
                // comes from the arguments.
                if(ismap){
                    showMap.setText(R.string.scheme);
                }else{
                    showMap.setText(R.string.map);
                }

                showMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(ismap){
                            EventBus.getDefault().post(new MessageEvent("showScheme"));
                        }else{
                            EventBus.getDefault().post(new MessageEvent("showMap"));
                        }
                    }
                });

                scrollView = (MyScrollView) rootView.findViewById(R.id.scrl);
                scrollView.setOnOverScrolledListener(new MyScrollView.OverScrolledListener(){
                    @Override
                    public void onOverScrolled(ScrollView scrollView, int deltaX, int deltaY, boolean clampedX, boolean clampedY) {
                        // Over-scrolling down by more than 10px posts closeHandle. Every
                        // registered RouteFragment gets it and scrolls back to the top.
                        if(deltaY>10){
                            EventBus.getDefault().post(new MessageEvent("closeHandle"));
                        }
                    }
                });
                scrollView.smoothScrollTo(0,0);


            }catch (Exception e){
                e.printStackTrace();
            }

            return rootView;
        }
    }

    /**
     * Compact page for one route: diagram, distance, time and price, plus an animated slide icon.
     */
    public static class DiagramFragment extends Fragment {
        public DiagramFragment() {
        }
        public static DiagramFragment newInstance(int sectionNumber) {
            DiagramFragment fragment = new DiagramFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int index = getArguments().getInt("section_number");
            View rootView = inflater.inflate(R.layout.fragment_diagram, container, false);
            DiagramView diagramView = rootView.findViewById(R.id.diagram);
            diagramView.setRouteIndex(index);

            TextView vDist = rootView.findViewById(R.id.vDist);
            TextView vTime = rootView.findViewById(R.id.vTime);
            TextView vPrice = rootView.findViewById(R.id.vPrice);
            // Header values are set only when the overlay exists. Any exception while reading them
            // is logged with the index and the overlay list, and the page still shows.
            if (MyApplication.overlays.size() >= index + 1) {
                try {
                    vDist.setText(String.format("%.1f km", MyApplication.overlays.get(index).distanceKm));
                    vTime.setText(MyApplication.overlays.get(index).time);
                    vPrice.setText(MyApplication.overlays.get(index).price);
                } catch (Exception e) {
                    Log.d("a", "onCreateView: " + index);
                    Log.d("a", MyApplication.overlays.toString());
                    e.printStackTrace();
                }
            }

            ImageView img = (ImageView)rootView.findViewById(R.id.slideIcon);
            Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.slidedown);
            img.startAnimation(a);

            return rootView;
        }
    }

}
