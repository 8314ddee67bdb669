/*
 * Stand-in for the phone's media system (a device), with only what SoundManager calls. It lists
 * the types Java Sound reads and hands out StandInPlayer, which plays nothing aloud.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {
	/**
	 * Ignores the protocol; JSR 135's Manager answers per protocol.
	 */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi", "audio/wav" };
	}

	public static Player createPlayer(InputStream stream, String type) {
		return new StandInPlayer(stream, type);
	}
}
