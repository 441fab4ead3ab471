package TeddyFactory;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.Game;
import unnamed.HudState;
import unnamed.ResourceLoader;
import unnamed.SceneNode;
import unnamed.ScreenState;

/**
 * Runs the game in MicroEmulator's headless mode, once a JVM as on a phone, and plays it as a
 * player does: keys through the canvas, waiting on what the screen shows.
 */
public final class Phone {
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	private static ScreenState menu;
	private static TeddyFactoryCanvas canvas;

	/**
	 * Starts the MIDlet and answers the music prompt with a soft key.
	 */
	public static ScreenState startToTitle(int answer) {
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "TeddyFactory.TeddyFactoryMain"});
		waitFor("the music prompt", () -> TeddyFactoryCanvas.host instanceof ScreenState && ((ScreenState) TeddyFactoryCanvas.host).loadStage == 3);
		menu = (ScreenState) TeddyFactoryCanvas.host;
		keys(answer);
		waitScreen(2);
		return menu;
	}

	/**
	 * From the title: play, the saved game, continue; through the story text the first time, to
	 * the level.
	 */
	public static HudState continueToLevel() {
		keys(FIRE);
		waitScreen(9);
		keys(FIRE);
		waitScreen(5);
		keys(RIGHT, FIRE);
		waitFor("the level", () -> TeddyFactoryCanvas.host instanceof HudState);
		return Game.hud;
	}

	/**
	 * Presses and releases each key; the frame loop takes them in order.
	 */
	public static void keys(int... keyCodes) {
		for (int keyCode : keyCodes) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
	}

	/**
	 * The system hides the canvas, as a call coming in does.
	 */
	public static void hide() {
		canvas.hideNotify();
	}

	/**
	 * Waits until the menus show the screen of this state, built and taking keys, and draws it.
	 */
	public static Image waitScreen(int state) {
		waitFor("screen " + state, () -> TeddyFactoryCanvas.host == menu && ScreenState.state == state && !menu.entering);
		return render();
	}

	/**
	 * Checks the condition between two frames, every 10 ms, for up to 40 seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 40000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what + ", in state " + ScreenState.state);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException interrupted) {
				fail("interrupted");
			}
		}
	}

	private static boolean holds(BooleanSupplier condition) {
		if (canvas == null) {
			if (ResourceLoader.midlet == null || !(Display.getDisplay(ResourceLoader.midlet).getCurrent() instanceof TeddyFactoryCanvas)) {
				return false;
			}
			canvas = (TeddyFactoryCanvas) Display.getDisplay(ResourceLoader.midlet).getCurrent();
		}
		synchronized (canvas) {
			return condition.getAsBoolean();
		}
	}

	/**
	 * Draws the screen as the canvas does.
	 */
	public static Image render() {
		Image image = Image.createImage(240, 320);
		synchronized (canvas) {
			TeddyFactoryCanvas.host.render(image.getGraphics());
		}
		return image;
	}

	/**
	 * Draws a scene tree as a root, between two frames.
	 */
	public static Image draw(SceneNode root) {
		Image image = Image.createImage(240, 320);
		synchronized (canvas) {
			root.draw(image.getGraphics());
		}
		return image;
	}

	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
