/*
 * Feeds a grid of icons: each position shows the drawable resource at the same index of the given
 * array, tinted white.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class IconGridAdapter extends BaseAdapter {
	Context context;
    int[] iconIds;

    public IconGridAdapter(Context context, int[] ids) {
        this.context = context;
        this.iconIds = ids;
    }

    public int getCount() {
        return iconIds.length;
    }

    public Object getItem(int pos) {
        // Items have no model object or stable id, so callers can only use the position.
        return null;
    }

    public long getItemId(int pos) {
        return 0;
    }

    public View getView(int pos, View currentView, ViewGroup parent) {
    	// Reuses a recycled view when one is given and creates a new ImageView only otherwise.
    	if (currentView == null) {
    		currentView = new ImageView(context);
    	}
        ImageView imageView = (ImageView) currentView;
        imageView.setImageResource(iconIds[pos]);
        // The white filter replaces each icon's own colours and keeps its shape.
        imageView.setColorFilter(Color.WHITE);
        return currentView;
    }
}
