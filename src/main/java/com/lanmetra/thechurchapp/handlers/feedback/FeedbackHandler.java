package com.lanmetra.thechurchapp.handlers.feedback;

import android.content.Context;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Handler that opens the feedback page in an external browser.
 */
public class FeedbackHandler extends NavigationHandler {
    /**
     * Its hasData always returns true, so the feedback item is always navigable.
     */
    public FeedbackHandler() {
        super();
        this.type = HandlerType.Feedback;
        this.handlerName = "feedback";
    }

    @Override
    public boolean hasData() { return true; }	// always true on a feedback item

    /**
     * Both flag arguments are ignored; navigation always goes to the feedback URL through an
     * "externalBrowser" handler.
     */
    @Override
    public void navigate(Context context, int flags, int customFlags) {
        // show on external browser
        NavigationHandler.CreateHandler("externalBrowser", ApiConfig.getFeedbackUrl()).navigate(context);
    }
}
