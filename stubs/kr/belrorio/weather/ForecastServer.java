/*
 * Stand-in for the forecast servers that these machines can't reach (Open-Meteo's /v1/forecast and
 * the site's /verify/corrected.json), served on 127.0.0.1. Its figures come from a plain formula of
 * its own over the coordinates and the hour; they are no real forecast.
 */
package kr.belrorio.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastServer {
    final HttpServer http;
    final String[][] areas;

    // Starts on a free port and points Wx at it through wx.api and wx.web. areas: {name, lat, lon}.
    ForecastServer(String[][] areas) throws Exception {
        this.areas = areas;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only latitude, longitude and forecast_days are read, and the hourly, daily, current and
        // timezone parameters are ignored. The same full set of fields always comes back, unlike
        // Open-Meteo, which returns only the variables asked for.
        http.createContext("/v1/forecast", x -> {
            Map<String, String> q = query(x);
            String body;
            try {
                // A missing forecast_days gives one day here, where Open-Meteo's default is seven.
                body = forecast(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")),
                        Integer.parseInt(q.getOrDefault("forecast_days", "1"))).toString();
            } catch (Exception e) { reply(x, 400, "{\"error\":true,\"reason\":\"bad latitude or longitude\"}"); return; }
            reply(x, 200, body);
        });
        http.createContext("/verify/corrected.json", x -> {
            try { reply(x, 200, corrected().toString()); } catch (Exception e) { reply(x, 500, "{}"); }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("wx.api", base);
        System.setProperty("wx.web", base);
    }

    void stop() { http.stop(0); }

    static double temp(double lat, double lon, int day, int hr) {
        return Math.round((14 - (lat - 35) * 4 + (lon - 129) * 3 + day * 0.7
                + 6 * Math.sin(2 * Math.PI * (hr - 9) / 24)) * 10) / 10.0;
    }

    static int rainChance(double lat, double lon, int day, int hr) {
        return (int) Math.round(50 + 50 * Math.sin(hr * 0.7 + lat * 3 + lon * 5 + day));
    }

    // Open-Meteo's shape, as Wx asks for it: hourly from today's 00:00 in Asia/Seoul.
    static JSONObject forecast(double lat, double lon, int days) throws Exception {
        if (Double.isNaN(lat + lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException();
        // Hours always follow Asia/Seoul whatever timezone was asked, while Open-Meteo uses GMT
        // unless told otherwise.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        int now = cal.get(Calendar.HOUR_OF_DAY);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        JSONArray time = new JSONArray(), t = new JSONArray(), code = new JSONArray(), pp = new JSONArray(),
                mm = new JSONArray(), wind = new JSONArray(), tMax = new JSONArray(), tMin = new JSONArray(), ppMax = new JSONArray();
        for (int d = 0; d < days; d++) {
            double max = -99, min = 99; int wet = 0;
            for (int hr = 0; hr < 24; hr++) {
                double tt = temp(lat, lon, d, hr);
                int p = rainChance(lat, lon, d, hr);
                time.put(String.format(Locale.US, "%04d-%02d-%02dT%02d:00", cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), hr));
                t.put(tt); pp.put(p);
                mm.put(p >= 70 ? (p - 60) / 20.0 : 0);
                code.put(p >= 70 ? 61 : p >= 40 ? 3 : hr >= 7 && hr <= 18 ? 0 : 1);
                wind.put(Math.round((1.5 + 3 * Math.abs(Math.sin(lat + lon + hr / 5.0))) * 10) / 10.0);
                max = Math.max(max, tt); min = Math.min(min, tt); wet = Math.max(wet, p);
            }
            tMax.put(max); tMin.put(min); ppMax.put(wet);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        JSONObject cur = new JSONObject().put("temperature_2m", t.get(now))
                .put("weather_code", code.get(now)).put("wind_speed_10m", wind.get(now));
        JSONObject hourly = new JSONObject().put("time", time).put("temperature_2m", t).put("weather_code", code)
                .put("precipitation_probability", pp).put("precipitation", mm).put("wind_speed_10m", wind);
        JSONObject daily = new JSONObject().put("temperature_2m_max", tMax).put("temperature_2m_min", tMin)
                .put("precipitation_probability_max", ppMax);
        // The reply has no latitude, longitude, timezone or *_units metadata, which Open-Meteo's
        // replies include.
        return new JSONObject().put("current", cur).put("hourly", hourly).put("daily", daily);
    }

    // {"areas": {"부산|해운대구": [["MMddHH", t], …]}}: its own hourly temperatures, 2° warmer.
    JSONObject corrected() throws Exception {
        JSONObject all = new JSONObject();
        for (String[] a : areas) {
            JSONObject f = forecast(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 2).getJSONObject("hourly");
            JSONArray time = f.getJSONArray("time"), t = f.getJSONArray("temperature_2m"), rows = new JSONArray();
            for (int i = 0; i < time.length(); i++) {
                String k = time.getString(i);
                rows.put(new JSONArray().put(k.substring(5, 7) + k.substring(8, 10) + k.substring(11, 13)).put(t.getDouble(i) + 2));
            }
            all.put(a[0].replace(" ", "|"), rows);
        }
        return new JSONObject().put("areas", all);
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void reply(HttpExchange x, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
