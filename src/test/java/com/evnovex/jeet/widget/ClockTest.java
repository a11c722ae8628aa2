/*
 * Robolectric tests that place a Clock widget on a shadow app-widget host and read the TextViews
 * of the view the host inflates. Each test advances the main looper to run the widget's scheduled
 * ticks or to deliver broadcasts. Battery levels reach the widget through sticky battery
 * broadcasts sent by setBattery.
 */
package com.evnovex.jeet.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * PATTERNS and FIELDS are parallel: the pattern at index i formats the text expected in the
     * view FIELDS[i], so both arrays must keep the same length and order.
     */
    private static final String[] PATTERNS = {"hh:mm", "a", "EEE, dd MMMM"};
    private static final int[] FIELDS = {R.id.appwidget_text, R.id.textView4, R.id.textView3};

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * The broadcast is sticky, so the level stays readable after it is sent, until a later call
     * replaces it.
     */
    private void setBattery(int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    // The time now, or five seconds ago should a minute turn meanwhile.
    private static void assertShowsNow(View widget) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < FIELDS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(PATTERNS[i]);
            String shown = text(widget, FIELDS[i]);
            // Accepting now minus 5000 ms covers a minute turning between render and check; the
            // shown text doubles as the failure message.
            assertTrue(shown, shown.equals(format.format(now)) || shown.equals(format.format(now - 5000)));
        }
    }

    @Test
    public void placedWidgetShowsTheTimeAtOnceAndEachTickRefreshesIt() {
        View widget = host.getViewFor(host.createWidget(Clock.class, R.layout.myclock));
        assertShowsNow(widget);
        // Blanking the fields means the second check can pass only if a tick wrote them again.
        for (int id : FIELDS) {
            ((TextView) widget.findViewById(id)).setText("");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShowsNow(widget);
    }

    @Test
    public void batteryLineShows99WithoutABroadcastAndTheLastLevelOnTheNextTick() {
        View widget = host.getViewFor(host.createWidget(Clock.class, R.layout.myclock));
        // No battery broadcast has been sent yet, so 99% is the expected default.
        assertEquals("Battery : 99%", text(widget, R.id.textView2));
        setBattery(42);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Battery : 42%", text(widget, R.id.textView2));
    }

    @Test
    public void updateBroadcastFromTheHostReachesTheManifestProvider() {
        int id = host.createWidget(Clock.class, R.layout.myclock);
        setBattery(17);
        // setPackage lets this implicit broadcast reach the provider declared in the manifest.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery : 17%", text(host.getViewFor(id), R.id.textView2));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED, null, context, Clock.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Duration.ZERO here means the main looper holds no further scheduled task, so deletion
        // stopped the ticks.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
