// Stand-in for the Google Cast SDK (play-services-cast / play-services-cast-framework 16.x), which
// Maven Central does not serve. No device can be had here: sessions are started and ended through
// SessionManager, and RemoteMediaClient plays the loaded media on a simulated receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current session and tells the session listeners of its life.
 */
public class SessionManager {
    private final CastContext castContext;
    private final CopyOnWriteArrayList<Registration> registrations = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        registrations.add(new Registration(listener, sessionClass));
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (Registration registration : registrations) {
            if (registration.listener == listener && registration.sessionClass == sessionClass) {
                registrations.remove(registration);
            }
        }
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Stand-in for the user picking a device in the cast dialog: ends the current session, then
     * starts and connects one with device (onSessionStarting, then onSessionStarted).
     */
    public CastSession startSession(CastDevice device) {
        if (currentSession != null) {
            endCurrentSession(false);
        }
        CastSession session = new CastSession(UUID.randomUUID().toString(), device);
        currentSession = session;
        castContext.setCastState(CastState.CONNECTING);
        for (Registration r : registrations) {
            if (r.sessionClass.isInstance(session)) r.listener.onSessionStarting(session);
        }
        session.setRemoteMediaClient(new RemoteMediaClient());
        session.state = Session.CONNECTED;
        for (Registration r : registrations) {
            if (r.sessionClass.isInstance(session)) r.listener.onSessionStarted(session, session.getSessionId());
        }
        castContext.setCastState(CastState.CONNECTED);
        return session;
    }

    /**
     * Ends the current session (onSessionEnding, then onSessionEnded). The receiver's media is
     * stopped when stopCasting is true or the options ask for it.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (Registration r : registrations) {
            if (r.sessionClass.isInstance(session)) r.listener.onSessionEnding(session);
        }
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client != null && (stopCasting || castContext.getCastOptions().getStopReceiverApplicationWhenEndingSession())) {
            client.stop();
        }
        session.state = Session.DISCONNECTED;
        session.setRemoteMediaClient(null);
        currentSession = null;
        for (Registration r : registrations) {
            if (r.sessionClass.isInstance(session)) r.listener.onSessionEnded(session, 0);
        }
        castContext.setCastState(CastState.NOT_CONNECTED);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class Registration {
        final SessionManagerListener listener;
        final Class<? extends Session> sessionClass;

        Registration(SessionManagerListener listener, Class<? extends Session> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }
    }
}
