/*
 * A playback control bar with play/pause, rewind/forward, a seek bar, time labels, a speed button
 * and an action menu. It mirrors the state of the shared MediaPlaybackController singleton and
 * passes user input back to it. Construction inflates a data-bound layout, wires the listeners,
 * then calls syncWithPlayer to build the menu and draw the first state. While attached to a window
 * it takes controller callbacks, playlist library callbacks and local "playbackEvent" broadcasts,
 * and each one ends in updateTimeDisplay, updatePlayButton or the menu binders. Those methods read
 * the controller afresh each time instead of caching values. Detaching dismisses the menu and
 * removes all three registrations made on attach.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.gms.cast.MediaMetadata;
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.network.NetworkUtil;
import com.lanmetra.util.touch.HoldTouchListener;
import com.lanmetra.widgets.ActionMenu;
import com.lanmetra.widgets.ActionMenuItem;

/**
 * Implements five listener interfaces itself, so clicks, seek bar drags, library changes, playback
 * callbacks and menu selections all arrive in this one view.
 */
public class MediaBottomControls extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaylistLibrary.Listener, MediaPlaybackController.PlaybackListener, ActionMenu.ActionMenuListener {

  /**
   * Last controller state seen by syncWithPlayer. It starts as Idle so the first sync always
   * builds the action menu and applies the tint.
   */
  private PlayerState playerState = PlayerState.Idle;
  /**
   * Created by the first showActionMenu call and then reused; later calls clear it and fill it
   * again.
   */
  private ActionMenu actionMenu;
  /**
   * Stays null in edit mode, where the layout is inflated without data binding.
   */
  private ViewDataBinding binding;

  /**
   * Passes null attributes and reaches init through the two-argument constructor.
   */
  public MediaBottomControls(Context context) {
    this(context, null);
  }

  public MediaBottomControls(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    init();
  }

