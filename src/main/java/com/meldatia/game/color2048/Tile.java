/*
 * Holds a tile's value, its exponent, the level actually drawn, and whether it is hidden, plus
 * static renderers for single tiles, rows and a title grid. setValue updates value and exponent
 * but not level; syncLevel copies exponent into level, so a tile can keep showing its old level
 * while an animation runs. getBitmap draws from level and caches one bitmap per level in
 * GameSettings.tileCache.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class Tile {

    private int value = 0;
    /**
     * log2 of value, kept ready for syncLevel.
     */
    private int exponent = 0;
    /**
     * Level currently drawn; lags exponent until syncLevel.
     */
    private int level = 0;
    /**
     * Hidden tiles draw as the empty bitmap whatever their value.
     */
    private boolean empty = false;

    public Tile(int value){
        setValue(value);
    }

    /**
     * Draws a 4x4 grid: character i goes to row i/4, column i%4, and its index in alphabetFull is
     * its level, so 'C' gives level 3 and value 8. Spaces leave a cell showing only the frame.
     */
    public static Bitmap renderTitle(Context context, int textMode, int tileSize, String title){
        int bitmapSize = 4 * tileSize;
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bitmap frameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame);
        canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, bitmapSize - 1, bitmapSize - 1), paint);
        // The frame is decoded just for this call and recycled once drawn.
        frameBitmap.recycle();

        for(int i = 0; i < title.length(); i++){
            char ch = title.charAt(i);
            if (ch == ' ') continue;

            int level = Tile.alphabetFull.indexOf(ch);
            int value = (int)Math.pow(2,level);

            int row = i / 4;
            int col = i  % 4;

            Bitmap tileBitmap = Tile.renderTile(tileSize, value, level, textMode);
            canvas.drawBitmap(tileBitmap, col * tileSize, row * tileSize, paint);
        }

        return bitmap;
    }

    /**
     * Index 0 is a space, so level n maps to the nth letter: level 1 is 'A'.
     */
    public static final String alphabetFull = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Fills with the level colour, overlays the shared frame, then draws a number, a letter or
     * nothing depending on textMode.
     */
    public static Bitmap renderTile(int tileSize, int value, int level, int textMode){
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);

        int levelColor = GameSettings.tileColors[level];
        int textColor = levelColor;
        boolean shadow = (textMode == 3 || textMode == 4);
        if(shadow){
            textColor = Color.WHITE;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(levelColor);
        Rect dstRect = new Rect(0, 0, tileSize, tileSize);
        canvas.drawRect(dstRect, paint);
        canvas.drawBitmap(GameSettings.frameBitmap, null, dstRect, paint);


        if(textMode == 2) return bitmap;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Letter by default; the numeric modes replace it with the value below.
        String text = alphabetFull.substring(level, level+1);

        if(textMode == 0 || textMode == 3){
            text = value + "";
            int len = text.length();

            // Font size as a fraction of the tile size, by digit count
            float[] tsize = {
                    0,
                    0.65f,
                    0.55f,
                    0.40f,
                    0.3f,
                    0.25f,
                    0.22f,
            };

            // Shorter numbers get bigger text; e.g. 2048 has 4 digits, so the font is 0.3 times
            // the tile size. The table covers 1 to 6 digits.
            float fontSize = tsize[len] * tileSize;

            textPaint.setTextSize(fontSize);
            Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
            textPaint.setTypeface(tf);

        }
        else{
            textPaint.setTextSize(tileSize * 2 / 3);
            textPaint.setTypeface(GameSettings.typeface);
        }

        Rect result = new Rect();
        // Only the first character is measured, so a number is centred by the height of its first
        // digit.
        textPaint.getTextBounds(text, 0, 1, result);

        int textHeight = result.height();

        // Shadow blur and offset are at least 2 px and grow with the text height.
        int shadowDy = Math.max(2, result.height() / 16);

        if(shadow){
            textPaint.setShadowLayer(shadowDy, -shadowDy, -shadowDy, Color.BLACK);
        }

        int x = tileSize / 2;
        // The baseline goes half the text height below the centre, which centres the glyphs
        // vertically.
        int y = tileSize / 2 + textHeight / 2;

        canvas.drawText(text, x, y, textPaint);

        if(shadow == false) {
            // Without shadow, the second pass lays translucent white over the coloured text to
            // lighten it; with shadow it repeats the same paint.
            textPaint.setColor(0x66FFFFFF);
        }

        canvas.drawText(text, x, y, textPaint);

        return bitmap;
    }

    /**
     * Draws the given values left to right in a row four tiles wide, taking each level from log2.
     */
    public static Bitmap renderRow(int textMode, int tileSize, int... values){
        Bitmap bitmap = Bitmap.createBitmap(4 * tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        for(int i = 0; i < values.length; i++){
            int value = values[i];
            int level = log2(value);
            Bitmap tileBitmap = Tile.renderTile(tileSize, value, level, textMode);
            canvas.drawBitmap(tileBitmap, i * tileSize, 0, paint);
        }


        return bitmap;
    }

    public static int log2(int n){
        // Rounded so floating-point error cannot drop an exact power: log2(8) is 3, and log2(6)
        // rounds 2.58 up to 3.
        return (int) Math.round(Math.log(n)/Math.log(2));
    }

    public void syncLevel() {
        this.level = exponent;
    }

    @Override
    protected Tile clone() {
        // Copies the level as drawn; the constructor recomputes exponent from value.
        return new Tile(value, level, empty);
    }

    public boolean hasSameValue(Tile target) {
        // Compares values, not displayed levels.
        return getValue() == target.getValue();
    }

    public Bitmap getBitmap(Context context) {
        // Hidden tiles and level 0 share the single empty bitmap.
        if(empty || level == 0) return GameSettings.emptyBitmap;

        Bitmap result = GameSettings.tileCache[level];
        if(result != null) return result;

        // Drawn from level, not value, since the entry is shared by every tile at that level.
        result = renderTile(GameSettings.cellSize, (int)Math.pow(2, level), level, GameSettings.textMode);
        GameSettings.tileCache[level] = result;

        return result;
    }

    public String getLabel() {
        // Letter for the level as drawn, not the current value.
        return alphabetFull.substring(level, level + 1);
    }

    public int getValue() {
        return value;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Leaves level unchanged; call syncLevel to show the new value.
     */
    public void setValue(int value){
        this.value = value;
        this.exponent = Tile.log2(value);
    }

    public Tile(int value, int level, boolean empty) {
        setValue(value);
        this.level = level;
        this.empty = empty;
    }

    /**
     * Unlike setValue, shows the new value at once and redraws the board.
     */
    public void update(int newValue) {
        setValue(newValue);
        syncLevel();
        GameSettings.board.redraw();
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
