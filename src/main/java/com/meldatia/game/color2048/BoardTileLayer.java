/*
 * Overlay layout that plays short-lived tile animations above the board. Each animation adds a new
 * ImageView showing the shared cached tile bitmap, places it with margins, and when the animation
 * ends it updates the Tile, redraws GameSettings.board and removes the view. GameSettings.board,
 * tileSize, cellSize and animDuration must be set before any animation starts.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BoardTileLayer extends RelativeLayout {

    public BoardTileLayer(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    /**
     * The Tile is built only to get a bitmap: syncLevel copies the value's exponent into level so
     * getBitmap draws that level. The view is added to the layout at once.
     */
    private ImageView createTileView(int value) {
        ImageView tileView = new ImageView(getContext());

        Tile tile = new Tile(value);
        tile.syncLevel();

        Bitmap bitmap = tile.getBitmap(getContext());
        tileView.setImageBitmap(bitmap);
        tileView.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(tileView);

        return tileView;
    }

    /**
     * Spawns at cell (tx, ty). The board tile is hidden while the overlay grows from its centre
     * and is shown again when the scale ends.
     */
    public void animateSpawn(final Tile tile, int tx, int ty) {
        final ImageView view = createTileView(tile.getValue());

        //Layout
        RelativeLayout.LayoutParams layout;
        layout = new RelativeLayout.LayoutParams(GameSettings.tileSize, GameSettings.tileSize);
        // Positions use tileSize here, while animateMove uses cellSize.
        layout.leftMargin = tx * GameSettings.tileSize;
        layout.topMargin = ty * GameSettings.tileSize;

        view.setLayoutParams(layout);

        //Animation
        Animation scale = new ScaleAnimation(0,1, 0,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        // Starting after one animDuration lets slides finish first; with the default 300 ms the
        // spawn ends 600 ms after the call.
        scale.setStartOffset(GameSettings.animDuration);
        scale.setDuration(GameSettings.animDuration);
        // Keeps the view at full size until it is removed.
        scale.setFillAfter(true);
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The board tile is restored and redrawn before the overlay view goes away.
                tile.setEmpty(false);
                GameSettings.board.redraw();
                removeTileView(view);
            }
        });

        //Begin
        tile.setEmpty(true);
        GameSettings.board.redraw();

        view.startAnimation(scale);
    }

    private void removeTileView(ImageView view) {
        view.clearAnimation();
        removeView(view);
    }

    /**
     * Slides a copy of before from cell (px, py) to (tx, ty); e.g. px=0, tx=3 with cellSize 100
     * moves it 300 px right.
     */
    public void animateMove(Tile before, final Tile target, int px, int tx, int py, int ty) {
        final ImageView view = createTileView(before.getValue());

        int cellSize = GameSettings.cellSize;

        //Layout
        RelativeLayout.LayoutParams layout;
        layout = new RelativeLayout.LayoutParams(cellSize, cellSize);
        layout.leftMargin = px * cellSize;
        layout.topMargin = py * cellSize;

        view.setLayoutParams(layout);

        //Animations
        Animation move = new TranslateAnimation(0, (tx-px)*cellSize, 0, (ty-py)*cellSize);

        move.setDuration(GameSettings.animDuration);
        move.setFillAfter(false);
        move.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // target shows its new level only now, so a merged value appears when the slide
                // lands.
                target.syncLevel();
                GameSettings.board.redraw();
                removeTileView(view);
            }
        });

        view.startAnimation(move);
    }
}
