package com.velmerix.music.host;

// The Android host's audio output for ExoPlayer: Robolectric's AudioTrack counts every written
// frame as played at once, so a song "plays" as fast as it is decoded. This one plays the written
// frames at the track's sample rate on the test clock (SystemClock), only while the track is
// playing; flush drops what was written. Test class path only; a test asks for it with
// @Config(shadows = ShadowClockedAudioTrack.class).

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowClockedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long lastMs = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        long now = SystemClock.elapsedRealtime();
        if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames = Math.min(written, playedFrames + (now - lastMs) * track.getSampleRate() / 1000);
        }
        lastMs = now;
        return (int) Math.min(written, playedFrames);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        lastMs = SystemClock.elapsedRealtime(); // the time paused is not played
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }
}
