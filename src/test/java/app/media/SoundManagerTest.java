/*
 * Drives the SoundManager singleton through loading, playing, stopping and filling slots, reading
 * its static players array by reflection.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class SoundManagerTest {
	/** SoundManager is a singleton: one test keeps the order of its slots. */
	@Test
	public void loadPlayStopAndFillTheSlots() throws Exception {
		SoundManager sounds = SoundManager.getInstance();
		// Slots are handed out in load order from 0 and persist across calls, since the instance
		// is shared.
		assertEquals(0, sounds.load("/demo.wav"));
		assertEquals(1, sounds.load("/demo.mid"));
		Field field = SoundManager.class.getDeclaredField("players");
		field.setAccessible(true);
		Player[] players = (Player[]) field.get(null);
		for (int slot = 0; slot < 2; slot++)
			assertEquals(40, ((VolumeControl) players[slot].getControl("javax.microedition.media.control.VolumeControl")).getLevel());

		// A null name, the ogg and mp3 types, a missing file and an unreadable one each give -1
		// without taking a slot.
		assertEquals(-1, sounds.load(null));
		assertEquals(-1, sounds.load("/demo.ogg"));
		assertEquals(-1, sounds.load("/demo.mp3"));
		assertEquals(-1, sounds.load("/none.wav"));
		assertEquals(-1, sounds.load("/bad.wav"));
		SoundManager.play(sounds.load(null)); // the -1 of a failed load plays nothing

		SoundManager.play((byte) 0);
		assertEquals(Player.STARTED, players[0].getState());
		SoundManager.play((byte) 1);
		sounds.stopAll();
		for (int slot = 0; slot < 2; slot++)
			assertNotEquals(Player.STARTED, players[slot].getState());

		// Ten more loads take slots 2 to 11, so there are twelve; the thirteenth load gets -1.
		for (int slot = 2; slot < 12; slot++)
			assertEquals(slot, sounds.load("/demo.wav"));
		assertEquals(-1, sounds.load("/demo.wav"));
	}
}
