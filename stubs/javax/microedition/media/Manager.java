/*
 * Stand-in for the phone's media system (a device), with only what SoundManager calls. It lists
 * the types Java Sound reads and hands out StandInPlayer, which plays nothing aloud.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi", "audio/wav" };
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = stream.read(buf)) != -1;)
			out.write(buf, 0, n);
		return new StandInPlayer(out.toByteArray(), type);
	}
}
