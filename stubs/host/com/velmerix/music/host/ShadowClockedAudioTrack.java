package com.velmerix.music.host;

// The Android host's audio output for ExoPlayer: Robolectric's AudioTrack counts every written
// frame as played at once, so a song "plays" as fast as it is decoded. This one plays the written
// frames at the track's sample rate on the test clock (SystemClock) while the track is playing
// and, as a streaming track does after stop(), until what was written is played out; flush drops
// what was written. It keeps the 16-bit PCM written from a little before the frame playing now,
// for ShadowDeviceVisualizer to find by the track's audio session. Test class path only; a test
// asks for it with @Config(shadows = ShadowClockedAudioTrack.class).

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(AudioTrack.class)
public class ShadowClockedAudioTrack extends ShadowAudioTrack {
    /** Frames kept from before the one playing now: more than a visualizer capture. */
    private static final int KEPT_FRAMES = 4096;
    /** The tracks written to and not released; a test's application tells its own from older ones. */
    private static final Set<ShadowClockedAudioTrack> tracks = ConcurrentHashMap.newKeySet();
    @RealObject
    private AudioTrack track;
    private Application app;
    private long playedFrames;
    private long lastMs = -1;
    /** Stopped while playing: the written frames still play out. */
    private boolean draining;
    /** The written PCM from pcmStart (a byte count since the last flush) on. */
    private byte[] pcm = new byte[0];
    private long pcmStart;
    private int pcmLength;

    /** The tracks of an audio session that this test's application has written to. */
    static List<ShadowClockedAudioTrack> ofSession(int session) {
        Application current = RuntimeEnvironment.getApplication();
        tracks.removeIf(t -> t.app != current); // left from an earlier test
        List<ShadowClockedAudioTrack> found = new ArrayList<>();
        for (ShadowClockedAudioTrack t : tracks) {
            if (t.track.getAudioSessionId() == session) found.add(t);
        }
        return found;
    }

    /** The mono samples (-1..1) of the count frames up to the one playing now; silence while not playing. */
    synchronized float[] playingNow(int count) {
        float[] samples = new float[count];
        long end = getPlaybackHeadPosition();
        if (!sounding() || end == super.getPlaybackHeadPosition()) return samples; // or played out
        int channels = track.getChannelCount();
        for (int i = 0; i < count; i++) {
            long at = (end - count + i) * 2 * channels - pcmStart;
            if (at < 0 || at + 2 * channels > pcmLength) continue;
            for (int c = 0; c < channels; c++) {
                int index = (int) at + 2 * c;
                samples[i] += (short) ((pcm[index] & 0xff) | pcm[index + 1] << 8) / (32768f * channels);
            }
        }
        return samples;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (written > 0) keep(ByteBuffer.wrap(audioData, offsetInBytes, written));
        return written;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        int written = super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, blocking);
        if (written > 0) keep(audioData.duplicate().limit(positionInBytes + written).position(positionInBytes));
        return written;
    }

    /** Appends written PCM; when it has no room, first drops what was played before the kept frames. */
    private synchronized void keep(ByteBuffer data) {
        if (track.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) return;
        if (app == null) {
            app = RuntimeEnvironment.getApplication();
            tracks.add(this);
        }
        int size = data.remaining();
        if (pcmLength + size > pcm.length) {
            long played = ((long) getPlaybackHeadPosition() - KEPT_FRAMES) * 2 * track.getChannelCount();
            int drop = (int) Math.max(0, Math.min(pcmLength, played - pcmStart));
            byte[] to = pcmLength - drop + size > pcm.length ? new byte[Math.max(2 * pcm.length, pcmLength - drop + size)] : pcm;
            System.arraycopy(pcm, drop, to, 0, pcmLength - drop);
            pcm = to;
            pcmStart += drop;
            pcmLength -= drop;
        }
        data.get(pcm, pcmLength, size);
        pcmLength += size;
    }

    @Implementation
    protected void native_release() {
        tracks.remove(this);
    }

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        long now = SystemClock.elapsedRealtime();
        if (lastMs >= 0 && sounding()) {
            playedFrames = Math.min(written, playedFrames + (now - lastMs) * track.getSampleRate() / 1000);
        }
        lastMs = now;
        return (int) Math.min(written, playedFrames);
    }

    @Implementation
    @Override
    protected synchronized void play() {
        super.play();
        lastMs = SystemClock.elapsedRealtime(); // the time paused is not played
    }

    @Implementation
    protected synchronized void stop() {
        getPlaybackHeadPosition(); // counts what played until now
        draining = sounding();
        reflector(AudioTrackReflector.class, track).stop();
    }

    private boolean sounding() {
        int state = track.getPlayState();
        return state == AudioTrack.PLAYSTATE_PLAYING || state == AudioTrack.PLAYSTATE_STOPPED && draining;
    }

    @Implementation
    @Override
    protected synchronized void flush() {
        super.flush();
        playedFrames = 0;
        draining = false;
        pcmStart = 0;
        pcmLength = 0;
    }

    @ForType(AudioTrack.class)
    interface AudioTrackReflector {
        @Direct
        void stop();
    }
}
