/*
 * Turns a layout resource id and its inflated root view into the matching generated data binding
 * class. The static table maps each supported layout to a small case number. getDataBinder
 * switches on that number, then on the root view's tag, which names the resource folder variant,
 * to pick among the binding classes. Layouts not in the table give null, and collectDependencies
 * returns the library's base adapters mapper as the single dependency.
 */
package com.lanmetra.thechurchapp;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderBindingImpl;
import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderBindingV17Impl;
import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderWithSettingsBindingImpl;
import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderWithSettingsBindingV17Impl;
import com.lanmetra.thechurchapp.databinding.ConnectionBarBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaAlbumViewBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaBackgroundViewBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBindingLandImpl;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBindingSw720dpImpl;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewBindingLandImpl;
import com.lanmetra.thechurchapp.databinding.MediaLayoutBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaVideoFrameBindingImpl;
import com.lanmetra.thechurchapp.databinding.SettingsIconHeaderBindingImpl;
import com.lanmetra.thechurchapp.databinding.SplashBindingImpl;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Capacity matches the eleven entries below. Each layout id maps to a case number used by both
     * getDataBinder switches, so adding a layout needs an entry here and a matching case.
     */
    private static final SparseIntArray layoutIdMap = new SparseIntArray(11);

    static {
        layoutIdMap.put(R.layout.app_menu_icon_header, 1);
        layoutIdMap.put(R.layout.app_menu_icon_header_with_settings, 2);
        layoutIdMap.put(R.layout.connection_bar, 3);
        layoutIdMap.put(R.layout.media_album_view, 4);
        layoutIdMap.put(R.layout.media_background_view, 5);
        layoutIdMap.put(R.layout.media_bottom_controls, 6);
        layoutIdMap.put(R.layout.media_info_view, 7);
        layoutIdMap.put(R.layout.media_layout, 8);
        layoutIdMap.put(R.layout.media_video_frame, 9);
        layoutIdMap.put(R.layout.settings_icon_header, 10);
        layoutIdMap.put(R.layout.splash, 11);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for an absent key, so a layout not in the table skips the
        // switch and ends at return null.
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A supported layout must carry a tag on its root view; without it the variant cannot
            // be chosen, so this is an error rather than a null result.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1: {
                    // The tag names the folder and layout; for example a root inflated from
                    // layout-v17 carries layout-v17/app_menu_icon_header_0 and gets the V17
                    // binding.
                    if ("layout/app_menu_icon_header_0".equals(tag)) {
                        return new AppMenuIconHeaderBindingImpl(bindingComponent, view);
                    }else if ("layout-v17/app_menu_icon_header_0".equals(tag)) {
                        return new AppMenuIconHeaderBindingV17Impl(bindingComponent, view);
                    }
                    // A known layout with a tag that matches none of its variants throws instead
                    // of returning null.
                    throw new IllegalArgumentException("The tag for app_menu_icon_header is invalid. Received: " + tag);
                }
                case  2: {
                    // Same two variants as case 1, checked with the v17 tag first.
                    if ("layout-v17/app_menu_icon_header_with_settings_0".equals(tag)) {
                        return new AppMenuIconHeaderWithSettingsBindingV17Impl(bindingComponent, view);
                    }else if ("layout/app_menu_icon_header_with_settings_0".equals(tag)) {
                        return new AppMenuIconHeaderWithSettingsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for app_menu_icon_header_with_settings is invalid. Received: " + tag);
                }
                case  3: {
                    if ("layout/connection_bar_0".equals(tag)) {
                        return new ConnectionBarBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + tag);
                }
                case  4: {
                    if ("layout/media_album_view_0".equals(tag)) {
                        // This binding takes an array of views, so the single root is wrapped in a
                        // one-element array.
                        return new MediaAlbumViewBindingImpl(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
                }
                case  5: {
                    if ("layout/media_background_view_0".equals(tag)) {
                        return new MediaBackgroundViewBindingImpl(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
                }
                case  6: {
                    // Three variants: the default folder, landscape and sw720dp; for example the
                    // tag layout-land/media_bottom_controls_0 gives the Land binding.
                    if ("layout/media_bottom_controls_0".equals(tag)) {
                        return new MediaBottomControlsBindingImpl(bindingComponent, view);
                    }else if ("layout-land/media_bottom_controls_0".equals(tag)) {
                        return new MediaBottomControlsBindingLandImpl(bindingComponent, view);
                    }else if ("layout-sw720dp/media_bottom_controls_0".equals(tag)) {
                        return new MediaBottomControlsBindingSw720dpImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + tag);
                }
                case  7: {
                    // Checks the landscape tag first, then the default folder.
                    if ("layout-land/media_info_view_0".equals(tag)) {
                        return new MediaInfoViewBindingLandImpl(bindingComponent, view);
                    }else if ("layout/media_info_view_0".equals(tag)) {
                        return new MediaInfoViewBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + tag);
                }
                case  8: {
                    if ("layout/media_layout_0".equals(tag)) {
                        return new MediaLayoutBindingImpl(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
                }
                case  9: {
                    if ("layout/media_video_frame_0".equals(tag)) {
                        return new MediaVideoFrameBindingImpl(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
                }
                case 10: {
                    if ("layout/settings_icon_header_0".equals(tag)) {
                        return new SettingsIconHeaderBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + tag);
                }
                case 11: {
                    if ("layout/splash_0".equals(tag)) {
                        return new SplashBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layouts not in the table.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag picks the binding; the whole array is then passed on.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  4: {
                    if ("layout/media_album_view_0".equals(tag)) {
                        return new MediaAlbumViewBindingImpl(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
                }
                case  5: {
                    if ("layout/media_background_view_0".equals(tag)) {
                        return new MediaBackgroundViewBindingImpl(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
                }
                case  8: {
                    if ("layout/media_layout_0".equals(tag)) {
                        return new MediaLayoutBindingImpl(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
                }
                case  9: {
                    if ("layout/media_video_frame_0".equals(tag)) {
                        return new MediaVideoFrameBindingImpl(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
                }
            }
        }
        // Reached for layouts outside the table and for table layouts with no case here, such as
        // splash.
        return null;
    }
}
