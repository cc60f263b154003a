/*
 * Shows the web dashboard in a full-screen WebView and keeps in-app navigation to an allow-list of
 * hosts, handing other links to the system. It connects page geolocation prompts to Android
 * runtime permissions and triggers widget refreshes through Wx on lifecycle events. onCreate
 * configures settings and clients, asks for location, clears WebView cache folders and then loads
 * the start URL. A page prompt that has to wait for permission is parked in geoCb and geoOrigin
 * until onRequestPermissionsResult answers it.
 */
package kr.belrorio.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

// 날씨 대시보드를 꽉 채워 보여주는 화면 (WebView로 사이트를 보여준다).
public class MainActivity extends Activity {
    static final String URL = "https://forecast-board.example/";
    /**
     * Only one pending page prompt is held; a second prompt arriving before the result overwrites
     * the first.
     */
    WebView webView; GeolocationPermissions.Callback geoCb; String geoOrigin;

    // 호스트가 주어진 도메인 자체이거나 그 하위 도메인인지 본다.
    private static boolean under(String h, String domain) {
        // Requiring the dot means "api.windy.com" matches "windy.com" while "xwindy.com" does not.
        return h.equals(domain) || h.endsWith("." + domain);
    }
    // 앱 안에서 열어도 되는 사이트인지 본다.
    private static boolean allowedHost(String h) {
        if (h == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device language, so host checks ignore
        // case.
        h = h.toLowerCase(java.util.Locale.ROOT);
        // The dashboard host must match exactly; surge.sh and github.io accept any subdomain but
        // not the bare domain; windy and open-meteo accept both forms.
        return h.equals("forecast-board.example")
                || h.endsWith(".surge.sh") || h.endsWith(".github.io")
                || under(h, "windy.com")
                || under(h, "open-meteo.com");
    }

    // 폴더를 안의 파일까지 통째로 지운다.
    static void deleteDir(File d) {
        if (d == null || !d.exists()) return;
        File[] fs = d.listFiles();
        // Children are deleted first so the directory is empty by the time it is deleted;
        // listFiles gives null for a plain file, which is then deleted directly.
        if (fs != null) for (File f : fs) deleteDir(f);
        d.delete();
    }
    // WebView 캐시와 서비스 워커 폴더를 지운다.
    void killSw() {
        // Failures are ignored so startup continues.
        try { webView.clearCache(true); webView.clearHistory(); } catch (Exception e) {}
        try {
            String dd = getApplicationInfo().dataDir;
            // Paths are relative to the app data directory; deleteDir skips any that do not exist.
            String[] ps = {"app_webview/Service Worker", "app_webview/Default/Service Worker",
                    "app_webview/Cache", "app_webview/Default/Cache", "cache/WebView"};
            for (String p : ps) deleteDir(new File(dd, p));
        } catch (Exception e) {}
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Passing 0 clears every visibility flag.
        getWindow().getDecorView().setSystemUiVisibility(0); // 첫 화면 뜰 때는 상태바/내비 모두 보이게
        webView = new WebView(this);
        webView.setBackgroundColor(0xFF0B1220);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // 허용한 사이트 안에서만 돌리고, 그 밖은 기본 앱으로 연다
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String h = req.getUrl().getHost();
                // Returning false loads the URL in place; returning true drops it here after
                // handing it to another app, and if no app can open it the exception is swallowed.
                if (allowedHost(h)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception e) {}
                return true;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures show the toast; failed subresources stay silent.
                if (req.isForMainFrame())
                    Toast.makeText(MainActivity.this, "인터넷 연결을 확인해 주세요", Toast.LENGTH_LONG).show();
            }
        });

        // 위치 권한 요청 창을 받아준다
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                String oh = null;
                try { oh = Uri.parse(origin).getHost(); } catch (Exception e) {}
                // An unparsable origin leaves oh null and is denied; the last argument false means
                // the decision is not remembered.
                if (!allowedHost(oh)) { cb.invoke(origin, false, false); return; }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Either fine or coarse permission is enough to allow the page.
                    cb.invoke(origin, true, false);
                } else {
                    geoCb = cb; geoOrigin = origin;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
                }
            }
            // Every other page permission request, such as camera or microphone, is denied.
            @Override public void onPermissionRequest(PermissionRequest req) { req.deny(); }
        });

        askLoc();

        // Runs before the first load so the page is not served from the cleared cache or service
        // worker files.
        killSw(); // 캐시 정리

        webView.loadUrl(start(getIntent()));
    }

    // 링크로 열렸을 때 사이트 안의 주소면 그 페이지로 연다
    String start(Intent it) {
        Uri u = it.getData();
        // A deep link is followed only if its full string starts with URL; anything else opens the
        // home page.
        if (u != null && u.toString().startsWith(URL)) return u.toString();
        return URL;
    }
    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        // An intent without data keeps the current page.
        if (it.getData() != null) webView.loadUrl(start(it));
    }

    // 위치 권한을 한 번만 묻고, 이미 있으면 백그라운드 위치 권한을 한 번만 묻는다
    void askLoc() {
        boolean hasLoc = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLoc) {
            // The asked1 flag in activity preferences makes this a one-time prompt; later launches
            // without permission ask nothing.
            if (!getPreferences(MODE_PRIVATE).getBoolean("asked1", false)) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("asked1", true).apply();
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 8);
            }
            return;
        }
        // 기본 위치 권한은 받았는데, 홈 화면 위치 위젯은 '항상 허용(백그라운드)'이 따로 필요하다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasBg = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasBg && !getPreferences(MODE_PRIVATE).getBoolean("asked2", false)) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("asked2", true).apply();
                new AlertDialog.Builder(this)
                    .setTitle("📍 위젯 위치 자동 표시")
                    .setMessage("홈 화면 위젯이 지금 있는 곳의 날씨를 자동으로 보여주려면 위치 권한을 '항상 허용'으로 바꿔야 해요.\n\n다음 화면에서 [항상 허용]을 선택해 주세요. 허용하지 않으면 앱을 열 때마다 위치가 갱신돼요.\n(배터리 절약형 위치를 30분마다 한 번만 사용해요)")
                    .setPositiveButton("설정하기", (d, w) -> requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 9))
                    .setNegativeButton("나중에", null)
                    .show();
            }
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Any single grant counts; an empty result array leaves it false.
        boolean granted = false; for (int r : res) granted |= (r == PackageManager.PERMISSION_GRANTED);
        // Every permission result, whatever its code, answers a pending page prompt and then
        // clears it.
        if (geoCb != null) { geoCb.invoke(geoOrigin, granted, false); geoCb = null; }
        // Calling askLoc again now that coarse permission is held moves on to the
        // background-location dialog.
        if (code == 8 && granted) { askLoc(); Wx.now(this); }  // 위치 권한을 막 받았으면 바로 갱신한다
        if (code == 9) { Wx.now(this); }  // 백그라운드(항상 허용) 권한 결과를 바로 반영한다
    }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); webView.saveState(out); }

    // 뒤로 가기: 사이트에서 페이지를 되돌리고, 더 갈 곳이 없으면 앱 종료.
    @Override public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override protected void onPause() { super.onPause(); webView.onPause(); }
    /**
     * Leaving the screen reschedules and refreshes the widgets.
     */
    @Override protected void onStop() { super.onStop(); Wx.schedule(this); Wx.now(this); }
    @Override protected void onResume() {
        // myLoc runs off the main thread, and any exception it throws is dropped.
        super.onResume(); webView.onResume();
        // 들어올 때마다 현재 위치를 새로 읽어 저장한다
        new Thread(() -> { try { Wx.myLoc(MainActivity.this); } catch (Exception e) {} }).start();
    }
}
