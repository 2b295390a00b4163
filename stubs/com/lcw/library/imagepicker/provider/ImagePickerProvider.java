// Stand-in for com.lcw.library.imagepicker.provider.ImagePickerProvider (image picker library, not
// served by any registry): the authority of the app's FileProvider, declared in its manifest.
package com.lcw.library.imagepicker.provider;

import android.content.Context;

public class ImagePickerProvider {
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }
}
