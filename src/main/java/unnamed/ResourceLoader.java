package unnamed;

import TeddyFactory.TeddyFactoryMain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources by number, in one id space, each the file /res/id: images 12..75 (PNG), 77 the image
 * sizes, 78 the font data, 79 the text bank, 81 the frame table, 82 the position tables, 83 + n
 * sound n.
 */
public final class ResourceLoader {
	public static final int FONT_DATA = 78;
	public static final int TEXT_BANK = 79;
	public static final int SOUNDS = 83;
	public static TeddyFactoryMain midlet;
	private static String[] texts;

	public static DataInputStream openStream(int resourceId) throws IOException {
		InputStream stream = ResourceLoader.class.getResourceAsStream("/res/" + resourceId);
		if (stream == null) {
			throw new IOException("no resource " + resourceId);
		}
		return new DataInputStream(stream);
	}

	public static byte[] loadResource(int resourceId) throws IOException {
		DataInputStream stream = openStream(resourceId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = stream.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		stream.close();
		return bytes.toByteArray();
	}

	/**
	 * Returns null for an absent image.
	 */
	public static Image loadImage(int imageId) {
		try {
			return Image.createImage("/res/" + imageId);
		} catch (IOException absent) {
			return null;
		}
	}

	/**
	 * Reads a text bank: one UTF-8 line a text, line n holding text n; "\n" in a line is a line
	 * break of the text.
	 */
	public static void loadTexts(int bank) {
		String all;
		try {
			all = new String(loadResource(TEXT_BANK + bank), "UTF-8");
		} catch (IOException error) {
			throw new RuntimeException(error.toString());
		}
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int index = 0; index < all.length(); ++index) {
			char ch = all.charAt(index);
			if (ch == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (ch == '\\' && index + 1 < all.length() && all.charAt(index + 1) == 'n') {
				line.append('\n');
				++index;
			} else if (ch != '\r') {
				line.append(ch);
			}
		}
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}

	public static String getText(int textId) {
		return texts[textId];
	}

	public static String getString(int textId) {
		return getText(textId);
	}

	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
