/*
 * Launches MainActivity with empty preferences and checks the first screen: fullscreen portrait
 * window, title bar and icon sizes, banner height, a square board holding GameBoardView and
 * BoardTileLayer, two starting tiles with one history entry, and the help dialog. A second launch
 * shows no new help dialog.
 */
package com.meldatia.game.color2048;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBuildsScreenAndStartsGameWithTwoTiles() {
        MainActivity activity = App.launch().get();

        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        int titleHeight = activity.findViewById(R.id.tvScore).getHeight();
        // Undo and overflow icons are as wide and as tall as the title bar, so they stay square
        // with it.
        assertTrue(titleHeight >= activity.getResources().getDimensionPixelSize(R.dimen.titleBarHeight));
        assertEquals(titleHeight, activity.findViewById(R.id.imgUndo).getWidth());
        assertEquals(titleHeight, activity.findViewById(R.id.imgOverflow).getHeight());
        assertEquals(activity.getAdHeight(), activity.findViewById(R.id.adViewContainer).getHeight());

        RelativeLayout board = activity.findViewById(R.id.gameContainer);
        assertEquals(board.getWidth(), board.getHeight());
        assertTrue(board.getChildAt(0) instanceof GameBoardView);
        assertTrue(board.getChildAt(1) instanceof BoardTileLayer);
        assertEquals(2, App.tileCount());
        assertEquals(1, MainActivity.moveHistory.size());
        assertNotNull(((ImageView) activity.findViewById(R.id.imgProgress)).getDrawable());

        // With no FIRST_TIME saved, the help dialog opens on the first launch.
        AlertDialog help = App.dialog();
        assertTrue(help.isShowing());
        help.dismiss();
        App.launch();
        // The second launch opens no new dialog, so the latest one is still the dismissed help.
        assertSame(help, ShadowDialog.getLatestDialog());
    }
}
