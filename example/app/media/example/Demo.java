/*
 * Loads a sprite and two sounds once, shows a canvas that paints a white screen with a looping
 * sequence, a mirrored module and a centred frame, and has a timer ask for a repaint every 50 ms.
 * Fire plays the MIDI sound, any other key stops all sounds, and destroyApp cancels the timer.
 */
package app.media.example;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.media.ResourceManager;
import app.media.SoundManager;
import app.media.Sprite;

/**
 * Example MIDlet: draws demo.spr's sequence 0, module 1 mirrored and a centred frame; plays
 * demo.wav at start, demo.mid on the fire key, and stops all sounds on any other key.
 */
public class Demo extends MIDlet {
	private final Timer timer = new Timer();

	protected void startApp() {
		try {
			final Sprite sprite = new Sprite(ResourceManager.getInstance().loadBytes("/demo.spr"), 0);
			final long start = System.currentTimeMillis();
			final SoundManager sounds = SoundManager.getInstance();
			final byte wav = sounds.load("/demo.wav");
			final byte midi = sounds.load("/demo.mid");
			final Canvas canvas = new Canvas() {
				protected void paint(Graphics g) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, getWidth(), getHeight());
					// Time is milliseconds since startApp, so the sequence follows the clock, not
					// the paint count; true makes it start over once it ends.
					sprite.drawSequence(g, 0, System.currentTimeMillis() - start, 20, 20, true);
					sprite.drawModule(g, 1, getWidth() - 20, 20, 2);
					sprite.drawFrameAligned(g, 0, getWidth() / 2, getHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
				}

				protected void keyPressed(int keyCode) {
					if (getGameAction(keyCode) == FIRE)
						SoundManager.play(midi);
					else
						sounds.stopAll();
				}
			};
			Display.getDisplay(this).setCurrent(canvas);
			SoundManager.play(wav);
			// Delay 0, period 50: repaint only queues a paint, which the display runs later rather
			// than inside this timer thread.
			timer.schedule(new TimerTask() {
				public void run() {
					canvas.repaint();
				}
			}, 0, 50);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		timer.cancel();
	}
}
