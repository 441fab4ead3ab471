package TeddyFactory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameHost;

/**
 * The full-screen canvas. Paints the host and queues key presses and releases, which the frame
 * loop hands to the host one a frame, so a tap's press is handled before its release.
 */
public class TeddyFactoryCanvas extends Canvas {
	public static GameHost host;
	public static int screenWidth;
	public static int screenHeight;
	private final int[] keys = new int[64];
	private int keyCount;

	public TeddyFactoryCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected synchronized void paint(Graphics graphics) {
		host.render(graphics);
	}

	protected void keyPressed(int keyCode) {
		queueKey(keyCode, 1);
	}

	protected void keyReleased(int keyCode) {
		queueKey(keyCode, 0);
	}

	protected synchronized void hideNotify() {
		host.pauseGame();
	}

	protected synchronized void showNotify() {
		host.restartGame();
	}

	private synchronized void queueKey(int keyCode, int pressed) {
		if (this.keyCount < this.keys.length) {
			this.keys[this.keyCount++] = keyCode;
			this.keys[this.keyCount++] = pressed;
		}
	}

	/**
	 * Hands the oldest queued key to the host. Arrows become 256 up, 1024 down, 64 left and 4096
	 * right with their axis values, FIRE 512, the soft keys 2097152 and 4194304, key 5 the second
	 * select key 65536; any other key passes its own code.
	 */
	final synchronized void dispatchKey() {
		if (this.keyCount == 0) {
			return;
		}
		int keyCode = this.keys[0];
		boolean pressed = this.keys[1] == 1;
		this.keyCount -= 2;
		System.arraycopy(this.keys, 2, this.keys, 0, this.keyCount);
		int vertical = 0;
		int horizontal = 0;
		int code = keyCode;
		if (keyCode == -6) {
			code = 2097152;
		} else if (keyCode == -7) {
			code = 4194304;
		} else if (keyCode == KEY_NUM5) {
			code = 65536;
		} else if (keyCode < 0) {
			switch (getGameAction(keyCode)) {
			case UP:
				code = 256;
				vertical = -1;
				break;
			case DOWN:
				code = 1024;
				vertical = 1;
				break;
			case LEFT:
				code = 64;
				horizontal = -1;
				break;
			case RIGHT:
				code = 4096;
				horizontal = 1;
				break;
			case FIRE:
				code = 512;
				break;
			default:
				break;
			}
		}
		host.handleDirectionKey(code, pressed, vertical, horizontal);
	}
}
