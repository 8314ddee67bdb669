/*
 * Checks that loadBytes returns the file's exact bytes and throws IOException for an absent
 * resource.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResourceManagerTest {
	@Test
	public void loadBytesReadsTheWholeResource() throws Exception {
		// The path resolves against the working directory, which must be the project root.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/demo.wav")),
				ResourceManager.getInstance().loadBytes("/demo.wav"));
	}

	@Test(expected = IOException.class)
	public void missingResourceThrows() throws Exception {
		ResourceManager.getInstance().loadBytes("/none.wav");
	}
}
