/*
 * Robolectric tests of MainActivity's web dashboard. They check which URL the WebView loads at
 * start and on a new view intent, and which links its WebViewClient keeps in the view or hands to
 * another app. They also check how its WebChromeClient answers geolocation prompts by origin, and
 * that location permission is asked once, with a grant queuing the one-shot refresh job. Each test
 * builds its own activity with setup(), so the activity has already run through onResume before
 * any assertion.
 */
package kr.belrorio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Reads the shadow's record of the most recent loadUrl call, so it shows the last URL
     * requested, not a page that finished loading.
     */
    static String loaded(MainActivity a) { return shadowOf(a.webView).getLastLoadedUrl(); }

    @Test public void loadsTheDashboardOrASiteLink() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity.URL, loaded(c.get()));
        // A link on the dashboard's host carrying loc, lat, lon and g is loaded unchanged. The
        // next link is on another host and must fall back to MainActivity.URL, so together the two
        // checks pin down the host filter.
        String link = "https://forecast-board.example/?loc=%EB%B6%80%EC%82%B0&lat=35.1&lon=129.0&g=0";
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, loaded(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://weather-app.example/?loc=x")));
        assertEquals(MainActivity.URL, loaded(c.get()));
    }

    @Test public void staysOnAllowedSites() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.webView;
        // Without clearing the intent that setup() already started, the first assertNull in the
        // loop would pick up that leftover intent and fail.
        shadowOf(a).clearNextStartedActivities(); // the location prompt
        for (String u : new String[]{"https://forecast-board.example/x", "https://embed.windy.com/", "https://api.open-meteo.com/"}) {
            assertFalse(u, shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request(u)));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // The host here ends with "windy.com" but is not embed.windy.com. A true result means the
        // client took the link over, and the intent checked next shows it went out as ACTION_VIEW
        // with the same URL.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://notwindy.com/")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://notwindy.com/", out.getDataString());

        // Permission is granted first so the dashboard origin can be allowed. The second callback
        // stores the negation, so both asserts hold only when the dashboard origin is allowed and
        // the other origin is refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean[] answer = new boolean[2];
        shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://forecast-board.example",
                (o, allow, keep) -> answer[0] = allow);
        shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.example",
                (o, allow, keep) -> answer[1] = !allow);
        assertTrue(answer[0]);
        assertTrue(answer[1]);
    }

    /**
     * Every method of this dynamic proxy returns the parsed Uri, so only getUrl may be called on
     * it; a method with another return type would fail with ClassCastException.
     */
    static WebResourceRequest request(String u) {
        return (WebResourceRequest) Proxy.newProxyInstance(DashboardTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, x) -> Uri.parse(u));
    }

    @Test public void asksForLocationOnceAndRefreshesWhenGranted() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 8 is what the activity asked with, and it is passed back below. A second
        // activity makes no request, so the once-only record outlives the first activity instance.
        assertEquals(8, shadowOf(a).getLastRequestedPermission().requestCode);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());

        // Job id 2 is the one-shot job that Wx.now queues (see WidgetTest). The grant result 0 is
        // PackageManager.PERMISSION_GRANTED, and only after it does job 2 appear.
        assertNull(shadowOf(a.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(2));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        a.onRequestPermissionsResult(8, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertNotNull(shadowOf(a.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(2));
    }
}
