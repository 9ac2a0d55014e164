/*
 * Shows one MediaDetailHandler in the media_detail layout. onDataRefreshed binds all views from
 * the handler: title text, image, subtitles, the two play buttons and the two button groups. It
 * then invalidates the menu, so onCreateOptionsMenu can add the share action from the handler's
 * sharing data. The play buttons hand the handler's playlist to the shared MediaPlaybackController
 * and then open the playlist screen. The other buttons navigate through NavigationHandler.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.net.URL;
import java.util.List;

/**
 * A media item: image, title, subtitle, extra subtitles, play buttons for its audio and video,
 * the description between the two button groups, and the share sheet.
 */
public class MediaDetailFragment extends HandlerFragment {
    private MediaDetailHandler detailHandler;

    /**
     * This constructor leaves detailHandler null; onDataRefreshed and onCreateOptionsMenu check
     * for that and then do nothing.
     */
    public MediaDetailFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public MediaDetailFragment(MediaDetailHandler detailHandler) {
        super(detailHandler);
        this.detailHandler = detailHandler;
    }

    @Override
    public int getLayoutId() {
        return R.layout.media_detail;
    }

    @Override
    public void onDataRefreshed() {
        if (contentView == null || detailHandler == null) {
            return;
        }

        // The app title wins for the message; without one, the item's own title is shown.
        showMessage(detailHandler.appTitle != null ? detailHandler.appTitle : detailHandler.getTitle());

        ImageView imageView = (ImageView) findContentView(R.id.media_detail_image);
        URL imageUrl = detailHandler.getImageUrl(false, DeviceUtil.getDisplaySize());
        if (imageUrl != null) {
            GlideImages.load(imageUrl.toString(), GlideHelper.with(this)).into(imageView);
        }
        // With no URL, no load starts and the image view is hidden.
        ViewUtil.setVisible(imageView, imageUrl != null);

        ViewUtil.setChildText(contentView, R.id.media_detail_title, detailHandler.getTitle(), true);
        ViewUtil.setChildText(contentView, R.id.media_detail_subtitle, detailHandler.subtitle, true);
        ViewUtil.setChildText(contentView, R.id.media_detail_description, detailHandler.description, true);
        bindExtraSubtitles();

        bindPlayButton(R.id.media_detail_play_audio, detailHandler.hasAudio(), false);
        bindPlayButton(R.id.media_detail_play_video, detailHandler.hasVideo(), true);
        bindButtons(R.id.media_detail_buttons_0, ItemGroupList.GROUP_INDEX_PREBUTTONS);
        bindButtons(R.id.media_detail_buttons_1, ItemGroupList.GROUP_INDEX_POSTBUTTONS);

        // Rebuilds the menu now that data is present, so the share action can appear.
        invalidateMenu();
        showContent();
    }

    private void bindExtraSubtitles() {
        LinearLayout container = (LinearLayout) findContentView(R.id.media_detail_extra_subtitles);
        // The old rows are removed first, so a second refresh does not add the subtitles twice.
        container.removeAllViews();
        String text;
        // Indexes run up from 0 and stop at the first null. Subtitles at 0 and 1 give two rows,
        // and the loop ends at 2; a null at 1 would hide any subtitle at 2.
        for (int i = 0; (text = detailHandler.getExtraSubtitle(i)) != null; i++) {
            TextView textView = new TextView(getActivity());
            textView.setText(text);
            container.addView(textView);
        }
    }

    private void bindPlayButton(int buttonId, boolean available, final boolean video) {
        View button = findContentView(buttonId);
        // The click listener is set whether or not the button is visible.
        ViewUtil.setVisible(button, available);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(video);
            }
        });
    }

    private void play(boolean video) {
        // The playlist is built on each press, before getPlaylist reads it.
        detailHandler.initializePlaylist();

        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        controller.playWhenReady = true;
        // The controller is a shared instance, so a null here stops the sharing data of an earlier
        // item from staying on it.
        controller.sharingData = detailHandler.hasActionSheetData() ? detailHandler.sharingData : null;
        // Playback always starts at the first entry; the video flag comes from the button that was
        // pressed.
        controller.playPlaylist(detailHandler.getPlaylist(), 0, video);
        controller.navigateToPlaylist(getActivity());
    }

    private void bindButtons(int containerId, int group) {
        ViewGroup container = (ViewGroup) findContentView(containerId);
        container.removeAllViews();

        List<NavigationItem> buttons = detailHandler.getButtons(group);
        // A group with no buttons leaves its container empty, since it was already cleared above.
        if (buttons == null) {
            return;
        }
        // The item is final so each click listener keeps the item of its own button.
        for (final NavigationItem item : buttons) {
            Button button = new Button(getActivity());
            button.setText(item.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler.navigateOrShowError(item.getNavigationHandler(), getActivity());
                }
            });
            container.addView(button);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu can be built before a handler is set or data is loaded; only data for the
        // action sheet adds the share provider.
        if (detailHandler != null && detailHandler.hasActionSheetData()) {
            TCAShareActionProvider.setup(getActivity(), menu, detailHandler.sharingData, null);
        }
    }
}
