package com.meldatia.game.color2048;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows each icon with its label in one row. The row whose icon is highlightId gets a coloured
 * background; 0 sets none apart. Items carry no data, and every id is 0.
 */
public class IconMenuAdapter extends IconGridAdapter {
    private String[] labels;
    private int highlightId;
    private int padding;

    public IconMenuAdapter(Context context, int[] icons, String[] labels, int highlightId) {
        super(context, icons);
        this.labels = labels;
        this.highlightId = highlightId;
        padding = context.getResources().getDimensionPixelSize(R.dimen.paddingModeDialog);
    }

    @Override
    public View getView(int pos, View currentView, ViewGroup parent) {
        // A recycled row is reused and only its icon, label and background are reset.
        if (currentView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.titleBarHeight);
            row.addView(new ImageView(context), new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView label = new TextView(context);
            label.setPadding(padding, 0, 0, 0);
            row.addView(label);
            currentView = row;
        }
        LinearLayout row = (LinearLayout) currentView;
        ((ImageView) row.getChildAt(0)).setImageResource(iconIds[pos]);
        ((TextView) row.getChildAt(1)).setText(labels[pos]);
        row.setBackgroundColor(iconIds[pos] == highlightId ? 0xffc62828 : Color.TRANSPARENT);
        return currentView;
    }
}
