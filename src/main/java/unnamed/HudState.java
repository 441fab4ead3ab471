package unnamed;

import TeddyFactory.TeddyFactoryMain;
import TeddyFactory.TeddyFactoryCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The level the menus hand over to. The level's own play is not in this program: this is a
 * plain stand-in for it, in which FIRE scores a point, the level is cleared at Game.targetScore
 * (each second left adds a point) and lost when its 30 seconds run out. The right soft key
 * pauses it into the menus' pause screen.
 */
public final class HudState implements GameHost {
	public static final int LEVEL_TIME = 30000;
	/** 1 while the level runs, 3 while the pause menu is open, 0 once it is over. */
	public static int currentMode;
	public static String scoreText = "";
	/** Seconds left. */
	public static String timeText = "";
	/** The one ScreenState the MIDlet made: the host when the level started. */
	private final ScreenState menu;
	private int timeLeft;

	public HudState() {
		this.menu = (ScreenState) TeddyFactoryCanvas.host;
		reset();
	}

	/**
	 * Starts the level chosen on the grid, else the next one not yet cleared.
	 */
	public final void reset() {
		Game.selectLevel(Game.chooseLevel ? Game.selectedLevel : Math.min(Game.unlockedLevels + 1, Game.LEVELS));
		Game.currentScore = 0;
		Game.inGame = true;
		++Game.statValues[0];
		this.timeLeft = LEVEL_TIME;
		currentMode = 1;
		update(0L);
	}

	/**
	 * Runs the clock by elapsed milliseconds; frameTime is 0 while the game is suspended.
	 */
	public final void update(long elapsed) {
		this.timeLeft = (int) Math.max(0L, this.timeLeft - elapsed);
		timeText = Integer.toString((this.timeLeft + 999) / 1000);
		scoreText = Integer.toString(Game.currentScore);
	}

	public final void updateState() {
		update(TeddyFactoryMain.frameTime);
		if (this.timeLeft == 0) {
			leave(18);
		}
	}

	public final void render(Graphics graphics) {
		graphics.setColor(0x203040);
		graphics.fillRect(0, 0, 240, 320);
		TextRenderer.resetClip(graphics, TextRenderer.clipRect);
		TextRenderer.selectFont(0);
		// Text 116 at the top sets the text layout the lines below it are drawn in.
		TextRenderer.drawText(graphics, ResourceLoader.getText(116), 20, 20, 0);
		TextRenderer.drawText(graphics, Integer.toString(Game.selectedLevel), 120, 20, 0);
		TextRenderer.drawText(graphics, ResourceLoader.getText(77), 20, 80, 0);
		TextRenderer.drawText(graphics, scoreText, 120, 80, 0);
		TextRenderer.drawText(graphics, ResourceLoader.getText(78), 20, 110, 0);
		TextRenderer.drawText(graphics, Integer.toString(Game.targetScore), 120, 110, 0);
		TextRenderer.drawText(graphics, ResourceLoader.getText(107), 20, 140, 0);
		TextRenderer.drawText(graphics, timeText, 120, 140, 0);
		if (this.timeLeft < 5000) {
			TextRenderer.drawText(graphics, ResourceLoader.getText(117), 20, 200, 0);
		}
	}

	public final void handleDirectionKey(int keyCode, boolean pressed, int vertical, int horizontal) {
		if (!pressed) {
			return;
		}
		if (keyCode == 512 || keyCode == 65536) {
			++Game.currentScore;
			++Game.statValues[4];
			if (Game.currentScore >= Game.targetScore) {
				Game.currentScore += (this.timeLeft + 999) / 1000;
				update(0L);
				leave(Game.chooseLevel ? 17 : 19);
			}
		} else if (keyCode == 4194304) {
			pauseGame();
		}
	}

	/**
	 * Opens the pause menu with game time frozen.
	 */
	public final void pauseGame() {
		currentMode = 3;
		TeddyFactoryMain.suspended = true;
		++Game.statValues[9];
		this.menu.setStartState(23);
		TextRenderer.setHost(this.menu);
	}

	public final void restartGame() {
	}

	public final void resume() {
		currentMode = 1;
		TeddyFactoryMain.suspended = false;
	}

	/**
	 * Quits the level from the pause menu.
	 */
	public final void end() {
		++Game.statValues[3];
		countTime();
	}

	private void leave(int screen) {
		countTime();
		this.menu.setStartState(screen);
		TextRenderer.setHost(this.menu);
	}

	private void countTime() {
		currentMode = 0;
		Game.statValues[8] += (LEVEL_TIME - this.timeLeft) / 1000;
	}
}
