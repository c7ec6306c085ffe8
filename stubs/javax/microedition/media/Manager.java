/*
 * Stand-in for the handset's media device. MicroEmulator 2.0.4 has none: its Manager returns no
 * tone player and reports no content types. This class takes its place on the class path (the
 * stubs/ source root comes ahead of the MicroEmulator jar) with the members the game calls: the
 * content types, the tone player and WAV and MIDI players from a stream.
 *
 * It produces no real sound output. A player keeps the MIDP Player states and a media clock:
 * start() posts STARTED, and once the media's length (from the tone sequence, the WAV header or
 * the MIDI file) has passed, END_OF_MEDIA is posted and the player is PREFETCHED again; stop()
 * posts STOPPED and close() CLOSED. Events are posted in order on one daemon thread, as the
 * PlayerListener constants themselves. A player plays once from where it stopped (loop counts
 * and mute are ignored); it has a volume level but no volume events. The interfaces (Player,
 * PlayerListener, controls, MediaException) are MicroEmulator's own.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String TONE = "audio/x-tone-seq", WAV = "audio/x-wav", MIDI = "audio/midi";

    /** One daemon thread runs the media clocks and delivers events, first in first out. */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "media-device-stub");
        t.setDaemon(true);
        return t;
    });

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { TONE, WAV, MIDI };
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!TONE_DEVICE_LOCATOR.equals(locator)) throw new MediaException("unsupported locator: " + locator);
        return new StubPlayer(TONE, 0);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] d = out.toByteArray();
        String t = type.toLowerCase();
        try {
            if (t.equals(WAV)) return new StubPlayer(WAV, wavMicros(d));
            if (t.equals(MIDI)) return new StubPlayer(MIDI, midiMicros(d));
        } catch (RuntimeException e) {
            throw new MediaException("malformed " + t + " data: " + e);
        }
        throw new MediaException("unsupported content type: " + type);
    }

    // ---- lengths, in microseconds ----

    /**
     * A tone sequence as the game writes them: VERSION 1, TEMPO, then note and duration pairs
     * (SILENCE for a rest). A duration unit is 1/64 of a whole note of 4 beats, at TEMPO * 4 beats
     * a minute.
     */
    private static long toneMicros(byte[] s) {
        if (s.length < 6 || s.length % 2 != 0 || s[0] != ToneControl.VERSION || s[1] != 1
                || s[2] != ToneControl.TEMPO || s[3] < 5)
            throw new IllegalArgumentException("not VERSION, TEMPO, then notes and durations");
        long units = 0;
        for (int i = 4; i < s.length; i += 2) {
            if (s[i] < ToneControl.SILENCE || s[i + 1] < 1)
                throw new IllegalArgumentException("bad note or duration at byte " + i);
            units += s[i + 1];
        }
        return units * 240000000L / (s[3] * 4L * 64);
    }

    private static String tag(byte[] d, int at) {
        return new String(d, at, 4, StandardCharsets.ISO_8859_1);
    }

    /** The data chunk's length over the fmt chunk's byte rate. */
    private static long wavMicros(byte[] d) throws MediaException {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        if (!tag(d, 0).equals("RIFF") || !tag(d, 8).equals("WAVE")) throw new MediaException("not a WAV file");
        long byteRate = 0;
        for (int p = 12, size; p + 8 <= d.length; p += 8 + size + (size & 1)) {
            size = b.getInt(p + 4);
            if (tag(d, p).equals("fmt ")) byteRate = b.getInt(p + 16);
            else if (tag(d, p).equals("data") && byteRate > 0) return size * 1000000L / byteRate;
        }
        throw new MediaException("WAV file without fmt and data chunks");
    }

    /** The last tick over all tracks, at the file's set-tempo (else 500000 us a quarter note). */
    private static long midiMicros(byte[] d) throws MediaException {
        ByteBuffer b = ByteBuffer.wrap(d);
        int division = b.getShort(12);
        if (!tag(d, 0).equals("MThd") || division <= 0) throw new MediaException("not a MIDI file in ticks a beat");
        long tempo = 500000, end = 0;
        for (int p = 8 + b.getInt(4); p + 8 <= d.length; p += 8 + b.getInt(p + 4)) {
            if (!tag(d, p).equals("MTrk")) continue;
            long tick = 0;
            b.position(p + 8);
            for (int status = 0, stop = p + 8 + b.getInt(p + 4); b.position() < stop; ) {
                tick += varlen(b);
                if (b.get(b.position()) < 0) status = b.get() & 0xff;  // a data byte keeps the running status
                if (status == 0xFF) {
                    int meta = b.get(), n = varlen(b);
                    if (meta == 0x51) tempo = b.getInt(b.position() - 1) & 0xffffff;  // the 3 bytes after n
                    b.position(b.position() + n);
                } else if (status >= 0xF0) {
                    int n = varlen(b);
                    b.position(b.position() + n);
                } else {
                    b.position(b.position() + ((status & 0xE0) == 0xC0 ? 1 : 2));
                }
            }
            end = Math.max(end, tick);
        }
        return end * tempo / division;
    }

    private static int varlen(ByteBuffer b) {
        int v = 0, c;
        do {
            c = b.get();
            v = v << 7 | c & 0x7f;
        } while (c < 0);
        return v;
    }

    // ---- the player ----

    private static final class StubPlayer implements Player {
        private final String type;
        private final List<PlayerListener> listeners = new ArrayList<>();
        private final Volume volume = new Volume();
        private final Tone tone;
        private int state = UNREALIZED, run;
        private long duration, mediaTime, startedNanos;  // microseconds, except startedNanos

        StubPlayer(String type, long duration) {
            this.type = type;
            this.duration = duration;
            this.tone = type == TONE ? new Tone() : null;
        }

        private void checkOpen() {
            if (state == CLOSED) throw new IllegalStateException("player is closed");
        }

        private void post(String event, Object data) {
            PlayerListener[] to = listeners.toArray(new PlayerListener[0]);
            CLOCK.execute(() -> {
                for (PlayerListener l : to) l.playerUpdate(this, event, data);
            });
        }

        private long now() {
            if (state != STARTED) return mediaTime;
            return Math.min(duration, mediaTime + (System.nanoTime() - startedNanos) / 1000);
        }

        /** Ends the run that start() numbered, unless stop or close has ended it first. */
        private synchronized void reachedEnd(int started) {
            if (started != run) return;
            mediaTime = duration;
            state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        }

        private void halt() {
            checkOpen();
            if (state != STARTED) return;
            mediaTime = now();
            run++;
            state = PREFETCHED;
            post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }

        public synchronized void realize() throws MediaException {
            checkOpen();
            if (state == UNREALIZED) state = REALIZED;
        }

        public synchronized void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) state = PREFETCHED;
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (state == STARTED) return;
            if (mediaTime >= duration) mediaTime = 0;
            state = STARTED;
            startedNanos = System.nanoTime();
            post(PlayerListener.STARTED, Long.valueOf(mediaTime));
            int started = ++run;
            CLOCK.schedule(() -> reachedEnd(started), duration - mediaTime, TimeUnit.MICROSECONDS);
        }

        public synchronized void stop() throws MediaException {
            halt();
        }

        public synchronized void deallocate() {
            halt();
            if (state == PREFETCHED) state = REALIZED;
        }

        public synchronized void close() {
            if (state == CLOSED) return;
            run++;
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
            listeners.clear();
        }

        public long setMediaTime(long now) throws MediaException {
            throw new MediaException("media time cannot be set");
        }

        public synchronized long getMediaTime() { return now(); }

        public synchronized int getState() { return state; }

        public synchronized long getDuration() { return duration; }

        public String getContentType() { return type; }

        public void setLoopCount(int count) { }

        public synchronized void addPlayerListener(PlayerListener l) {
            checkOpen();
            if (l != null && !listeners.contains(l)) listeners.add(l);
        }

        public synchronized void removePlayerListener(PlayerListener l) { listeners.remove(l); }

        public Control[] getControls() {
            return tone == null ? new Control[] { volume } : new Control[] { volume, tone };
        }

        public synchronized Control getControl(String name) {
            checkOpen();
            if (state == UNREALIZED) throw new IllegalStateException("player is not realized");
            if (name.equals("VolumeControl")) return volume;
            return name.equals("ToneControl") ? tone : null;
        }

        private static final class Volume implements VolumeControl {
            private int level = 100;

            public int setLevel(int value) { return level = Math.max(0, Math.min(100, value)); }

            public int getLevel() { return level; }

            public void setMute(boolean mute) { }

            public boolean isMuted() { return false; }
        }

        private final class Tone implements ToneControl {
            public void setSequence(byte[] sequence) {
                synchronized (StubPlayer.this) {
                    if (state != UNREALIZED && state != REALIZED)
                        throw new IllegalStateException("sequence can't be set once prefetched");
                    duration = toneMicros(sequence);
                    mediaTime = 0;
                }
            }
        }
    }
}
