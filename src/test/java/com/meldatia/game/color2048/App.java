package com.meldatia.game.color2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Test helpers: launches the app as Android does and drives it as a player would. */
class App {
    /**
     * For apps targeting below SDK 30, as this one does, Android gives a text toast its view;
     * Robolectric's toast never has one. Registered in robolectric.properties.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.meldatia.game.color2048.prefs", Context.MODE_PRIVATE);
    }

    /** Saves a board (16 values, row by row) and a score, as an earlier session would have. */
    static void saveBoard(String board, int score) {
        prefs().edit().putString("SAVED", board).putInt("LAST_SCORE", score)
                .putBoolean("FIRST_TIME", false).commit();
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        return controller;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A drag from the middle of the view by (dx, dy) pixels, then the animations run out. */
    static void swipe(View view, float dx, float dy) {
        drag(view, dx, dy);
        idle(1000);
    }

    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static String board() {
        return prefs().getString("SAVED", "");
    }

    static int tileCount() {
        int n = 0;
        for (String v : board().split(",")) if (!v.equals("0")) n++;
        return n;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(500);
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Taps item pos of an adapter view, as a finger on that row does. */
    static void tap(android.widget.AdapterView<?> list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        idle(500);
    }

    /** Opens the popup with the overflow button and taps row pos of its menu (or of its action bar). */
    static void menu(MainActivity activity, int pos, boolean actionBar) {
        activity.findViewById(R.id.imgOverflow).performClick();
        tap(activity.findViewById(actionBar ? R.id.gridActionBar : R.id.listPopupMenu), pos);
    }
}
