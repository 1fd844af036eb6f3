import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent audio line for the headless tests: the test machines have no sound device, so without it
 * Java Sound's synthesizer can't open and MicroEmulator's MIDI player never plays. This mixer (found
 * through META-INF/services/javax.sound.sampled.spi.MixerProvider on the test classpath) offers
 * 16-bit signed little-endian PCM lines at any rate and channel count. A line discards what it is
 * given, at the pace of real time, so the synthesizer's threads block in write() as on a sound card.
 */
public class SilentAudio extends MixerProvider {
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    static final Mixer.Info INFO = new Mixer.Info("Silent", "game tests", "discards all sound", "1") {};
    static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    public Mixer getMixer(Mixer.Info info) {
        if (INFO.equals(info)) return MIXER;
        throw new IllegalArgumentException(String.valueOf(info));
    }

    /** Shared by both kinds below: a line with no controls and no events. */
    abstract static class Silent implements Line {
        volatile boolean open;
        public void open() throws LineUnavailableException { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no " + type); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    static final class SilentMixer extends Silent implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return new SilentLine();
        }
    }

    static final class SilentLine extends Silent implements SourceDataLine {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        int bufferSize;
        volatile boolean running;
        long frames, clockFrames, clockStart; // frames written; the pace counts from clockStart

        public Line.Info getLineInfo() { return LINE; }
        public void open() throws LineUnavailableException { open(format); }
        public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!LINE.isFormatSupported(format)) throw new IllegalArgumentException("not supported: " + format);
            this.format = format;
            int second = format.getFrameSize() * (int) format.getFrameRate();
            this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize() : second / 2;
            open = true;
        }

        public void close() { running = false; open = false; }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public void drain() {}
        public void flush() {}
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        /** Takes all the bytes and returns when a sound card would have played them. */
        public int write(byte[] b, int off, int len) {
            int n = len - len % format.getFrameSize();
            frames += n / format.getFrameSize();
            long now = System.nanoTime();
            long due = clockStart + (long) ((frames - clockFrames) * 1e9 / format.getFrameRate());
            if (now - due > 1_000_000_000L) { clockStart = now; clockFrames = frames; } // fell behind: restart the pace
            else if (due > now) {
                try { Thread.sleep((due - now) / 1_000_000, (int) ((due - now) % 1_000_000)); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            return n;
        }
    }
}
