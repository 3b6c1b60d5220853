/*
 * Shows a list of bitmaps, each with a checkbox that marks whether that frame is included.
 * Selection state lives in PhotoShowActivity's static imagesOn list and is indexed by the same
 * position as the bitmap list. After every checkbox click PhotoShowActivity.fillBitmapArray is
 * called. The row count is taken from HomeActivity.IMAGE_PATHS_LIST1, so that list, images and
 * imagesOn must have matching sizes for positions to line up.
 */
package com.caldevo.gif.maker.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.caldevo.gif.maker.HomeActivity;
import com.caldevo.gif.maker.PhotoShowActivity;
import com.caldevo.gif.maker.R;

import java.util.ArrayList;

public class ItemsAdapterRecycle extends RecyclerView.Adapter<ItemsAdapterRecycle.ViewHolder>
{
    Context context;
    public LayoutInflater mInflater;
    /**
     * Kept as passed in; entry i here pairs with entry i of PhotoShowActivity.imagesOn.
     */
    ArrayList<Bitmap> images;

    public ItemsAdapterRecycle(Context c, ArrayList<Bitmap> imgList)
    {
        context = c;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        images = imgList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new ViewHolder(sView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        holder.picture.setImageBitmap(images.get(position));
        // A recycled holder keeps the previous row's checkbox state, so the state is always
        // restored from imagesOn on bind.
        holder.check.setChecked(PhotoShowActivity.imagesOn.get(position));
        // The listener is replaced on every bind, so a recycled holder acts on the position it
        // currently shows.
        holder.check.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox) v;

                if (PhotoShowActivity.imagesOn.get(position)) { //CHECKED
                    // The uncheck is allowed only while bitmaps has more than two entries: with 3
                    // it goes through, with 2 the box is forced back on and a toast is shown.
                    if (PhotoShowActivity.bitmaps.size() > 2) { // at least two images must stay selected
                        PhotoShowActivity.imagesOn.set(position, false);
                        cb.setChecked(false);
                    }
                    else {
                        // The CheckBox has already toggled itself off by the time onClick runs, so
                        // it must be set back to checked explicitly.
                        cb.setChecked(true);

                        Toast.makeText(context, context.getString(R.string.must_be_at_least_two)
                                .toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                else { //UNCHECKED
                    PhotoShowActivity.imagesOn.set(position, true);
                    cb.setChecked(true);
                }
                
                // Runs after every click, including a refused uncheck.
                PhotoShowActivity.fillBitmapArray();
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // The count comes from the HomeActivity path list, not from the images list held here.
        return HomeActivity.IMAGE_PATHS_LIST1.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView picture;
        CheckBox check;
        
        public ViewHolder(View itemView)
        {
            super(itemView);

            picture = (ImageView) itemView.findViewById(R.id.list_item_image);
            check = (CheckBox) itemView.findViewById(R.id.list_item_check);
        }
    }
}
