/*
 * Home-screen widget provider that redraws each widget from its saved selection and cached data,
 * and refreshes a widget on request. Subclasses change only mode(), which render uses to choose
 * the layout (0 here). Per-widget keys "loc"+id and "d"+id are removed when the widget is deleted.
 */
package kr.belrorio.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetSmall extends AppWidgetProvider {
    int mode() { return 0; }

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            String[] sel = Wx.loc(c, id).split("\\|");
            // "m" selections get the same pin prefix as in ConfigActivity.finishWith.
            String label = sel[0].equals("m") ? "📍 " + sel[1] : sel[1];
            String cached = Wx.sp(c).getString("d" + id, null);
            RemoteViews rv = Wx.render(c, id, cached, mode(), label, sel);
            mgr.updateAppWidget(id, rv);
        }
        Wx.schedule(c);
        Wx.now(c);
    }

    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle o) {
        Wx.now(c);
    }

    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if ("kr.belrorio.weather.REFRESH".equals(i.getAction())) {
            // goAsync keeps the broadcast alive until pr.finish; finish still runs when refresh
            // throws, because the catch swallows the exception.
            final PendingResult pr = goAsync();
            // A missing id extra gives 0.
            final int id = i.getIntExtra("id", 0);
            new Thread(() -> {
                try { Wx.refresh(c, AppWidgetManager.getInstance(c), id, mode()); } catch (Exception e) {}
                pr.finish();
            }).start();
        }
    }

    @Override public void onDeleted(Context c, int[] ids) {
        SharedPreferences.Editor e = Wx.sp(c).edit();
        for (int id : ids) { e.remove("loc" + id); e.remove("d" + id); }
        e.apply();
    }
}
