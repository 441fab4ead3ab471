package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from TextRenderer's cache cut into the frames that Assets.tableData gives it, drawn
 * by MIDP's game Sprite.
 */
public class Sprite extends javax.microedition.lcdui.game.Sprite {
	public Sprite(int imageId) {
		this(TextRenderer.getImage(imageId), Assets.tableData[imageId]);
	}

	private Sprite(Image image, int frames) {
		super(image, image.getWidth() / frames, image.getHeight());
	}

	public void draw(Graphics graphics) {
		paint(graphics);
	}
}
