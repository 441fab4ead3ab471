package unnamed;

import TeddyFactory.TeddyFactoryMain;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu scene tree, laid out in the 240x320 screen each time a root is drawn. A group stacks
 * its children top to bottom, a line left to right; a box, a rect, a scroll area and an empty
 * child hold theirs on top of each other. A node that fills takes its whole cell; any other keeps
 * its natural size at its anchor (MIDP Graphics anchors, centred by default) in its cell, but
 * groups and lines stretch across a group or line. Along a group or line, the free space goes to
 * the children that grow: empty children and boxes that fill, and filling groups and lines that
 * hold a child that grows that way. Where none grows, the children are centred.
 */
public final class SceneNode {
	private static final int GROUP = 0;
	private static final int LINE = 1;
	private static final int BOX = 2;
	private static final int RECT = 3;
	private static final int TEXT = 4;
	private static final int IMAGE = 5;
	private static final int SCROLL = 6;
	private static final int INPUT = 7;
	private static final int CHILD = 8;
	/** What up and down step through at the name input's cursor. */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	private static final int[] measured = new int[2];

	public String text;
	private final int kind;
	private final Vector children = new Vector();
	private final boolean fillWidth;
	private final boolean fillHeight;
	private int flags;
	private int font;
	private String shownText;
	private Sprite sprite;
	private int color;
	private int rectWidth;
	private int rectHeight;
	private int naturalWidth;
	private int naturalHeight;
	private int x;
	private int y;
	private int width;
	private int height;
	private int minWidth;
	private int spacing;
	private int anchor = Graphics.HCENTER | Graphics.VCENTER;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	private int blinkPeriod;
	private int scrollY;
	private int contentHeight;
	private Sprite downArrow;
	private Sprite upArrow;
	private int maxLength;
	private int cursor;
	private int cursorColor;
	private int cursorPeriod = 1;
	private boolean cursorOn;

	private SceneNode(SceneNode parent, int kind, boolean fillWidth, boolean fillHeight) {
		this.kind = kind;
		this.fillWidth = fillWidth;
		this.fillHeight = fillHeight;
		if (parent != null) {
			parent.children.addElement(this);
		}
	}

	public static SceneNode addGroup(SceneNode parent, boolean fill) {
		return addContainer(parent, GROUP, fill);
	}

	public static SceneNode addLine(SceneNode parent, boolean fill) {
		return addContainer(parent, LINE, fill);
	}

	/**
	 * A group, line or scroll area also stretches across the group or line it stands in.
	 */
	private static SceneNode addContainer(SceneNode parent, int kind, boolean fill) {
		int parentKind = parent != null ? parent.kind : BOX;
		return new SceneNode(parent, kind, fill || parentKind == GROUP, fill || parentKind == LINE);
	}

	/**
	 * Mode 1 fills the width, 2 the height, 3 both.
	 */
	public static SceneNode addBox(SceneNode parent, int mode) {
		return new SceneNode(parent, BOX, (mode & 1) != 0, (mode & 2) != 0);
	}

	public static SceneNode addChild(SceneNode parent) {
		return new SceneNode(parent, CHILD, true, true);
	}

	/**
	 * Flag 16 centres the text in its node, 256 wraps it to the node's width.
	 */
	public static SceneNode addText(SceneNode parent, int textId, int flags) {
		return addString(parent, ResourceLoader.getText(textId), flags);
	}

	public static SceneNode addString(SceneNode parent, String text, int flags) {
		SceneNode node = new SceneNode(parent, TEXT, false, false);
		node.text = text;
		node.flags = flags;
		return node;
	}

	public static SceneNode addImage(SceneNode parent, int imageId) {
		SceneNode node = new SceneNode(parent, IMAGE, false, false);
		node.sprite = new Sprite(imageId);
		return node;
	}

	public static SceneNode addRect(SceneNode parent, int width, int height, int rgb) {
		SceneNode node = new SceneNode(parent, RECT, false, false);
		node.setSize(width, height);
		node.color = rgb;
		return node;
	}

	public static SceneNode addScrollArea(SceneNode parent, boolean fill) {
		return addContainer(parent, SCROLL, fill);
	}

	public static SceneNode addTextInput(SceneNode parent, int font, String text, int maxLength, int flags) {
		SceneNode node = new SceneNode(parent, INPUT, false, false);
		node.font = font;
		node.text = text;
		node.maxLength = maxLength;
		node.flags = flags;
		return node;
	}

	public final SceneNode getChild(int index) {
		return index < this.children.size() ? (SceneNode) this.children.elementAt(index) : null;
	}

	public final void setContent(int textId) {
		this.text = ResourceLoader.getText(textId);
	}

	/**
	 * Shows an image node's picture only while selected: the marker of a menu button.
	 */
	public final void setSelected(boolean selected) {
		this.sprite.setVisible(selected);
	}

	public final void setFont(int font) {
		this.font = font;
	}

	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	/**
	 * The node is at least this wide.
	 */
	public final void setWidth(int width) {
		this.minWidth = width;
	}

