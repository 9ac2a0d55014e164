package com.lanmetra.util;

import android.graphics.Bitmap;

public class HandlerGsonFactories {

    public static class BitmapConverter {
        /**
         * A copy the receiver may keep (remote control client, notification) after the loader
         * recycles the original.
         */
        public static Bitmap convert(Bitmap bitmap) {
            if (bitmap == null) return null;
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            return bitmap.copy(config, false);
        }
    }
}
