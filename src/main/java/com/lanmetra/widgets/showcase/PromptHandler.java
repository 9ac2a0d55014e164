package com.lanmetra.widgets.showcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;

/**
 * Navigating to a prompt shows its content as a prompt-style ShowcaseDialog over the activity,
 * after the content's image has loaded (or failed to). The content is the root app's active
 * showcase until the dialog is dismissed.
 */
public class PromptHandler extends NavigationHandler {
    private ShowcaseContentHandler content;

    public PromptHandler() {
        super();
        type = HandlerType.Prompt;
    }

    public PromptHandler(ShowcaseContentHandler content) {
        this();
        this.content = content;
    }

    @Override
    public void navigate(final Context context, int flags, int customFlags) {
        // The dialog is a support fragment, so it needs a FragmentActivity.
        if (content == null || !(context instanceof FragmentActivity)) {
            return;
        }

        content.style = ShowcaseContentHandler.Style.PROMPT;
        ApplicationInstance.getRootInstance().activeShowcaseHandler = content;

        ImageSet.ImageSpec spec = content.images != null && content.bitmap == null
                ? content.images.getOptimalImageSpec(ImageSet.TARGET_WIDTH_SCREEN, 0, null) : null;
        if (spec == null || spec.url == null) {
            new ShowcaseDialog(context, content).show();
            return;
        }

        GlideImages.loadBitmap(spec.url.toString(), GlideHelper.retrieveManager(context))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        content.bitmap = resource;
                        new ShowcaseDialog(context, content).show();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        new ShowcaseDialog(context, content).show();
                    }
                });
    }
}
