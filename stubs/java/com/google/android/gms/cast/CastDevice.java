// Stand-in for the Google Cast SDK (play-services-cast / play-services-cast-framework 16.x), which
// Maven Central does not serve. No device can be had here: sessions are started and ended through
// SessionManager, and RemoteMediaClient plays the loaded media on a simulated receiver.
package com.google.android.gms.cast;

/**
 * A cast receiver device.
 */
public class CastDevice {
    public static final int CAPABILITY_VIDEO_OUT = 1;
    public static final int CAPABILITY_AUDIO_OUT = 4;

    private final String deviceId;
    private final String friendlyName;
    private final int capabilities;

    /** Stand-in: a device a test can start a session with (SessionManager.startSession). */
    public CastDevice(String deviceId, String friendlyName, int capabilities) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.capabilities = capabilities;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** True when the device has every capability bit given. */
    public boolean hasCapability(int capability) {
        return (capabilities & capability) == capability;
    }
}
