package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the canvas and the frame loop call on the host that has the screen: the menus
 * (ScreenState) or the level (HudState).
 */
public interface GameHost {
	void updateState();

	void render(Graphics graphics);

	void handleDirectionKey(int keyCode, boolean pressed, int vertical, int horizontal);

	void pauseGame();

	void restartGame();
}
