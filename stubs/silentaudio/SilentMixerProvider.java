/*
 * Stand-in for a sound card, for machines that have none. A Java Sound mixer provider whose one
 * mixer offers a playback line in any format; the line takes what is written at the pace of real
 * time and drops it, so that MIDI players open and play in silence.
 */
package silentaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "No sound card: plays nothing", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer");
        }
        return new SilentMixer();
    }
}

/** What a mixer and its lines share: they open, close and hold no controls. */
abstract class SilentLine implements Line {
    private boolean open = false;

    public void open() throws LineUnavailableException {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type type) {
        return false;
    }

    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("no controls");
    }

    /**
     * Listeners are dropped here. A Java Sound line sends OPEN, CLOSE, START and STOP events to
     * its registered listeners.
     */
    public void addLineListener(LineListener listener) { }

    public void removeLineListener(LineListener listener) { }
}

final class SilentMixer extends SilentLine implements Mixer {
    private static final Line.Info PLAYBACK = new DataLine.Info(SourceDataLine.class,
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public Mixer.Info getMixerInfo() {
        return SilentMixerProvider.INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {PLAYBACK};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    /** Any request for a playback line, whatever its format. */
    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass().isAssignableFrom(SilentPlayback.class);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new LineUnavailableException("only playback lines");
        }
        return new SilentPlayback();
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronisation");
    }

    public void unsynchronize(Line[] lines) { }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }
}

/** A playback line that drops its audio, taking it no faster than it would play. */
final class SilentPlayback extends SilentLine implements SourceDataLine {
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private int bufferSize = 4410 * 4;
    private boolean running = false;
    private long frames = 0;

    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    public void open(AudioFormat audioFormat, int size) throws LineUnavailableException {
        format = audioFormat;
        if (size > 0) {
            bufferSize = size;
        }
        open();
    }

    public void open(AudioFormat audioFormat) throws LineUnavailableException {
        open(audioFormat, AudioSystem.NOT_SPECIFIED);
    }

    /**
     * The data and offset are ignored, and the whole length is taken even when the line is closed
     * or stopped. A Java Sound line writes only into an open line, and blocks once its buffer is
     * full until it is started.
     */
    public int write(byte[] data, int offset, int length) {
        int frameCount = length / Math.max(1, format.getFrameSize());
        frames += frameCount;
        try {
            Thread.sleep((long) (frameCount * 1000L / Math.max(1f, format.getFrameRate())));
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return length;
    }

    public void drain() { }

    public void flush() { }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) frames;
    }

    public long getLongFramePosition() {
        return frames;
    }

    public long getMicrosecondPosition() {
        return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate()));
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }
}
