/*
 * Shows images from an array of file paths, loading each one into its row through Universal Image
 * Loader's displayImage. The path array can be swapped or cleared through setImagesPath, which
 * notifies the RecyclerView of the change. A null array makes the list empty rather than failing.
 */
package com.caldevo.gif.maker.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.caldevo.gif.maker.R;

public class SelectedImagesAdapterRecycle extends RecyclerView.Adapter<SelectedImagesAdapterRecycle.ViewHolder> {

    Context context;
    public LayoutInflater mInflater;
    String[] imagePaths;
    ImageLoader imageLoader;

    public SelectedImagesAdapterRecycle(Context c, String[] imagePaths, ImageLoader imageLoader) {
        context = c;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imagePaths = imagePaths;
        this.imageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_list_item,
                parent, false);
        return new ViewHolder(sView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            imageLoader.displayImage("file://"+imagePaths[position], holder.picture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array, as left by setImagesPath(null), counts as zero rows.
        if (imagePaths != null)
            return imagePaths.length;
        return 0;
    }

    public void setImagesPath(String[] newPaths) {
        // Passing null empties the list, and the removal of every item shown is announced.
        if (newPaths == null) {
            // The count must be read before the array is nulled, because getItemCount returns 0
            // afterwards; with 5 rows shown this announces removal of rows 0 to 4.
            int removed = getItemCount();
            imagePaths = null;
            notifyItemRangeRemoved(0, removed);
        } else {
            imagePaths = newPaths;
            // The new array may differ in length and content from the old one, so the whole set is
            // refreshed rather than individual rows.
            notifyDataSetChanged();
            Log.v("REC_V_DATA", "images size = "+ imagePaths.length);
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView picture;

        public ViewHolder(View itemView) {
            super(itemView);

            picture = (ImageView) itemView.findViewById(R.id.list_item_image);
        }
    }
}
