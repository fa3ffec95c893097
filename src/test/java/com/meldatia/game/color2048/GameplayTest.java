/*
 * Seeds a saved board, score and history into shared preferences with App.saveBoard, launches
 * MainActivity, then drives it by swipes, key events and button clicks. Results are read back from
 * the saved board string, the score views, MainActivity.moveHistory, the live GameSettings.board
 * and the dialogs. Drags that skip App.idle leave animations running, which lets tests observe the
 * input lock and the delayed end-of-game dialog. Static game state carries over between launches
 * within a test, so newLaunchRestoresBoardHistoryScoresModeAndMute clears it by hand to prove the
 * second launch reloads it from preferences.
 */
package com.meldatia.game.color2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
    /** Row 0 moves left once; everything else is stuck, so the board is then full and lost. */
    static final String ALMOST_LOST = "0,8,16,32,64,128,256,512,8,16,32,64,128,256,512,1024";

    /**
     * Reads the board from preferences, so it only reflects moves the game has already saved;
     * row(0) of "2,2,4,0,..." gives "2,2,4,0".
     */
    static String row(int r) {
        String[] v = App.board().split(",");
        return v[r * 4] + "," + v[r * 4 + 1] + "," + v[r * 4 + 2] + "," + v[r * 4 + 3];
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Row 0 "2,2,4,0" moved left merges the 2s into 4 and slides the 4 beside it, gaining 4 points
     * and spawning one tile.
     */
    @Test
    public void swipeMergesScoresSpawnsAndLocksInputDuringAnimation() {
        App.saveBoard("2,2,4,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        App.prefs().edit().putInt("BEST_SCORE", 10).commit();
        MainActivity activity = App.launch().get();
        View board = activity.findViewById(R.id.gameContainer);

        // The 40 px sideways part outweighs the 12 px downward part, so this counts as a left
        // move.
        App.swipe(board, -40, 12);
        assertTrue(row(0).startsWith("4,4,"));
        // Two tiles remain after the merge, and the spawn makes three.
        assertEquals(3, App.tileCount());
        assertEquals("4", text(activity, R.id.tvScore));
        // The saved best of 10 is above the new score of 4, so it stays and is shown with a
        // leading space.
        assertEquals(" 10", text(activity, R.id.tvBestScore));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvBestScore).getVisibility());

        // A drag on the outer container moves too; the overlay animates and a swipe made meanwhile is dropped.
        String before = App.board();
        App.drag(activity.findViewById(R.id.gameContainerOuter), -60, 0);
        // No idle follows the drag, so the move is still animating in the overlay when this is
        // checked.
        assertTrue(activity.getOverlayView().getChildCount() > 0);
        String afterFirst = App.board();
        assertNotEquals(before, afterFirst);
        App.swipe(board, 0, 60);
        // The swipe made during the animation changed nothing; its own idle then lets the overlay
        // empty.
        assertEquals(afterFirst, App.board());
        assertEquals(0, activity.getOverlayView().getChildCount());

        // Pressed during the lock and lifted after it, a drag down moves from its own start.
        App.saveBoard("2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        board = App.launch().get().findViewById(R.id.gameContainer);
        // The lone 2 slides right and starts an animation that locks input.
        App.drag(board, 60, 0);
        String afterRight = App.board();
        long t = SystemClock.uptimeMillis();
        float x = board.getWidth() / 2f, y = board.getHeight() / 2f;
        // The finger goes down 60 px above centre while the move is still locked.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - 60, 0));
        App.idle(1000);
        // Lifted at centre after the lock has run out, the gesture is 60 px downward measured from
        // its own press point.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        assertNotEquals(afterRight, App.board());
    }

    @Test
    public void eachTileMergesOncePerMoveAndStillMovesSpawnNothing() {
        // Row 0 holds four 2s, and column 0 holds the two 4s below it.
        App.saveBoard("2,2,2,2,0,0,0,0,4,0,0,0,4,0,0,0", 0);
        MainActivity activity = App.launch().get();
        View board = activity.findViewById(R.id.gameContainer);
        App.swipe(board, -60, 0);
        // Each pair merges once, giving "4,4" and not a single 8; the score is 4 + 4 = 8, and four
        // tiles plus one spawn make five.
        assertTrue(row(0).startsWith("4,4,"));
        assertEquals("8", text(activity, R.id.tvScore));
        assertEquals(5, App.tileCount());

        // Column 0 holds 4, empty, 2, 2 from top to bottom.
        App.saveBoard("4,0,0,0,0,0,0,0,2,0,0,0,2,0,0,0", 0);
        activity = App.launch().get();
        board = activity.findViewById(R.id.gameContainer);
        // Moving down merges the 2s into a 4 in the bottom row, and the top 4 slides only to the
        // row above it, since a merged tile does not merge again in the same move.
        App.swipe(board, 0, 80);
        String[] v = App.board().split(",");
        assertEquals("4", v[8]);
        assertEquals("4", v[12]);

        // Neither tile can move left, so the first swipe is not a move.
        App.saveBoard("2,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        activity = App.launch().get();
        board = activity.findViewById(R.id.gameContainer);
        int historySize = MainActivity.moveHistory.size();
        App.swipe(board, -60, 0);
        // A drag of only 3 and 4 pixels is also taken as no move.
        App.swipe(board, 3, -4);
        assertEquals("2,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0", App.board());
        // No history entry is added for either attempt, and no tile is spawned.
        assertEquals(historySize, MainActivity.moveHistory.size());
    }

    @Test
    public void keysMoveOnReleaseAndUndo() {
        App.saveBoard("0,0,0,2,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        MainActivity activity = App.launch().get();
        // Pressing the key alone does not move anything.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("0,0,0,2", row(0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        App.idle(1000);
        assertEquals("2", row(0).split(",")[0]);
        String afterLeft = App.board();
        // After releasing BUTTON_B, the saved board differs from the one left by the left move.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        App.idle(1000);
        assertNotEquals(afterLeft, App.board());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // The live board is checked because no idle follows, so the saved copy may lag.
        assertEquals(afterLeft, GameSettings.board.getGameString());
    }

    @Test
    public void undoButtonRestoresBoardAndScoreAndStopsAtFirstState() {
        App.saveBoard("2,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 6);
        // A single history entry holds the starting board with score 6 and best 6.
        App.prefs().edit().putInt("BEST_SCORE", 6).putString("HISTORY", "6;6;2,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0").commit();
        MainActivity activity = App.launch().get();
        App.swipe(activity.findViewById(R.id.gameContainer), -60, 0);
        // The 2+2 merge adds 4 to the saved 6, and the best rises with it to 10.
        assertEquals("10", text(activity, R.id.tvScore));
        assertEquals(10, activity.getBestScore());

        activity.findViewById(R.id.imgUndo).performClick();
        App.idle(100);
        // Undo restores the board, score and best from the history entry.
        assertEquals("2,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0", GameSettings.board.getGameString());
        assertEquals("6", text(activity, R.id.tvScore));
        assertEquals(6, activity.getBestScore());

        // With only the first state left, a second undo leaves the board as it is.
        activity.findViewById(R.id.imgUndo).performClick();
        assertEquals("2,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0", GameSettings.board.getGameString());
    }

    @Test
    public void historyKeepsTheLast100States() {
        // Builds 100 entries: "0;0;old" followed by "0;0;1" through "0;0;99".
        StringBuilder history = new StringBuilder("0;0;old");
        for (int i = 1; i < 100; i++) history.append("|0;0;").append(i);
        App.saveBoard("2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        App.prefs().edit().putString("HISTORY", history.toString()).commit();
        MainActivity activity = App.launch().get();
        App.swipe(activity.findViewById(R.id.gameContainer), 60, 0);
        // The move adds a 101st entry, so the oldest ("old") is dropped and "0;0;1" becomes first.
        assertEquals(100, MainActivity.moveHistory.size());
        assertEquals("0;0;1", MainActivity.moveHistory.get(0));
        // The saved history ends with the current board.
        assertTrue(App.prefs().getString("HISTORY", "").endsWith(GameSettings.board.getGameString()));
    }

    /**
     * Loses the game with history already seeded. When historySize is 1 the loop does not run and
     * HISTORY is empty. Returns the end-of-game dialog.
     */
    static AlertDialog loseGame(int historySize, boolean muted) {
        StringBuilder history = new StringBuilder();
        for (int i = 0; i < historySize - 1; i++) history.append(i == 0 ? "" : "|").append("0;0;").append(ALMOST_LOST);
        App.saveBoard(ALMOST_LOST, 0);
        App.prefs().edit().putString("HISTORY", history.toString()).putBoolean("IS_MUTE", muted).commit();
        MainActivity activity = App.launch().get();
        AlertDialog before = App.dialog();
        // No idle here, so the sound can be checked before the dialog appears.
        App.drag(activity.findViewById(R.id.gameContainer), -60, 0);
        ShadowSoundPool sounds = shadowOf(activity.soundPool);
        assertEquals(!muted, sounds.wasResourcePlayed(R.raw.oops));
        assertFalse(sounds.wasResourcePlayed(R.raw.applause));
        // Right after the losing move, the latest dialog is still the one from before it; the end
        // dialog comes only after the 3 second idle.
        assertSame(before, App.dialog());
        App.idle(3000);
        AlertDialog dialog = App.dialog();
        assertEquals("Game Over! You Lost.", App.title(dialog));
        return dialog;
    }

    @Test
    public void lostGameOffersRestart() {
        AlertDialog dialog = loseGame(1, false);
        // With history size 1 there is nothing to undo, so the neutral button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A restart leaves two fresh tiles and a single history entry.
        assertEquals(2, App.tileCount());
        assertEquals(1, MainActivity.moveHistory.size());
    }

    @Test
    public void undoButtonOfLostGameCountsFromHistorySize() {
        // History sizes 3, 6 and 9 label the button with 1, 4 and 5 moves respectively.
        assertEquals("UNDO LAST MOVE", loseGame(3, true).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("UNDO 4 MOVES", loseGame(6, true).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        AlertDialog dialog = loseGame(9, true);
        assertEquals("UNDO 5 MOVES", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // Undoing 5 moves from the size-9 setup returns to ALMOST_LOST and leaves 4 entries.
        App.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(ALMOST_LOST, GameSettings.board.getGameString());
        assertEquals(4, MainActivity.moveHistory.size());
    }

    @Test
    public void failedUndoOfLostGameToastsAndStartsOver() {
        AlertDialog dialog = loseGame(3, true);
        // Emptying the history makes the undo offered by the dialog fail.
        MainActivity.moveHistory.clear();
        App.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("No more UNDO options available!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the toast the game starts over with two tiles.
        assertEquals(2, App.tileCount());
    }

    @Test
    public void tile65536CompletesAllLevels() {
        // Two 32768 tiles merge into 65536.
        App.saveBoard("32768,32768,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        MainActivity activity = App.launch().get();
        App.swipe(activity.findViewById(R.id.gameContainer), -60, 0);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.applause));
        App.idle(3000);
        AlertDialog dialog = App.dialog();
        assertEquals("All Levels Complete!!", App.title(dialog));
        assertEquals("EXIT", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, App.tileCount());
        // The restart also resets the saved score to 0.
        assertEquals("0", App.prefs().getInt("LAST_SCORE", -1) + "");
    }

    @Test
    public void newLaunchRestoresBoardHistoryScoresModeAndMute() {
        App.saveBoard("2,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0", 0);
        ActivityController<MainActivity> first = App.launch();
        App.swipe(first.get().findViewById(R.id.gameContainer), -60, 0);
        // Mode and mute are changed on the first launch so the second one can show they were
        // saved.
        first.get().setMode(3);
        first.get().btnMuteClicked(null);
        String board = App.board();
        // Tearing the activity down lets it save its state.
        first.pause().stop().destroy();
        // Clears the static state so that whatever the second launch shows must come from
        // preferences.
        MainActivity.score = 0;
        MainActivity.moveHistory.clear();
        GameSettings.textMode = 0;

        MainActivity activity = App.launch().get();
        assertEquals(board, GameSettings.board.getGameString());
        assertEquals(1, MainActivity.moveHistory.size());
        assertEquals("4", text(activity, R.id.tvScore));
        // The merge score of 4 is also kept as the best score.
        assertEquals(4, activity.getBestScore());
        assertEquals(3, GameSettings.textMode);
        activity.playSound(1);
        // playSound(1) stays silent because the mute setting was restored.
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.oops));
    }
}
