// Stand-in for com.lcw.library.imagepicker.utils.ImageLoader (image picker library, not served by
// any registry): the loader the app hands to the picker for its thumbnails and previews.
package com.lcw.library.imagepicker.utils;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);

    void loadPreImage(ImageView imageView, String imagePath);

    void clearMemoryCache();
}
