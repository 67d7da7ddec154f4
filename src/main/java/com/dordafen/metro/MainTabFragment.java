/*
 * Hosts the app's five main screens in a ViewPager tied to a bottom navigation bar and tells the
 * child fragments when their tab gains or loses focus. currentTab records the selected page; page
 * changes, onResume and onPause call notifyTabDeselected/notifyTabSelected, which look up each
 * child by the tag FragmentPagerAdapter gives it and call its start or stop hook (tab 0 has none).
 * While started, the fragment listens on the default EventBus for "showMap" and "showScheme"
 * messages, which switch pages. onActivityCreated must run first, since it sets app, the adapter
 * and viewPager that later callbacks use.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTabFragment extends Fragment {
    private DeactivatedViewPager viewPager;
    public MyApplication app;



    /**
     * Rebuilds the "android:switcher:<pagerId>:<position>" tag FragmentPagerAdapter assigns to the
     * fragments it adds, so the children can be found without keeping references.
     */
    private String makeFragmentTag(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    private int currentTab = 0;

    /**
     * Tabs 1 to 4 each get their own stop or clear call; tab 0 and any other index do nothing.
     */
    void notifyTabDeselected(int i) {
        switch (i) {
            case 1:
                ((MetroMapFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 1))) .resetState();
                break;
            case 2:
                ((MainInfoFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 2))).clearState();
                break;
            case 3:
                ((ArFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 3))).stopSensing();
                 break;

            case 4:
                ((AirportBoardFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 4))).onTabClose();
                break;
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-runs the select hook for the tab already showing, matching the deselect call in
        // onPause, so a tab's work resumes after the fragment returns to the foreground.
        notifyTabSelected(currentTab);

        app.downloadMetro(false);

    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is kept between onStart and onStop, so page-switch messages reach this
        // fragment only while it is started.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }


    /**
     * Mirror of notifyTabDeselected: each tab from 1 to 4 gets the start call that matches its
     * stop call there.
     */
    void notifyTabSelected(int i) {
        switch (i) {
            case 1:
                ((MetroMapFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 1))).scheduleRefresh();
                break;
            case 2:
                ((MainInfoFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 2))).refresh();
                break;
            case 3:
                ((ArFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 3))).startSensing();
                break;
            case 4:
                ((AirportBoardFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager, 4))).onTabOpen();
                break;

        }

    }


    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        // Cast from the application context; it assumes the application class is MyApplication.
        app = (MyApplication)getContext().getApplicationContext();

        View tabBar = getView();
        BottomNavigationViewEx navigation = (BottomNavigationViewEx) tabBar.findViewById(R.id.navigation);
        navigation.enableShiftingMode(false);
        navigation.enableItemShiftingMode(false);
        adapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (DeactivatedViewPager) tabBar.findViewById(R.id.pager);

        viewPager.setAdapter(adapter);
        // A limit of 4 with five pages keeps every page alive, so the tag lookups in the notify
        // methods can find any tab.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Re-selecting the current page is ignored, so a tab never gets a select call
                // twice without a deselect call between them.
                if (currentTab == position) {
                    return;
                }
                notifyTabDeselected(currentTab);
                currentTab = position;
                notifyTabSelected(currentTab);
                // Switching to the map tab also posts a "location" message on the EventBus.
                if (position == 1) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("location"));
               }

            }
        });




        // Links the bottom bar and pager so tapping an item changes the page and swiping changes
        // the highlighted item.
        navigation.setupWithViewPager(viewPager);
    }


    private static class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }
        /**
         * Positions 0 to 4 map to the five screens; getCount is 5, so the plain Fragment fallback
         * is reached only for an index outside that range.
         */
        @Override
        public Fragment getItem(int position) {
            // Return fragment based on item position
            if (position == 0) {
                return new MetroFragment();
            } else if (position == 1) {
                return new MetroMapFragment();
            } else if (position == 2) {
                return new MainInfoFragment();
            } else if (position == 3) {
                return new ArFragment();
            } else if (position == 4) {
                return new AirportBoardFragment();
            }
            return new Fragment();
        }



        @Override
        public int getCount() {
            // How many fragments there are to swipe between
            return 5;
        }
    }

    private TabPagerAdapter adapter;



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle paramBundle) {
        return layoutInflater.inflate(R.layout.activity_tab_bar,viewGroup, false);
    }



    /**
     * MAIN delivery runs this on the UI thread, which setCurrentItem needs; a page change made
     * here fires onPageSelected and therefore the tab hooks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        String[] parts = event.text.split("\\.");

        if (event.text.equals("showMap")) {
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            }
        }
        if (event.text.equals("showScheme")) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
        }




    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the current tab's work while the fragment is paused; onResume selects the same tab
        // again.
        notifyTabDeselected(currentTab);
    }



}
