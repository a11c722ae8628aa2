/*
 * Shows the 12-hour time, an AM/PM marker, the weekday and date, and the battery level on
 * home-screen widgets, refreshing them about once a second. onUpdate starts one Handler loop per
 * widget id and records its Runnable in the static loops map. Each tick rebuilds the RemoteViews
 * for that id and stops once the map no longer holds that Runnable. time() does one immediate
 * redraw of every instance of this provider. onDeleted drops map entries so those loops end at
 * their next tick.
 */
package com.evnovex.jeet.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class Clock extends AppWidgetProvider {

    /**
     * Static because each broadcast may reach a fresh provider instance; it maps a widget id to
     * the only Runnable still allowed to keep refreshing it.
     */
    private static final SparseArray<Runnable> loops = new SparseArray<>();
    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {

        // Created on the thread running onUpdate, so the ticks run on that thread's Looper.
        final Handler handler=new Handler();
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                // Identity check: if a later onUpdate put a newer Runnable, or onDeleted removed
                // the entry, this one returns without reposting, ending its chain.
                if(loops.get(appWidgetId)!=this) return;
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.myclock);
                Calendar cal = Calendar.getInstance();
                Date currentLocalTime = cal.getTime();
                // With a 14:05 clock, "hh:mm" gives "02:05" and "a" gives the locale's PM marker.
                DateFormat timeFormat = new SimpleDateFormat("hh:mm");
                DateFormat ampmFormat = new SimpleDateFormat("a");
                DateFormat currentdate = new SimpleDateFormat("EEE, dd MMMM");
                String localTime = timeFormat.format(currentLocalTime);
                String ampm = ampmFormat.format(currentLocalTime);
                String cdate = currentdate.format(currentLocalTime);
                views.setTextViewText(R.id.textView3, cdate);
                views.setTextViewText(R.id.textView4, ampm);
                views.setTextViewText(R.id.appwidget_text, localTime);

                //get battrey stat
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver only returns the last sticky battery broadcast, or
                // null if there is none, which leaves the level at 99.
                Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
                int level = 99;
                if(batteryStatus!=null) {
                    // If the extra is missing, the level becomes 0.
                    level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                }
                views.setTextViewText(R.id.textView2, "Battery : "+level+"%");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                // Reposts the same runnable, so the widget refreshes about once a second.
                handler.postDelayed(this,1000);
            }
        };

        // Stored before posting so that the first tick passes the check; the first tick runs after
        // one second, and time() covers the immediate redraw.
        loops.put(appWidgetId, runnable);
        handler.postDelayed(runnable,1000);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        time(context);
        // Each widget ID gets its own Handler loop; a later onUpdate call replaces it.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            // Each call redraws every instance, not only this id.
            time(context);
        }
    }
    @Override
    public void onEnabled(Context context)
    {
        time(context);
    }
    private void time(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.myclock);
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        DateFormat timeFormat = new SimpleDateFormat("hh:mm");
        String localTime = timeFormat.format(currentLocalTime);
        DateFormat ampmFormat = new SimpleDateFormat("a");
        String ampm = ampmFormat.format(currentLocalTime);
        DateFormat currentdate = new SimpleDateFormat("EEE, dd MMMM");
        String cdate=currentdate.format(currentLocalTime);
        views.setTextViewText(R.id.textView3, cdate);
        views.setTextViewText(R.id.textView4, ampm);
        views.setTextViewText(R.id.appwidget_text, localTime);

        //get battrery stat
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        int level = 99;
        if(batteryStatus!=null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        views.setTextViewText(R.id.textView2, "Battery : "+level+"%");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up all ids of this provider, so the same views go to instances outside onUpdate's
        // array too.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, Clock.class)), views);

    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds) {
            // The removed Runnable fails its identity check on its next tick and stops reposting.
            loops.remove(appWidgetId);
        }
    }
    @Override
    public void onDisabled(Context context)
    {
        // Performs a single redraw of whatever instances getAppWidgetIds still reports.
        time(context);
    }
}
