/*
 * Backs a photo grid. addAll swaps in the whole list, and getView fills recycled cells with a
 * thumbnail and a mark. changeSelection flips an item's isSelected flag and stamps it with
 * System.nanoTime, so getSelected can sort the picks by that stamp.
 */
package com.caldevo.gif.maker.customGallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caldevo.gif.maker.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Grid adapter over the device's photos. A tap picks or unpicks a photo; getSelected returns the
 * picked ones in the order they were picked.
 */
public class GalleryAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
    private ImageLoader imageLoader;

    public GalleryAdapter(Context c, ImageLoader imageLoader) {
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears first, so the list is replaced rather than extended, then tells the grid to redraw.
     */
    public void addAll(ArrayList<CustomGallery> files) {
        data.clear();
        data.addAll(files);
        notifyDataSetChanged();
    }

    public ArrayList<CustomGallery> getSelected() {
        ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
        for (CustomGallery item : data) {
            if (item.isSelected) {
                selected.add(item);
            }
        }
        // Sorts by the stamp of the last toggle: picking A, then B, then unpicking and repicking A
        // gives B, A.
        Collections.sort(selected, new Comparator<CustomGallery>() {
            @Override
            public int compare(CustomGallery lhs, CustomGallery rhs) {
                // Long.compare gives the sign directly, where a subtraction cast to int could
                // overflow.
                return Long.compare(lhs.timestamp, rhs.timestamp);
            }
        });
        return selected;
    }

    /**
     * v must be a cell made by getView, since its tag is read as a ViewHolder; only that cell's
     * mark is updated, with no notifyDataSetChanged.
     */
    public void changeSelection(View v, int position) {
        CustomGallery item = data.get(position);
        item.isSelected = !item.isSelected;
        item.timestamp = System.nanoTime();
        ((ViewHolder) v.getTag()).mark.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no cell to reuse, so one is inflated and its holder is
        // saved as the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.gallery_item_image);
            holder.mark = (ImageView) convertView.findViewById(R.id.gallery_item_mark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CustomGallery item = data.get(position);
        // A failure on one thumbnail is only logged, so the other items still show.
        try {
            imageLoader.displayImage("file://" + item.sdcardPath, holder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set on every call, as a reused cell still shows the mark of the item it held before.
        holder.mark.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        ImageView mark;
    }
}
