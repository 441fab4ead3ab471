package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The tiled menu backdrop, drawn by MIDP's TiledLayer. Its tiles are the frames of one image;
 * tile 1 is the first frame, 0 an empty cell.
 */
public final class TileLayer extends TiledLayer {
	public TileLayer(int columns, int rows, int imageId) {
		super(columns, rows, TextRenderer.getImage(imageId), TextRenderer.getImageWidth(imageId) / Assets.tableData[imageId], TextRenderer.getImageHeight(imageId));
	}

	public void setTile(int column, int row, int tile) {
		setCell(column, row, tile);
	}

	public void draw(Graphics graphics) {
		paint(graphics);
	}
}
