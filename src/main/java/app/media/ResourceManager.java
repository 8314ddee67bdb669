/*
 * A lazily created singleton whose loadBytes copies a classpath resource into one byte array.
 */
package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton that reads the application's resources, such as sounds and sprites, whole.
 */
public final class ResourceManager {
	private static ResourceManager instance;
	
	public static ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();
		return instance;
	}
	
	private ResourceManager() {
	}
	
	/**
	 * Returns every byte of the named resource, such as "/demo.wav", or throws IOException when
	 * there is none.
	 */
	public final byte[] loadBytes(String name) throws IOException {
		// A name starting with '/' is absolute on the classpath; others resolve against this
		// class's package.
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte []buf = new byte[1024];
			int n;
			// read may return fewer than 1024 bytes, so only n are copied; -1 marks the end.
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
