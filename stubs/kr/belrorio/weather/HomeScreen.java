/*
 * Stand-in for Android's home screen, which is no part of Robolectric: it starts the app from its
 * icon, adds one widget of each size through their setup screen, runs the refresh job that the app
 * queued and passes on taps, printing what a person would see. The app's own classes do the work.
 * Run: mvn -q test -Dtest=HomeScreen
 */
package kr.belrorio.weather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStub.class)
public class HomeScreen {
    final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int nextId = 1;

    @Test public void run() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul")); // 한국에 있는 기기처럼
        ForecastServer server = new ForecastServer(Wx.AREAS);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, MainActivity.class));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
            System.out.println("대시보드: " + shadowOf(main.get().webView).getLastLoadedUrl());

            // 현재 위치: 권한, 위치, 주소를 기기처럼 준다
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location here = new Location("fused");
            here.setLatitude(35.2105); here.setLongitude(129.0046); here.setAccuracy(20);
            here.setTime(System.currentTimeMillis()); here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            for (String p : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(p, here);
            Address a = new Address(Locale.KOREA);
            a.setLocality("부산광역시"); a.setSubLocality("구포동"); a.setAddressLine(0, "대한민국 부산광역시 북구 구포동");
            GeocoderStub.addresses.add(a);

            int small = add(WidgetSmall.class, "경주CC");
            int large = add(WidgetLarge.class, "부산 해운대구");
            int slim = add(WidgetSlim.class, "현재 위치");

            runJob(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2));
            for (int id : new int[]{small, large, slim}) show(id);

            widgets.getViewFor(large).findViewById(R.id.refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
                if (w.broadcastReceiver instanceof WidgetLarge && shadowOf(w.broadcastReceiver).wentAsync())
                    shadowOf(shadowOf(w.broadcastReceiver).getOriginalPendingResult()).getFuture().get(30, TimeUnit.SECONDS);
            System.out.print("⟳ 누름, ");
            show(large);

            widgets.getViewFor(small).findViewById(R.id.root).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            main.newIntent(open);
            System.out.println("위젯 누름: " + shadowOf(main.get().webView).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    // 위젯을 놓고, 시스템처럼 갱신을 보낸 뒤 설정 화면에서 한 줄을 고른다
    int add(Class<?> provider, String row) throws Exception {
        int id = nextId++;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // The update goes straight to onReceive of a new provider instance, where Android would
        // deliver ACTION_APPWIDGET_UPDATE as a broadcast to the registered receiver.
        widgets.addBoundWidget(id, info);
        ((AppWidgetProvider) provider.getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ConfigActivity setup = Robolectric.buildActivity(ConfigActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        for (int p = 0; p < list.getCount(); p++)
            if (list.getItemAtPosition(p).toString().contains(row)) { list.performItemClick(null, p, p); break; }
        System.out.println(provider.getSimpleName() + " (id " + id + "): '" + row + "' 고름" + (shadowOf(setup).getResultCode() == Activity.RESULT_OK ? ", 완료" : ", 취소"));
        return id;
    }

    void runJob(JobInfo job) throws Exception {
        RefreshJob service = Robolectric.buildService(RefreshJob.class).create().get();
        // The service gets null where the system passes the job's JobParameters. The job runs at
        // once, with none of its delay or network constraint, and the JobInfo argument is used
        // only to print its id.
        service.onStartJob(null);
        for (int i = 0; i < 300 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(100);
        System.out.println("갱신 작업 " + job.getId() + " 끝남: " + shadowOf(service).getIsJobFinished());
    }

    void show(int id) {
        View v = widgets.getViewFor(id);
        StringBuilder out = new StringBuilder("위젯 " + id + ":");
        String[] names = {"area", "temp", "icon", "sub", "wind", "rain", "c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "upd"};
        for (String n : names) {
            TextView t = v.findViewById(app.getResources().getIdentifier(n, "id", app.getPackageName()));
            if (t != null) out.append("\n  ").append(n).append(": ").append(t.getText().toString().replace("\n", " / "));
        }
        System.out.println(out);
    }
}
