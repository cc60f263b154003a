/*
 * Lets the user choose what one home-screen widget shows, then saves that choice and draws the
 * widget once. onCreate builds two parallel lists: display labels and encoded values of the form
 * kind|name|a|b, which share the same index. A tap passes the value to choose, which may wait on a
 * location permission request before finishWith stores it under "loc"+id, renders, schedules
 * updates and returns RESULT_OK. The result is set to canceled first, so leaving without a choice
 * reports cancellation to the widget host.
 */
package kr.belrorio.weather;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// 위젯 설정 화면: 위젯에 표시할 '현재 위치' 또는 한 지점을 고른다.
public class ConfigActivity extends Activity {
    /**
     * vals holds the encoded value for each list row at the same index as its label; pending keeps
     * the "m" selection while the permission dialog is open.
     */
    int id; List<String> vals = new ArrayList<>(); String pending;
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setResult(Activity.RESULT_CANCELED);
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // 0 is the default when the intent carries no widget id, so there is nothing to configure.
        if (id == 0) { finish(); return; }
        List<String> labels = new ArrayList<>();
        labels.add("📍 현재 위치 (자동) — 추천");
        // Uses the same coordinates as the no-permission fallback entry in
        // onRequestPermissionsResult.
        vals.add("m|현재 위치 (자동)|35.197|128.990");
        // Each row's first three cells become name|a[1]|a[2] behind the prefix "a" (or "g" for
        // GOLF rows), so choose and finishWith can split on "|".
        for (String[] a : Wx.AREAS) { labels.add("🏙 " + a[0]); vals.add("a|" + a[0] + "|" + a[1] + "|" + a[2]); }
        for (String[] a : Wx.GOLF) { labels.add("⛳ " + a[0]); vals.add("g|" + a[0] + "|" + a[1] + "|" + a[2]); }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0B1220);
        TextView tv = new TextView(this); tv.setText("위젯에 표시할 지역을 고르세요"); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(18); tv.setPadding(40,50,40,30); root.addView(tv);
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override public android.view.View getView(int p, android.view.View c, android.view.ViewGroup parent) { TextView t = (TextView) super.getView(p, c, parent); t.setTextColor(0xFFFFFFFF); return t; }
        });
        lv.setOnItemClickListener((av, vw, p, l) -> choose(vals.get(p)));
        root.addView(lv); setContentView(root);
    }
    void choose(String sel) {
        // Only the "m" entry needs permission, and only coarse location is checked; every other
        // choice finishes at once.
        if (sel.startsWith("m|") && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pending = sel;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
            return;
        }
        finishWith(sel);
    }
    public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        // The result counts as granted if any requested permission was granted, for example coarse
        // alone; an empty result array leaves it false and triggers the fallback.
        boolean granted = false; for (int x : r) granted |= (x == PackageManager.PERMISSION_GRANTED);
        if (!granted) { Toast.makeText(this, "위치 권한이 없어 부산 북구로 표시해요", Toast.LENGTH_LONG).show(); pending = "a|부산 북구|35.197|128.990"; }
        finishWith(pending);
    }
    void finishWith(String sel) {
        Wx.sp(this).edit().putString("loc" + id, sel).apply();
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        // The provider class name selects the layout mode: a name ending in "Large" gives 1,
        // "Slim" gives 2, anything else 0, matching the subclasses' mode().
        String cls = mgr.getAppWidgetInfo(id) != null ? mgr.getAppWidgetInfo(id).provider.getClassName() : "";
        int mode = cls.endsWith("Large") ? 1 : cls.endsWith("Slim") ? 2 : 0;
        // The label is the second field, prefixed with a pin for "m"; null cached data means
        // render has nothing stored to draw yet.
        RemoteViews rv = Wx.render(this, id, null, mode, (sel.startsWith("m|") ? "📍 " : "") + sel.split("\\|")[1], sel.split("\\|"));
        mgr.updateAppWidget(id, rv); Wx.schedule(this); Wx.now(this);
        // The host keeps the widget only when RESULT_OK comes back with its id.
        setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        finish();
    }
}
