package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * A table feed shown as an image gallery (CarouselTableView), full screen. Each row's first
 * action may be a CarouselContentHandler holding the row's description.
 */
public class CarouselTableHandler extends TableHandler {
    public CarouselTableHandler() {
        super();
        type = HandlerType.Carousel;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new CarouselTableView(this);
        }
        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return FullscreenFragmentActivity.class;
    }

    /**
     * Hands listener the content of the row at position, once loaded when it has a feed of its
     * own. A row without a content handler gives its subtitle as the body; an empty table gives
     * nothing.
     */
    public void loadItemContent(int position, ContentHandler.ContentLoadedListener listener) {
        if (position >= tableRows.size()) {
            return;
        }

        TableRow row = tableRows.get(position);
        CarouselContentHandler content;
        if (row.getHandler() instanceof CarouselContentHandler) {
            content = (CarouselContentHandler) row.getHandler();
        } else {
            content = new CarouselContentHandler();
            content.body = row.getAlternative();
        }

        if (content.getFeedSource() == null || content.hasData()) {
            listener.onContentLoaded(content);
        } else {
            content.setContentLoadedListener(listener);
            content.loadData();
        }
    }
}
