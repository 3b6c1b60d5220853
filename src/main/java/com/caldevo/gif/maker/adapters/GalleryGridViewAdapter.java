/*
 * Fills a grid with one thumbnail per skin, where the number of skins is read from a string
 * resource and each drawable is resolved by name once, in the constructor. getView then only
 * indexes that prebuilt array of resource ids, creating a sized image view for new cells and
 * swapping the image on recycled ones.
 */
package com.caldevo.gif.maker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caldevo.gif.maker.R;

public class GalleryGridViewAdapter extends BaseAdapter {

    private Context context;
    private Integer[] skinsIds = new Integer[0];

    public GalleryGridViewAdapter(Context c) {
        context = c;

        // The array length comes from the NumOfSkins string parsed as an int, so a non-numeric
        // value throws NumberFormatException here; for "3" the array gets three slots.
        skinsIds = new Integer[Integer.parseInt(context.getString(R.string.NumOfSkins))];
        for (int i = 0; i < skinsIds.length; i++) {
            // Index i is looked up as drawable "thumb(i+1)", so "3" yields thumb1, thumb2 and
            // thumb3; getIdentifier returns 0 for a name with no drawable.
            skinsIds[i] = context.getResources().getIdentifier("thumb" + String.valueOf(i + 1), "drawable",
                    context.getPackageName());
        }
    }

    public int getCount() {
        return skinsIds.length;
    }

    /**
     * No item object or stable id is offered, so callers must work from the position itself.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            imageView = new ImageView(context);
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated view replaces the ImageView built on the line above, and the cast
            // requires grid_item's root to be an ImageView.
            imageView = (ImageView) vi.inflate(R.layout.grid_item, null, true);
            imageView.setLayoutParams(new AbsListView.LayoutParams((int) context.getResources().
                    getDimension(R.dimen.gridItemSize), (int) context.getResources().
                    getDimension(R.dimen.gridItemSize)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Only newly created cells get the square size and scale type; a recycled cell already
            // carries them and just gets the new image.
            imageView.setImageResource(skinsIds[position]);
        } else {
            imageView = (ImageView) convertView;
            imageView.setImageResource(skinsIds[position]);
        }

        return imageView;
    }
}