  public MediaBottomControls(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Callable only from API 21 on, where FrameLayout has the four-argument constructor.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public MediaBottomControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  /**
   * Reads the "eventType" extra from the broadcast. A CAPTIONS event rebuilds the whole menu, so a
   * caption track that turns up after the first build still gets its menu item.
   */
  private MediaPlaybackController.PlaybackEventType handleEvent(Intent intent) {
    MediaPlaybackController.PlaybackEventType eventType = (MediaPlaybackController.PlaybackEventType) intent.getSerializableExtra("eventType");
    switch (eventType) {
      case CAPTIONS:
        // In case captions appear one by one (after the initial ActionMenu creation in syncWithPlayer())
        showActionMenu();
    }
    return eventType;
  }

  /**
   * Registered with LocalBroadcastManager for the "playbackEvent" action only between attach and
   * detach. Delivery is on the main thread, so the handler may touch views directly.
   */
  private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handleEvent(intent);
    }
  };

  /**
   * Draws the seek bar, the elapsed and remaining labels and the rewind/forward enablement for a
   * position given in milliseconds, then refreshes the buffer bar and the play button. It is
   * called from position, scan, seek and drag callbacks, so it must stay cheap and must not start
   * playback actions.
   */
  private void updateTimeDisplay(final int posMS) {

    final MediaPlaybackController controller = MediaPlaybackController.getInstance();
    if (controller == null) {
      return;
    }

    PlaylistItem playlistItem = controller.getCurrentItem();
    // A stream counts as live when an item is loaded, the player is Started and the reported
    // duration is zero or negative.
    boolean isLive = (playlistItem != null && controller.getState() == PlayerState.Started && controller.getDuration() <= 0);

    SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
    TextView timeElapsed = (TextView) findViewById(R.id.nowplaying_elapsed);
    TextView timeElapsedScrub = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
    TextView timeRemaining = (TextView) findViewById(R.id.nowplaying_remaining);

    // Only picks the source of the duration here. While really playing it uses the player's value,
    // otherwise the item's stored length.
    boolean shouldShowSeekBar = controller.isActuallyPlaying();
    // Times are dimmed while stopping, preparing or seeking, but not during a hold-scan, so the
    // time stays bright while the user scans.
    boolean shouldDimTime = (controller.stopRequested || controller.getState() == PlayerState.Preparing || controller.getState() == PlayerState.Seeking) && !controller.isScanning();
    int durationMS = 0;

    if (playlistItem != null) {
      if (shouldShowSeekBar) {
        durationMS = controller.getDuration();
      } else {
        if (playlistItem.getActiveMediaItem() != null) {

          // The duration of an item is given in seconds, so we only need to multiply by 1000 to get it in millis.
          durationMS = (int) (1000.0 * playlistItem.getActiveMediaItem().duration);
        }
      }
    }

    // Worked out before the fallback below, so it uses the real duration. With a duration of 500
    // and a position of 200, remaining is 300 even though the bar's max becomes 100000.
    int remainingMS = durationMS - posMS;
    // Any duration under one second, including zero for live or unknown media, makes the bar use a
    // 100-second range so it still has room to move.
    if (durationMS < 1000) {

      // assume we're preparing the media, so return a fake time
      durationMS = 100 * 1000;
    }

    seekBar.setMax(durationMS);

    ImageButton rewButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
    assert(rewButton != null);
    ImageButton fwdButton = (ImageButton) findViewById(R.id.nowplaying_forward);
    assert(fwdButton != null);

    boolean isPreparing = (controller.isPreparing() || controller.stopRequested);
    // Rewind and forward are enabled only in Paused, Prepared, Started or Seeking, and never while
    // preparing or stopping. Disabled buttons are drawn at 20% alpha.
    boolean isEnabled = !isPreparing && (controller.getState() == PlayerState.Paused || controller.getState() == PlayerState.Prepared || controller.getState() == PlayerState.Started || controller.getState() == PlayerState.Seeking);

    fwdButton.setEnabled(isEnabled);
    rewButton.setEnabled(isEnabled);

    fwdButton.setAlpha(isEnabled ? 1 : 0.2f);
    rewButton.setAlpha(isEnabled ? 1 : 0.2f);

    // For live media the duration was at most zero and became 100000, so the progress equals the
    // max and the bar shows full.
    seekBar.setProgress(isLive ? durationMS : posMS);
    // While preparing, or for live media, -1 goes to the formatter instead of a remaining time.
    int displayTimeMS = isPreparing || isLive ? -1 : remainingMS;
    // The same elapsed text feeds the normal label and the label shown beside the scrub indicator.
    String timeString = FormatUtil.formatDuration(isPreparing ? -1 : posMS, true);
    timeElapsed.setText(timeString);
    timeElapsedScrub.setText(timeString);
    timeRemaining.setText(FormatUtil.formatDuration(displayTimeMS, false));
    timeElapsed.setAlpha((shouldDimTime) ? 0.2f : 1.0f);
    timeRemaining.setAlpha((shouldDimTime) ? 0.2f : 1.0f);

    updateSecondaryProgress();
    updatePlayButton();
  }

  /**
   * Centres the scrub indicator over the thumb. The thumb travels across the seek bar width minus
   * one thumb width, which matches the half-thumb padding set in setupSeekBar. For example, with
   * no outer margin, a seek bar left of 20 and width 420, a 20 px thumb, half progress and a 60 px
   * indicator: offset = 20 + 0.5 * 400 = 220, and x = 220 - 30 + 10 = 200.
   */
  private void positionScrubIndicator(SeekBar seek) {

    /* custom logic to sync android arrows offset positioning with position of
    indicator */
    View i = findViewById(R.id.now_playing_scrub_indicator);
    double offset_pct = (double) seek.getProgress() / (double) seek.getMax();
    int thumb = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo).getIntrinsicWidth();

    int fixedMargin = 0;
    // getLeft is relative to the direct parent, so the left of the seek_bar container is added as
    // well. If the layout has no such container, nothing is added.
    View parent = findViewById(R.id.seek_bar);
    if (parent != null) {
      fixedMargin = parent.getLeft();
    }
    double offset = fixedMargin + seek.getLeft() + (offset_pct * (seek.getWidth() - (double) thumb));
    int x = (int) offset - i.getWidth() / 2 + thumb / 2;
    i.setX(x);
  }

  /**
   * Always shown as checked. The icon and title offer the other mode, so video mode shows "switch
   * to audio" and audio mode shows "switch to video".
   */
  private void bindAudioVideoSwitchItem(ActionMenuItem item) {
    item.setChecked(true);
    boolean videoMode = MediaPlaybackController.getInstance().videoMode;
    item.setIcon(videoMode ?
                    R.drawable.icon_actionmenu_switch_audio :
                    R.drawable.icon_actionmenu_switch_video);
    item.setTitle(videoMode ?
                    R.string.media_actionmenu_switchtoaudio :
                    R.string.media_actionmenu_switchtovideo);
  }

  /**
   * The checked state follows whether captions are enabled on the controller.
   */
  private void bindClosedCaptionItem(ActionMenuItem item) {
    item.setChecked(MediaPlaybackController.getInstance().getCaptionsEnabled());
  }

  /**
   * Shows "download" by default, "downloaded" once the item's download is complete, and
   * "downloading" while it is pending or in progress. With no current item the default stays.
   */
  private void bindDownloadItem(ActionMenuItem item) {
    int icon = R.drawable.icon_actionmenu_download;
    int title = R.string.nowplaying_button_download;

    PlaylistItem playlistItem = MediaPlaybackController.getInstance().getCurrentItem();
    if (playlistItem != null) {
      if (playlistItem.isDownloadComplete()) {

        icon = R.drawable.icon_actionmenu_downloaded;
        title = R.string.nowplaying_button_downloaded;
      } else if (playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || playlistItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {

        icon = R.drawable.icon_actionmenu_downloading;
        title = R.string.nowplaying_button_downloading;
      }
    }

    item.setChecked(true);
    item.setIcon(icon);
    item.setTitle(title);
  }

  /**
   * Checked unless repeat is off. REPEAT_ONE changes both the icon and the title, while REPEAT_ALL
   * keeps the default icon with its own title.
   */
  private void bindRepeatItem(ActionMenuItem item) {
    MediaPlaybackController.RepeatMode repeatMode = MediaPlaybackController.getInstance().getRepeatMode();
    item.setChecked(repeatMode != MediaPlaybackController.RepeatMode.REPEAT_NONE);

    int iconId = R.drawable.nowplaying_actionmenu_repeat;
    int titleId = R.string.nowplaying_button_repeat;

    if (repeatMode == MediaPlaybackController.RepeatMode.REPEAT_ONE) {
      iconId = R.drawable.icon_actionmenu_repeatone;
      titleId = R.string.nowplaying_button_repeat_one;
    } else if (repeatMode == MediaPlaybackController.RepeatMode.REPEAT_ALL) {
      titleId = R.string.nowplaying_button_repeat_all;
    }

    item.setIcon(iconId);
    item.setTitle(titleId);
  }

  /**
   * In edit mode it only inflates the plain layout and returns, so previews get no binding,
   * listeners or controller calls. Otherwise it inflates with data binding attached to this view,
   * wires the buttons and seek bar, and syncs last, because syncWithPlayer looks up views that
   * exist only after inflation.
   */
  private void init() {

    // Fast exit for preview
    if (isInEditMode()) {
      ViewUtil.inflateLayout(R.layout.media_bottom_controls, this, getContext());
      return;
    }

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    binding = android.databinding.DataBindingUtil.inflate(inflater, R.layout.media_bottom_controls, this, true);
    // Exposes the controller singleton to the layout as its "controller" variable.
    binding.setVariable(BR.controller, MediaPlaybackController.getInstance());
    ViewUtil.setBindingScale(binding, R.dimen.sdw_margin_percent_default);

    ImageButton actionMenuButton = (ImageButton) findViewById(R.id.media_action_menu_button);
    if (actionMenuButton != null) {
      actionMenuButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
        // The button does nothing until showActionMenu has created the menu.
        if (actionMenu != null) {
          actionMenu.show();
        }
        }
      });
    }

    Button playbackSpeedButton = (Button) findViewById(R.id.media_playback_speed);
    if (playbackSpeedButton != null) {
      playbackSpeedButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The speed sheet is built on the first tap and reused afterwards.
          if (speedDialog == null) {
            speedDialog = new PlaybackSpeedSheet(getContext());
          }
          speedDialog.show();
        }
      });
    }

    setupPlayButton();
    setupRewindForwardButtons();

    setupSeekBar();

    syncWithPlayer();
  }

  private PlaybackSpeedSheet speedDialog;

  private void bindShuffleItem(ActionMenuItem item) {
    item.setChecked(MediaPlaybackController.getInstance().getShuffle());
  }

  private void setupPlayButton() {
    // Only the play button is routed to onClick. Rewind and forward use the touch listener set up
    // in setupRewindForwardButtons instead.
    for (int id : new int[] {R.id.nowplaying_play}) {
      View v = findViewById(id);
      if (v != null) {
        v.setOnClickListener(this);
      }
    }
  }

  private void setupSeekBar() {
    SeekBar sb = (SeekBar) findViewById(R.id.nowplaying_seek);
    // Half the thumb width is used as the thumb offset and as side padding, so the thumb centre
    // can reach both ends without clipping. positionScrubIndicator relies on the same thumb
    // drawable's width.
    Drawable thumb = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo);
    int halfWidth = thumb.getIntrinsicWidth() / 2;
    sb.setThumbOffset(halfWidth);
    sb.setPadding(halfWidth, 0, halfWidth, 0);

    sb.setOnSeekBarChangeListener(this);
  }

  /**
   * The default tint is white at 70% alpha. Only in video mode can the brand palette's primary
   * colour replace it, and only if that colour parses to a non-zero value with enough contrast
   * against black.
   */
  private void applyThemeColor () {
    int progressTint = ColorUtil.withAlpha(Color.WHITE, 0.7f);
    if (MediaPlaybackController.getInstance().videoMode) {
      ColorPalette brandPalette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
      if (brandPalette != null) {
        // A missing primary colour, or a parsed value of 0 (transparent black), is treated as no
        // brand colour and leaves the white tint.
        int primaryColor = brandPalette.primary != null ? ColorUtil.parseColorOrDefault(brandPalette.primary) : 0;
        if (primaryColor != 0) {
          if (ColorUtil.hasSufficientContrast(primaryColor, Color.BLACK)) {
            progressTint = primaryColor;
          }
        }
      }
    }
    ViewUtil.setSeekBarProgressTint((SeekBar) findViewById(R.id.nowplaying_seek), progressTint);
  }

  /**
   * One listener serves both buttons and tells them apart by view id. A tap calls rewind or
   * fastForward. A hold starts a scan, with true for backward and false for forward, and releasing
   * the hold ends the scan.
   */
  private void setupRewindForwardButtons() {
    HoldTouchListener l = new HoldTouchListener(getContext()) {
      @Override
      public void onTap(View v) {
        switch (v.getId()) {
          case R.id.nowplaying_rewind:
            MediaPlaybackController.getInstance().rewind();
            break;

          case R.id.nowplaying_forward:
            MediaPlaybackController.getInstance().fastForward();
            break;
        }
        // A tap may move to another track, so the whole control set is redrawn, not only the time.
        refreshControls();
      }

      @Override
      public void onHoldStart(View v) {
        switch (v.getId()) {
          case R.id.nowplaying_rewind:
            MediaPlaybackController.getInstance().scan(true);
            break;

          case R.id.nowplaying_forward:
            MediaPlaybackController.getInstance().scan(false);
            break;
        }
        // A scan overrides the preparing, seeking and buffering checks in updatePlayButton, so the
        // spinner must be cleared as soon as the hold begins.
        updatePlayButton();
      }

      @Override
      public void onHoldCancel(View v) {

      }

      @Override
      public void onHoldEnd(View v) {
        MediaPlaybackController.getInstance().endScan();
      }
    };

    for (int id : new int[] {R.id.nowplaying_rewind, R.id.nowplaying_forward}) {
      View v = findViewById(id);
      if (v != null) {
        v.setOnTouchListener(l);
      }
    }
  }

  /**
   * Works in the same millisecond scale as the seek bar's max. For example, with a max of 100000
   * and 98500 ms buffered, the gap of 1500 is under 2000, so the bar fills to 100000. A buffered
   * position past the max, as can happen with the 100-second placeholder, is clamped to it.
   */
  private void updateSecondaryProgress() {

    // if within 2% of end, just jump to end
    SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
    int pos = MediaPlaybackController.getInstance().getBufferedPosition();
    int duration = seek.getMax();
    if (pos > duration || duration - pos < 0.02 * duration) {
      pos = duration;
    }
    seek.setSecondaryProgress(pos);
  }

  /**
   * Shows the bottom controls when there is an item or a stop is pending, but never hides them.
   * The seek bar is enabled only for a positive duration, so live streams cannot be dragged. The
   * time is redrawn from the item's last played position only when no seek, scan or scrub is
   * running, so a drag in progress is not overwritten.
   */
  private void refreshControls() {
    final MediaPlaybackController controller = MediaPlaybackController.getInstance();
    PlaylistItem playlistItem = controller.getCurrentItem();
    if (playlistItem != null || controller.stopRequested) {
      View bottomControls = findViewById(R.id.bottom_controls);
      if (bottomControls != null) {
        bottomControls.setVisibility(View.VISIBLE);
      }
    }

    if (!controller.stopRequested && playlistItem != null) {
      findViewById(R.id.nowplaying_seek).setEnabled(controller.getDuration() > 0);
      if (!(controller.getState() == PlayerState.Seeking || controller.isScanning() || controller.getScrubbing())) {
        // The item's stored position in milliseconds, used here instead of asking the player.
        final int lastPlayedPositionMillis = playlistItem.lastPlayedPosition;
        updateTimeDisplay(lastPlayedPositionMillis);
      }
    }

    updateSkipButtons();

    Button playbackSpeedButton = (Button) findViewById(R.id.media_playback_speed);
    if (playbackSpeedButton != null) {
      playbackSpeedButton.setText(FormatUtil.formatZoom(MediaPlaybackController.getInstance().getPlaybackSpeed()));
    }
  }

  /**
   * With more than one playlist entry, or while stopping, the buttons show previous/next icons;
   * otherwise they show 15-second rewind/forward icons. Only the icons change, and the tap
   * handlers stay the same.
   */
  private void updateSkipButtons() {

    // update skip buttons
    final MediaPlaybackController controller = MediaPlaybackController.getInstance();
    boolean showTrackSkipButtons = controller.getPlaylist().size() > 1 || controller.stopRequested;

    ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
    if (rewindButton != null) {
      rewindButton.setImageResource(showTrackSkipButtons ? R.drawable.nowplaying_button_previous : R.drawable.nowplaying_button_rewind_15);
    }
    ImageButton ffwdButton = (ImageButton) findViewById(R.id.nowplaying_forward);
    if (ffwdButton != null) {
      ffwdButton.setImageResource(showTrackSkipButtons ? R.drawable.nowplaying_button_next : R.drawable.nowplaying_button_fastforward_15);
    }
  }

  /**
   * The control counts as loading while stopping, or when not scanning and the player is
   * preparing, seeking or buffering. While loading, the button is disabled and hidden and the
   * spinner is shown. The icon is pause when loading or really playing, and play otherwise.
   */
  private void updatePlayButton() {
    final MediaPlaybackController controller = MediaPlaybackController.getInstance();

    ImageButton startButton = (ImageButton) findViewById(R.id.nowplaying_play);
    // This local shadows the field of the same name and does not update it.
    PlayerState playerState = controller.getState();
    boolean isLoading = controller.stopRequested || (!controller.isScanning() && (playerState == PlayerState.Preparing || playerState == PlayerState.Seeking || controller.getBuffering()));
    startButton.setEnabled(!isLoading);
    startButton.setImageResource(isLoading || controller.isActuallyPlaying() ? R.drawable.nowplaying_button_pause : R.drawable.nowplaying_button_play);

    View spinner = findViewById(R.id.nowplaying_play_loading);
    ViewUtil.setVisible(spinner, isLoading);
    ViewUtil.setVisible(startButton, !isLoading);
  }

  /**
   * Rebuilds the menu from nothing on each call. The audio/video switch needs an item that has
   * both audio and video. Shuffle and repeat need more than one playlist entry. Share and download
   * follow the controller's flags, and captions need a text/vtt track. If the layout has no menu
   * button, nothing happens.
   */
  private void showActionMenu() {

    // Setup action menu

    ImageButton actionMenuButton = (ImageButton) findViewById(R.id.media_action_menu_button);
    if (actionMenuButton != null) {

      if (this.actionMenu != null) {
        this.actionMenu.clear();
      } else {
        this.actionMenu = new ActionMenu(getContext());
        this.actionMenu.setListener(this);
      }

      PlaylistItem currentItem = MediaPlaybackController.getInstance().getCurrentItem();
      if (currentItem != null) {
        if (currentItem.getAudioMediaItem() != null && currentItem.getVideoMediaItem() != null) {
          boolean showSwitchAudioVideo = MediaPlaybackController.getInstance().isReady();
          // When the player is not ready, a cast target that supports the movie media type still
          // allows the switch.
          if (!showSwitchAudioVideo && CastUtil.supportsMediaType(MediaMetadata.MEDIA_TYPE_MOVIE)) {
            showSwitchAudioVideo = true;
          }
          if (showSwitchAudioVideo) {
            this.actionMenu.addItem(new ActionMenuItem(R.id.menuitem_audiovideoswitch, R.string.media_actionmenu_switchtoaudio, R.drawable.icon_actionmenu_switch_audio));
          }
        }
      }

      int playlistSize = MediaPlaybackController.getInstance().getPlaylistSize();
      if (playlistSize > 1) {
        this.actionMenu.addItem(new ActionMenuItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle, R.drawable.nowplaying_actionmenu_shuffle));
        // Repeat and download pass icon 0 because their binders set the icon right after.
        this.actionMenu.addItem(new ActionMenuItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));
      }

      if (MediaPlaybackController.getInstance().isSharingEnabled()) {
        this.actionMenu.addItem(new ActionMenuItem(R.id.menuitem_share, R.string.button_share, R.drawable.nowplaying_actionmenu_share));
      }

      if (MediaPlaybackController.getInstance().isCurrentDownloadable()) {
        this.actionMenu.addItem(new ActionMenuItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
      }

      // Do we have closed captions?
      com.google.android.exoplayer2.source.TrackGroupArray trackGroups = MediaPlaybackController.getInstance().getPlayer().getCurrentTrackGroups();
      int trackGroupCount = (trackGroups != null ? trackGroups.length : 0);
      boolean hasClosedCaptions = false;
      for (int groupIndex = 0; groupIndex < trackGroupCount; groupIndex++) {

        com.google.android.exoplayer2.source.TrackGroup trackGroup = trackGroups.get(groupIndex);
        // Only the first format of each track group is checked, and the first text/vtt match ends
        // the loop.
        Format trackFormat = (trackGroup != null ? trackGroup.getFormat(0) : null);
        String mimeType = (trackFormat != null ? trackFormat.sampleMimeType : null);
        if ("text/vtt".equals(mimeType)) {

          hasClosedCaptions = true;
          break;
        }
      }
      if (hasClosedCaptions) {

        this.actionMenu.addItem(new ActionMenuItem(R.id.menuitem_closedcaption, R.string.nowplaying_button_closedcaption, R.drawable.icon_actionmenu_closedcaption));
      }

      updateMenuItems();

      // The button is hidden when the menu is empty, so an empty menu cannot be opened.
      ViewUtil.setVisible(actionMenuButton, this.actionMenu.getItemCount() > 0);
    }
  }

  /**
   * Re-binds every item from the controller's current state. Share is only marked checked, and any
   * other id is left as it is. Call this after any toggle so icons and titles keep up.
   */
  private void updateMenuItems() {

    if (actionMenu != null) {
      for (int i = 0; i < actionMenu.getItemCount(); i++) {
        ActionMenuItem item = actionMenu.getItem(i);
        switch (item.getId()) {
          case R.id.menuitem_audiovideoswitch:
            bindAudioVideoSwitchItem(item);
            break;
          case R.id.menuitem_download:
            bindDownloadItem(item);
            break;
          case R.id.menuitem_shuffle:
            bindShuffleItem(item);
            break;
          case R.id.menuitem_repeat:
            bindRepeatItem(item);
            break;
          case R.id.menuitem_closedcaption:
            bindClosedCaptionItem(item);
            break;
          case R.id.menuitem_share:
            item.setChecked(true);
            break;
        }
      }
    }
  }

  /**
   * Offline only shows a toast when there is an item. An online file starts downloading. Every
   * other case, including no item or a download already under way, opens the downloads screen and
   * finishes the full-screen player.
   */
  private void onDownloadClicked() {
    PlaylistItem item = MediaPlaybackController.getInstance().getCurrentItem();

    // First, ensure network connectivity
    if (item != null && !NetworkUtil.isOnline()) {
      item.showToastUnableToDownload();
    } else if (item != null && item.downloadState == PlaylistItem.DownloadState.ONLINE_FILE) {
      PlaylistLibrary.downloadItem(item, MediaPlaybackController.getInstance().getSharingData());
    } else {
      // Otherwise, take user to the downloads section to see their progress
      NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
      // The instanceof check also makes the Activity cast valid. Any other host keeps its current
      // screen open.
      if (getContext() instanceof MediaActivity) {
        Activity activity = (Activity) getContext();
        activity.finish();
      }
    }
  }

  /**
   * The public entry point for redrawing. The menu and tint are rebuilt only when the last state
   * seen was Idle or the new state is Preparing. For example, Idle to Preparing rebuilds them,
   * while Started to Paused only refreshes the controls and play button.
   */
  public void syncWithPlayer() {
    PlayerState oldState = playerState;
    playerState = MediaPlaybackController.getInstance().getState();
    if (oldState == PlayerState.Idle || playerState == PlayerState.Preparing) {
      // The player was just created.
      showActionMenu();
      applyThemeColor();
    }
    refreshControls();
    updatePlayButton();
  }

  /**
   * Returns true for repeat, shuffle and captions, which toggle and re-bind in place. It returns
   * false for the other items and for any unknown id.
   */
  @Override
  public boolean onMenuItemSelected(ActionMenu actionMenu, ActionMenuItem item) {

    // While a stop is pending, share and download are ignored, but the other items still act.
    if (MediaPlaybackController.getInstance().stopRequested) {
      switch (item.getId()) {
        case R.id.menuitem_share:
        case R.id.menuitem_download:
          // Do nothing for these items while the player is stopped.
          return false;
      }
    }

    switch (item.getId()) {
      case R.id.menuitem_repeat:
        // Cycles first, then re-binds, so the icon and title show the new mode.
        MediaPlaybackController.getInstance().cycleRepeatMode();
        updateMenuItems();
        return true;

      case R.id.menuitem_shuffle:
        MediaPlaybackController.getInstance().setShuffle(!MediaPlaybackController.getInstance().getShuffle());
        updateMenuItems();
        return true;

      case R.id.menuitem_audiovideoswitch:
        // The switch is left to the controller's reloadPlaylist, and the menu is not re-bound
        // here.
        MediaPlaybackController.getInstance().reloadPlaylist();
        return false;

      case R.id.menuitem_download:
        onDownloadClicked();
        return false;

      case R.id.menuitem_closedcaption:
        MediaPlaybackController.getInstance().setCaptionsEnabled(!MediaPlaybackController.getInstance().getCaptionsEnabled());
        updateMenuItems();
        return true;

      case R.id.menuitem_share:
        shareContent();
        return false;
    }

    return false;
  }

  /**
   * Wraps the controller's share intent in a chooser titled "Share via" and starts it from this
   * view's context.
   */
  public void shareContent() {

    Intent sendIntent = Intent.createChooser(MediaPlaybackController.getInstance().getSharingData().getShareIntent(), "Share via");
    getContext().startActivity(sendIntent);
  }

  public void registerEventReceiver() {
    // Uses the application context so register and unregister reach the same app-wide manager. The
    // two calls are paired in onAttachedToWindow and onDetachedFromWindow.
    LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(playbackReceiver, new IntentFilter("playbackEvent"));
  }

  public void unregisterEventReceiver() {
    LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(playbackReceiver);
  }

  /**
   * Listeners are registered on attach, not in init, so the view gets callbacks only while it is
   * in a window.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Escape early if in edit mode - don't add listeners.
    if (isInEditMode()) {
      return;
    }
    registerEventReceiver();
    MediaPlaybackController.addListener(this);
    PlaylistLibrary.addListener(this);
  }

  /**
   * The percent is not used; the buffer bar is recomputed from the controller's buffered position
   * in milliseconds.
   */
  @Override
  public void onBufferedChanged(int percent) {

    updateSecondaryProgress();
  }

  /**
   * Only the play button reaches here. While a stop is pending the tap is ignored.
   */
  @Override
  public void onClick(View v) {

    // if stop requested, ignore user input
    if (MediaPlaybackController.getInstance().stopRequested && v.getId() == R.id.nowplaying_play) {
      return;
    }

    if (v.getId() == R.id.nowplaying_play) {
      MediaPlaybackController.getInstance().togglePlayPause();
      updatePlayButton();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Escape early if in edit mode - no listeners were added.
    if (isInEditMode()) {
      return;
    }

    // Dismissed so the menu does not stay on screen after the view is gone.
    if (actionMenu != null) {
      actionMenu.dismiss();
    }

    unregisterEventReceiver();
    MediaPlaybackController.removeListener(this);
    PlaylistLibrary.removeListener(this);
  }

  /**
   * Reacts only to updates for the current item, and then re-binds just the download item so its
   * icon follows the download state.
   */
  @Override
  public void onItemUpdated(PlaylistItem playlistItem) {

    PlaylistItem currentItem = MediaPlaybackController.getInstance().getCurrentItem();

    if (playlistItem == null || !playlistItem.matches(currentItem)) {
      return;
    }

    if (actionMenu != null) {
      for (int i = 0; i < actionMenu.getItemCount(); i++) {
        ActionMenuItem item = actionMenu.getItem(i);
        switch (item.getId()) {
          case R.id.menuitem_download:
            bindDownloadItem(item);
            break;
        }
      }
    }
  }

  @Override
  public void onLibraryChanged() {

  }

  /**
   * Redraws when nothing is loaded any more or the deleted item is the current one.
   */
  @Override
  public void onLocalAudioItemDeleted(PlaylistItem playlistItem, MediaPlaybackController controller) {

    PlaylistItem currentItem = MediaPlaybackController.getInstance().getCurrentItem();

    if (currentItem == null || currentItem.matches(playlistItem)) {
      refreshControls();
      updatePlayButton();
    }
  }

  @Override
  public void onPlayerStateChanged(PlayerState newState) {
  }

  /**
   * The duration argument is ignored, because updateTimeDisplay reads the duration from the
   * controller itself.
   */
  @Override
  public void onPositionChanged(PlaylistItem playlistItem, int posMS, int durationMS) {

    final MediaPlaybackController controller = MediaPlaybackController.getInstance();

    // dont update time elapsed, if we're seeking

    if (!(controller.getState() == PlayerState.Seeking || controller.isScanning() || controller.getScrubbing())) {
      updateTimeDisplay(posMS);
    }
  }

  /**
   * setProgress in updateTimeDisplay also fires this callback, with fromUser false. The check
   * stops that from looping and limits the label and indicator updates to real drags.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    if (fromUser) {
      updateTimeDisplay(progress);
      positionScrubIndicator(seekBar);
    }
  }

  /**
   * onPositionChanged skips updates while scanning, so during a scan this callback is what moves
   * the display.
   */
  @Override
  public void onScan(MediaPlaybackController controller) {
    updateTimeDisplay(controller.getPosition());
  }

  @Override
  public void onSeekComplete(MediaPlaybackController controller) {
    updatePlayButton();
    updateTimeDisplay(controller.getPosition());
  }

  /**
   * The scrubbing flag makes onPositionChanged and refreshControls skip their updates, so playback
   * ticks do not move the thumb under the finger.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    MediaPlaybackController.getInstance().setScrubbing(true);
    View i = findViewById(R.id.now_playing_scrub_indicator);
    assert i != null;
    i.setVisibility(View.VISIBLE);
  }

  /**
   * Seeks to the dragged position in milliseconds. The play button is redrawn only when the target
   * is beyond the buffered data. Scrubbing is cleared last, after the seek has been issued.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    ViewUtil.animateVisibility(findViewById(R.id.now_playing_scrub_indicator), false, getContext());
    MediaPlaybackController.getInstance().seekTo(seekBar.getProgress());
    if (MediaPlaybackController.getInstance().getBufferedPosition() < seekBar.getProgress()) {
      updatePlayButton();
    }
    MediaPlaybackController.getInstance().setScrubbing(false);
  }
}
