/*
 * Feeds a grid widget one ImageView per bitmap in a fixed array. The item count is the array
 * length. A recycled view is reused by swapping only its bitmap, and only newly created views get
 * the padding read once in the constructor.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class BitmapGridAdapter extends BaseAdapter {
    private Context context;
    private Bitmap[] bitmaps;
    private int padding;

    public BitmapGridAdapter(Context context, Bitmap[] bitmaps) {
        this.context = context;
        this.bitmaps = bitmaps;
        // Read once here as whole pixels; recycled views keep the padding they were given when
        // they were created.
        padding = context.getResources().getDimensionPixelSize(R.dimen.paddingModeDialog);
    }

    @Override
    public int getCount() {
        return bitmaps.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageBitmap(bitmaps[position]);
        return imageView;
    }
}
