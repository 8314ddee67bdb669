/*
 * Draws demo.spr and wide.spr onto white off-screen images under MicroEmulator and reads single
 * pixels to check where frames, modules and sequence entries land and how flipping, anchors,
 * timing and unsigned indices move them; each drawing starts from a fresh image.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {
	static final int BLACK = 0xFF000000, RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
	static Sprite demo, wide;

	@BeforeClass
	public static void setUp() throws Exception {
		// Only the display and font manager are supplied; the other members return null or false,
		// as these tests only draw on images.
		EmulatorContext context = new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return null; }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
		demo = new Sprite(ResourceManager.getInstance().loadBytes("/demo.spr"), 0);
		wide = new Sprite(ResourceManager.getInstance().loadBytes("/wide.spr"), 0);
	}

	/** A white 420x20 image for one drawing. */
	static Image canvas() {
		// 420 wide so wide.spr's 400-pixel module fits with a white column after it.
		Image im = Image.createImage(420, 20);
		Graphics g = im.getGraphics();
		g.setColor(WHITE);
		g.fillRect(0, 0, 420, 20);
		return im;
	}

	static int px(Image im, int x, int y) {
		int[] rgb = new int[1];
		im.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void bothLayoutsLoadTheirSizes() {
		assertEquals(4, demo.getFrameWidth(0));
		assertEquals(3, demo.getFrameHeight(0));
		assertEquals(2, demo.getFrameWidth(1));
		assertEquals(5, demo.getFrameHeight(1));
		assertEquals(8, demo.getModuleWidth(1));
		assertEquals(4, wide.getFrameWidth(0));
		assertEquals(200, wide.getFrameWidth(1));
		assertEquals(5, wide.getFrameHeight(1));
		assertEquals(400, wide.getModuleWidth(1));
	}

	@Test
	public void drawFramePlainAndFlipped() {
		Image im = canvas();
		demo.drawFrame(im.getGraphics(), 0, 10, 10, 0);
		assertEquals(BLACK, px(im, 10, 10));
		// Frame 0 at (10,10) covers x 10..13 and y 10..12: black top-left, red at its last pixel,
		// white just right of it.
		assertEquals(RED, px(im, 13, 12));
		assertEquals(WHITE, px(im, 14, 10));
		im = canvas();
		// Flip 2 mirrors left to right, so the black corner moves from x 10 to x 13.
		demo.drawFrame(im.getGraphics(), 0, 10, 10, 2);
		assertEquals(RED, px(im, 10, 10));
		assertEquals(BLACK, px(im, 13, 10));
		// frame 1 has no flipped image: drawn as it is
		im = canvas();
		demo.drawFrame(im.getGraphics(), 1, 10, 10, 2);
		assertEquals(BLACK, px(im, 10, 10));
		assertEquals(BLUE, px(im, 11, 14));
	}

	@Test
	public void drawFrameAlignedMovesByTheAnchor() {
		Image im = canvas();
		// Centred: x = 10 - 4/2 = 8 and y = 10 - 3/2 = 9 with integer division, so (8,9) is the
		// top-left and (7,9) and (8,8) stay white.
		demo.drawFrameAligned(im.getGraphics(), 0, 10, 10, 0, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(BLACK, px(im, 8, 9));
		assertEquals(WHITE, px(im, 7, 9));
		assertEquals(WHITE, px(im, 8, 8));
		im = canvas();
		// Right and bottom: x = 10 - 4 = 6, y = 10 - 3 = 7, so the last pixel is (9,9).
		demo.drawFrameAligned(im.getGraphics(), 0, 10, 10, 0, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(BLACK, px(im, 6, 7));
		assertEquals(RED, px(im, 9, 9));
		assertEquals(WHITE, px(im, 10, 10));
	}

	@Test
	public void drawModulePlainAndMirrored() {
		Image im = canvas();
		demo.drawModule(im.getGraphics(), 1, 10, 10, 0);
		assertEquals(BLACK, px(im, 10, 10));
		assertEquals(BLACK, px(im, 16, 11));
		assertEquals(BLUE, px(im, 17, 11));
		im = canvas();
		// Mirrored, the 8-wide module lies left of the anchor, covering x 2..9 instead of 10..17.
		demo.drawModule(im.getGraphics(), 1, 10, 10, 2);
		assertEquals(RED, px(im, 6, 10));
		assertEquals(BLACK, px(im, 9, 10));
		assertEquals(BLACK, px(im, 2, 11));
		assertEquals(BLUE, px(im, 3, 11));
	}

	@Test
	public void wideFrameIsDrawnAtItsExtendedOffset() {
		Image im = canvas();
		// Frame 1 is placed at (200,1): 200 wide and 5 high, it covers x 200..399 and y 1..5, so x
		// 400 stays white.
		wide.drawModule(im.getGraphics(), 1, 0, 0, 0);
		assertEquals(BLACK, px(im, 200, 1));
		assertEquals(BLUE, px(im, 399, 5));
		assertEquals(WHITE, px(im, 400, 1));
	}

	@Test
	public void sequenceEntriesEndAndLoop() {
		Graphics g = canvas().getGraphics();
		assertEquals(0, demo.drawSequenceFrame(g, 0, 0, 0, 0, 0, false));
		// Entry 1 is showing by 70 ms and entry 2 by 130; the sequence lasts 200 ms, so at 200 it
		// has ended and gives -1.
		assertEquals(1, demo.drawSequenceFrame(g, 0, 70, 0, 0, 0, false));
		assertEquals(2, demo.drawSequenceFrame(g, 0, 130, 0, 0, 0, false));
		assertEquals(-1, demo.drawSequenceFrame(g, 0, 200, 0, 0, 0, false));
		// Looping, 270 ms lands on entry 1, as 70 does after one 200 ms pass.
		assertEquals(1, demo.drawSequenceFrame(g, 0, 270, 0, 0, 0, true));
		assertFalse(demo.isSequenceEnded(0, 199));
		assertTrue(demo.isSequenceEnded(0, 200));
		// the entry drawn is the sequence's module: module 1 brings frame 1 at (6,1)
		Image im = canvas();
		demo.drawSequenceFrame(im.getGraphics(), 0, 70, 0, 0, 0, false);
		assertEquals(BLUE, px(im, 7, 1));
	}

	@Test
	public void drawSequenceDrawsTheSequenceAskedFor() {
		Image im = canvas();
		demo.drawSequence(im.getGraphics(), 1, 0, 0, 0, false);
		// At time 0 sequence 1 shows module 1, whose blue pixel sits at (7,1) from the origin, as
		// drawModule put it at (17,11) from (10,10).
		assertEquals(BLUE, px(im, 7, 1));
	}

	@Test
	public void plainModuleReachesFramesAbove127() throws Exception {
		// 129 copies of demo.spr's frame 0 (its size at 3, parts and largest payload from 7 on,
		// its payload from 68), and one module placing frame 128 at (0,0)
		byte[] spr = ResourceManager.getInstance().loadBytes("/demo.spr");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(129);
		for (int n = 0; n < 129; n++)
			out.write(spr, 3, 2);
		out.write(spr, 7, 61);
		for (int n = 0; n < 129; n++)
			out.write(spr, 68, 4 + spr[71]);
		// (byte) 128 is -128 as a Java byte, so the frame is found only if the index is read
		// unsigned.
		out.write(new byte[] { 0, 0, 1, 0, 1, (byte) 128, 0, 0, 0, 0 });
		Image im = canvas();
		new Sprite(bytes.toByteArray(), 0).drawModule(im.getGraphics(), 0, 10, 10, 0);
		assertEquals(BLACK, px(im, 10, 10));
		assertEquals(RED, px(im, 13, 12));
	}
}
