/*
 * Tests the overflow popup list and the action-bar grid of MainActivity. Each test seeds a board,
 * launches, opens an entry by its position through App.menu, then checks the resulting dialogs,
 * started intents, clipboard, toasts and preferences. List positions 0 to 4 are New Game, Game
 * Mode, Export, Import and Remove Ads. Grid positions 0 to 3 are used here for mute, help, share
 * and rate.
 */
package com.meldatia.game.color2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Five tiles, so the tile count alone shows when a restart has happened.
     */
    static final String BOARD = "2,4,8,16,32,0,0,0,0,0,0,0,0,0,0,0";

    static ClipboardManager clipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Robolectric hands out each started intent once, so repeated calls return later intents, or
     * null when none was started.
     */
    static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void popupListsItemsWithIconsAndCloses() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        View popup = activity.findViewById(R.id.layoutPopup);
        activity.findViewById(R.id.imgOverflow).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        ListView list = activity.findViewById(R.id.listPopupMenu);
        String[] labels = {"New Game", "Game Mode", "Export Game", "Import Game", "Remove Ads"};
        for (int i = 0; i < 5; i++) {
            LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
            assertEquals(labels[i], ((TextView) row.getChildAt(1)).getText().toString());
            assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
            // Only the Remove Ads row is highlighted; the other rows have a transparent
            // ColorDrawable whose alpha is 0.
            assertEquals(i == 4, ((ColorDrawable) row.getBackground()).getAlpha() > 0);
        }
        assertEquals(4, ((android.widget.GridView) activity.findViewById(R.id.gridActionBar)).getAdapter().getCount());

        // The overflow button toggles the popup, so a second press closes it.
        activity.findViewById(R.id.imgOverflow).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        activity.findViewById(R.id.imgOverflow).performClick();
        // A tap on the popup's background also closes it.
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
        activity.findViewById(R.id.imgOverflow).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, popup.getVisibility());
        // Back closes the popup without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newGameRestartsAfterConfirmation() {
        App.saveBoard(BOARD, 120);
        MainActivity activity = App.launch().get();
        App.menu(activity, 0, false);
        // Choosing an item hides the popup before the confirmation dialog appears.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPopup).getVisibility());
        AlertDialog dialog = App.dialog();
        assertEquals("Restart game?", App.title(dialog));
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, App.tileCount());
        // After the restart the saved score of 120 is reset to 0 and history holds one entry.
        assertEquals(0, App.prefs().getInt("LAST_SCORE", -1));
        assertEquals(1, MainActivity.moveHistory.size());
    }

    @Test
    public void gameModeDialogPreviewsFiveModesAndSavesTheChoice() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        // Keeps the cached bitmap at index 1 to show that changing the mode rebuilds it.
        android.graphics.Bitmap tile = GameSettings.tileCache[1];
        App.menu(activity, 1, false);
        AlertDialog dialog = App.dialog();
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        App.idle(500);
        assertEquals(2, GameSettings.textMode);
        assertEquals(2, App.prefs().getInt("MODE", -1));
        // The mode is saved under MODE, and cache slot 1 now holds a new bitmap.
        assertNotSame(tile, GameSettings.tileCache[1]);
        // Sets mode 0 back so the second part starts from it.
        activity.setMode(0);

        // Chosen while two 2s merge, a mode still draws the 2 tile with its own number.
        App.saveBoard("2,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        activity = App.launch().get();
        // No idle, so the merge is still animating when the mode changes.
        App.drag(activity.findViewById(R.id.gameContainer), -60, 0);
        activity.setMode(3);
        // Slot 1 matches a fresh Tile.renderTile for the same cell size and mode 3.
        assertTrue(Tile.renderTile(GameSettings.cellSize, 2, 1, 3).sameAs(GameSettings.tileCache[1]));
        activity.setMode(0);
    }

    /** Export: the explanation, EXPORT OPTIONS, then option index of Mail, Share and Copy. */
    static Intent export(MainActivity activity, int option) {
        // The first dialog explains export; its positive button leads to the options list.
        App.menu(activity, 2, false);
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog options = App.dialog();
        assertEquals(3, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(option);
        App.idle(500);
        // Copy starts no activity, so callers ignore the result for option 2.
        return started(activity);
    }

    @Test
    public void exportMailsSharesAndCopiesTheGameCode() {
        App.saveBoard(BOARD, 60);
        MainActivity activity = App.launch().get();
        // The code every export option must carry.
        String code = GameSettings.board.buildSaveData(false);

        Intent mail = export(activity, 0);
        // Mail goes through a chooser wrapping an rfc822 intent that carries the subject and the
        // code.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", inner.getType());
        assertEquals("Colour Tiles Game Code", inner.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(code, inner.getStringExtra(Intent.EXTRA_TEXT));

        Intent share = export(activity, 1);
        assertEquals(code, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        export(activity, 2);
        assertEquals("Game Code copied to Clipboard", ShadowToast.getTextOfLatestToast());
        // The copied clip holds the same code as mail and share.
        assertEquals(code, clipboard(activity).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ABCDE           ;60", GameSettings.board.decrypt(code));
    }

    @Test
    public void importLoadsTheCodedBoardAndKeepsTheBestScore() {
        App.saveBoard(BOARD, 60);
        MainActivity activity = App.launch().get();
        // Copies the code for BOARD with score 60 to the clipboard.
        export(activity, 2);

        App.saveBoard("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,2", 0);
        // A different board, plus a best score above the imported one.
        App.prefs().edit().putInt("BEST_SCORE", 500).commit();
        activity = App.launch().get();
        App.menu(activity, 3, false);
        AlertDialog dialog = App.dialog();
        assertEquals("LOAD", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The import replaces both the live board and the saved one.
        assertEquals(BOARD, GameSettings.board.getGameString());
        assertEquals(BOARD, App.board());
        assertEquals("60", ((TextView) activity.findViewById(R.id.tvScore)).getText().toString());
        // The imported score of 60 is below 500, so the best stays.
        assertEquals(500, activity.getBestScore());
    }

    @Test
    public void importRefusesForeignOrBrokenCodesAndRetries() {
        App.saveBoard(BOARD, 60);
        MainActivity activity = App.launch().get();
        GameBoardView board = GameSettings.board;
        // Plain text is rejected, and so is the first encrypted string; only the last one passes.
        assertFalse(board.isValidSave("not a game code"));
        assertFalse(board.isValidSave(board.encrypt("ABCDE;60")));
        assertTrue(board.isValidSave(board.encrypt("ABCDE           ;60\t1;1;x")));

        // The clipboard holds text that is no game code.
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("x", "hello"));
        App.menu(activity, 3, false);
        AlertDialog dialog = App.dialog();
        assertEquals("No Game Code found in memory.\n\nCopy a previously saved game code to Clipboard before importing.",
                shadowOf(dialog).getMessage().toString());
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("x", board.buildSaveData(false)));
        // With a valid code on the clipboard, the positive button tries again and opens the LOAD
        // dialog.
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("LOAD", App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void helpShowsAnimatedPictureAndOnlyOkCloses() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        App.menu(activity, 1, true);
        AlertDialog help = App.dialog();
        assertTrue(help.isShowing());
        // The help content is the first child of the dialog's custom frame; its first child
        // carries the animation.
        ViewGroup layout = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.custom)).getChildAt(0);
        assertTrue(((AnimationDrawable) layout.getChildAt(0).getBackground()).isRunning());
        // Back does not dismiss help; only the OK button does.
        help.onBackPressed();
        assertTrue(help.isShowing());
        App.click(help, DialogInterface.BUTTON_POSITIVE);
        assertFalse(help.isShowing());
    }

    @Test
    public void muteIsSavedAndShownByTheSpeakerIcon() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        App.menu(activity, 0, true);
        // Grid item 0 toggles mute and saves it at once.
        assertTrue(App.prefs().getBoolean("IS_MUTE", false));
        activity.playSound(0);
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.applause));
        activity.findViewById(R.id.imgOverflow).performClick();
        android.widget.GridView grid = activity.findViewById(R.id.gridActionBar);
        ImageView speaker = (ImageView) grid.getAdapter().getView(0, null, grid);
        // Rebuilt from the adapter, the grid item shows the speaker-off icon while muted.
        assertEquals(R.drawable.speaker_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        App.tap(activity.findViewById(R.id.gridActionBar), 0);
        assertFalse(App.prefs().getBoolean("IS_MUTE", true));
        activity.playSound(0);
        // A second tap unmutes, so the same sound now plays.
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.applause));
    }

    @Test
    public void shareAndRateOpenTheStoreOrToast() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        App.menu(activity, 2, true);
        Intent share = started(activity);
        // Share wraps the store link from rate_url in a chooser.
        assertEquals(activity.getString(R.string.rate_url),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        App.menu(activity, 3, true);
        Intent rate = started(activity);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals(activity.getString(R.string.rate_url), rate.getDataString());

        // Robolectric now refuses intents that no installed activity handles, so opening the store
        // fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        App.menu(activity, 3, true);
        // The failed store launch ends in the play_error toast.
        assertEquals(activity.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
    }
}
