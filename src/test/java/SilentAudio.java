/*
 * Registers a Java Sound mixer provider that offers a single mixer. That mixer hands out output
 * lines that take audio and play nothing. The mixer is itself a SilentLine, so it gets open, close
 * and control handling from the line class. Each line counts the frames written to it and sleeps
 * for as long as they would take to play. That keeps a writer such as a synthesizer at real-time
 * pace, and the position queries are all derived from that count.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for test machines that have none: a Java Sound mixer whose one
 * output line takes the synthesizer's samples at the pace of its format and drops them. Without
 * it the MIDI synthesizer cannot open, and MMAPI has no player to start. Registered for the tests
 * only, in src/test/resources/META-INF/services.
 */
public class SilentAudio extends MixerProvider {
  /**
   * The anonymous subclass is needed because Mixer.Info's constructor is protected.
   */
  static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "drops all sound", "1") {};
  static final Mixer MIXER = new SilentMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    // A null info asks for the default mixer. Any other mixer's info is refused, as the
    // MixerProvider contract expects.
    if (info != null && info != INFO) {
      throw new IllegalArgumentException();
    }
    return MIXER;
  }

  static class SilentMixer extends SilentLine implements Mixer {
    /**
     * 44,100 Hz, 16-bit, stereo, signed, little-endian: 4-byte frames.
     */
    private final DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {lineInfo};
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
      // True when the request is for SourceDataLine or a supertype such as DataLine or Line. A
      // request for a target line is refused.
      return info.getLineClass().isAssignableFrom(SourceDataLine.class);
    }

    public Line getLine(Line.Info info) {
      // Returns a new, untracked line on each call, whatever the info, so getSourceLines stays
      // empty.
      return new SilentLine();
    }

    public int getMaxLines(Line.Info info) {
      // NOT_SPECIFIED means there is no limit on the number of lines.
      return AudioSystem.NOT_SPECIFIED;
    }

    public Line[] getSourceLines() {
      return new Line[0];
    }

    public Line[] getTargetLines() {
      return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException();
    }

    public void unsynchronize(Line[] lines) {}

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }
  }

  /** An output line that counts the frames written and sleeps as long as they would play. */
  static class SilentLine implements SourceDataLine {
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private boolean open, running;
    /**
     * The running total of frames written; neither flush nor close resets it.
     */
    private long frames;

    public void open(AudioFormat format, int bufferSize) {
      open(format);
    }

    public void open(AudioFormat format) {
      this.format = format;
      open = true;
    }

    public void open() {
      open = true;
    }

    public int write(byte[] b, int off, int len) {
      // Worked: 17,640 bytes at 4 bytes a frame is 4,410 frames, and 4,410 x 1000 / 44,100 gives a
      // 100 ms sleep. Trailing bytes that do not fill a frame are returned as written but not
      // counted.
      int n = len / format.getFrameSize();
      frames += n;
      try {
        Thread.sleep((long) (n * 1000 / format.getFrameRate()));
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set and still reports the bytes as written.
        Thread.currentThread().interrupt();
      }
      return len;
    }

    public void drain() {}

    public void flush() {}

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
      // A tenth of a second of audio: 44,100 x 4 / 10 = 17,640 bytes.
      return (int) format.getFrameRate() * format.getFrameSize() / 10;
    }

    public int available() {
      // Always reports the whole buffer as free, so a writer never waits on it; write's sleep
      // alone sets the pace.
      return getBufferSize();
    }

    public int getFramePosition() {
      return (int) frames;
    }

    public long getLongFramePosition() {
      return frames;
    }

    public long getMicrosecondPosition() {
      // For example, 44,100 frames gives 1,000,000 µs.
      return (long) (frames * 1000000L / format.getFrameRate());
    }

    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
      return new DataLine.Info(SourceDataLine.class, format);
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
      // There are no controls, so every lookup throws, as Line does for a control it does not
      // support.
      throw new IllegalArgumentException();
    }

    public void addLineListener(LineListener listener) {}

    public void removeLineListener(LineListener listener) {}
  }
}
