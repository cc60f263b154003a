/*
 * Robolectric tests of the home-screen widgets. They cover placing widgets of each provider,
 * picking a place in ConfigActivity, RefreshJob filling views from ForecastServer or from saved
 * forecasts, the per-widget refresh button, the tap into MainActivity, cleanup on deletion, and
 * the jobs Wx.schedule and Wx.now queue. Each test starts a fresh ForecastServer, which points Wx
 * at a local port through system properties, and stops it afterwards. Saved settings use "loc"+id
 * for the chosen place row and "d"+id for that widget's last forecast JSON.
 */
package kr.belrorio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Place rows as saved under "loc"+id: a one-letter kind, display name, latitude and longitude,
     * separated by '|'.
     */
    static final String HAEUNDAE = "a|부산 해운대구|35.163|129.164", GOLF = "g|경주CC|35.8659|129.2633";
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    ForecastServer server;
    /**
     * JUnit makes a new instance for each test, so widget ids restart at 1 in every test.
     */
    int lastId;

    @Before public void start() throws Exception { server = new ForecastServer(Wx.AREAS); }
    @After public void stop() { server.stop(); }

    // 위젯을 놓고 그 자리를 저장한 뒤, 시스템처럼 onUpdate를 부른다
    int widget(Class<? extends AppWidgetProvider> cls, String sel) throws Exception {
        // Pre-increment makes the first id 1. That leaves 0 for the case of a setup screen opened
        // without a widget id, which checks that "loc0" stays absent.
        int id = ++lastId;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, cls);
        shadowOf(mgr).addBoundWidget(id, info);
        // commit() writes synchronously, so the provider's onUpdate below already sees the row; a
        // null sel leaves the widget unconfigured.
        if (sel != null) Wx.sp(app).edit().putString("loc" + id, sel).commit();
        // Calls onUpdate on a fresh provider instance directly, rather than sending the update
        // broadcast.
        cls.getDeclaredConstructor().newInstance().onUpdate(app, mgr, new int[]{id});
        return id;
    }

    String text(int id, int view) { return ((TextView) shadowOf(mgr).getViewFor(id).findViewById(view)).getText().toString(); }

    void runJob() throws Exception {
        // onStartJob runs the refresh on its own thread and returns true at once. The loop polls
        // up to 200 × 50 ms = 10 s for that thread to call jobFinished.
        RefreshJob job = Robolectric.buildService(RefreshJob.class).create().get();
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    ConfigActivity setup(int id, String row) {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Depends on ConfigActivity's view order: the content frame's first child is the layout
        // root, and its second child is the place list. The loop clicks the first row whose text
        // contains the given string and ignores later matches.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        for (int p = 0; p < list.getCount(); p++)
            if (list.getItemAtPosition(p).toString().contains(row)) { list.performItemClick(null, p, p); break; }
        return a;
    }

    /**
     * Choosing a row must save that row, return RESULT_OK with the same widget id, finish the
     * activity, draw the place name, and leave both the periodic job 1 and the one-shot job 2
     * pending.
     */
    @Test public void setupSavesThePlaceAndQueuesJobs() throws Exception {
        int id = widget(WidgetLarge.class, null);
        ConfigActivity a = setup(id, "부산 해운대구");
        assertEquals(HAEUNDAE, Wx.sp(app).getString("loc" + id, null));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(a.isFinishing());
        assertEquals("부산 해운대구", text(id, R.id.area));
        assertNotNull(jobs.getPendingJob(1));
        assertNotNull(jobs.getPendingJob(2));
    }

    @Test public void setupCurrentPlaceAsksAndFallsBack() throws Exception {
        int id = widget(WidgetSmall.class, null);
        ConfigActivity a = setup(id, "현재 위치");
        // Request code 3 goes back in the result. Until the result arrives nothing is saved, and
        // both grant results -1 (PERMISSION_DENIED) select the 부산 북구 fallback row and its toast.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(Wx.sp(app).getString("loc" + id, null));
        a.onRequestPermissionsResult(3, new String[]{"x"}, new int[]{-1, -1});
        assertEquals("a|부산 북구|35.197|128.990", Wx.sp(app).getString("loc" + id, null));
        assertEquals("위치 권한이 없어 부산 북구로 표시해요", ShadowToast.getTextOfLatestToast());

        // An intent with no EXTRA_APPWIDGET_ID reads as id 0; the screen cancels and finishes
        // without saving "loc0".
        ConfigActivity none = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertFalse(Wx.sp(app).contains("loc0"));
    }

    @Test public void refreshJobFillsEveryWidget() throws Exception {
        int small = widget(WidgetSmall.class, GOLF), large = widget(WidgetLarge.class, HAEUNDAE),
                slim = widget(WidgetSlim.class, "m|현재 위치 (자동)|35.197|128.990"), golfLarge = widget(WidgetLarge.class, GOLF);
        // Before any job runs, a newly placed widget shows the "--°" placeholder.
        assertEquals("--°", text(large, R.id.temp));
        runJob();
        // The server's numbers depend only on coordinates and the current hour, so calling its
        // formula here gives what the job fetched. Golf rows show the plain current temperature
        // with a ⛳ prefix.
        JSONObject golf = ForecastServer.forecast(35.8659, 129.2633, 2), sea = ForecastServer.forecast(35.163, 129.164, 2);
        assertEquals(Math.round(golf.getJSONObject("current").getDouble("temperature_2m")) + "°", text(small, R.id.temp));
        assertTrue(text(small, R.id.sub).matches("↓-?\\d+° ↑-?\\d+°  ☔\\d+%"));
        assertEquals("⛳ 경주CC", text(small, R.id.area));
        // 지역 위젯은 보정 기온(서버의 시간별 기온 + 2°)
        assertEquals(Math.round(sea.getJSONObject("current").getDouble("temperature_2m") + 2) + "°", text(large, R.id.temp));
        // Only area rows are marked 🎯보정; the large widget at the golf course shows the same wind
        // line without that mark.
        assertTrue(text(large, R.id.wind).endsWith("m/s · 🎯보정"));
        assertFalse(text(golfLarge, R.id.wind).contains("보정"));
        assertTrue(text(large, R.id.rain).matches("☔ .+ 비|👍 오늘 남은 시간 비 소식 없음"));
        assertTrue(text(large, R.id.upd).matches("\\d\\d:\\d\\d 갱신"));
        // The row kinded m shows its name with 📍. The slim layout leaves the icon view empty, puts
        // the condition after the temperature, and stacks each hourly cell as hour, icon with
        // temperature, then rain chance.
        assertEquals("📍 부산 북구 부근", text(slim, R.id.area));
        assertEquals("", text(slim, R.id.icon));
        assertTrue(text(slim, R.id.temp).matches("-?\\d+° .+"));
        assertTrue(text(slim, R.id.sub).matches("↓-?\\d+° ↑-?\\d+°\n☔\\d+%"));
        assertTrue(text(slim, R.id.c0).matches("\\d\\d시\n\\S+ -?\\d+°\n\\d+%"));

        // With the server stopped, the job redraws from each widget's saved "d" forecast. A widget
        // placed now has none and shows the reconnect hint, while "{}" saved for another shows the
        // data-error text.
        server.stop();
        runJob(); // 서버가 없으면 저장해 둔 예보
        assertEquals(Math.round(golf.getJSONObject("current").getDouble("temperature_2m")) + "°", text(small, R.id.temp));
        int fresh = widget(WidgetSmall.class, GOLF), broken = widget(WidgetSmall.class, GOLF);
        Wx.sp(app).edit().putString("d" + broken, "{}").commit();
        runJob();
        assertEquals("--°", text(fresh, R.id.temp));
        assertEquals("연결 후 ⟳ 눌러주세요", text(fresh, R.id.sub));
        assertEquals("데이터 오류", text(broken, R.id.sub));
        // A new server is started so @After has a running one to stop.
        server = new ForecastServer(Wx.AREAS);
    }

    @Test public void refreshButtonRefreshesThatWidgetAlone() throws Exception {
        int one = widget(WidgetSmall.class, GOLF), two = widget(WidgetSmall.class, GOLF);
        // The click fires the refresh button's broadcast, and idling the main looper delivers it.
        // Any WidgetSmall receiver that went async is awaited for up to 20 s, so the check below
        // sees finished work.
        shadowOf(mgr).getViewFor(one).findViewById(R.id.refresh).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof WidgetSmall && shadowOf(w.broadcastReceiver).wentAsync())
                shadowOf(shadowOf(w.broadcastReceiver).getOriginalPendingResult()).getFuture().get(20, TimeUnit.SECONDS);
        // Only the widget whose button was pressed gets a temperature; the other keeps "--°".
        assertTrue(text(one, R.id.temp).matches("-?\\d+°"));
        assertEquals("--°", text(two, R.id.temp));
    }

    @Test public void tapOpensTheDashboardAtThePlace() throws Exception {
        int id = widget(WidgetSmall.class, HAEUNDAE);
        // Tapping the root starts MainActivity. Built from that intent, it loads the dashboard
        // with the percent-encoded place name (space as %20), its coordinates and g=0.
        shadowOf(mgr).getViewFor(id).findViewById(R.id.root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://forecast-board.example/?loc=%EB%B6%80%EC%82%B0%20%ED%95%B4%EC%9A%B4%EB%8C%80%EA%B5%AC&lat=35.163&lon=129.164&g=0",
                shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test public void removingAWidgetDropsItsKeys() throws Exception {
        int id = widget(WidgetSmall.class, GOLF), other = widget(WidgetSmall.class, GOLF);
        // Both widgets get a saved forecast so the check shows that deletion removes only the
        // deleted id's "loc" and "d" keys.
        Wx.sp(app).edit().putString("d" + id, "{}").putString("d" + other, "{}").commit();
        new WidgetSmall().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(Wx.sp(app).contains("loc" + id));
        assertFalse(Wx.sp(app).contains("d" + id));
        assertTrue(Wx.sp(app).contains("d" + other));
    }

    @Test public void schedulesPeriodicAndImmediateJobs() {
        Wx.schedule(app);
        JobInfo every = jobs.getPendingJob(1);
        assertTrue(every.isPeriodic());
        // 30 × 60 × 1000 = 1,800,000 ms, a 30-minute period. The job also persists and needs any
        // network, while job 2 exists only after Wx.now, with a 1000 ms maximum delay.
        assertEquals(30 * 60 * 1000L, every.getIntervalMillis());
        assertTrue(every.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, every.getNetworkType());
        assertEquals(RefreshJob.class.getName(), every.getService().getClassName());
        assertNull(jobs.getPendingJob(2));
        Wx.now(app);
        assertEquals(1000, jobs.getPendingJob(2).getMaxExecutionDelayMillis());
        assertEquals(RefreshJob.class.getName(), jobs.getPendingJob(2).getService().getClassName());
    }
}
