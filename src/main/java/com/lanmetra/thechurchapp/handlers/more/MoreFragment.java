/*
 * Renders the "more info" page from a MoreHandler: a theme-coloured banner slide show, an optional
 * description, and two button grids placed before and after it. onDataRefreshed looks up the
 * content container and the grids and decides whether a horizontal layout should shrink to a fixed
 * compact width. It then binds the banner, width, description and buttons in that order, and shows
 * the handler's title. Sizes based on the screen are read once per class in a static block and
 * shared by every instance.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageSizer;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.SlideShowImageView;

import java.net.URL;
import java.util.List;

/**
 * Implements a handler-driven fragment.
 */
public class MoreFragment extends HandlerFragment {
    //region Members
    private static int horizontalMargin;
    /**
     * The fixed width given to the content container and button grids in compact layout. For
     * example, a 1080 px screen with a width ratio of 0.5 gives 540.
     */
    private static int contentWidth;
    private static int gridSpacing;

    private LinearLayout contentContainer = null;
    private ButtonGridLayout preButtons = null;
    private ButtonGridLayout postButtons = null;
    private MoreHandler handler;

    /**
     * Recomputed on each refresh. It is true only for a horizontal container that lacks either a
     * description or buttons.
     */
    private boolean compactLayout = false;

