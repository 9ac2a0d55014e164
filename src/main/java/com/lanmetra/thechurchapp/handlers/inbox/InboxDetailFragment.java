/*
 * Shows one inbox message: a poster sized to the screen width at 16:9, a title icon, title text,
 * an optional action button, an HTML description, subtitle and formatted date. All binding happens
 * in onDataRefreshed, which first saves the current time as the inbox read time, so rows dated up
 * to that moment are later styled as read by InboxRowAdapter. Binding waits until the content view
 * exists. The handler field is set only by the one-argument constructor; the no-argument
 * constructor leaves it null.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageSizer;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;

import java.net.URL;
import java.util.List;

public class InboxDetailFragment extends HandlerFragment {

    /**
     * The same handler the base fragment holds, cast to InboxDetailHandler so its images, buttons
     * and text fields can be read.
     */
    private InboxDetailHandler handler = null;

    public InboxDetailFragment()
    {
        super();
    }

    public InboxDetailFragment(NavigationHandler handler) {
        super(handler);
        this.handler = (InboxDetailHandler) handler;
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.white;
    }

    @Override
    public int getLayoutId() {
        return R.layout.inbox_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Applies the white background from getBackgroundColorResId once the base view has been
        // created.
        setContainerBackground(getBackgroundColorResId());

        return v;
    }

    private void bindPoster() {
        // With no image set the poster container keeps its layout size and no image is requested.
        if (handler.images == null) return;

        float aspect = 0.5625f; // 16:9
        float marginRatio = 2.0f;   // margin on both sides
        // The horizontal margin is doubled to cover both sides; e.g. a 16px margin on a 1080px
        // display gives width 1048 and height (int)(1048 * 0.5625) = 589.
        int margin = (int) (getResources().getDimension(R.dimen.inbox_detail_poster_margin_horizontal) * marginRatio);
        int width = DeviceUtil.getDisplayMetrics().widthPixels - margin;
        int height = (int) (width * aspect);

        // The spec is chosen for the computed width with 0 as height; when none fits, the method
        // returns before resizing any container.
        ImageSet.ImageSpec imageSpec = handler.images.getOptimalImageSpec(width, 0, null);
        if (imageSpec == null) return;

        ViewGroup container = (ViewGroup)findContentView(R.id.inbox_detail_poster_container);
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = height;
        container.setLayoutParams(layoutParams);

        ViewGroup contentView = (ViewGroup) findContentView(R.id.inbox_detail_poster_content);
        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        contentParams.width = width;
        contentView.setLayoutParams(contentParams);

        // Sizes image requests made through this fragment's Glide manager to the computed poster
        // width and height.
        ImageSizer.setImageSize(GlideHelper.with(this), this.contentView, width, height);

        URL url = imageSpec.url;
        if (url != null) {
            GlideImages.load(url.toString(), GlideHelper.with(this))
                    .into((ImageView) findContentView(R.id.poster_image));
        }

        // The spec's color, parsed with parseColorOrDefault, becomes the container background
        // behind the poster image.
        if (imageSpec.color != null) {
            int color = ColorUtil.parseColorOrDefault(imageSpec.color);
            container.setBackgroundColor(color);
        }
    }

    private void bindTitleIcon() {
        ImageView title_icon = (ImageView) findContentView(R.id.title_icon);
        if (title_icon != null) {
            Resources resources = TheChurchApp.getAppContext().getResources();
            int size = resources.getDimensionPixelSize(R.dimen.favorites_icon_size_small);

            // Looks for the "title" image at the small favorites icon size; the icon view is
            // hidden when the handler has no such image.
            URL url = handler.images != null ? handler.images.getOptimalUrl(size, size, "title") : null;
            String title_icon_url = url != null ? url.toString() : null;

            if (title_icon_url != null)
                GlideImages.load(title_icon_url, GlideHelper.with(this)).into(title_icon);

            ViewUtil.setVisible(title_icon, title_icon_url != null);
        }
    }

    private void bindButton() {
        // Only the first button from getButtons(0) is used; with none, the button view is set GONE
        // and takes no layout space.
        List<NavigationItem> buttons = this.handler.getButtons(0);
        final NavigationItem button = buttons != null && !buttons.isEmpty() ? buttons.get(0) : null;

        Button buttonView = (Button) findContentView(R.id.inbox_detail_button);
        if (button != null) {
            buttonView.setText(button.getName());
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigates with the button's own handler; navigateOrShowError deals with
                    // reporting when navigation fails.
                    NavigationHandler.navigateOrShowError(button.getNavigationHandler(), getActivity());
                }
            });
        } else {
            buttonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataRefreshed() {
        // Returns before binding until the view exists, since every step below looks up child
        // views.
        if (contentView == null) return;

        // Marks the inbox read as of now before binding; InboxRowAdapter compares each row's date
        // with this time.
        InboxHandler.saveReadTime();

        bindPoster();

        bindTitleIcon();

        ViewUtil.setChildText(contentView, R.id.inbox_detail_text, this.handler.title, true);

        bindButton();

        ViewUtil.setHtmlText(contentView, R.id.inbox_detail_more_information, this.handler.description, true);

        ViewUtil.setChildText(contentView, R.id.inbox_detail_channel, this.handler.subtitle, true);

        String date = FormatUtil.formatDate(this.handler.date, true);
        ViewUtil.setChildText(contentView, R.id.inbox_detail_date, date, true);

        // The content is revealed only after every field has been bound.
        showContent();
    }
}
