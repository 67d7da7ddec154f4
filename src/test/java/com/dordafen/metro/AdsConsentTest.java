/*
 * Checks that the consent choice reaches every ad request: banners on the scheme and map tabs, the
 * route page, and the interstitial after every third route plan. Two shadows replace AdView.loadAd
 * and InterstitialAd load and show, recording the requests so the test can read the "npa" extra,
 * while the real load still runs for interstitials. The test chooses non-personalised ads and
 * checks that later requests carry "npa" set to "1".
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dordafen.metro.bangkok.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/** banners, the consent choice, and an interstitial after every third plan; ads asked for as chosen. Shadows record the requests. */
@Config(shadows = {AdsConsentTest.Banners.class, AdsConsentTest.Interstitials.class}, instrumentedPackages = "com.google.android.gms.ads")
public class AdsConsentTest extends AppTestBase {
    @Test
    public void consentChoiceReachesBannersAndInterstitial() {
        // The recording lists are static and shared across tests, so they are cleared first.
        Banners.requests.clear();
        Interstitials.requests.clear();
        Interstitials.shown = 0;
        MainIntroActivity activity = launchMain();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        MetroFragment scheme = LinkShareTest.tab(activity, 0);
        MetroMapFragment map = LinkShareTest.tab(activity, 1);
        assertTrue(scheme.adLayout.getChildAt(0) instanceof AdView);
        assertTrue(map.adContainer.getChildAt(0) instanceof AdView);
        // The first banner is requested before any choice, so it carries no npa extra.
        assertNull(npa(Banners.requests.get(0)));

        // The negative button stores 999, the non-personalised choice.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        int before = Banners.requests.size();
        StartTest.pick(activity.findViewById(R.id.from), "Siam");
        StartTest.pick(activity.findViewById(R.id.to), "Sukhumvit");
        assertTrue("route page banners", Banners.requests.size() > before);
        // The newest banner, made after the choice, must ask for non-personalised ads.
        assertEquals("1", npa(Banners.requests.get(Banners.requests.size() - 1)));
        TextView to = activity.findViewById(R.id.to);
        to.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(500);
        // The first GO must not yet reach the third plan, so no interstitial is requested.
        assertTrue(Interstitials.requests.isEmpty());
        to.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(500);
        // The second GO reaches the third plan and requests exactly one interstitial.
        assertEquals(1, Interstitials.requests.size());
        assertEquals("1", npa(Interstitials.requests.get(0)));
        // The show shadow counts calls to show, reached from the ad's loaded callback.
        assertEquals(1, Interstitials.shown);
    }

    // Returns null when the request has no AdMob extras, as personalised requests do.
    private static String npa(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    // Replaces AdView.loadAd so banners record their request instead of loading.
    @Implements(AdView.class)
    public static class Banners extends ShadowViewGroup {
        static final List<AdRequest> requests = new ArrayList<>();

        @Implementation
        protected void loadAd(AdRequest request) {
            requests.add(request);
        }
    }

    // Records each interstitial request and counts show calls while keeping the real load path.
    @Implements(InterstitialAd.class)
    public static class Interstitials {
        static final List<AdRequest> requests = new ArrayList<>();
        static int shown;
        @RealObject
        InterstitialAd ad;

        @Implementation
        protected void loadAd(AdRequest request) {
            requests.add(request);
            // Forwards to the real loadAd, so the ad's own listener can still be called.
            reflector(Load.class, ad).loadAd(request);
        }

        @Implementation
        protected void show() {
            shown++;
        }
    }

    // @Direct makes loadAd call the real method rather than this shadow, which would otherwise
    // call itself again.
    @ForType(InterstitialAd.class)
    interface Load {
        @Direct
        void loadAd(AdRequest request);
    }
}