	/**
	 * Keeps offset pixels free on the node's left.
	 */
	public final void setOffset(int offset) {
		this.marginLeft = offset;
	}

	public final void setMargins(int left, int top, int right, int bottom) {
		this.marginLeft = left;
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;
	}

	public final void setSize(int width, int height) {
		this.rectWidth = width;
		this.rectHeight = height;
	}

	public final Sprite getSprite() {
		return this.sprite;
	}

	/**
	 * The text shows and hides in turn, each for period hundredths of a second.
	 */
	public final void setBlink(int period) {
		this.blinkPeriod = period;
	}

	/**
	 * A scroll area shows each arrow only while it can scroll that way.
	 */
	public final void setArrows(Sprite down, Sprite up) {
		this.downArrow = down;
		this.upArrow = up;
	}

	/**
	 * Scrolls the content up by dy, within its ends; the area scrolls vertically only.
	 */
	public final void scroll(int dx, int dy) {
		this.scrollY += dy;
		clampScroll();
	}

	public final void setCursorBlink(int rgb, int period) {
		this.cursorColor = rgb;
		this.cursorPeriod = period;
	}

	/**
	 * The name input: 0 blinks the cursor, left and right (64, 4096) move it, up and down (256,
	 * 1024) step the character at it through LETTERS, a character's code types it there.
	 */
	public final void handleKey(int keyCode) {
		int length = this.text.length();
		if (keyCode == 0) {
			this.cursorOn = TeddyFactoryMain.currentTime / this.cursorPeriod % 2 == 0;
		} else if (keyCode == 64) {
			if (this.cursor > 0) {
				--this.cursor;
			}
		} else if (keyCode == 4096) {
			if (this.cursor < length && this.cursor < this.maxLength - 1) {
				++this.cursor;
			}
		} else if (keyCode == 256 || keyCode == 1024) {
			int letter = this.cursor < length ? LETTERS.indexOf(this.text.charAt(this.cursor)) : -1;
			putChar(LETTERS.charAt(TextRenderer.positiveMod(letter + (keyCode == 256 ? 1 : -1), LETTERS.length())));
		} else if (keyCode >= 32 && keyCode < 127) {
			putChar((char) keyCode);
			handleKey(4096);
		}
	}

	public final String getInput() {
		return this.text;
	}

	private void putChar(char ch) {
		StringBuffer buffer = new StringBuffer(this.text);
		if (this.cursor < buffer.length()) {
			buffer.setCharAt(this.cursor, ch);
		} else {
			buffer.append(ch);
		}
		this.text = buffer.toString();
	}

	public final void draw(Graphics graphics) {
		measure(240);
		layout(0, 0, 240, 320);
		TextRenderer.resetClip(graphics, TextRenderer.clipRect);
		paint(graphics);
	}

	/**
	 * Sets the natural size, margins included; wrapped text wraps to maxWidth.
	 */
	private void measure(int maxWidth) {
		int innerWidth = this.kind == RECT ? this.rectWidth : maxWidth - this.marginLeft - this.marginRight;
		this.naturalWidth = 0;
		this.naturalHeight = 0;
		if (this.kind == TEXT || this.kind == INPUT) {
			TextRenderer.selectFont(this.font);
			this.shownText = (this.flags & 256) != 0 ? TextRenderer.wrapText(this.text, innerWidth) : this.text;
			TextRenderer.measureText(this.shownText, measured);
			this.naturalWidth = measured[0];
			this.naturalHeight = Math.max(measured[1], 21);
		} else if (this.kind == IMAGE) {
			this.naturalWidth = this.sprite.getWidth();
			this.naturalHeight = this.sprite.getHeight();
		}
		int count = this.children.size();
		for (int index = 0; index < count; ++index) {
			SceneNode child = getChild(index);
			child.measure(innerWidth);
			int between = index > 0 ? this.spacing : 0;
			if (this.kind == GROUP) {
				this.naturalWidth = Math.max(this.naturalWidth, child.naturalWidth);
				this.naturalHeight += child.naturalHeight + between;
			} else if (this.kind == LINE) {
				this.naturalWidth += child.naturalWidth + between;
				this.naturalHeight = Math.max(this.naturalHeight, child.naturalHeight);
			} else {
				this.naturalWidth = Math.max(this.naturalWidth, child.naturalWidth);
				this.naturalHeight = Math.max(this.naturalHeight, child.naturalHeight);
			}
		}
		if (this.kind == RECT) {
			this.naturalWidth = this.rectWidth;
			this.naturalHeight = this.rectHeight;
		}
		this.naturalWidth = Math.max(this.naturalWidth, this.minWidth) + this.marginLeft + this.marginRight;
		this.naturalHeight += this.marginTop + this.marginBottom;
	}

