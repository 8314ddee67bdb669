/*
 * Stand-in for a player of the phone's media system (a device). It reads the sound with Java Sound
 * to learn its duration and counts as STARTED for that long times the loop count; it plays nothing
 * aloud. Members that SoundManager never calls do nothing or give back what the player holds.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class StandInPlayer implements Player, VolumeControl {
	private final InputStream data;
	private final String type;
	private int state = UNREALIZED, loopCount = 1, level = 100;
	private long durationMillis, startedAt;

	StandInPlayer(InputStream data, String type) {
		this.data = data;
		this.type = type;
	}

	public void realize() throws MediaException {
		try {
			if (type.equals("audio/wav")) {
				AudioInputStream in = AudioSystem.getAudioInputStream(data);
				durationMillis = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
			} else {
				durationMillis = MidiSystem.getSequence(data).getMicrosecondLength() / 1000;
			}
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		if (state == UNREALIZED)
			realize();
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		if (state < PREFETCHED)
			prefetch();
		startedAt = System.currentTimeMillis();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED)
			state = PREFETCHED;
	}

	public int getState() {
		if (state == STARTED && System.currentTimeMillis() - startedAt >= durationMillis * loopCount)
			state = PREFETCHED;
		return state;
	}

	public void close() {
		state = CLOSED;
	}

	/**
	 * A count of -1 loops forever in JSR 135, but here it makes getState leave STARTED at once,
	 * and 0 is accepted where JSR 135 throws.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	public Control getControl(String name) {
		return name.equals("javax.microedition.media.control.VolumeControl") ? this : null;
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}

	public int getLevel() {
		return level;
	}

	public Control[] getControls() { return new Control[] { this }; }
	public void deallocate() { }
	public long setMediaTime(long now) { return 0; }
	public long getMediaTime() { return 0; }
	public long getDuration() { return durationMillis * 1000; }
	public String getContentType() { return type; }
	public void addPlayerListener(PlayerListener listener) { }
	public void removePlayerListener(PlayerListener listener) { }
	/**
	 * Ignored, so isMuted stays false; JSR 135's VolumeControl mutes.
	 */
	public void setMute(boolean mute) { }
	public boolean isMuted() { return false; }
}
