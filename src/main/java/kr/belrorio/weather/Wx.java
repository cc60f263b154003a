/*
 * Builds and refreshes the home-screen weather widgets. refreshAll visits every widget of the
 * three provider classes and calls refresh for each one. refresh reads that widget's saved
 * location and, in device-position mode, swaps in the current fix and a place name. It then
 * fetches an Open-Meteo forecast, caches the JSON per widget and falls back to that cache when
 * anything fails. render turns the cached JSON into RemoteViews for the small, large or slim
 * layout, and schedule and now queue RefreshJob through JobScheduler. All state shared between
 * calls sits in one preferences file under the keys "loc<id>", "d<id>", "myll" and "gc…".
 */
package kr.belrorio.weather;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Wx {

    // 역지오코딩 실패 시 최근접 지역 표기용 좌표 목록
    static final String[][] AREAS = {
        {"부산 북구",     "35.197", "128.990"},
        {"부산 사상구",   "35.152", "128.991"},
        {"부산 사하구",   "35.104", "128.975"},
        {"부산 영도구",   "35.091", "129.068"},
        {"부산 서구",     "35.098", "129.024"},
        {"부산 수영구",   "35.146", "129.113"},
        {"부산 중구",     "35.106", "129.032"},
        {"부산 해운대구", "35.163", "129.164"},
        {"부산 기장군",   "35.245", "129.222"},
        {"포항 남구",     "36.009", "129.359"},
        {"포항 대송면",   "35.985", "129.349"},
        {"포항 문덕",     "35.972", "129.365"},
        {"포항 오천읍",   "35.965", "129.402"}
    };
    // 골프장 좌표 (1km 이내면 골프장 이름 표시)
    static final String[][] GOLF = {
        {"경주신라CC","35.8555","129.2847"}, {"보문골프클럽","35.8598","129.2737"},
        {"경주CC","35.8659","129.2633"}, {"블루원 디아너스CC","35.8233","129.2962"},
        {"마우나오션CC","35.6845","129.3724"}, {"이스트힐CC","35.7233","129.3787"},
        {"골프존카운티 감포","35.7755","129.4839"}, {"서라벌골프클럽","35.6890","129.2781"},
        {"선리치GC","35.9510","129.2051"}, {"안강레전드골프클럽","35.9980","129.1634"},
        {"루나엑스골프장","35.9116","129.3144"}, {"포항CC","36.2231","129.3400"},
        {"오션힐스 포항CC","36.2449","129.3509"}, {"이스턴CC","36.1627","129.3623"},
        {"오션힐스 영천CC","36.0436","129.0130"}, {"골프존카운티 청통","35.9877","128.8122"},
        {"시엘골프클럽","35.9945","128.8576"}, {"오펠골프클럽","36.0099","129.0543"},
        {"충성대 체력단련장","35.9973","128.9941"}
    };

    /**
     * Widget settings, forecast caches, the last device position and geocode results all share
     * this one private file, so new keys must not collide with those prefixes.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("wx", Context.MODE_PRIVATE);
    }

    static String loc(Context c, int id) {
        // The saved value is pipe-separated "type|name|lat|lon". A widget with nothing saved gets
        // type "m", device-position mode, with fallback coordinates equal to the first AREAS row.
        return sp(c).getString("loc" + id, "m|현재 위치 (자동)|35.197|128.990");
    }

    // ================================================================
    // HTTP
    // ================================================================
    static String get(String url) throws Exception {
        // Reads the whole body as UTF-8. HttpURLConnection throws from getInputStream on HTTP
        // error statuses, so callers receive an exception and take their own fallback path.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds: 12 s to connect and 15 s per read.
        con.setConnectTimeout(12000);
        con.setReadTimeout(15000);
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The loop copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        }
    }

    // ================================================================
    // 전체 갱신
    // ================================================================
    static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // cls and mode are parallel arrays. Codes 0, 1 and 2 (small, large, slim) are the same
        // values render uses to pick the layout and the refresh target.
        Class<?>[] cls = {WidgetSmall.class, WidgetLarge.class, WidgetSlim.class};
        int[] mode = {0, 1, 2};
        for (int k = 0; k < cls.length; k++) {
            for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, cls[k]))) {
                refresh(ctx, mgr, id, mode[k]);
            }
        }
    }

    static void refresh(Context ctx, AppWidgetManager mgr, int id, int mode) {
        String saved = loc(ctx, id);
        // split takes a regex, hence the escaped pipe. The result p = [type, name, lat, lon] is
        // also handed to render to build the tap link.
        String[] p = saved.split("\\|");
        String type = p[0];
        String name = p[1];
        double lat = Double.parseDouble(p[2]);
        double lon = Double.parseDouble(p[3]);

        // In "m" mode, coordinates from myLoc replace the saved ones only when a position is
        // available. The name is recomputed from whichever coordinates remain.
        if (type.equals("m")) {
            double[] my = myLoc(ctx);
            if (my != null) { lat = my[0]; lon = my[1]; }
            name = "📍 " + placeName(ctx, lat, lon);
        }

        // Each widget id gets its own cache key, so widgets never overwrite each other's forecast.
        String k = "d" + id;
        String raw = null;
        try {
            // Locale.US keeps a decimal point in the %.4f coordinates, and %% emits a literal
            // percent so the URL carries Asia%2FSeoul. Hourly times therefore come back in KST,
            // which render relies on when matching nowKey. forecast_days=2 yields 48 hourly
            // entries.
            String u = String.format(Locale.US,
                System.getProperty("wx.api", "https://api.open-meteo.com") + "/v1/forecast?latitude=%.4f&longitude=%.4f"
                + "&current=temperature_2m,weather_code,wind_speed_10m"
                + "&hourly=temperature_2m,weather_code,precipitation_probability,precipitation,wind_speed_10m"
                + "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max"
                + "&timezone=Asia%%2FSeoul&forecast_days=2&wind_speed_unit=ms",
                lat, lon);
            JSONObject o = new JSONObject(get(u));
            // _t records the fetch time; render uses it for the three-hour staleness check and the
            // "갱신" time label.
            o.put("_t", System.currentTimeMillis());
            o.put("_name", name);
            // Only "a" widgets request corrections, keyed by the name with spaces turned into
            // pipes. Any failure here is swallowed, so _cor is simply absent and render shows the
            // uncorrected temperatures.
            if (type.equals("a")) {
                try {
                    JSONObject cw = new JSONObject(get(System.getProperty("wx.web", "https://weather-app.example") + "/verify/corrected.json"));
                    o.put("_cor", cw.getJSONObject("areas").getJSONArray(name.replace(" ", "|")));
                } catch (Exception ignore) {}
            }
            raw = o.toString();
            // apply writes asynchronously; raw is already in memory for the render below.
            sp(ctx).edit().putString(k, raw).apply();
        } catch (Exception e) {
            // Any failure, network or JSON, renders the previous cache. That cache is null if no
            // fetch ever succeeded, which makes render show the placeholder.
            raw = sp(ctx).getString(k, null);
        }
        // render receives the name computed above, not the cached _name, so a fresh place name
        // shows even when the cached forecast is old.
        mgr.updateAppWidget(id, render(ctx, id, raw, mode, name, p));
    }

    // ================================================================
    // 현재 위치 좌표 (실패 시 마지막으로 저장한 좌표)
    // ================================================================
    static double[] myLoc(Context c) {
        SharedPreferences pr = sp(c);
        try {
            // Only coarse permission is checked. Without it, control drops straight to the stored
            // "myll" fallback.
            if (c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                // API 30+: fused(31+)가 없으면 network, 꺼져 있으면 gps로 현재 위치를 요청
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String provider;
                    // Prefers the fused provider on API 31+ when present, then network if enabled,
                    // otherwise gps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.hasProvider(LocationManager.FUSED_PROVIDER)) provider = LocationManager.FUSED_PROVIDER;
                    else provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                    // The one-element array lets the callback hand back its result, and the latch
                    // releases the waiting thread once the callback fires.
                    Location[] res = new Location[1];
                    CountDownLatch latch = new CountDownLatch(1);
                    // The HandlerThread supplies a looper for the executor, so the callback runs
                    // on another thread while this one blocks in await.
                    HandlerThread ht = new HandlerThread("loc"); ht.start();
                    try {
                        lm.getCurrentLocation(provider, new CancellationSignal(),
                            new Executor() {
                                @Override public void execute(Runnable rn) {
                                    new Handler(ht.getLooper()).post(rn);
                                }
                            },
                            l -> { res[0] = l; latch.countDown(); });
                        // Waits at most 12 seconds. On timeout, or when the callback delivers
                        // null, res[0] stays null and the last-known scan below takes over.
                        latch.await(12, TimeUnit.SECONDS);
                    } catch (Exception ignore) {}
                    // quitSafely lets already-posted callbacks finish before the thread stops.
                    ht.quitSafely(); best = res[0];
                }
                // 현재 위치를 못 얻으면 가장 최근의 마지막 위치 사용
                if (best == null)
                    for (String prv : lm.getProviders(true)) {
                        // Keeps the newest fix across all enabled providers, compared by getTime.
                        Location l = lm.getLastKnownLocation(prv);
                        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                    }
                if (best != null) {
                    // Stored as "lat,lon" so later calls without a fix can still return this
                    // position.
                    pr.edit().putString("myll", best.getLatitude() + "," + best.getLongitude()).apply();
                    return new double[]{best.getLatitude(), best.getLongitude()};
                }
            }
        } catch (Exception ignore) {}
        // Reached when permission is missing, no fix was found or any exception occurred; it
        // returns null only if no position was ever saved.
        String cur = pr.getString("myll", null);
        if (cur != null)
            return new double[]{Double.parseDouble(cur.split(",")[0]), Double.parseDouble(cur.split(",")[1])};
        return null;
    }

    // ================================================================
    // 역지오코딩 → 정식 주소
    // ================================================================
    static String placeName(Context ctx, double lat, double lon) {
        // 1) 골프장 1km 이내 → 골프장 이름
        double cosLat = 0.82; // 경도 환산 계수
        // Flat-earth distance: latitude difference and longitude difference scaled by 0.82 (about
        // cos 35°), times 111 km per degree. For example, a point 0.005° north of 경주CC gives 0.005
        // × 111 = 0.555 km, under 1, so "⛳경주CC" is returned. The first match in array order wins,
        // not the closest.
        for (String[] g : GOLF) {
            double d = Math.hypot(Double.parseDouble(g[1]) - lat, (Double.parseDouble(g[2]) - lon) * cosLat) * 111.0;
            if (d < 1.0) return "⛳" + g[0];
        }
        // 2) 동/읍/면/리까지 주소 사용 (좌표 소수 3자리 단위 캐시)
        String ck = String.format(Locale.US, "gc%.3f,%.3f", lat, lon);
        // The key above rounds to three decimals, about 100 m, so nearby positions share one
        // cached name. Golf names are checked before the cache and never stored in it.
        SharedPreferences pr = sp(ctx);
        String cached = pr.getString(ck, null);
        if (cached != null) return cached;
        try {
            if (Geocoder.isPresent()) {
                // Asks for one Korean-locale result; the call blocks until the geocoder answers.
                List<Address> r = new Geocoder(ctx, Locale.KOREA).getFromLocation(lat, lon, 1);
                if (r != null && !r.isEmpty()) {
                    Address a = r.get(0);
                    String dong = null;
                    // The subLocality is used if it ends in one of the listed suffix characters,
                    // then the thoroughfare. After that comes a token scan of the first address
                    // line with a narrower suffix set.
                    if (a.getSubLocality() != null && a.getSubLocality().matches(".*[동읍면리가]$"))
                        dong = a.getSubLocality();
                    else if (a.getThoroughfare() != null && a.getThoroughfare().matches(".*[동읍면리가]$"))
                        dong = a.getThoroughfare();
                    if (dong == null) {
                        String line = a.getAddressLine(0);
                        if (line != null) for (String t : line.split(" "))
                            if (t.matches(".+[동읍면]$")) { dong = t; break; }
                    }
                    // 시/군 + 동읍면리
                    String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    // Strips the metropolitan suffixes and joins the city to the neighbourhood.
                    // For example, locality "부산광역시" with dong "구포동" becomes "부산 구포동". With no
                    // city, the dong stands alone.
                    if (dong != null) city = (city != null ? city.replace("광역시","").replace("특별시","") + " " : "") + dong;
                    // Only successful names are cached, so failed lookups are retried on the next
                    // refresh.
                    if (city != null) {
                        pr.edit().putString(ck, city).apply();
                        return city;
                    }
                }
            }
        } catch (Exception ignore) {}
        // 3) 실패 시 최근접 지역 + "부근" 표기
        String nb = nearest(lat, lon);
        // When no area is within 25 km, the generic "현재 위치" label is used.
        return nb != null ? nb + " 부근" : "현재 위치";
    }

    // ================================================================
    // 최근접 지역 (25km 이내)
    // ================================================================
    static String nearest(double lat, double lon) {
        // Same 0.82 longitude scaling as placeName, kept in degrees until the final comparison.
        double cosLat = 0.82;
        // min starts far above any real distance, so the first area is always taken as the initial
        // candidate.
        String name = null; double min = 1e9;
        for (String[] a : AREAS) {
            double d = Math.hypot(Double.parseDouble(a[1]) - lat,
                                  (Double.parseDouble(a[2]) - lon) * cosLat);
            if (d < min) { min = d; name = a[0]; }
        }
        // Converts degrees to km. A best distance of 0.2° is 22.2 km and returns the name; 0.25°
        // is 27.75 km and returns null.
        return (min * 111 < 25) ? name : null;
    }

    // ================================================================
    // 위젯 뷰 생성
    // ================================================================
    static RemoteViews render(Context ctx, int id, String raw, int mode, String name, String[] p) {
        // Modes 1 and 2 both count as large; slim is a large layout with fewer cells and shorter
        // texts.
        boolean large = mode != 0;
        boolean slim  = mode == 2;
        RemoteViews v = new RemoteViews(ctx.getPackageName(),
            mode == 1 ? R.layout.widget_large : (mode == 2 ? R.layout.widget_slim : R.layout.widget_small));

        // 탭 — 앱 열기
        // p = [type, name, lat, lon], data URI로 좌표 전달
        Uri dest = Uri.parse(MainActivity.URL + "?loc=" + Uri.encode(p[1]) +
            "&lat=" + p[2] + "&lon=" + p[3] + "&g=" + (p[0].equals("g") ? 1 : 0) +
            (p[0].equals("m") ? "&my=1" : ""));
        // The tap link carries the saved coordinates from p, not the device position, plus flags
        // for golf ("g") and device mode ("m"). Only the name is URI-encoded.
        Intent open = new Intent(ctx, MainActivity.class)
            .setData(dest)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as request code keeps each widget's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite another widget's link.
        v.setOnClickPendingIntent(R.id.root,
            PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // 새로고침 버튼
        Intent ri = new Intent(ctx, mode == 1 ? WidgetLarge.class : (mode == 2 ? WidgetSlim.class : WidgetSmall.class))
            .setAction("kr.belrorio.weather.REFRESH").putExtra("id", id);
        // The refresh broadcast goes to the provider class matching the mode, with the widget id
        // as an extra. Its request codes are offset by 100000 from the activity ones.
        v.setOnClickPendingIntent(R.id.refresh,
            PendingIntent.getBroadcast(ctx, id + 100000, ri,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Golf widgets get a flag prefix; device-mode names already carry their pin from refresh.
        v.setTextViewText(R.id.area, (p[0].equals("g") ? "⛳ " : "") + name);
        if (slim) v.setTextViewText(R.id.icon, ""); // 슬림형은 아이콘 제거, 온도 옆에 함께 표시

        // A null raw means no fetch has ever succeeded for this widget, so the layout shows dashes
        // and a prompt to tap refresh.
        if (raw == null) {
            v.setTextViewText(R.id.temp, "--°");
            v.setTextViewText(R.id.sub, "연결 후 ⟳ 눌러주세요");
            return v;
        }
        try {
            // Any missing key throws and lands in the catch at the end. Views set before the
            // failure keep their values.
            JSONObject o = new JSONObject(raw);
            JSONObject cur = o.getJSONObject("current");
            JSONObject h = o.getJSONObject("hourly");
            JSONObject d = o.getJSONObject("daily");
            JSONArray ht = h.getJSONArray("time");
            JSONArray tt = h.getJSONArray("temperature_2m");
            JSONArray wc = h.getJSONArray("weather_code");
            JSONArray pp = h.getJSONArray("precipitation_probability");
            JSONArray pr = h.getJSONArray("precipitation");
            h.getJSONArray("wind_speed_10m");

            // 보정 기온 ("a" 유형 지역만)
            Map<String,Double> cor = new HashMap<>();
            // _cor is an array of [key, temperature] pairs whose keys use the ck format, so they
            // can be looked up by forecast hour.
            JSONArray cr = o.optJSONArray("_cor");
            if (cr != null) for (int i = 0; i < cr.length(); i++) {
                JSONArray e = cr.getJSONArray(i);
                cor.put(e.getString(0), e.getDouble(1));
            }

            // 현재 시각 인덱스 (KST 기준)
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
            // Builds the current KST hour in the API's hourly format, "yyyy-MM-ddTHH:00".
            String nowKey = String.format(Locale.US, "%04d-%02d-%02dT%02d:00",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
            // If the hour is not found, for example in a cache from an earlier day, idx stays 0
            // and the display starts at the first forecast hour.
            int idx = 0;
            for (int i = 0; i < ht.length(); i++) if (ht.getString(i).equals(nowKey)) { idx = i; break; }
            // 3시간 넘게 옛날 데이터면 오프라인 표시
            boolean stale = (System.currentTimeMillis() - o.optLong("_t")) > 3 * 3600_000L;

            double temp = cur.getDouble("temperature_2m");
            // A correction for the current hour replaces the API's current temperature.
            Double corT = cor.get(ck(nowKey));
            if (corT != null) temp = corT;
            v.setTextViewText(R.id.temp, Math.round(temp) + "°");
            if (!slim) v.setTextViewText(R.id.icon, icon(cur.getInt("weather_code")));
            if (slim) v.setTextViewText(R.id.temp, Math.round(temp) + "° " + icon(cur.getInt("weather_code")));

            String sub = "↓" + Math.round(d.getJSONArray("temperature_2m_min").getDouble(0)) + "° ↑" + Math.round(d.getJSONArray("temperature_2m_max").getDouble(0)) + "°";
            // optInt yields 0 when the daily probability is missing, so "☔0%" shows instead of an
            // error.
            sub += "  ☔" + d.getJSONArray("precipitation_probability_max").optInt(0) + "%";
            v.setTextViewText(R.id.sub, sub);
            if (slim) v.setTextViewText(R.id.sub, sub.replace("  ", "\n")); // 슬림형은 줄 나눔

            if (large) {
                if (!slim) v.setTextViewText(R.id.wind, "💨 " + String.format(Locale.US, "%.1f", cur.getDouble("wind_speed_10m")) + "m/s"
                    + (corT != null ? " · 🎯보정" : ""));

                // 오늘 남은 시간의 비 — 확률 40% 이상 또는 0.1mm 이상이면 비 있음
                StringBuilder rain = new StringBuilder();
                int start = -1;
                // Assumes the hourly series starts at midnight. At 14:00 with idx 14, base is 0,
                // and i = base + hr walks today's remaining hours.
                int base = idx - cal.get(Calendar.HOUR_OF_DAY); // 오늘 자정 인덱스
                // The loop runs through hr 24, where wet is forced false, so a span still open at
                // midnight is closed. For example, wet hours 15 and 16 print "15~17시", with an
                // exclusive end hour.
                for (int hr = cal.get(Calendar.HOUR_OF_DAY); hr <= 24; hr++) {
                    int i = base + hr;
                    // An hour counts as wet at probability ≥ 40% or precipitation ≥ 0.1 mm;
                    // indexes past the data count as dry.
                    boolean wet = (hr < 24 && i < ht.length()) &&
                        (pp.optInt(i) >= 40 || pr.optDouble(i) >= 0.1);
                    if (wet && start < 0) start = hr;
                    if (!wet && start >= 0) {
                        if (rain.length() > 0) rain.append(" · ");
                        rain.append(String.format(Locale.US, "%02d~%02d시", start, hr));
                        start = -1;
                    }
                }
                v.setTextViewText(R.id.rain, rain.length() > 0
                    ? "☔ " + rain + (slim ? "" : " 비")
                    : (slim ? "시간별 예보" : "👍 오늘 남은 시간 비 소식 없음"));
                // 시간별 8칸 — 슬림은 6칸 (다음 시간부터)
                int[] cells = slim ? new int[]{R.id.c0,R.id.c1,R.id.c2,R.id.c3,R.id.c4,R.id.c5}
                    : new int[]{R.id.c0,R.id.c1,R.id.c2,R.id.c3,R.id.c4,R.id.c5,R.id.c6,R.id.c7};
                // Cells start at the hour after now (idx+1) and stop early if the forecast runs
                // out.
                for (int k = 0; k < cells.length; k++) {
                    int i = idx + 1 + k;
                    if (i >= ht.length()) break;
                    Double ct = cor.get(ck(ht.getString(i)));
                    double t2 = ct != null ? ct : tt.getDouble(i);
                    // Characters 11–13 of the time string are the hour, e.g. "14" from "…T14:00".
                    v.setTextViewText(cells[k], ht.getString(i).substring(11, 13) + "시\n"
                        + icon(wc.getInt(i)) + (slim ? " " : "\n") + Math.round(t2) + "°\n" + pp.optInt(i) + "%");
                }
                // Data older than three hours gets an offline marker before the fetch time.
                if (!slim) v.setTextViewText(R.id.upd, (stale ? "⚠ 오프라인 · " : "")
                    + new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date(o.optLong("_t"))) + " 갱신");
            }
        } catch (Exception e) {
            // Only the subtitle is replaced; temperature and area text set earlier remain.
            v.setTextViewText(R.id.sub, "데이터 오류");
        }
        return v;
    }

    /**
     * Drops the year and minutes, so a forecast hour is looked up in _cor by month, day and hour
     * alone.
     */
    static String ck(String s) { // "yyyy-MM-ddTHH:mm" → "MMddHH"
        return s.substring(5, 7) + s.substring(8, 10) + s.substring(11, 13);
    }

    // ================================================================
    // 30분마다 예약 — JobScheduler
    // ================================================================
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 repeats every 30 minutes whenever any network is up and persists across
        // reboots. Scheduling the same id again replaces the earlier job.
        js.schedule(new JobInfo.Builder(1, new ComponentName(ctx, RefreshJob.class))
            .setPeriodic(30 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build());
    }

    static void now(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 2 is a one-off with a 1-second deadline and no network requirement, so it runs
        // promptly even offline; refresh then falls back to the cache.
        js.schedule(new JobInfo.Builder(2, new ComponentName(ctx, RefreshJob.class))
            .setOverrideDeadline(1000).build());
    }

    // ================================================================
    // WMO 코드 → 이모지
    // ================================================================
    static String icon(int c) {
        // Maps WMO weather codes to emoji: 0 clear, 1–3 cloud levels, 45/48 fog, 51–55 drizzle,
        // 56–67 freezing and plain rain, snow groups, 80–82 showers, 95 and up thunder.
        if (c == 0) return "☀️";
        // Since 0 was handled above, this catches 1 and any negative code.
        if (c <= 1) return "🌤";
        if (c == 2) return "⛅";
        if (c == 3) return "☁️";
        if (c == 45 || c == 48) return "🌫";
        if (c >= 51 && c <= 55) return "🌦";
        if (c >= 56 && c <= 67) return "🌧";
        if (c >= 71 && c <= 77 || c == 85 || c == 86) return "🌨";
        if (c >= 80 && c <= 82) return "🌦";
        if (c >= 95) return "⛈";
        // Any code not in a listed range, such as 4–44, falls through to this default.
        return "🌥";
    }
}
