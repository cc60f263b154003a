/*
 * Robolectric tests of Wx helpers, with Geocoder answered by GeocoderStub. They cover naming a
 * position, reading the device's position, mapping weather codes to icons, and rendering the large
 * widget. For the widget, a forecast from ForecastServer.forecast is edited to force rain until
 * midnight and to set its age.
 */
package kr.belrorio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStub.class)
public class WxTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The stub's address list is static and shared by every test, so it is emptied before each
     * one.
     */
    @Before public void noAddresses() { GeocoderStub.addresses.clear(); }

    @Test public void namesTheCurrentPlace() {
        // With no addresses, a point 0.005° north of the golf course's saved coordinates is still
        // named after the course.
        assertEquals("⛳경주CC", Wx.placeName(app, 35.8659 + 0.005, 129.2633));
        Address a = new Address(Locale.KOREA);
        a.setLocality("부산광역시"); a.setSubLocality("구포동");
        GeocoderStub.addresses.add(a);
        assertEquals("부산 구포동", Wx.placeName(app, 35.2105, 129.0046));
        GeocoderStub.addresses.clear();
        // The geocoder now returns nothing, yet the same name comes back, so the earlier answer
        // for this position was kept.
        assertEquals("부산 구포동", Wx.placeName(app, 35.2105, 129.0046)); // 캐시
        Address line = new Address(Locale.KOREA);
        line.setAddressLine(0, "대한민국 경상북도 포항시 남구 오천읍 문덕로 1");
        line.setSubAdminArea("포항시");
        GeocoderStub.addresses.add(line);
        // An address without locality is named from its sub-admin area and the part of the address
        // line after it.
        assertEquals("포항시 오천읍", Wx.placeName(app, 35.96, 129.40));
        GeocoderStub.addresses.clear();
        // With no address, a point near 부산 북구 is named "부산 북구 부근", while a far point in Seoul gets
        // the plain "현재 위치".
        assertEquals("부산 북구 부근", Wx.placeName(app, 35.20, 128.99));
        assertEquals("현재 위치", Wx.placeName(app, 37.5, 127.0));
    }

    @Test public void usesTheFixOrTheLastSavedPosition() {
        // Without permission or any saved fix the result is null. After the permission is denied,
        // the position read earlier is still returned.
        assertNull(Wx.myLoc(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(35.2105); here.setLongitude(129.0046);
        here.setTime(System.currentTimeMillis()); here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String p : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(p, here);
        assertArrayEquals(new double[]{35.2105, 129.0046}, Wx.myLoc(app), 1e-9);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertArrayEquals(new double[]{35.2105, 129.0046}, Wx.myLoc(app), 1e-9);
    }

    @Test public void iconsByWeatherCode() {
        // Codes are paired index by index with icons, and neighbouring codes in one group (45/48,
        // 51/55, 56/67, 71/77/85, 80/82, 95/99) share an icon.
        int[] codes = {0, 1, 2, 3, 4, 45, 48, 51, 55, 56, 67, 71, 77, 85, 80, 82, 95, 99};
        String[] icons = {"☀️", "🌤", "⛅", "☁️", "🌥", "🌫", "🌫", "🌦", "🌦", "🌧", "🌧", "🌨", "🌨", "🌨", "🌦", "🌦", "⛈", "⛈"};
        for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], icons[i], Wx.icon(codes[i]));
    }

    // 지금부터 자정까지 줄곧 비가 오고, 가져온 지 hoursOld 시간 된 예보로 큰 위젯을 그린다
    FrameLayout large(double hoursOld) throws Exception {
        JSONObject o = ForecastServer.forecast(35.163, 129.164, 2);
        JSONArray pp = o.getJSONObject("hourly").getJSONArray("precipitation_probability");
        // Entries 0–23 are today's hours from 00:00 in Seoul, so 80% through all of today and 0%
        // tomorrow makes the rain run on to midnight.
        for (int i = 0; i < pp.length(); i++) pp.put(i, i < 24 ? 80 : 0);
        // _t is the fetch time in epoch ms; hoursOld 2.9 puts it 2.9 × 3,600,000 = 10,440,000 ms
        // in the past.
        o.put("_t", System.currentTimeMillis() - (long) (hoursOld * 3600_000L));
        FrameLayout f = new FrameLayout(app);
        // The saved row split on '|' gives kind, name, latitude and longitude; the built
        // RemoteViews is inflated into a frame so its views can be looked up.
        f.addView(Wx.render(app, 1, o.toString(), 1, "부산 해운대구", WidgetTest.HAEUNDAE.split("\\|")).apply(app, f));
        return f;
    }

    @Test public void rainSpanOpenAtMidnightIsClosed() throws Exception {
        // The hour is read in Asia/Seoul to match the forecast's hours; at 14:00 the expected text
        // is "☔ 14~24시 비".
        int hr = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).get(Calendar.HOUR_OF_DAY);
        TextView rain = large(0).findViewById(R.id.rain);
        assertEquals(String.format(Locale.US, "☔ %02d~24시 비", hr), rain.getText().toString());
    }

    @Test public void markedOfflineAfterThreeHours() throws Exception {
        // Ages of 2.9 h and 3.1 h sit either side of three hours, where the update line gains the
        // "⚠ 오프라인 · " prefix.
        assertFalse(((TextView) large(2.9).findViewById(R.id.upd)).getText().toString().startsWith("⚠"));
        assertTrue(((TextView) large(3.1).findViewById(R.id.upd)).getText().toString().startsWith("⚠ 오프라인 · "));
    }
}
