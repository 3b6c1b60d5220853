/*
 * Holds one gallery image: its file path, a timestamp and a selection flag.
 */
package com.caldevo.gif.maker.customGallery;

public class CustomGallery {
    public String sdcardPath;
    public long timestamp;
    public boolean isSelected;

    public CustomGallery() {
        super();
        this.isSelected = false;
    }
}