	private void layout(int cellX, int cellY, int cellWidth, int cellHeight) {
		cellX += this.marginLeft;
		cellY += this.marginTop;
		cellWidth -= this.marginLeft + this.marginRight;
		cellHeight -= this.marginTop + this.marginBottom;
		this.width = this.fillWidth ? cellWidth : this.naturalWidth - this.marginLeft - this.marginRight;
		this.height = this.fillHeight ? cellHeight : this.naturalHeight - this.marginTop - this.marginBottom;
		this.x = cellX + ((this.anchor & Graphics.LEFT) != 0 ? 0 : (this.anchor & Graphics.RIGHT) != 0 ? cellWidth - this.width : (cellWidth - this.width) / 2);
		this.y = cellY + ((this.anchor & Graphics.TOP) != 0 ? 0 : (this.anchor & Graphics.BOTTOM) != 0 ? cellHeight - this.height : (cellHeight - this.height) / 2);
		int count = this.children.size();
		if (this.kind == GROUP || this.kind == LINE) {
			boolean across = this.kind == LINE;
			int free = across ? this.width : this.height;
			int filling = 0;
			for (int index = 0; index < count; ++index) {
				SceneNode child = getChild(index);
				free -= (across ? child.naturalWidth : child.naturalHeight) + (index > 0 ? this.spacing : 0);
				if (child.grows(across)) {
					++filling;
				}
			}
			int position = (across ? this.x : this.y) + (filling == 0 ? free / 2 : 0);
			for (int index = 0; index < count; ++index) {
				SceneNode child = getChild(index);
				int share = filling > 0 && child.grows(across) ? Math.max(free, 0) / filling : 0;
				int size = (across ? child.naturalWidth : child.naturalHeight) + share;
				if (across) {
					child.layout(position, this.y, size, this.height);
				} else {
					child.layout(this.x, position, this.width, size);
				}
				position += size + this.spacing;
			}
		} else {
			this.contentHeight = 0;
			for (int index = 0; index < count; ++index) {
				SceneNode child = getChild(index);
				// A scroll area gives its content the content's own height.
				child.layout(this.x, this.y, this.width, this.kind == SCROLL ? child.naturalHeight : this.height);
				this.contentHeight = Math.max(this.contentHeight, child.naturalHeight);
			}
			if (this.kind == SCROLL) {
				clampScroll();
			}
		}
	}

	private boolean grows(boolean across) {
		if (!(across ? this.fillWidth : this.fillHeight)) {
			return false;
		}
		if (this.kind == CHILD || this.kind == BOX) {
			return true;
		}
		for (int index = 0; index < this.children.size(); ++index) {
			if (getChild(index).grows(across)) {
				return true;
			}
		}
		return false;
	}

	private void clampScroll() {
		int end = Math.max(this.contentHeight - this.height, 0);
		this.scrollY = Math.max(0, Math.min(this.scrollY, end));
		if (this.upArrow != null) {
			this.upArrow.setVisible(this.scrollY > 0);
			this.downArrow.setVisible(this.scrollY < end);
		}
	}

	private void paint(Graphics graphics) {
		if (this.kind == RECT) {
			graphics.setColor(this.color);
			graphics.fillRect(this.x, this.y, this.width, this.height);
		} else if (this.kind == IMAGE) {
			this.sprite.setPosition(this.x, this.y);
			this.sprite.draw(graphics);
		} else if (this.kind == TEXT) {
			if (this.blinkPeriod == 0 || TeddyFactoryMain.currentTime / (this.blinkPeriod * 10) % 2 == 0) {
				TextRenderer.selectFont(this.font);
				TextRenderer.drawTextAligned(graphics, this.shownText, this.x, this.y, this.flags, this.width);
			}
		} else if (this.kind == INPUT) {
			TextRenderer.selectFont(this.font);
			TextRenderer.drawTextAligned(graphics, this.text, this.x, this.y, this.flags, this.width);
			if (this.cursorOn) {
				// The text is drawn in the small system font, lastCharOffset left of x.
				Font drawn = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				int cursorX = this.x - TextRenderer.lastCharOffset + drawn.substringWidth(this.text, 0, this.cursor);
				int cursorWidth = this.cursor < this.text.length() ? drawn.charWidth(this.text.charAt(this.cursor)) : drawn.charWidth('W');
				graphics.setColor(this.cursorColor);
				graphics.fillRect(cursorX, this.y + drawn.getHeight(), cursorWidth, 2);
			}
		}
		if (this.kind == SCROLL) {
			TextRenderer.copyRect(TextRenderer.savedClipRect, TextRenderer.clipRect);
			TextRenderer.setClipRect(graphics, TextRenderer.clipRect, this.x, this.y, this.width, this.height);
			TextRenderer.translateClip(graphics, TextRenderer.clipRect, 0, -this.scrollY);
		}
		int count = this.children.size();
		for (int index = 0; index < count; ++index) {
			getChild(index).paint(graphics);
		}
		if (this.kind == SCROLL) {
			TextRenderer.restoreClip(graphics, TextRenderer.savedClipRect);
			TextRenderer.copyRect(TextRenderer.clipRect, TextRenderer.savedClipRect);
		}
	}
}
