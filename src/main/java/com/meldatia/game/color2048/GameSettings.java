/*
 * Process-wide static state shared by the board, overlay and tile renderer: text mode, animation
 * timing, view references, board metrics, the per-level colour table and the per-level bitmap
 * cache.
 */
package com.meldatia.game.color2048;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public abstract class GameSettings {
    /**
     * Read by renderTile: 0 numbers, 1 letters, 2 no text, 3 numbers and 4 letters in white with a
     * shadow.
     */
    public static int textMode = 0;

    //Animations
    public static int animDuration = 300;
    public static int historyLimit = 100;

    //Text modes
    public static int[] textModes = {0,1,2,3,4};

    //Views
    public static GameBoardView board;
    public static BoardTileLayer overlayView;
    public static Typeface typeface;

    //Board
    public static int cellSize;
    public static int boardSize;
    public static int padding;
    public static int maxBoardHeight;
    public static int tileSize;

    public static Bitmap frameBitmap;

    /**
     * Indexed by tile level (log2 of the value), so only levels 0 to 16 have a colour; level 0 is
     * transparent.
     */
    public final static int[] tileColors = {
            0x00000000,//unset
            0xff06edff,
            0xffadff2f,
            0xffff83cc,
            0xff33cc33,
            0xffff0ab1,
            0xff03a9f4,
            0xffff6666,
            0xffe6beff,
            0xffffe119,
            0xffffa30b,
            0xffb300b3,
            0xffaaffc3,
            0xffb6d16e,
            0xffbde6fb,
            0xff00fa9a,
            0xff00ff00//green
    };

    /**
     * One slot per level, filled on first use by Tile.getBitmap at cellSize and the textMode
     * current at that moment.
     */
    public static Bitmap[] tileCache = new Bitmap[tileColors.length];

    public static Bitmap emptyBitmap;

}
