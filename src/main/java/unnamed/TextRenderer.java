/*
 * Measures, wraps and draws text, keeps a six-int clip and translation state for a Graphics, and
 * runs a memory-budgeted cache of decoded images, all through static fields and methods. A font is
 * registered in fontTable with storeFont and made current with selectFont. That sets the mode
 * flags and offsets that getCharWidth reads, and textWidth, measureText, wrapText and
 * drawTextAligned all depend on it, so selectFont must run before them. Selecting a bitmap font
 * calls getImage, so initImageCache must already have allocated the cache arrays. Image sizes come
 * from a packed 4-byte-per-image table.
 */
package unnamed;

import TeddyFactory.TeddyFactoryCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static helpers and shared state; the current font, the character buffer and the
 * drawing offsets persist between calls and are shared by every caller.
 */
public final class TextRenderer implements Drawable {
    /**
     * Clip state read by drawTextAligned: index 1 is the top edge and index 3 the height of the
     * area that lines are tested against.
     */
    public static int[] clipRect = new int[6];
    public static int[] savedClipRect = new int[6];
    public static boolean cacheEnabled;
    /**
     * Slot number last passed to selectFont; -1 means none yet, so the first selectFont call
     * always loads its slot.
     */
    public static int currentFontIndex = -1;
    public static boolean bitmapFontMode;
    public static Font systemFont;
    public static int systemFontColor;
    public static int glyphSpacing;
    public static int defaultCharWidth = 3;
    /**
     * Each slot holds three entries. A bitmap font stores an Integer image id, its byte[] data and
     * Integer 0. Any other type value means slot 0 holds a Font and slot 1 an Integer colour.
     */
    public static Object[][] fontTable;
    /**
     * Header bytes used here: 2 is the line height, 3 the glyph spacing, 4 the flag bits, and 5
     * the length of a block skipped before the width table.
     */
    public static byte[] fontData;
    public static int currentFontId;
    public static boolean mapLowercaseFlag;
    public static boolean lowercaseFlag;
    public static boolean uppercaseFlag;
    public static boolean mapUppercaseFlag;
    public static boolean digitFlag;
    public static boolean extraGlyphsFlag;
    /**
     * Table offsets relative to the width table, stored with a bias already subtracted so that
     * adding ch << 1 gives the entry directly (see selectFont).
     */
    public static int upperOffset;
    public static int digitOffset;
    public static int extraGlyphsOffset;
    /**
     * Holds one line while drawTextAligned collects it; at 64 characters the line is flushed
     * early.
     */
    public static char[] charBuffer = new char[64];
    public static int charBufferCount = 0;
    /**
     * Subtracted from x when a buffered line is drawn, so positive values move text left; the
     * value persists across calls unless a later case overwrites it.
     */
    public static int lastCharOffset = 0;
    /**
     * Label-derived layout state, set in drawTextAligned and kept between calls; the value 13 case
     * reads its previous value.
     */
    public static int menuState = 0;
    /**
     * Byte archives addressed by readUnsignedShort with a packed archive-and-offset position.
     */
    public static byte[][] compressedData;
    public static byte[] imageSizes;
    public static Image[] imageCache;
    public static long[] imageLastUsed;
    /**
     * Running total of width * height * 4 for every cached image, checked against the budget in
     * getImage.
     */
    public static int imageMemory;
    public static Random randomSource = new Random(System.currentTimeMillis());

    /**
     * Division rounded toward negative infinity instead of Java's truncation toward zero. For -7 /
     * 2 the quotient is -3; the signs differ and -7 - (-6) = -1 is nonzero, so it becomes -4.
     * Exact quotients such as -6 / 2 stay -3.
     */
    public static int floorDiv(int numerator, int denominator) {
        int quotient = numerator / denominator;
        if (numerator * denominator < 0 && numerator - quotient * denominator != 0) {
            quotient--;
        }
        return quotient;
    }

    /**
     * Remainder in the range [0, denominator) for a positive denominator. For -7 % 3 Java gives
     * -1, and adding 3 gives 2.
     */
    public static int positiveMod(int numerator, int denominator) {
        int remainder;
        if ((remainder = numerator % denominator) < 0) {
            remainder += denominator;
        }
        return remainder;
    }

    /**
     * Raised as an Error, not an Exception, so catch (Exception) blocks in callers do not
     * intercept it.
     */
    private static void fail(String message) {
        throw new Error(message);
    }

    public static void setHost(GameHost newHost) {
        TeddyFactoryCanvas.host = newHost;
    }

    /**
     * Maps powers of two from 16 to 8192 to log2(value) - 4, so 16 gives 0 and 8192 gives 9. Any
     * other value, including 8 or 100, gives -1.
     */
    public static int log2Index(int value) {
        int index;
        switch (value) {
        default:
            index = -1;
            break;
        case 16:
            index = 0;
            break;
        case 32:
            index = 1;
            break;
        case 64:
            index = 2;
            break;
        case 128:
            index = 3;
            break;
        case 256:
            index = 4;
            break;
        case 512:
            index = 5;
            break;
        case 1024:
            index = 6;
            break;
        case 2048:
            index = 7;
            break;
        case 4096:
            index = 8;
            break;
        case 8192:
            index = 9;
        }
        return index;
    }

