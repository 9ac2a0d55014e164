/*
 * Bridges Cast framework events to one optional CastPlaybackCallback. Starting or resuming a
 * session registers this object for remote media updates, and the end of a session unregisters it.
 * onStatusUpdated turns each update into the current player state plus a flag saying whether that
 * state differs from the previous update. Start, resume, end and suspend toggle the callback's
 * active flag. Start failures with certain codes show a retry/cancel dialog whose buttons reach
 * the callback only while it is still active.
 */
package com.lanmetra.util.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

public class CastSessionListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {

    private CastPlaybackCallback callback = null;
    /**
     * Starts at 0, the same value CastUtil.getPlayerState returns when there is no client, so the
     * first real state after construction is reported as changed.
     */
    private int lastState = 0;

    /**
     * With no callback, state tracking still runs but nothing is notified; anonymous subclasses
     * such as those in CastUtil override the session methods instead.
     */
    public CastSessionListener() {

    }

    public CastSessionListener(CastPlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * called whenever the remote media client's state changes
     */
    @Override
    public void onStatusUpdated() {

        if (CastUtil.getCastContext() == null) {
            return;
        }

        MediaInfo mediaInfo = CastUtil.getCurrentMediaInfo();

        // Updates without media info return before lastState is touched, so they neither count as
        // a state nor disturb the change comparison.
        if (mediaInfo == null) {
            return;
        }

        // Reading the state has side effects: it clears CastUtil's pending seek position or its
        // pending request, depending on whether the player is buffering.
        int currentState = CastUtil.getPlayerState();
        boolean changed = lastState != currentState;
        lastState = currentState;

        if (callback != null) {
            callback.onStateChanged(lastState, changed);
        }
    }

    public void onSessionStarting(CastSession session) {

    }

    /**
     * received when an error occurs for ongoing operations
     * @param session the session
     * @param errorCode the error code
     */
    @Override
    public void onSessionStartFailed(CastSession session, int errorCode) {

        // The dialog needs an activity to attach to. Failures are therefore ignored when no
        // activity is current, and also when the callback is missing or inactive.
        if (callback == null || !callback.isActive() || TheChurchApp.getCurrentActivity() == null) {
            return;
        }

        // Codes that are not listed fall through without showing a dialog. CastUtil.notifyError
        // reports its own load failures as 2100, which is on the list.
        switch(errorCode) {
            case 7:
            case 8:
            case 13:
            case 15:
            case 2001:
            case 2003:
            case 2006:
            case 2007:
            case 2100:
                //show retry/cancel dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(TheChurchApp.getCurrentActivity());

                AlertDialog dlg = builder.setMessage(R.string.error_something_went_wrong).setPositiveButton(R.string.error_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // isActive is checked again at click time, because the session may have
                        // ended while the dialog was open.
                        if (callback.isActive()) {
                            callback.onRetry();
                        }
                    }
                }).setNegativeButton(R.string.cast_tracks_chooser_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback.isActive()) {
                            callback.onCancel();
                        }
                    }
                }).create();
                dlg.show();
                break;
        }
    }

    /**
     * a cast session has started
     */
    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        // Media client updates are registered when a session starts or resumes and removed again
        // in onSessionEnding(session).
        CastUtil.getRemoteMediaClient().registerCallback(this);

        if (callback != null) {
            callback.setActive(true);
        }
    }

    /**
     * a cast session has been resumed
     */
    @Override
    public void onSessionResumed(CastSession session, boolean resumed) {
        CastUtil.getRemoteMediaClient().registerCallback(this);

        // A resume callback with resumed false registers for updates but leaves the active flag
        // unchanged.
        if (callback != null && resumed) {
            callback.setActive(true);
        }
    }

    public void onMetadataUpdated() {

    }

    /**
     * cast session is ending
     */
    public void onSessionEnding(CastSession session) {

        // The client may already be gone by the time the session ends, so unregistering is skipped
        // in that case.
        if (CastUtil.getRemoteMediaClient() != null) {
            CastUtil.getRemoteMediaClient().unregisterCallback(this);
        }
    }

    /**
     * a cast session has ended
     */
    @Override
    public void onSessionEnded(CastSession session, int code) {

        if (callback != null) {
            callback.setActive(false);
        }
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {

    }

    public void onQueueStatusUpdated() {

    }

    public void onSessionResumeFailed(CastSession session, int code) {

    }

    public void onPreloadStatusUpdated() {

    }

    /**
     * This end path clears the active flag, the same as onSessionEnded(session, code).
     */
    public void onSessionSuspended(CastSession session, int code) {
        if (callback != null) {
            callback.setActive(false);
        }
    }

    public void onSendingRemoteMediaRequest() {

    }

    public void onAdBreakStatusUpdated() {

    }
}
