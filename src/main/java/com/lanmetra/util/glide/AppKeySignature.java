/*
 * Gives Glide a cache signature derived from the current session id, so cache keys that include it
 * change when that id changes.
 */
package com.lanmetra.util.glide;

import com.bumptech.glide.load.Key;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class AppKeySignature implements Key {

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The session-derived hash fills the first four bytes of a 32-byte buffer, and the whole
        // buffer goes into the digest.
        messageDigest.update(ByteBuffer.allocate(32)
                .putInt(this.hashCode()).array());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppKeySignature;
    }

    @Override
    public int hashCode() {
        return TheChurchApp.getSessionId().hashCode();
    }
}
