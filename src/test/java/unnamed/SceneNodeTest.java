/*
 * Draws small scene trees with Phone.draw onto a 240 by 320 image and checks layout by the colour
 * of single pixels. The cases cover spacers in a line, centring and anchors in a group, text
 * wrapping and centring, a clamped scroll area with its arrows, and text input editing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import TeddyFactory.Phone;

public class SceneNodeTest {
	private static final int RED = 0xff0000;
	private static final int BLUE = 0x0000ff;
	private static final int TEXT = 16508170;

	/**
	 * Starting once sets the canvas that Phone.draw synchronizes on; with a null canvas the
	 * synchronized block throws NullPointerException.
	 */
	@BeforeClass
	public static void start() {
		Phone.startToTitle(Phone.RIGHT_SOFT);
	}

	@Test
	public void lineSharesFreeSpaceAmongItsSpacersAndCentresAcross() {
		SceneNode root = SceneNode.addBox(null, 3);
		// Two 20 by 10 rectangles and two empty children, the spacers, across 240 pixels: red at x
		// 0 to 19, blue at 120 to 139, both on rows 155 to 164 around row 160.
		SceneNode line = SceneNode.addLine(root, true);
		SceneNode.addRect(line, 20, 10, RED);
		SceneNode.addChild(line);
		SceneNode.addRect(line, 20, 10, BLUE);
		SceneNode.addChild(line);
		Image image = Phone.draw(root);
		assertEquals(RED, Phone.pixel(image, 0, 160));
		assertEquals(RED, Phone.pixel(image, 19, 155));
		assertFalse(Phone.pixel(image, 19, 154) == RED);
		assertFalse(Phone.pixel(image, 20, 160) == RED);
		// 200 free pixels, 100 for each spacer.
		assertEquals(BLUE, Phone.pixel(image, 120, 160));
		assertFalse(Phone.pixel(image, 119, 160) == BLUE);
		assertFalse(Phone.pixel(image, 140, 160) == BLUE);
	}

	@Test
	public void groupWithoutSpacersCentresItsChildrenAndKeepsAnchors() {
		SceneNode root = SceneNode.addBox(null, 3);
		// The group stacks its rectangles in the middle: red on x 110 to 129, rows 150 to 159;
		// blue on rows 160 to 169, moved by anchor 4 to the left edge.
		SceneNode group = SceneNode.addGroup(root, true);
		SceneNode.addRect(group, 20, 10, RED);
		SceneNode.addRect(group, 20, 10, BLUE).setAnchor(4);
		Image image = Phone.draw(root);
		assertEquals(RED, Phone.pixel(image, 110, 150));
		assertFalse(Phone.pixel(image, 110, 149) == RED);
		assertEquals(BLUE, Phone.pixel(image, 0, 169));
		assertFalse(Phone.pixel(image, 0, 170) == BLUE);
	}

	@Test
	public void wrappedTextBreaksToItsWidthAndCentredTextMovesToTheMiddle() {
		SceneNode root = SceneNode.addBox(null, 3);
		// Flag 256 wraps the words to the 120 pixel width of the rectangle.
		SceneNode.addString(SceneNode.addRect(root, 120, 200, BLUE), "aaaa bbbb cccc dddd eeee ffff", 256);
		Image wrapped = Phone.draw(root);
		// Two lines, 21 pixels apart.
		assertTrue(lastTextRow(wrapped) - firstTextRow(wrapped) > 21);

		root = SceneNode.addBox(null, 3);
		SceneNode.addString(root, "abababab\nab", 0);
		Image plain = Phone.draw(root);
		root = SceneNode.addBox(null, 3);
		// Flag 16 centres each line, flag 0 does not.
		SceneNode.addString(root, "abababab\nab", 16);
		Image centred = Phone.draw(root);
		// The short last line moves by half the difference of the widths, 38 and 8.
		assertEquals(firstTextColumnIn(plain, lastTextRow(plain)) + 15, firstTextColumnIn(centred, lastTextRow(centred)), 1);
	}

	@Test
	public void scrollAreaStopsAtBothEndsAndShowsArrowsOnlyWhereItCanGo() {
		SceneNode root = SceneNode.addBox(null, 3);
		// A 100 by 50 window, x 70 to 169 and rows 135 to 184, over 200 pixels of content, red
		// above blue.
		SceneNode area = SceneNode.addScrollArea(SceneNode.addRect(root, 100, 50, 0), true);
		SceneNode content = SceneNode.addGroup(area, true);
		SceneNode.addRect(content, 100, 100, RED);
		SceneNode.addRect(content, 100, 100, BLUE);
		// Two sprites of image 22; setArrows takes the down arrow first.
		Sprite down = SceneNode.addImage(root, 22).getSprite();
		Sprite up = SceneNode.addImage(root, 22).getSprite();
		area.setArrows(down, up);
		Image image = Phone.draw(root);
		assertEquals(RED, Phone.pixel(image, 120, 140));
		assertTrue(down.isVisible());
		assertFalse(up.isVisible());

		// Scrolling up past the top clamps there, so red stays and the up arrow stays hidden.
		area.scroll(0, -10);
		assertEquals(RED, Phone.pixel(Phone.draw(root), 120, 140));
		assertFalse(up.isVisible());

		// A scroll of 1000 clamps to the bottom, putting blue's last row on the area's last row,
		// 184.
		area.scroll(0, 1000);
		image = Phone.draw(root);
		assertEquals(BLUE, Phone.pixel(image, 120, 184));
		// Nothing is drawn past the area.
		assertFalse(Phone.pixel(image, 120, 186) == BLUE);
		assertTrue(up.isVisible());
		assertFalse(down.isVisible());
	}

	@Test
	public void textInputEditsUpToItsMaximumLength() {
		// Maximum length 3. As asserted: two 4096 presses then 'x' and 'y' leave "ABy"; 256 turns
		// the last character into 'A'; 64 and 1024 turn 'B' into 'A'; two more 64 and 1024 turn
		// the first 'A' into a space.
		SceneNode input = SceneNode.addTextInput(null, 1, "AB", 3, 0);
		input.handleKey(4096);
		input.handleKey(4096);
		input.handleKey('x');
		input.handleKey('y');
		assertEquals("ABy", input.getInput());
		input.handleKey(256);
		assertEquals("ABA", input.getInput());
		input.handleKey(64);
		input.handleKey(1024);
		assertEquals("AAA", input.getInput());
		input.handleKey(64);
		input.handleKey(64);
		input.handleKey(1024);
		assertEquals(" AA", input.getInput());
	}

	/**
	 * Needs at least one text pixel; otherwise y runs off the image and getRGB is asked for a row
	 * outside it.
	 */
	private static int firstTextRow(Image image) {
		int y = 0;
		while (firstTextColumnIn(image, y) < 0) {
			++y;
		}
		return y;
	}

	private static int lastTextRow(Image image) {
		int y = 319;
		while (firstTextColumnIn(image, y) < 0) {
			--y;
		}
		return y;
	}

	/**
	 * Returns the leftmost x on row y in the text colour, or -1.
	 */
	private static int firstTextColumnIn(Image image, int y) {
		for (int x = 0; x < 240; ++x) {
			if (Phone.pixel(image, x, y) == TEXT) {
				return x;
			}
		}
		return -1;
	}
}
