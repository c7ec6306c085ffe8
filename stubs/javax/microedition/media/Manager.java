/*
 * Stand-in for the handset's media device. MicroEmulator 2.0.4 has none: its Manager returns no
 * tone player and reports no content types. This class takes its place on the class path (the
 * stubs/ source root comes ahead of the MicroEmulator jar) and keeps the same public static API.
 *
 * It produces no real sound output. A player only keeps the MIDP Player state model and a media
 * clock: start() posts STARTED, and once the media's duration (from the tone sequence, the WAV
 * header or the MIDI file) has passed, END_OF_MEDIA is posted and the player is PREFETCHED again.
 * Events are posted in order on one daemon thread, as the PlayerListener constants themselves.
 * The interfaces (Player, PlayerListener, controls, MediaException) are MicroEmulator's own.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String TONE = "audio/x-tone-seq", WAV = "audio/x-wav", MIDI = "audio/midi";
    private static final String CONTROL_PREFIX = "javax.microedition.media.control.";

    /** One daemon thread runs the media clocks and delivers events, first in first out. */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "media-device-stub");
        t.setDaemon(true);
        return t;
    });

    public Manager() { }

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null) return new String[] { TONE, WAV, MIDI };
        return "device".equalsIgnoreCase(protocol) ? new String[] { TONE } : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        boolean device = contentType == null || TONE.equalsIgnoreCase(contentType);
        return device ? new String[] { "device" } : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        if (!TONE_DEVICE_LOCATOR.equalsIgnoreCase(locator.trim()))
            throw new MediaException("unsupported locator: " + locator);
        return new StubPlayer(TONE, 0, true);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        String t = type == null ? null : canonical(type);
        if (type != null && t == null) throw new MediaException("unsupported content type: " + type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] d = out.toByteArray();
        if (t == null) t = sniff(d);
        try {
            long duration = t == WAV ? wavMicros(d) : t == MIDI ? midiMicros(d) : toneMicros(d);
            return new StubPlayer(t, duration, t == TONE);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new MediaException("malformed or truncated " + t + " data: " + e.getMessage());
        }
    }

    /** No sound output: only the arguments are checked. */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (note < 0 || note > 127) throw new IllegalArgumentException("note out of range: " + note);
        if (duration <= 0) throw new IllegalArgumentException("duration must be positive: " + duration);
    }

    private static String canonical(String type) {
        switch (type.trim().toLowerCase()) {
            case "audio/x-wav": case "audio/wav": return WAV;
            case "audio/midi": case "audio/mid": case "audio/x-midi": return MIDI;
            case TONE: return TONE;
            default: return null;
        }
    }

    private static String sniff(byte[] d) throws MediaException {
        String head = d.length >= 4 ? new String(d, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1) : "";
        if (head.equals("RIFF")) return WAV;
        if (head.equals("MThd")) return MIDI;
        if (d.length > 0 && d[0] == ToneControl.VERSION) return TONE;
        throw new MediaException("cannot tell the content type of the stream");
    }

    // ---- durations, in microseconds ----

    /**
     * Checks a tone sequence (MIDP ToneControl grammar: VERSION 1, optional TEMPO and RESOLUTION,
     * blocks, then events) and returns its length. One duration unit is a whole note / resolution;
     * a whole note is 4 beats at tempo * 4 beats per minute.
     */
    static long toneMicros(byte[] seq) {
        if (seq == null) throw new IllegalArgumentException("sequence is null");
        return new ToneSeq(seq).micros();
    }

    private static final class ToneSeq {
        private final byte[] s;
        private final long[] blocks = new long[128];
        private int p;

        ToneSeq(byte[] s) { this.s = s; Arrays.fill(blocks, -1); }

        private int next(int lo, int hi) {
            if (p >= s.length || s[p] < lo || s[p] > hi)
                throw new IllegalArgumentException("bad tone sequence at byte " + p);
            return s[p++];
        }

        private boolean at(byte b) { return p < s.length && s[p] == b; }

        long micros() {
            next(ToneControl.VERSION, ToneControl.VERSION);
            next(1, 1);
            int tempo = 30, resolution = 64;
            if (at(ToneControl.TEMPO)) { p++; tempo = next(5, 127); }
            if (at(ToneControl.RESOLUTION)) { p++; resolution = next(1, 127); }
            while (at(ToneControl.BLOCK_START)) {
                p++;
                int b = next(0, 127);
                long units = events();
                next(ToneControl.BLOCK_END, ToneControl.BLOCK_END);
                next(b, b);
                blocks[b] = units;
            }
            long units = events();
            if (p != s.length) throw new IllegalArgumentException("bad tone sequence at byte " + p);
            return units * 240000000L / (tempo * 4L * resolution);
        }

        /** One or more sequence events; returns their duration units. */
        private long events() {
            long units = 0;
            int count = 0;
            for (; p < s.length && s[p] != ToneControl.BLOCK_END && s[p] != ToneControl.BLOCK_START; count++) {
                if (at(ToneControl.PLAY_BLOCK)) {
                    p++;
                    int b = next(0, 127);
                    if (blocks[b] < 0) throw new IllegalArgumentException("undefined block " + b);
                    units += blocks[b];
                } else if (at(ToneControl.SET_VOLUME)) {
                    p++;
                    next(0, 100);
                } else if (at(ToneControl.REPEAT)) {
                    p++;
                    int times = next(2, 127);
                    next(ToneControl.SILENCE, 127);
                    units += times * next(1, 127);
                } else {
                    next(ToneControl.SILENCE, 127);
                    units += next(1, 127);
                }
            }
            if (count == 0) throw new IllegalArgumentException("no events at byte " + p);
            return units;
        }
    }

    /** Length of the data chunk at the byte rate of the fmt chunk. */
    static long wavMicros(byte[] d) throws MediaException {
        Bytes r = new Bytes(d);
        String riff = r.tag();
        r.p += 4;  // RIFF size: the chunks are walked instead
        if (!riff.equals("RIFF") || !r.tag().equals("WAVE"))
            throw new MediaException("not a RIFF/WAVE stream");
        long byteRate = 0;
        while (r.p + 8 <= d.length) {
            String id = r.tag();
            long size = r.num(4, false);
            int body = r.p;
            if (id.equals("fmt ")) {
                r.p = body + 8;
                byteRate = r.num(4, false);
            } else if (id.equals("data")) {
                if (byteRate <= 0) throw new MediaException("WAV data before a valid fmt chunk");
                return Math.min(size, d.length - body) * 1000000L / byteRate;
            }
            r.p = (int) Math.min(d.length, body + size + (size & 1));
        }
        throw new MediaException("WAV stream without a data chunk");
    }

    /** Last event tick over all tracks, timed at 500000 us per quarter note and the tempo events. */
    static long midiMicros(byte[] d) throws MediaException {
        Bytes r = new Bytes(d);
        if (!r.tag().equals("MThd")) throw new MediaException("not a standard MIDI file");
        long headerLength = r.num(4, true);
        r.num(4, true);  // format and track count
        int division = (int) r.num(2, true);
        r.p = (int) Math.min(d.length, 8 + headerLength);
        TreeMap<Long, Long> tempos = new TreeMap<>();
        long end = 0;
        while (r.p + 8 <= d.length) {
            boolean track = r.tag().equals("MTrk");
            long length = r.num(4, true);
            int stop = (int) Math.min(d.length, r.p + length);
            long tick = 0;
            for (int status = 0; track && r.p < stop; ) {
                tick += r.varlen();
                int c = d[r.p] & 0xff;
                if (c >= 0x80) { r.p++; status = c; } else if (status == 0) break;
                if (status == 0xFF) {
                    int type = r.u8();
                    long n = r.varlen();
                    if (type == 0x51 && n == 3) tempos.put(tick, r.num(3, true)); else r.p += n;
                    status = 0;
                } else if (status >= 0xF0) {
                    r.p += r.varlen();
                    status = 0;
                } else {
                    r.p += (status & 0xE0) == 0xC0 ? 1 : 2;
                }
            }
            if (track) end = Math.max(end, tick);
            r.p = stop;
        }
        if ((division & 0x8000) != 0) {
            int fps = -(byte) (division >> 8), ticksPerFrame = division & 0xff;
            if (fps <= 0 || ticksPerFrame == 0) throw new MediaException("bad SMPTE division");
            return (long) (end * 1e6 / ((fps == 29 ? 29.97 : fps) * ticksPerFrame));
        }
        if (division == 0) throw new MediaException("MIDI division is 0");
        long us = 0, at = 0, tempo = 500000;
        for (Map.Entry<Long, Long> e : tempos.headMap(end).entrySet()) {
            us += (e.getKey() - at) * tempo / division;
            at = e.getKey();
            tempo = e.getValue();
        }
        return us + (end - at) * tempo / division;
    }

    private static final class Bytes {
        final byte[] d;
        int p;

        Bytes(byte[] d) { this.d = d; }

        int u8() { return d[p++] & 0xff; }

        String tag() { String s = new String(d, p, 4, java.nio.charset.StandardCharsets.ISO_8859_1); p += 4; return s; }

        long num(int n, boolean bigEndian) {
            long v = 0;
            for (int i = 0; i < n; i++) v = bigEndian ? v << 8 | u8() : v | (long) u8() << 8 * i;
            return v;
        }

        long varlen() {
            long v = 0;
            for (int b = 0x80; b >= 0x80; ) { b = u8(); v = v << 7 | b & 0x7f; }
            return v;
        }
    }

    // ---- the player ----

    private static final class StubPlayer implements Player {
        private final String type;
        private final List<PlayerListener> listeners = new ArrayList<>();
        private final Volume volume = new Volume();
        private final Tone tone;
        private int state = UNREALIZED, loopCount = 1, loopsLeft, generation;
        private long duration, mediaTime, startedNanos;  // microseconds, except startedNanos
        private ScheduledFuture<?> endTask;

        StubPlayer(String type, long duration, boolean toneControl) {
            this.type = type;
            this.duration = duration;
            this.tone = toneControl ? new Tone() : null;
        }

        private void checkOpen() {
            if (state == CLOSED) throw new IllegalStateException("player is closed");
        }

        private void checkRealized() {
            checkOpen();
            if (state == UNREALIZED) throw new IllegalStateException("player is not realized");
        }

        private void post(final String event, final Object data) {
            final PlayerListener[] to = listeners.toArray(new PlayerListener[0]);
            CLOCK.execute(() -> {
                for (PlayerListener l : to) {
                    try {
                        l.playerUpdate(this, event, data);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        private long now() {
            if (state != STARTED) return mediaTime;
            return Math.min(duration, mediaTime + (System.nanoTime() - startedNanos) / 1000);
        }

        private void runClock() {
            startedNanos = System.nanoTime();
            final int gen = ++generation;
            endTask = CLOCK.schedule(() -> reachedEnd(gen), duration - mediaTime, TimeUnit.MICROSECONDS);
        }

        private void stopClock() {
            generation++;
            if (endTask != null) endTask.cancel(false);
            endTask = null;
        }

        private synchronized void reachedEnd(int gen) {
            if (gen != generation || state != STARTED) return;
            mediaTime = duration;
            if (loopsLeft > 0) loopsLeft--;
            boolean again = loopsLeft != 0 && duration > 0;
            if (!again) { loopsLeft = 0; state = PREFETCHED; endTask = null; }
            post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
            if (again) { mediaTime = 0; runClock(); }
        }

        private void halt() {
            if (state != STARTED) return;
            mediaTime = now();
            stopClock();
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
            checkOpen();
            if (state == STARTED) return;
            prefetch();
            if (mediaTime >= duration) mediaTime = 0;
            if (loopsLeft == 0) loopsLeft = loopCount;
            state = STARTED;
            post(PlayerListener.STARTED, Long.valueOf(mediaTime));
            runClock();
        }

        public synchronized void stop() throws MediaException {
            checkOpen();
            halt();
        }

        public synchronized void deallocate() {
            checkOpen();
            halt();
            if (state == PREFETCHED) state = REALIZED;
        }

        public synchronized void close() {
            if (state == CLOSED) return;
            stopClock();
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
            listeners.clear();
        }

        public synchronized long setMediaTime(long now) throws MediaException {
            checkRealized();
            boolean running = state == STARTED;
            if (running) stopClock();
            mediaTime = Math.max(0, Math.min(duration, now));
            if (running) runClock();
            return mediaTime;
        }

        public synchronized long getMediaTime() { checkOpen(); return now(); }

        public synchronized int getState() { return state; }

        public synchronized long getDuration() { checkOpen(); return duration; }

        public synchronized String getContentType() { checkRealized(); return type; }

        public synchronized void setLoopCount(int count) {
            if (count == 0 || count < -1) throw new IllegalArgumentException("bad loop count: " + count);
            checkOpen();
            if (state == STARTED) throw new IllegalStateException("player is started");
            loopCount = count;
            loopsLeft = 0;
        }

        public synchronized void addPlayerListener(PlayerListener l) {
            checkOpen();
            if (l != null && !listeners.contains(l)) listeners.add(l);
        }

        public synchronized void removePlayerListener(PlayerListener l) {
            checkOpen();
            listeners.remove(l);
        }

        public synchronized Control[] getControls() {
            checkRealized();
            return tone == null ? new Control[] { volume } : new Control[] { volume, tone };
        }

        public synchronized Control getControl(String name) {
            if (name == null) throw new IllegalArgumentException("control name is null");
            checkRealized();
            if (name.startsWith(CONTROL_PREFIX)) name = name.substring(CONTROL_PREFIX.length());
            if (name.equals("VolumeControl")) return volume;
            return name.equals("ToneControl") ? tone : null;
        }

        private final class Volume implements VolumeControl {
            private int level = 100;
            private boolean muted;

            public int setLevel(int value) {
                synchronized (StubPlayer.this) {
                    value = Math.max(0, Math.min(100, value));
                    if (value != level) { level = value; post(PlayerListener.VOLUME_CHANGED, this); }
                    return level;
                }
            }

            public int getLevel() { synchronized (StubPlayer.this) { return level; } }

            public void setMute(boolean mute) {
                synchronized (StubPlayer.this) {
                    if (mute != muted) { muted = mute; post(PlayerListener.VOLUME_CHANGED, this); }
                }
            }

            public boolean isMuted() { synchronized (StubPlayer.this) { return muted; } }
        }

        private final class Tone implements ToneControl {
            public void setSequence(byte[] sequence) {
                synchronized (StubPlayer.this) {
                    if (state == PREFETCHED || state == STARTED || state == CLOSED)
                        throw new IllegalStateException("sequence can't be set in this state");
                    long d = toneMicros(sequence);
                    mediaTime = 0;
                    if (d != duration) { duration = d; post(PlayerListener.DURATION_UPDATED, Long.valueOf(d)); }
                }
            }
        }
    }
}
