/*
 * Runs a 4×4 sliding-tile board inside an ImageView: it turns swipes into moves, merges equal
 * tiles, spawns new ones and draws the grid as one bitmap. After a size change, onSizeChanged
 * builds the bitmaps, creates the tiles and restores a saved game or starts a new one. After a
 * move that changes the board, a tile is spawned and then checkState locks input for the
 * animation, records an undo entry, persists the board to MainActivity.prefs, and checks for a win
 * or a game over. The board, score and undo history are shared with MainActivity through its
 * static fields.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class GameBoardView extends ImageView {

    /**
     * Indexed as tiles[x][y], so the first index is the column and the second the row; every loop
     * and string index uses y*4+x, which is row-major order.
     */
    private Tile[][] tiles = new Tile[4][4];
    /**
     * Reused scratch list, cleared and refilled by each spawnTile call.
     */
    private List<Point> emptyCells = new ArrayList<Point>();
    private Bitmap boardBitmap;

    private Canvas boardCanvas;
    private boolean boardReady = false;

    Paint paint = new Paint();

    /**
     * Cached by getSecretKey after the first successful build, so the key factory runs once per
     * view.
     */
    private SecretKey secretKey = null;

    ArrayList<String> moveLog = new ArrayList<String>();
    boolean inputLocked = true; // Blocks touch input while true
    /**
     * Shared by blockInput and both end-of-game animations; each clears all pending callbacks, so
     * only the last scheduled unlock can fire.
     */
    Handler handler = new Handler();

    public GameBoardView(Context context) {
        super(context);
        setupTouch();
    }

    // Top level handler function that processes raw touch events into swipes
    private void setupTouch() {
        this.setOnTouchListener(new OnTouchListener() {
            private float x1, y1, dx, dy;

            public boolean onTouch(View v, MotionEvent event) {

                // The event is still consumed while locked, so a swipe made during an animation is
                // dropped rather than passed on. The press is still recorded, so a swipe that ends
                // after the unlock is measured from its own start.
                if (inputLocked && event.getAction() != MotionEvent.ACTION_DOWN) return true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        dx = event.getX() - x1;
                        dy = event.getY() - y1;
                        // The larger axis decides the direction, and a tie counts as vertical; a
                        // movement of 5 pixels or less on that axis does nothing. For example,
                        // dx=-40, dy=12 gives moveLeft.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < -5) {
                                moveLeft();
                            } else
                            if (dx > 5) {
                                moveRight();
                            }
                        } else {
                            if (dy < -5) {
                                moveUp();
                            } else
                            if (dy > 5) {
                                moveDown();
                            }
                        }
                        // Runs on every release, even when no move happened.
                        redraw();
                        break;
                }
                return true;
            }
        });
    }

    // Prevents player actions during animation
    private void blockInput() {

        // The 50 ms margin lets the unlock land after the move animation ends.
        int duration = GameSettings.animDuration + 50;
        // Clearing earlier callbacks first means a fast run of moves cannot unlock the board while
        // a later animation is still playing.
        handler.removeCallbacksAndMessages(null); // Cancel any already scheduled tasks
        handler.postDelayed(new Runnable() {
            public void run() {
                inputLocked = false;
            }
        }, duration);
        inputLocked = true;
    }

    // Initialise the game board grid object
    private void initBoard() {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // Replaces every Tile object, so any state from an earlier size change is
                // discarded; loadGame then refills the values.
                tiles[x][y] = new Tile(0);
            }
        }
        boardReady = true;

    }

    // Add a new random tile to the game board
    private void spawnTile() {

        emptyCells.clear();

        // Scan for empty cells
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // Cells are collected row by row; a value of zero or less counts as empty.
                if (tiles[x][y].getValue() <= 0) {
                    emptyCells.add(new Point(x, y));
                }
            }
        }
        // Select a random empty cell and populate with a tile
        if (emptyCells.size() > 0) {
            Point spawnCell = emptyCells.remove((int) (Math.random() * emptyCells.size()));
            // Math.random() is above 0.1 about 90% of the time, so a 2 spawns about nine times in
            // ten and a 4 otherwise.
            tiles[spawnCell.x][spawnCell.y].setValue(Math.random() > 0.1 ? 2 : 4);
            tiles[spawnCell.x][spawnCell.y].syncLevel();
            // The bitmap is redrawn before the overlay spawn animation starts, so the new tile is
            // already in the board image.
            redraw();
            GameSettings.overlayView.animateSpawn(tiles[spawnCell.x][spawnCell.y], spawnCell.x, spawnCell.y);
        }
    }

    private void checkState() {

        // Runs after every successful move. The order matters: the lock must come first, and the
        // history entry must be recorded before saveGame writes moveHistory.
        blockInput();   // Locks player input
        recordHistory();
        saveGame();

        boolean gameOver = true;
        MainActivity act = MainActivity.getInstance();
        act.drawLevelProgress();

        int value = getReachedNum();

        // Check for all levels completed
        if (value >= 65536) {
            act.playSound(0);
            showAllLevelsAnimation();
            return;
        }

        // Now check for board space and possible moves
        scanTiles:
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) {

                // The game goes on if any cell is empty or any two orthogonal neighbours hold
                // equal values; the labelled break stops the scan at the first such cell.
                if (tiles[x][y].getValue() == 0) {
                    gameOver = false;
                    break scanTiles;
                }

                // Check touching horizontally
                if (x > 0 && tiles[x][y].hasSameValue(tiles[x - 1][y])) {
                    gameOver = false;
                    break scanTiles;
                }

                if (x < 3 && tiles[x][y].hasSameValue(tiles[x + 1][y])) {
                    gameOver = false;
                    break scanTiles;
                }

                // Touching vertically
                if (y > 0 && tiles[x][y].hasSameValue(tiles[x][y - 1])) {
                    gameOver = false;
                    break scanTiles;
                }

                if (y < 3 && tiles[x][y].hasSameValue(tiles[x][y + 1])) {
                    gameOver = false;
                    break scanTiles;
                }

            }
        // Display appropriate message panel
        if (gameOver) {
            //start game over animation
            act.playSound(1);
            showGameOverAnimation();
        }
    }

    // Retrieves the secretKey used for encrypting/decrypting strings
    private SecretKey getSecretKey() {
        // Was already retrieved at least once?
        if (secretKey != null) {
            return secretKey;
        }
        // Note: using part of the package name for a fairly random key
        String sKey = getContext().getPackageName().substring(4,12);
        DESKeySpec keySpec;
        try {
            keySpec = new DESKeySpec(sKey.getBytes());
            if (keySpec != null) {
                SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
                if (kf != null) {
                    secretKey = kf.generateSecret(keySpec);
                }
            }
        } catch (Exception e) {
        }
        // Returns null when building the key throws, since the exception is swallowed.
        return secretKey;
    }

    // Code to decrypt the saved string using DES
    public String decrypt(String str) {
        // Returns null for null or empty input and for any decryption failure, so callers only
        // need to test for null.
        if (str == null || str.isEmpty()) {
            return null;
        }
        str = str.replace("[^A-Za-z0-9_-=]", "");
        try {
            Cipher cipher = Cipher.getInstance("DES");
            if (cipher != null) {
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
                return new String(cipher.doFinal(Base64.decode(str.getBytes(),
                        Base64.URL_SAFE)));
            }
        } catch (Exception e) {
        }
        return null;
    }

    // Code to encrypt the existing game string using DES
    public String encrypt(String str) {
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            // The result is URL-safe Base64 of the DES output; any exception gives null.
            return Base64.encodeToString(cipher.doFinal(str.getBytes()),
                    Base64.URL_SAFE);
        } catch (Exception e) {
            return null;
        }
    }

    // Builds the data for save
    public String buildSaveData(boolean saveHistory) {
        // Produces letters, then ";" and the score, then optionally a tab and the stored history,
        // and encrypts the whole line. isValidSave checks this layout.
        String line = getAlphaGameString() + ";" + MainActivity.score;
        if (saveHistory) {
            String history = MainActivity.prefs.getString("HISTORY", "");
            line += (history.isEmpty() ? "" : "\t" + history);
        }
        return encrypt(line);
    }

    // Build up a game string from the tile labels
    String getAlphaGameString() {
        String[] temp = new String[16];
        // Build up the game string
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // The "" prefix turns each label into a string; the labels are joined with no
                // separator.
                temp[y * 4 + x] = "" + tiles[x][y].getLabel();
            }
        }
        return TextUtils.join("", temp);
    }

    // Build up a game tile string from level of tiles for the save data
    String getGameString() {
        String[] temp = new String[16];
        // Build up the game string
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // Comma-separated values in row-major order, for example index 0 is the top-left
                // cell and index 15 the bottom-right. loadGame and undo parse this layout.
                temp[y * 4 + x] = tiles[x][y].getValue() + "";
            }
        }
        return TextUtils.join(",", temp);
    }

    // Find the biggest tile on the board, for winning detection
    public int getReachedNum() {
        int result = 0;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                int value = tiles[x][y].getValue();
                if (value > result) {
                    result = value;
                }
            }
        }
        return result;
    }

    // Populate game board grid from saved game string
    public void loadGame() {

        // Any save that is empty or has fewer than 16 comma-separated fields falls back to a new
        // game; each of the first 16 fields must parse as an integer.
        String saved = MainActivity.prefs.getString("SAVED", "");
        Log.i("BoardDebug", saved);
        if (saved.equals("")) {
            startNewGame();
            return;
        }
        String[] values = saved.split(",");
        if (values.length < 16) {
            startNewGame();
            return;
        }

        MainActivity act = MainActivity.getInstance();
        act.loadScore();
        act.updateBestScore(act.getBestScore());

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                tiles[x][y].setValue(Integer.parseInt(values[y*4+x]));
                tiles[x][y].syncLevel();
            }
        }
        redraw();

        String history = MainActivity.prefs.getString("HISTORY", "");
        MainActivity.moveHistory.clear();
        if (!history.equals("")) {
            // Split on "|", the separator saveGame uses when it joins moveHistory, so the undo
            // list comes back in the same order.
            MainActivity.moveHistory.addAll(Arrays.asList(history.split("\\|")));
        }
        // Input starts locked at construction and is only unlocked here or in startNewGame, once a
        // board exists.
        inputLocked = false; // Enable input
        act.drawLevelProgress();
    }

    // Initialises and prepares a new game
    public void startNewGame() {
        // Two tiles are spawned after the reset; the first history entry then holds that starting
        // board, which undo can return to but not move past.
        clearSavedState();  // Remove any previous saved state
        MainActivity act = MainActivity.getInstance();
        act.resetScore();
        act.updateBestScore(act.getBestScore());
        // Clear tiles
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                tiles[x][y].setValue(0);
                tiles[x][y].syncLevel();
            }
        }
        // Spawn starting tiles and draw the board
        spawnTile();
        spawnTile();
        redraw();

        recordHistory(); // Creates the first in the series of undo states
        saveGame();
        inputLocked = false; // Enable input
        act.drawLevelProgress();
    }

    // Redraw the game board onto the View.ImageView view as a bitmap
    public void redraw() {
        // boardBitmap and boardCanvas only exist after onSizeChanged, so drawing is skipped until
        // initBoard has set this flag.
        if (!boardReady) return;
        int cellSize = GameSettings.cellSize;
        boardBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                Tile t = tiles[x][y];
                // Each tile is drawn at the pixel offset (cellSize*x, cellSize*y) on the shared
                // board bitmap.
                boardCanvas.drawBitmap(t.getBitmap(getContext()), cellSize * x, cellSize * y, paint);
            }
        }
        this.invalidate(); // Force redraw on view
    }

    // Stores the current game state
    public void saveGame() {

        SharedPreferences.Editor ed = MainActivity.prefs.edit();
        ed.putString("SAVED", getGameString());
        ed.putString("HISTORY", TextUtils.join("|", MainActivity.moveHistory));
        ed.putInt("LAST_SCORE", MainActivity.score);
        // commit() writes synchronously, so the save is on disk before the next move is handled.
        ed.commit();
    }

    // Delete any saves and start a new game
    public void clearSavedState() {
        MainActivity.moveHistory.clear();
        // Clears the in-memory undo list and both stored strings, so a later loadGame finds no
        // save.
        MainActivity.saveString("HISTORY", "");
        MainActivity.saveString("SAVED", "");
    }

    /**
     * Works the same way as moveLeft, scanning each column from the bottom row upward and pulling
     * the nearest tile above downward.
     */
    public void moveDown() {

        // Check from bottom to top
        boolean moved = false;
        for (int x = 0; x < 4; x++) {
            for (int y = 3; y >= 0; y--) {
                for (int y2 = y - 1; y2 >= 0; y2--) {
                    if (tiles[x][y2].getValue() <= 0) {
                        continue;
                    }
                    if (tiles[x][y].getValue() <= 0) {
                        MainActivity.getInstance().getOverlayView().animateMove(tiles[x][y2], tiles[x][y], x, x, y2, y);
                        tiles[x][y].setValue(tiles[x][y2].getValue());
                        tiles[x][y2].update(0);
                        // The y++ cancels the loop's y-- so the same target cell is checked again
                        // and can still merge with the next tile above.
                        y++;
                        moved = true;
                        break;
                    } else if (tiles[x][y].hasSameValue(tiles[x][y2])) {
                        MainActivity.getInstance().getOverlayView().animateMove(tiles[x][y2], tiles[x][y], x, x, y2, y);
                        tiles[x][y].setValue(tiles[x][y].getValue() * 2);
                        tiles[x][y2].update(0);
                        MainActivity.getInstance().addScore(tiles[x][y].getValue());
                        moved = true;
                        break;
                    }
                    break;
                }
            }
        }
        if (moved) {
            spawnTile();
            checkState();
        }
    }


    /**
     * Each target cell pulls the nearest non-empty tile to its right. It either slides that tile
     * in when the target is empty, merges it when the values match, or stops when the values
     * differ. A merged cell is not revisited, so each tile merges at most once per move. For
     * example, the row [0,2,2,4] becomes [4,4,0,0]. The 2 slides into cell 0, merges with the next
     * 2, and then the 4 slides into cell 1.
     */
    public void moveLeft() {

        moveLog.clear();
        boolean moved = false;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                for (int x2 = x + 1; x2 < 4; x2++) {
                    if (tiles[x2][y].getValue() <= 0) {
                        continue;
                    }

                    if (tiles[x][y].getValue() <= 0) {
                        GameSettings.overlayView.animateMove(tiles[x2][y], tiles[x][y], x2, x, y, y);
                        tiles[x][y].setValue(tiles[x2][y].getValue());
                        tiles[x2][y].update(0);
                        // Cancels the loop's x++ so the cell just filled is checked again for a
                        // merge, as in the [0,2,2,4] example.
                        x--;
                        moved = true;
                        break;
                    } else if (tiles[x][y].hasSameValue(tiles[x2][y])) {
                        GameSettings.overlayView.animateMove(tiles[x2][y], tiles[x][y], x2, x, y, y);
                        tiles[x][y].setValue(tiles[x][y].getValue() * 2);
                        tiles[x2][y].update(0);
                        MainActivity.getInstance().addScore(tiles[x][y].getValue());
                        moved = true;
                        break;
                    }
                    // A different non-empty tile blocks the cell, so tiles beyond it are not
                    // considered.
                    break;
                }
            }
        }
        // No spawn, save or history entry happens when nothing moved, so a blocked swipe leaves
        // the state unchanged.
        if (moved) {
            spawnTile();
            checkState();
        }
    }


    // Override Android's standard onSizeChanged ... This is the best place to re-configure
    // based on dimensions discovered at run-time
    @Override
    protected void onSizeChanged(int w, int h, int last_w, int last_h) {
        super.onSizeChanged(w, h, last_w, last_h);

        // Cells are square and fit the smaller side; for example, 1080×1500 gives 270-pixel cells
        // and a 1080-pixel board bitmap.
        GameSettings.tileSize = Math.min(w, h) / 4;

        GameSettings.frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cell3d);
        int cellSize = GameSettings.tileSize;

        GameSettings.cellSize = cellSize;
        GameSettings.emptyBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cell_empty),
                cellSize, cellSize, true);

        int boardBitmapSize = GameSettings.cellSize * 4;
        boardBitmap = Bitmap.createBitmap(boardBitmapSize, boardBitmapSize, Bitmap.Config.ARGB_8888);

        boardCanvas = new Canvas(boardBitmap);
        setImageBitmap(boardBitmap);
        // The bitmaps and canvas must exist before initBoard and loadGame, because loadGame
        // redraws the board.
        initBoard();
        loadGame();
    }

    /**
     * Mirrors moveLeft, scanning each row from the right edge and pulling tiles rightward; the x++
     * re-checks a cell that was just filled.
     */
    public void moveRight() {

        // Check from right to left
        boolean moved = false;
        for (int y = 0; y < 4; y++) {
            for (int x = 3; x >= 0; x--) {
                for (int x2 = x - 1; x2 >= 0; x2--) {
                    if (tiles[x2][y].getValue() <= 0) {
                        continue;
                    }
                    if (tiles[x][y].getValue() <= 0) {
                        GameSettings.overlayView.animateMove(tiles[x2][y], tiles[x][y], x2, x, y, y);
                        tiles[x][y].setValue(tiles[x2][y].getValue());
                        tiles[x2][y].update(0);
                        x++;
                        moved = true;
                        break;
                    } else if (tiles[x][y].hasSameValue(tiles[x2][y])) {
                        MainActivity.getInstance().getOverlayView().animateMove(tiles[x2][y], tiles[x][y], x2, x, y, y);
                        tiles[x][y].setValue(tiles[x][y].getValue() * 2);
                        tiles[x2][y].update(0);
                        MainActivity.getInstance().addScore(tiles[x][y].getValue());
                        moved = true;
                        break;
                    }
                    break;
                }
            }
        }
        if (moved) {
            spawnTile();
            checkState();
        }
    }

    /**
     * Mirrors moveDown, scanning each column from the top; the y-- re-checks a cell that was just
     * filled.
     */
    public void moveUp() {

        // Look from top to bottom...
        boolean moved = false;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int y2 = y + 1; y2 < 4; y2++) {
                    if (tiles[x][y2].getValue() <= 0) {
                        continue;
                    }
                    if (tiles[x][y].getValue() <= 0) {
                        GameSettings.overlayView.animateMove(tiles[x][y2], tiles[x][y], x, x, y2, y);
                        tiles[x][y].setValue(tiles[x][y2].getValue());
                        tiles[x][y2].update(0);
                        y--;
                        moved = true;
                        break;
                    } else if (tiles[x][y].hasSameValue(tiles[x][y2])) {
                        MainActivity.getInstance().getOverlayView().animateMove(tiles[x][y2], tiles[x][y], x, x, y2, y);
                        tiles[x][y].setValue(tiles[x][y].getValue() * 2);
                        tiles[x][y2].update(0);
                        MainActivity.getInstance().addScore(tiles[x][y].getValue());
                        moved = true;
                        break;
                    }
                    break;
                }
            }
        }
        if (moved) {
            spawnTile();
            checkState();
        }
    }

    public boolean undo(int movesBack) {

        try {
            ArrayList<String> undoMoves = MainActivity.moveHistory;
            // The last entry is the current board, so at least two are needed to go back at all.
            if (undoMoves.size() < 2) return false; // nothing to undo

            undoMoves.remove(undoMoves.size() - 1);
            // Removes movesBack-1 more entries but always keeps one; for example, with 5 entries
            // and movesBack 2, entry index 2 is restored.
            for (int i = 0; i < movesBack - 1 && undoMoves.size() > 1; i++) {
                undoMoves.remove(undoMoves.size() - 1);
            }
            String entry = undoMoves.get(undoMoves.size() - 1);
            // An entry has the form "score;best;values", the layout recordHistory writes, with the
            // 16 values in the getGameString order.
            String[] fields = entry.split(";");
            MainActivity act = MainActivity.getInstance();
            act.saveLastScore(Integer.parseInt(fields[0]));
            act.updateScoreText();
            act.saveBestScore(Integer.parseInt(fields[1]));
            act.updateBestScore(act.getBestScore());
            String[] values = fields[2].split(",");

            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    tiles[x][y].setValue(Integer.parseInt(values[y * 4 + x]));
                    tiles[x][y].syncLevel();
                }
            }
            redraw();
            inputLocked = false;
            return true;
        } catch (Exception ex) {
            Log.i("BoardDebug", "Error: " + ex.getMessage());
            return false;
        }
    }

    void showGameOverAnimation() {
        // Cancelling the pending unlock keeps the board locked for good until a new game or an
        // undo sets inputLocked back to false.
        handler.removeCallbacksAndMessages(null); // Cancel any pending tasks
        inputLocked = true;  // Make sure user doesn't try to move tiles around

        final View progView = getRootView().findViewById(R.id.imgProgress);
        final Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                progView.setVisibility(View.VISIBLE);
                MainActivity.getInstance().showGameOverDialog();
            }
        });
        final View finalPanel = (View) getParent();
        finalPanel.clearAnimation();
        // After one second the progress image is hidden and the parent pulses; when the pulse
        // ends, the image returns and the dialog opens.
        finalPanel.postDelayed(new Runnable() {
            public void run() {
                progView.setVisibility(View.INVISIBLE);
                finalPanel.startAnimation(pulse);
            }
        }, 1000);
    }


    /**
     * Same sequence as showGameOverAnimation, but it ends with the all-levels-complete screen.
     */
    void showAllLevelsAnimation() {
        handler.removeCallbacksAndMessages(null); // Cancel any pending tasks
        inputLocked = true;  // Make sure user doesn't try to move tiles around

        final View progView = getRootView().findViewById(R.id.imgProgress);
        final Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                progView.setVisibility(View.VISIBLE);
                MainActivity.getInstance().showAllLevelsComplete();
            }
        });
        final View finalPanel = (View) getParent();
        finalPanel.clearAnimation();
        finalPanel.postDelayed(new Runnable() {
            public void run () {
                progView.setVisibility(View.INVISIBLE);
                finalPanel.startAnimation(pulse);
            }
        }, 1000);
    }


    // Record the game state for the undo function
    private void recordHistory() {

        String gameString = getGameString();
        MainActivity act = MainActivity.getInstance();
        // The score and best score are stored with the board, so undo can restore all three
        // together.
        String entry = act.getScore() + ";" + act.getBestScore()
                + ";" + gameString;
        ArrayList<String> undoMoves = MainActivity.moveHistory;
        // Permit state change to be stored only if different from previous state
        if (undoMoves.isEmpty() || !undoMoves.get(undoMoves.size() - 1).equals(entry)) {
            undoMoves.add(entry);
            // GameSettings.historyLimit caps the list length, and the oldest entry is dropped first.
            if (undoMoves.size() > GameSettings.historyLimit) { // limit the number of undo steps
                undoMoves.remove(0); // remove oldest move
            }
        }
    }

    /**
     * Accepts a line that decrypts to 16 characters from space or A–P, a ";" and a number,
     * optionally followed by a tab and any history; null or undecryptable input is rejected.
     */
    public boolean isValidSave(String str) {
        String sDecrypted = decrypt(str);
        if (sDecrypted == null) {
            return false;
        }
        if (sDecrypted.contains("\t")) {
            // Check for history separator token
            return Pattern.matches("[ A-P]{16};\\d+\\t.*", sDecrypted);
        }
        return Pattern.matches("[ A-P]{16};\\d+", sDecrypted);
    }
}
