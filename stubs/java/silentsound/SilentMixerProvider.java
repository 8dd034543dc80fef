/*
 * Supplies one mixer whose only line type is a PCM output line; write() on that line throws the
 * bytes away and returns only once they would have played at the format's frame rate.
 */
package silentsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

// STAND-IN for a sound card, for machines that have none (not part of the game): a Java Sound
// mixer whose output lines take the audio written to them at the pace of its format, as a sound
// card plays it, and discard it. With it, Java's MIDI synthesizer, and so MicroEmulator's MMAPI
// player, can open its line and play. Registered in META-INF/services.
public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info MIXER = new Mixer.Info("Silent output", "stubs", "Discards its audio", "1.0") { };

    static final DataLine.Info OUTPUT = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)
    }, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (!MIXER.equals(info)) throw new IllegalArgumentException("not this provider's mixer: " + info);
        return new SilentMixer();
    }

    static class SilentMixer extends SilentLine implements Mixer {

        SilentMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return MIXER;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {OUTPUT};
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

        public boolean isLineSupported(Line.Info info) {
            return info.matches(OUTPUT);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return new SilentOutput();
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
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    // An output line: write() returns when the sound written so far would have been played.
    static class SilentOutput extends SilentLine implements SourceDataLine {

        private AudioFormat format;
        private int bufferSize;
        private boolean running;
        private long framesWritten;
        private long startFrame;
        private long startTime;

        SilentOutput() {
            super(OUTPUT);
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            startTime = System.currentTimeMillis();
            open();
        }

        /**
         * Unlike a real SourceDataLine, this does not throw when len is not a whole number of
         * frames: the leftover bytes are dropped from the count. It also paces the same way when
         * the line is stopped.
         */
        public synchronized int write(byte[] b, int off, int len) {
            framesWritten += len / format.getFrameSize();
            long due = startTime + (long) ((framesWritten - startFrame) * 1000L / format.getFrameRate());
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }

        /**
         * Returns at once, where a real line blocks until its queued data has played; here write()
         * has already done that waiting.
         */
        public void drain() {
        }

        public void flush() {
        }

        public synchronized void start() {
            running = true;
            startFrame = framesWritten;
            startTime = System.currentTimeMillis();
        }

        public void stop() {
            running = false;
        }

        public void close() {
            running = false;
            super.close();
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

        /**
         * Always reports a full free buffer, where a real line reports how many bytes it can take
         * without blocking.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) framesWritten;
        }

        public long getLongFramePosition() {
            return framesWritten;
        }

        public long getMicrosecondPosition() {
            return (long) (framesWritten * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    // What a mixer and its lines share: an info, open or closed, and no controls.
    static class SilentLine implements Line {

        private final Line.Info info;
        private boolean open;

        SilentLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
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

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are ignored, so no OPEN, START, STOP or CLOSE events are ever sent, as a real
         * line would send them.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}