    /**
     * Copies all six entries: the four clip fields x, y, width, height, then the accumulated x and
     * y translation.
     */
    public static void copyRect(int[] destination, int[] source) {
        destination[0] = source[0];
        destination[1] = source[1];
        destination[2] = source[2];
        destination[3] = source[3];
        destination[4] = source[4];
        destination[5] = source[5];
    }

    /**
     * Undoes the current translation, clips to the full 240 by 320 area, and records that identity
     * state in backup. Apply this before applyClipState or intersectClip so the stored translation
     * matches the Graphics.
     */
    public static void resetClip(Graphics graphics, int[] backup) {
        int dx = -graphics.getTranslateX();
        int dy = -graphics.getTranslateY();
        backup[0] = 0;
        backup[1] = 0;
        backup[2] = 240;
        backup[3] = 320;
        backup[4] = 0;
        backup[5] = 0;
        graphics.translate(dx, dy);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Moves the translation to the absolute one stored in state[4] and state[5] and shifts the
     * backup rectangle by the same delta so it keeps covering the same pixels. It then intersects
     * with state's rectangle, so the result never grows beyond the 240 by 320 area.
     */
    public static void applyClipState(Graphics graphics, int[] backup, int[] state) {
        int dx = state[4] - graphics.getTranslateX();
        int dy = state[5] - graphics.getTranslateY();
        backup[0] -= dx;
        backup[1] -= dy;
        backup[4] += dx;
        backup[5] += dy;
        graphics.translate(dx, dy);
        intersectClip(graphics, backup, state[0], state[1], state[2], state[3]);
    }

    /**
     * Puts back the absolute translation and clip recorded in backup, for example after drawing
     * with a narrower state.
     */
    public static void restoreClip(Graphics graphics, int[] backup) {
        graphics.translate(backup[4] - graphics.getTranslateX(), backup[5] - graphics.getTranslateY());
        graphics.setClip(backup[0], backup[1], backup[2], backup[3]);
    }

    /**
     * Clips the requested rectangle to the 240 by 320 area, expressed in translated coordinates.
     * With a stored translation of (10, 0), that area spans x from -10 to 230, so a request at x =
     * -20, width 50 becomes x = -10, width 40. An empty result is stored as a zero-size rectangle
     * at the area's top-left corner. Backup then matches the Graphics clip.
     */
    public static void intersectClip(Graphics graphics, int[] backup, int x, int y, int width, int height) {
        int minClipX = -backup[4];
        int minClipY = -backup[5];
        int maxClipX = minClipX + 240;
        int maxClipY = minClipY + 320;
        int newX = x > minClipX ? x : minClipX;
        int newY = y > minClipY ? y : minClipY;
        int newWidth = Math.min(x + width, maxClipX) - newX;
        int newHeight = Math.min(y + height, maxClipY) - newY;
        if (newWidth <= 0 || newHeight <= 0) {
            newX = minClipX;
            newY = minClipY;
            newWidth = 0;
            newHeight = 0;
        }
        backup[0] = newX;
        backup[1] = newY;
        backup[2] = newWidth;
        backup[3] = newHeight;
        graphics.setClip(newX, newY, newWidth, newHeight);
    }

    /**
     * Intersects the request with the rectangle already in backup first, then with the 240 by 320
     * area through intersectClip, so repeated calls can only narrow the clip.
     */
    public static void setClipRect(Graphics graphics, int[] backup, int x, int y, int width, int height) {
        int newX = x > backup[0] ? x : backup[0];
        int newY = y > backup[1] ? y : backup[1];
        intersectClip(graphics, backup, newX, newY, Math.min(x + width, backup[0] + backup[2]) - newX, Math.min(y + height, backup[1] + backup[3]) - newY);
    }

    /**
     * Shifts the translation by a relative amount and moves the stored rectangle the opposite way,
     * so the clip still covers the same pixels; the Graphics clip itself is not changed.
     */
    public static void translateClip(Graphics graphics, int[] backup, int dx, int dy) {
        backup[0] -= dx;
        backup[1] -= dy;
        backup[4] += dx;
        backup[5] += dy;
        graphics.translate(dx, dy);
    }

    /**
     * Grows the table to exactly slotIndex + 1 slots when needed, keeping the existing slots at
     * the same positions.
     */
    private static void ensureFontSlot(int slotIndex) {
        if (fontTable == null || fontTable.length <= slotIndex) {
            Object[][] oldTable = fontTable;
            fontTable = new Object[slotIndex + 1][];
            if (oldTable != null) {
                System.arraycopy(oldTable, 0, fontTable, 0, oldTable.length);
            }
        }
    }

    /**
     * Fills a slot only once; later calls for an occupied slot change nothing. If loading the
     * resource throws, slot[1] stays null. Slots made here always get type 0, so selectFont treats
     * them as bitmap fonts.
     */
    public static void storeFont(int fontResourceId, int resourceIndex, int slotIndex) {
        ensureFontSlot(slotIndex);
        if (fontTable[slotIndex] == null) {
            Object[] slot;
            (slot = fontTable[slotIndex] = new Object[3])[0] = new Integer(fontResourceId);
            System.out.println(new StringBuffer().append("font0:").append(slot[0]).toString());
            try {
                slot[1] = ResourceLoader.loadResource(resourceIndex);
                System.out.println(new StringBuffer().append("font1:").append(slot[1]).toString());
            }
            catch (Exception ex) {
            }
            slot[2] = new Integer(0);
            System.out.println(new StringBuffer().append("font2:").append(slot[2]).toString());
        }
    }

    /**
     * Repeated calls with the current slot return at once, so the flags and offsets below are
     * recomputed only on a change of font.
     */
    public static void selectFont(int slotIndex) {
        if (currentFontIndex != slotIndex) {
            currentFontIndex = slotIndex;
            Object[] slot;
            bitmapFontMode = (Integer)(slot = fontTable[slotIndex])[2] == 0;
            if (bitmapFontMode) {
                fontData = (byte[])slot[1];
                currentFontId = (Integer)slot[0];
                // Loads or refreshes the glyph image in the image cache as soon as the font
                // becomes current.
                getImage(currentFontId);
                glyphSpacing = fontData[3];
                byte fontFlags = fontData[4];
                mapLowercaseFlag = (fontFlags & 1) != 0;
                lowercaseFlag = (fontFlags & 2) != 0;
                uppercaseFlag = (fontFlags & 32) != 0;
                mapUppercaseFlag = (fontFlags & 16) != 0;
                digitFlag = (fontFlags & 4) != 0;
                extraGlyphsFlag = (fontFlags & 8) != 0;
                // Lays out the 2-byte width entries in order: mapped lowercase (26 entries, 52
                // bytes), then uppercase, then digits (10 entries, 20 bytes), then the extra glyph
                // table. With the map-lowercase and lowercase flags set and no digits: upperOffset
                // = 52, digitOffset = 104, extraGlyphsOffset = 104.
                upperOffset = mapLowercaseFlag ? 52 : 0;
                digitOffset = upperOffset + (lowercaseFlag ? 52 : 0);
                extraGlyphsOffset = digitOffset + (digitFlag ? 20 : 0);
                // The subtractions cancel ch << 1 for the first letter or digit: 'A' is 65 and 130
                // = 65 * 2, '0' is 48 and 96 = 48 * 2. In the example above 'A' gives -78 + 130 =
                // 52 and '0' gives 8 + 96 = 104.
                upperOffset -= 130;
                digitOffset -= 96;
                if (uppercaseFlag && mapUppercaseFlag) {
                    fail("A font can't have both UPPERCASE and MAP_UPPERCASE flags set.");
                }
                if (lowercaseFlag && uppercaseFlag) {
                    fail("A font can't have both LOWERCASE and MAP_LOWERCASE flags set.");
                }
                if (mapLowercaseFlag && mapUppercaseFlag) {
                    fail("A font can't have both MAP_UPPERCASE and MAP_LOWERCASE flags set.");
                }
            } else {
                // System-font slots leave the map-uppercase and uppercase flags as they were;
                // those flags are only read in bitmap mode.
                systemFont = (Font)slot[0];
                systemFontColor = (Integer)slot[1];
                fontData = null;
                glyphSpacing = 0;
                currentFontId = -1;
                mapLowercaseFlag = lowercaseFlag = digitFlag = extraGlyphsFlag = false;
                upperOffset = digitOffset = extraGlyphsOffset = 0;
            }
        }
    }

    /**
     * Reads the height for any slot without changing the current font: header byte 2 for a bitmap
     * font, otherwise Font.getHeight.
     */
    public static int getFontHeight(int slotIndex) {
        Object[] slot;
        int fontHeight;
        if ((Integer)(slot = fontTable[slotIndex])[2] == 0) {
            byte[] fontData = (byte[])slot[1];
            fontHeight = fontData[2];
        } else {
            Font systemFont = (Font)slot[0];
            fontHeight = systemFont.getHeight();
        }
        return fontHeight;
    }

    /**
     * In bitmap mode each table entry is 2 bytes and the width is its second byte. A character
     * with no entry gets defaultCharWidth, except CR, LF and 31, which get 0; character 0 also
     * gives 0. In system mode the width comes from Font.charWidth.
     */
    private static int getCharWidth(char ch) {
        int result = 0;
        if (bitmapFontMode) {
            // Skips the six-byte header and the fontData[5] bytes after it to reach the width
            // table.
            int charTableOffset = 6 + fontData[5];
            if (ch != 0) {
                int entryOffset = -1;
                if ((mapUppercaseFlag || mapLowercaseFlag) && ch >= 97 && ch < 123) {
                    // 'a' to 'z' always start at table offset 0: (ch << 1) - 194 = 2 * (ch - 97),
                    // so 'c' gives 4.
                    entryOffset = (ch << 1) - 194;
                } else if ((uppercaseFlag || lowercaseFlag) && ch >= 65 && ch < 91) {
                    // With the uppercase flag, 'A' to 'Z' start at offset 0 as well; otherwise
                    // they follow the lowercase block through upperOffset.
                    entryOffset = uppercaseFlag ? (ch << 1) - 130 : upperOffset + (ch << 1);
                } else if (digitFlag && ch >= 48 && ch < 58) {
                    entryOffset = digitOffset + (ch << 1);
                } else {
                    // Search the extra glyph table, terminated by 0xFFFF, in 4-byte entries
                    int charTableStart = charTableOffset + extraGlyphsOffset;
                    int charTableCursor = charTableStart;
                    int glyphOffset;
                    while (true) {
                        int storedChar;
                        // The shift keeps the sign of the high byte, so the 0xFF 0xFF terminator
                        // reads as -1.
                        if ((storedChar = fontData[charTableCursor] << 8 | fontData[charTableCursor + 1] & 255) == -1) {
                            glyphOffset = -1;
                            break;
                        }
                        if (ch == storedChar) {
                            glyphOffset = charTableCursor - charTableStart;
                            break;
                        }
                        charTableCursor += 4;
                    }
                    if (extraGlyphsFlag && glyphOffset != -1) {
                        // Extra glyphs count only when extraGlyphsFlag is set. The +2 skips the
                        // 2-byte code, so the width read below is the fourth byte of the entry.
                        entryOffset = extraGlyphsOffset + glyphOffset + 2;
                    }
                }
                result = entryOffset != -1 ? fontData[charTableOffset + entryOffset + 1] : (ch == 32 ? defaultCharWidth : (ch == 13 || ch == 10 || ch == 31 ? 0 : defaultCharWidth));
            }
        } else {
            result = systemFont.charWidth(ch);
        }
        return result;
    }

    /**
     * Returns the index of the first '\n' or '\r', whichever comes first, when stopAtNewline is
     * set and one exists; otherwise the full length. "ab\rc\n" gives 2.
     */
    private static int lineLength(String text, boolean stopAtNewline) {
        int newlineIndex = text.indexOf('\n');
        int returnIndex = text.indexOf('\r');
        if (returnIndex != -1 && (newlineIndex == -1 || returnIndex < newlineIndex)) {
            newlineIndex = returnIndex;
        }
        if (stopAtNewline && newlineIndex != -1) {
            return newlineIndex;
        }
        return text.length();
    }

    /**
     * Switches to the given slot only for the measurement and then switches back to the slot that
     * was current before.
     */
    public static int textWidthWithFont(String text, int slotIndex, boolean stopAtNewline) {
        int previousIndex = currentFontIndex;
        selectFont(slotIndex);
        int result = textWidth(text, stopAtNewline);
        selectFont(previousIndex);
        return result;
    }

    /**
     * In bitmap mode spacing follows only glyphs of nonzero width, and the trailing spacing is
     * removed. Widths 4, 0, 5 with spacing 1 give 4+1+0+5+1-1 = 10. Both modes stop at '\n' or
     * '\r'.
     */
    public static int textWidth(String text, boolean stopAtNewline) {
        int totalWidth;
        if (bitmapFontMode) {
            totalWidth = 0;
            for (int index = 0; index < text.length(); ++index) {
                char currentChar;
                if (stopAtNewline && ((currentChar = text.charAt(index)) == '\n' || currentChar == '\r')) {
                    break;
                }
                int charWidth = getCharWidth(text.charAt(index));
                totalWidth += charWidth + (charWidth > 0 ? glyphSpacing : 0);
            }
            totalWidth -= totalWidth > 0 ? glyphSpacing : 0;
        } else {
            // System-font widths are summed with no spacing between characters.
            int length = lineLength(text, stopAtNewline);
            totalWidth = 0;
            for (int index = 0; index < length; ++index) {
                totalWidth += getCharWidth(text.charAt(index));
            }
        }
        return totalWidth;
    }

    /**
     * Writes the widest line into result[0] and the total height into result[1], at 21 pixels per
     * line. Unlike textWidth, spacing is added after every glyph, including zero-width ones, and
     * only one trailing spacing is taken off per line. Widths 4 and 5 with spacing 1 give 10 by
     * 21. An empty line in the middle still adds 21, but a final newline adds nothing further.
     */
    public static void measureText(String text, int[] result) {
        result[0] = 0;
        result[1] = 0;
        int lineWidth = 0;
        int charSpacing = bitmapFontMode ? glyphSpacing : 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) == '\n' || ch == '\r') {
                if (lineWidth > 0) {
                    result[0] = Math.max(result[0], lineWidth - charSpacing);
                    lineWidth = 0;
                }
                result[1] += 21;
            } else {
                lineWidth += getCharWidth(ch) + charSpacing;
            }
        }
        if (lineWidth > 0) {
            result[0] = Math.max(result[0], lineWidth - charSpacing);
            result[1] += 21;
        }
    }

    /**
     * The last argument is ignored; text is drawn left-aligned with no box width.
     */
    public static int drawText(Graphics graphics, String text, int x, int y, int unused) {
        return drawTextAligned(graphics, text, x, y, 0, 0);
    }

    /**
     * Bit 16 of alignment centres each line inside boxWidth. Lines whose top is more than 21
     * pixels above the clipRect top are not buffered, and drawing stops once y passes its bottom.
     * Returns 1 plus the number of line breaks handled before stopping.
     */
    public static int drawTextAligned(Graphics graphics, String text, int x, int y, int alignment, int boxWidth) {
        if ((alignment & 16) != 0) {
            // x first moves to the box centre; half of the first line's width is then subtracted
            // below, and each later line is re-centred on originalX.
            x += boxWidth >> 1;
        }
        int clipTop = clipRect[1];
        int clipBottom = clipTop + clipRect[3];
        int originalX = x;
        if ((alignment & 16) != 0) {
            x -= textWidth(text, true) >> 1;
        }
        int lineBreaks = 1;
        if (bitmapFontMode) {
            // The bitmap branch draws through the platform's small plain system font (size value
            // 8) rather than glyph images; the bitmap metrics are used only for measuring and
            // centring.
            Font font = Font.getFont(0, 0, 8);
            graphics.setFont(font);
            graphics.setColor(16508170);
            if (text.equals(ResourceLoader.getString(117))) {
                graphics.setColor(255, 0, 0);
            }
            for (int index = 0; index < text.length(); ++index) {
                char ch = text.charAt(index);
                // A full buffer turns the current character into a line break, so the line is
                // flushed and that character is not drawn.
                if (charBufferCount >= 64) {
                    ch = '\n';
                }
                if (ch == '\n' || ch == '\r') {
                    if (charBufferCount > 0) {
                        // Per-line flushes pick an offset from the screen state; any other state
                        // keeps the offset left by earlier calls.
                        switch (ScreenState.state) {
                        case 3:
                        case 4:
                            lastCharOffset = -5;
                            break;
                        case 18:
                            lastCharOffset = 65;
                            break;
                        case 22:
                            lastCharOffset = 90;
                        }
                        if (text.equals(ResourceLoader.getString(79))) {
                            lastCharOffset = 50;
                        }
                        graphics.drawChars(charBuffer, 0, charBufferCount, x - lastCharOffset, y, 20);
                    }
                    charBufferCount = 0;
                    y += 21;
                    x = originalX;
                    if ((alignment & 16) != 0) {
                        x -= textWidth(text.substring(index + 1), true) >> 1;
                    }
                    ++lineBreaks;
                    // Stops at the first line below the clip, so lineBreaks counts only lines
                    // processed up to that point.
                    if (y > clipBottom) {
                        break;
                    }
                } else if (ch != 31 && y + 21 >= clipTop) {
                    charBuffer[charBufferCount++] = ch;
                }
            }
            // The last line takes its offset from the label that was matched and from the final y,
            // which is why several cases test y < 30.
            if (charBufferCount > 0) {
                // Pick a layout state from the label being drawn
                if (text.equals(ResourceLoader.getString(74))) {
                    menuState = 1;
                } else if (text.equals(ResourceLoader.getString(56))) {
                    menuState = 2;
                } else if (text.equals(ResourceLoader.getString(13))) {
                    // The earlier menuState matters here: a previous value of 23 gives 24,
                    // anything else gives 6.
                    menuState = menuState == 23 ? 24 : 6;
                } else if (text.equals(ResourceLoader.getString(15)) && y < 30) {
                    menuState = 7;
                } else if (text.equals(ResourceLoader.getString(79))) {
                    menuState = 10;
                } else if (text.equals(ResourceLoader.getString(11))) {
                    menuState = 17;
                } else if (text.equals(ResourceLoader.getString(23))) {
                    menuState = 18;
                } else if (text.equals(ResourceLoader.getString(53)) && y < 30) {
                    menuState = 19;
                } else if (text.equals(ResourceLoader.getString(22))) {
                    menuState = HudState.currentMode != 3 && HudState.currentMode != 4 ? 26 : 23;
                } else if (text.equals(ResourceLoader.getString(5)) && y < 30) {
                    menuState = 3;
                } else if (text.equals(ResourceLoader.getString(20))) {
                    if (y < 30) {
                        menuState = 4;
                    } else if (y > 160) {
                        menuState = 2;
                    }
                } else if (text.equals(ResourceLoader.getString(45))) {
                    menuState = 25;
                } else if (!text.equals(ResourceLoader.getString(93)) && !text.equals(ResourceLoader.getString(101)) && !text.equals(ResourceLoader.getString(102))) {
                    if (text.equals(ResourceLoader.getString(30))) {
                        menuState = 5;
                    } else if (text.equals(ResourceLoader.getString(7))) {
                        menuState = 5;
                    } else if (text.equals(ResourceLoader.getString(90))) {
                        menuState = 16;
                    } else if (text.equals(ResourceLoader.getString(8)) && y < 30) {
                        menuState = 14;
                    } else if (text.equals(ResourceLoader.getString(9)) && y < 30) {
                        menuState = 11;
                    } else if (text.equals(ResourceLoader.getString(10)) && y < 30) {
                        menuState = 12;
                    } else if (text.equals(ResourceLoader.getString(118))) {
                        menuState = 25;
                    } else if (text.equals(ResourceLoader.getString(116)) && y < 30) {
                        menuState = 15;
                    }
                } else {
                    menuState = 22;
                }
                if (ScreenState.state == 22) {
                    lastCharOffset = 90;
                } else if (menuState == 19) {
                    // Chooses -10 near the bottom-left corner and 50 near the bottom-right, 85 in
                    // a band near the lower centre, 5 elsewhere, and 30 whenever y < 30.
                    lastCharOffset = x < 10 && y > TeddyFactoryCanvas.screenHeight - 70 ? -10 : (x > TeddyFactoryCanvas.screenWidth - 50 && y > TeddyFactoryCanvas.screenHeight - 70 ? 50 : (x < TeddyFactoryCanvas.screenWidth / 2 + 35 && x > TeddyFactoryCanvas.screenWidth / 2 - 30 && y < TeddyFactoryCanvas.screenHeight - 90 && y > TeddyFactoryCanvas.screenHeight - 130 ? 85 : 5));
                    if (y < 30) {
                        lastCharOffset = 30;
                    }
                } else {
                    // Measured with the system font actually used for drawing, not with the
                    // bitmap-font widths.
                    int lineWidth = font.substringWidth(new String(charBuffer), 0, charBufferCount);
                    // lineWidth / 2 centres the line on x. States with no case here, such as 16 or
                    // 22, keep the lastCharOffset left by an earlier call.
                    switch (menuState) {
                    case 1:
                        lastCharOffset = x < 1 ? -2 : (x > TeddyFactoryCanvas.screenWidth - 5 ? 15 : lineWidth / 2);
                        break;
                    case 2:
                        lastCharOffset = lineWidth / 2 + 5;
                        break;
                    case 3:
                        lastCharOffset = y < 30 ? lineWidth / 2 + 5 : -5;
                        break;
                    case 4:
                        lastCharOffset = y < 30 ? lineWidth / 2 + 5 : -5;
                        break;
                    case 5:
                        lastCharOffset = y < 30 ? lineWidth / 2 + 5 : lineWidth / 2;
                        break;
                    case 6:
                        lastCharOffset = lineWidth / 2;
                        break;
                    case 7:
                        if (x < 60) {
                            lastCharOffset = 0;
                        } else {
                            lastCharOffset = y < 140 && y > 80 ? -30 : (y > 140 ? -50 : lineWidth / 2);
                        }
                        break;
                    case 10:
                        lastCharOffset = y < 160 ? lineWidth / 2 + 10 : lineWidth / 2;
                        break;
                    case 11:
                        lastCharOffset = y < 30 ? lineWidth / 2 + 5 : lineWidth / 2 - 3;
                        break;
                    case 12:
                        lastCharOffset = y < 30 ? lineWidth / 2 + 5 : lineWidth / 2 - 3;
                        break;
                    case 14:
                        if (y < 30) {
                            lastCharOffset = lineWidth / 2;
                        } else {
                            lastCharOffset = 0;
                        }
                        break;
                    case 15:
                        lastCharOffset = 0;
                        y -= 3;
                        break;
                    case 17:
                        lastCharOffset = x < TeddyFactoryCanvas.screenWidth / 2 - 25 ? 0 : lineWidth / 2;
                        if (y < 30) {
                            lastCharOffset = lineWidth / 2 + 10;
                        } else {
                            y += 3;
                        }
                        break;
                    case 18:
                        lastCharOffset = x < 6 ? -10 : (x > TeddyFactoryCanvas.screenWidth - 30 ? 40 : ((y < 30) ? lineWidth / 2 + 5 : (y < 160 ? 67 : lineWidth / 2 + 5)));
                        break;
                    case 23:
                        lastCharOffset = x < 70 ? 0 : (y < 170 && y > 100 ? -30 : (y > 170 ? -50 : lineWidth / 2));
                        if (y < 30) {
                            lastCharOffset = lineWidth / 2 + 5;
                        }
                        break;
                    case 24:
                        lastCharOffset = lineWidth / 2;
                        break;
                    case 25:
                        lastCharOffset = lineWidth / 2;
                        break;
                    case 26:
                        lastCharOffset = -5;
                    }
                }
                System.out.println(new StringBuffer().append("Menustate_temp:").append(menuState).toString());
                // In screen state 16 no text is drawn; the full 240 by 320 area is filled with one
                // colour and the clip is reset to it, which replaces any clip the caller set.
                if (ScreenState.state != 16) {
                    graphics.drawChars(charBuffer, 0, charBufferCount, x - lastCharOffset, y, 20);
                } else {
                    graphics.setColor(1477392);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                }
                charBufferCount = 0;
            }
        } else {
            graphics.setFont(systemFont);
            graphics.setColor(systemFontColor);
            // Same line handling as the bitmap branch but with no per-label offsets: lines are
            // drawn at x using the selected Font and colour.
            for (int index = 0; index < text.length(); ++index) {
                char ch = text.charAt(index);
                if (charBufferCount >= 64) {
                    ch = '\n';
                }
                if (ch == '\n' || ch == '\r') {
                    if (charBufferCount > 0) {
                        graphics.drawChars(charBuffer, 0, charBufferCount, x, y, 20);
                    }
                    charBufferCount = 0;
                    y += 21;
                    x = originalX;
                    if ((alignment & 16) != 0) {
                        x -= textWidth(text.substring(index + 1), true) >> 1;
                    }
                    ++lineBreaks;
                    if (y > clipBottom) {
                        break;
                    }
                } else if (ch != 31 && y + 21 >= clipTop) {
                    charBuffer[charBufferCount++] = ch;
                }
            }
            // Flushes the last line, which has no trailing newline to trigger drawing; the buffer
            // is cleared for the next call.
            if (charBufferCount > 0) {
                graphics.drawChars(charBuffer, 0, charBufferCount, x, y, 20);
                charBufferCount = 0;
            }
        }
        return lineBreaks;
    }

    /**
     * Breaks text to fit maxWidth by turning the last seen space into '\r', or by inserting '\r'
     * before the current character when the line has no space yet. Existing '\r' become spaces
     * first, so earlier wrapping is redone, while '\n' is kept and always ends a line. With every
     * width 3, spacing 1 and maxWidth 10, "ab cd" becomes "ab\rcd".
     */
    public static String wrapText(String text, int maxWidth) {
        StringBuffer stringBuffer = new StringBuffer(text);
        int currentWidth = 0;
        int lastBreakIndex = -1;
        int index = 0;
        while (index < stringBuffer.length()) {
            char ch;
            if ((ch = stringBuffer.charAt(index)) == ' ' || ch == '\n' || ch == '\r') {
                if (ch == '\r') {
                    stringBuffer.setCharAt(index, ch = ' ');
                }
                lastBreakIndex = index;
            }
            int charWidth = getCharWidth(ch);
            // The test adds the bare width, while the running total also includes spacing in
            // bitmap mode, so the last glyph on a line may fit without its trailing spacing.
            if (currentWidth + charWidth <= maxWidth && ch != '\n') {
                currentWidth += bitmapFontMode ? charWidth + glyphSpacing : charWidth;
                ++index;
            } else {
                if (lastBreakIndex != -1) {
                    // Moves back to the break point and scans again from the character after it,
                    // since widths after the break now count toward the new line.
                    index = lastBreakIndex;
                    if (stringBuffer.charAt(index) != '\n') {
                        stringBuffer.setCharAt(index, '\r');
                    }
                    ++index;
                } else {
                    stringBuffer.insert(index++, '\r');
                }
                currentWidth = 0;
                lastBreakIndex = -1;
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Sign-extends the 16-bit value, so bytes 0xFF 0xFE give -2.
     */
    public static final short readShort(int encodedPos) {
        return (short)readUnsignedShort(encodedPos);
    }

    // The high bits select the archive, the low 20 bits the offset within it
    public static final int readUnsignedShort(int encodedPos) {
        // Reads a big-endian 16-bit value. A position of 0x00300010 selects archive 3 and offset
        // 16, reading bytes 16 and 17.
        int archiveIndex = (encodedPos & -1048576) >> 20;
        int offset = encodedPos & 1048575;
        byte[] archive;
        return (archive = compressedData[archiveIndex])[offset] << 8 & 0xFF00 | archive[offset + 1] & 255;
    }

    /**
     * Image sizes use 4 bytes per image starting at image 12, since the subtraction binds before
     * the shift: offset = (imageIndex - 12) * 4. Width is the 12 bits held in byte 1 and the high
     * nibble of byte 2; bytes 0x01 and 0x40 give 0x140 >> 4 = 20.
     */
    public static int getImageWidth(int imageIndex) {
        int offset = imageIndex - 11 - 1 << 2;
        return (imageSizes[offset + 1] << 8 | imageSizes[offset + 2] & 255) >> 4;
    }

    /**
     * Height is the low nibble of byte 2 followed by byte 3; bytes 0x40 and 0xF0 give 0x0F0 = 240.
     */
    public static int getImageHeight(int imageIndex) {
        int offset = imageIndex - 11 - 1 << 2;
        return (imageSizes[offset + 2] & 15) << 8 | imageSizes[offset + 3] & 255;
    }

    /**
     * Must run before getImage or selectFont. The 65 slots cover image indices 11 to 75; if the
     * size resource fails to load, imageSizes stays null.
     */
    public static void initImageCache() {
        try {
            imageSizes = ResourceLoader.loadResource(77);
        }
        catch (Exception exception) {
        }
        imageCache = new Image[65];
        imageLastUsed = new long[65];
    }

    public static void preloadImage(int imageIndex) {
        getImage(imageIndex);
    }

    /**
     * Returns the cached image and refreshes its last-use time, or loads it after making room. The
     * estimate of 4 bytes per pixel plus 1000 is used only to decide how much to evict; the amount
     * charged is exactly width * height * 4.
     */
    public static Image getImage(int imageIndex) {
        int cacheIndex = imageIndex - 11;
        int requiredMemory;
        if (imageCache[cacheIndex] != null) {
            imageLastUsed[cacheIndex] = System.currentTimeMillis();
            return imageCache[cacheIndex];
        }
        requiredMemory = getImageWidth(imageIndex) * getImageHeight(imageIndex) * 4 + 1000;
        while (true) {
            // Evict least recently used images until the new one fits in the memory budget
            while (10040000 - imageMemory < requiredMemory) {
                freeImage(0);
            }
            // Any Throwable from loading, such as running out of memory, frees one more image and
            // retries the load.
            try {
                Image image = imageCache[cacheIndex] = ResourceLoader.loadImage(imageIndex);
                // A null result is cached as null, so the next request loads it again, and nothing
                // is added to imageMemory.
                if (image != null) {
                    imageMemory += image.getWidth() * image.getHeight() * 4;
                    imageLastUsed[cacheIndex] = System.currentTimeMillis();
                } else {
                    System.out.println("  image is absent");
                }
                return image;
            }
            catch (Throwable throwable) {
                System.out.println(new StringBuffer().append("  got exception: ").append(throwable.toString()).toString());
                freeImage(0);
            }
        }
    }

    /**
     * Argument 0 means evict the entry unused for the longest time, searching from slot 1 only; an
     * entry used in the current millisecond is never picked. If nothing qualifies, index stays 0
     * and nothing is freed.
     */
    private static void freeImage(int imageIndex) {
        int index;
        if ((index = imageIndex) == 0) {
            System.out.println("  looking for frame to free");
            long currentTime = System.currentTimeMillis();
            long oldestAccessTime = 0L;
            for (int i = 1; i < imageCache.length; ++i) {
                long timeSinceAccess;
                if (imageCache[i] != null && (timeSinceAccess = currentTime - imageLastUsed[i]) > oldestAccessTime) {
                    oldestAccessTime = timeSinceAccess;
                    index = i;
                }
            }
            System.out.println(new StringBuffer().append("  found frame: ").append(index).toString());
        }
        if (index > 0 && imageCache[index] != null) {
            System.out.println(new StringBuffer().append("  freeing frame: ").append(index).toString());
            imageMemory -= imageCache[index].getHeight() * imageCache[index].getWidth() * 4;
            imageCache[index] = null;
            System.out.println(new StringBuffer().append("  image memory: ").append(imageMemory).toString());
        }
    }

    /**
     * Converts an image index to its cache slot before freeing; an empty slot is left unchanged.
     */
    public static void releaseImage(int imageIndex) {
        freeImage(imageIndex - 11);
    }

    /**
     * Loads at most one image per call so a list can be spread over several frames; returns true
     * once the list reports its end. The first call only sets up the cursor and loads nothing.
     */
    public static boolean preloadNext(byte[] imageList) {
        int imageId;
        if ((imageId = nextImageId(imageList)) > 0) {
            preloadImage(imageId);
        }
        if (imageId == -1) {
            return true;
        }
        return false;
    }

    /**
     * imageList[0] is a read cursor. The first call sets it to 1 and returns 0. Later calls
     * return the byte at the cursor and advance, until 255 returns -1 without advancing. So {0,
     * 20, 21, 255} yields 0, 20, 21, -1, -1.
     */
    private static int nextImageId(byte[] imageList) {
        int result;
        if ((result = imageList[0] & 255) == 0) {
            imageList[0] = 1;
            result = 0;
        } else if ((result = imageList[imageList[0]] & 255) != 255) {
            imageList[0] = (byte)(imageList[0] + 1);
        } else {
            result = -1;
        }
        return result;
    }
}
