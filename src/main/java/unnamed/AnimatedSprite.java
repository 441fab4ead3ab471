package unnamed;

import TeddyFactory.TeddyFactoryMain;

import javax.microedition.lcdui.Graphics;

/**
 * A trophy icon: the animation's image holds the trophies side by side, each in the same number
 * of frames; Game.trophyBit (1, 2, 4, 8 or 16) picks the trophy when the icon is made.
 */
public final class AnimatedSprite extends Sprite {
	private final int firstFrame;
	private final int frames;
	private final int frameTime;

	public AnimatedSprite(int animationId) {
		super(Assets.tableData[animationId]);
		this.frames = Assets.tableData[animationId + 1];
		this.frameTime = Assets.tableData[animationId + 2] * 10;
		this.firstFrame = TextRenderer.log2Index(Game.trophyBit << 4) * this.frames;
	}

	public void draw(Graphics graphics) {
		setFrame(this.firstFrame + (int) (TeddyFactoryMain.currentTime / this.frameTime % this.frames));
		paint(graphics);
	}
}