    static {
        // Runs once when the class loads, so these values keep that moment's screen width and
        // resources for every later instance.
        Context context = TheChurchApp.getAppContext();
        horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.more_content_margin_horizontal);
        contentWidth = (int)(DeviceUtil.getScreenWidth() * AppUtil.getResourceFloat(R.dimen.more_width_ratio_content_container));
        gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.button_grid_spacing);
    }
    //endregion


    //region Constructors
    @SuppressLint("ValidFragment")
    public MoreFragment(MoreHandler navigationHandler) {
        super(navigationHandler);
        handler = navigationHandler;
    }

    public MoreFragment() { }
    //endregion


    /*************************************************************************************************************************************
     * content management
     *************************************************************************************************************************************/
    //region Content layout
    private void setGridWidth(ButtonGridLayout gridLayout, int width) {
        // Does nothing for a grid that is absent from the layout. The grid's parent must use
        // LinearLayout params for the cast to succeed.
        if (gridLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridLayout.getLayoutParams();
            params.width = width;
            gridLayout.setLayoutParams(params);
        }
    }


    private void bindBanner() {
        // Image background.
        View background = findContentView(R.id.banner_background);
        if (background != null) {
            // The palette's block colour is parsed, or a default is used, and then sanitized
            // before it is applied.
            int backgroundColor = ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block));
            background.setBackgroundColor(backgroundColor);
        }

        final View bannerContainer = findContentView(R.id.banner_container);
        ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
        // The width is a share of the screen width, and the height is a fixed fraction of that
        // width. For example, 1000 px wide gives (int)364.58, so 364 px tall.
        layoutParams.width = (int)(DeviceUtil.getScreenWidth() * AppUtil.getResourceFloat(R.dimen.more_width_ratio_banner));
        layoutParams.height = (int)(layoutParams.width * 0.3645833333333333);
        bannerContainer.setLayoutParams(layoutParams);

        int backgroundColor = ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block));
        bannerContainer.setBackgroundColor(backgroundColor);
        // The background image is requested at exactly the banner's computed size.
        ImageSizer.loadBackground(GlideHelper.with(this), bannerContainer, layoutParams.width, layoutParams.height);

        final SlideShowImageView bannerImageView = (SlideShowImageView)findContentView(R.id.more_banner);

        ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {

            @Override
            public void onImageFailed(ImageView view, boolean wasResized) {
                // Any banner image that fails to load hides the whole banner container.
                ImageSizer.setViewVisibility(bannerContainer, View.GONE);
            }

            @Override
            public void onImageLoaded(ImageView view) {

            }
        };
        // Uses the handler's own URLs, or the images of a banner-style header. A null result loads
        // nothing.
        List<URL> bannerURLs = handler.getBannerUrls();

        if (bannerURLs != null) {
            for (URL bannerURL : bannerURLs) {
                // Every URL feeds the same slide show collection and shares one callback.
                ImageLoader.loadImages(bannerImageView.getBitmapCollection(), bannerURL.toString(), true, callback);
            }
        }
    }


    private void applyContentWidth() {
        if (contentContainer != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)contentContainer.getLayoutParams();
            // In compact layout the container gets the fixed width, and both it and each of its
            // children lose their left and right margins.
            if (compactLayout) {
                params.width = contentWidth;
                params.leftMargin = 0;
                params.rightMargin = 0;
                contentContainer.setLayoutParams(params);

                int count = contentContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = contentContainer.getChildAt(i);
                    params = (LinearLayout.LayoutParams)view.getLayoutParams();
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    view.setLayoutParams(params);
                }

            } else if (DeviceUtil.isTablet()) {
                params.width = DeviceUtil.getScreenWidth();
                contentContainer.setLayoutParams(params);
            }
        }
    }


    private void bindDescription() {
        TextView descriptionTextView = (TextView)findContentView(R.id.more_description);
        // Without a description, the text view is removed from the layout instead of being left
        // empty.
        if (handler.hasDescription()) {
            descriptionTextView.setText(handler.description);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        ViewUtil.setTextColorByName(descriptionTextView, ApplicationInstance.getThemePalette().secondaryAccent);
    }

    private void bindButtons() {
        // Each grid is made visible only when its own group has items.
        ViewUtil.setVisible(preButtons, handler.hasButtons(ItemGroupList.GROUP_INDEX_PREBUTTONS));
        ViewUtil.setVisible(postButtons, handler.hasButtons(ItemGroupList.GROUP_INDEX_POSTBUTTONS));

        if (handler.hasButtons()) {
            //in a vertical layout without a description, add space below the first button group.
            if (contentContainer != null && contentContainer.getOrientation() == LinearLayout.VERTICAL && !handler.hasDescription()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)preButtons.getLayoutParams();
                params.bottomMargin = gridSpacing;
                preButtons.setLayoutParams(params);
            }

            //if we have no description and some buttons lets make things look a little prettier.
            if (compactLayout) {
                // Only the groups that have items are narrowed to contentWidth.
                if (handler.hasButtons(ItemGroupList.GROUP_INDEX_PREBUTTONS)) {
                    setGridWidth(preButtons, contentWidth);
                }
                if (handler.hasButtons(ItemGroupList.GROUP_INDEX_POSTBUTTONS)) {
                    setGridWidth(postButtons, contentWidth);
                }
            }

            if (preButtons != null) {
                // Old buttons are removed before new ones are added, so repeated refreshes do not
                // stack duplicates.
                preButtons.removeAllViews();
                preButtons.addButtons(handler.getButtons(ItemGroupList.GROUP_INDEX_PREBUTTONS), true, getActivity());
            }
            if (postButtons != null) {
                postButtons.removeAllViews();
                postButtons.addButtons(handler.getButtons(ItemGroupList.GROUP_INDEX_POSTBUTTONS), true, getActivity());
            }
        }
    }
    //endregion


    /*************************************************************************************************************************************
     * HandlerFragment override methods
     *************************************************************************************************************************************/
    //region Subclass overrides
    @Override
    public int getLayoutId() {
        return R.layout.more;
    }


    @Override
    protected void applyTheme(DisplayOptions theme) {
        // The passed theme is replaced by the display options of the app instance used for
        // theming.
        super.applyTheme(ApplicationInstance.getInstanceForTheming().displayOptions);
    }


    @Override
    public void onDataRefreshed() {
        // Needs the fragment's view to exist, because getView() is dereferenced directly below.
        contentContainer = (LinearLayout)findContentView(R.id.content_container);

        preButtons = (ButtonGridLayout)getView().findViewById(R.id.more_pre_buttons);
        postButtons = (ButtonGridLayout)getView().findViewById(R.id.more_post_buttons);

        //in a horizontal layout with only a description or only buttons, use the compact width.
        compactLayout = contentContainer.getOrientation() == LinearLayout.HORIZONTAL && (!handler.hasDescription() || !handler.hasButtons());

        // The order matters: applyContentWidth and bindButtons read compactLayout and
        // contentContainer, which are set just above. For example, a horizontal container with
        // buttons but no description is compact, while a vertical one never is.
        bindBanner();
        applyContentWidth();
        bindDescription();
        bindButtons();

        // The handler's title is shown as the fragment message.
        showMessage(handler.title);
        showContent();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The container takes the palette's primary colour, parsed with a default and then
        // sanitized.
        int color = ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary));

        super.setContainerColor(color);
        return view;
    }
    //endregion
}
