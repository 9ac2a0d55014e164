package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.util.LocationMonitor;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideRequestManager;

import java.util.List;

/**
 * Rows of location_item: name, address, distance from the last fix and image. getView binds into
 * the view passed in, which lets the map bind its popup with it.
 */
public class LocationsAdapter extends ListAdapter2<Location> {
    public LocationsAdapter(Context context, GlideRequestManager requestManager, int layoutResId, List<Location> locations) {
        super(context, requestManager, layoutResId, locations);
    }

    @Override
    protected void bindView(int position, View view, Location location) {
        ViewUtil.setChildText(view, R.id.row_name, location.name, false);
        ViewUtil.setChildText(view, R.id.row_alt, location.address, true);
        ViewUtil.setChildText(view, R.id.location_distance, location.getDistanceText(LocationMonitor.getInstance().getLastLocation()), true);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.row_thumbnail);
        ViewUtil.setVisible(thumbnail, location.imageUrl != null);
        loadImage(position, thumbnail, location.imageUrl);
    }
}
