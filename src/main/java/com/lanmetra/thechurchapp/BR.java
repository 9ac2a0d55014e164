package com.lanmetra.thechurchapp;

/**
 * Ids of the layout variables of the app's bound layouts, as passed to
 * ViewDataBinding.setVariable. 0 stands for "all properties" (BaseObservable.notifyChange).
 */
public class BR {
    public static final int _all = 0;
    /** MediaPlaybackController of the media layouts. */
    public static final int controller = 1;
    /** ConnectionBarData of connection_bar. */
    public static final int connectionBar = 2;
    /** Header of the icon header layouts. */
    public static final int header = 3;
    /** Rect of the window, in media_layout. */
    public static final int windowRect = 4;
    /** Pixel scale (screen width times a fraction) of the media layouts. */
    public static final int scale = 9;
}
