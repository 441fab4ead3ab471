package TeddyFactory;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.TextRenderer;

/**
 * The MIDlet: makes the canvas and the menu state machine, then runs the frame loop, which hands
 * one queued key to the host, updates it and paints it about twenty times a second.
 */
public class TeddyFactoryMain extends MIDlet implements Runnable {
	/** Milliseconds now, read once a frame. */
	public static long currentTime;
	/** Milliseconds since the last frame; 0 while game time is frozen. */
	public static int frameTime;
	/** Freezes game time; currentTime keeps running. */
	public static boolean suspended;
	private TeddyFactoryCanvas canvas;
	private Thread loop;

	protected void startApp() {
		if (this.canvas == null) {
			ResourceLoader.midlet = this;
			this.canvas = new TeddyFactoryCanvas();
			TextRenderer.setHost(new ScreenState(1));
			this.loop = new Thread(this);
			this.loop.start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.loop = null;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (this.loop != null) {
			currentTime = System.currentTimeMillis();
			frameTime = suspended ? 0 : (int) (currentTime - last);
			last = currentTime;
			synchronized (this.canvas) {
				this.canvas.dispatchKey();
				TeddyFactoryCanvas.host.updateState();
			}
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			try {
				Thread.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - currentTime)));
			} catch (InterruptedException ignored) {
			}
		}
	}
}
