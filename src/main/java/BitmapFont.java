/*
 * Draws text either with a platform Font or with glyphs cut from one image sheet, chosen per
 * instance by customMode. The three-argument constructor lays out glyph cells from a byte table.
 * In custom mode drawText draws the whole sheet through a one-glyph clip for each character, using
 * a small cache of recoloured sheets keyed by the Graphics colour. Recolouring rewrites the
 * sheet's PNG palette and its checksum before decoding. initFonts must run before the static font
 * fields are used.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	public Font font;
	public boolean customMode;
	public int lineHeight, spacing, imageResource, firstChar, lastChar;
	/**
	 * Cache of up to five recoloured sheets, with their colours in the parallel tintColors array;
	 * only the first tintCount entries are valid.
	 */
	public Image[] tintedImages;
	public int[] tintColors;
	public int tintCount;
	/**
	 * currentTint and currentColor remember the last lookup, so repeated draws in one colour skip
	 * the cache scan.
	 */
	public Image currentTint;
	public int currentColor;
	public int[] charWidths, charX, charY;
	public static BitmapFont fontSystem, fontSystemAlias, fontBitmapCurrent, fontBitmapAlias, fontBitmap;

	/**
	 * Codes up to lastChar pass through, two higher code points map to slots 128 and 129, and
	 * anything else gives -1 so callers skip the character or give it zero width.
	 */
	public final int mapChar(int ch) {
		if (ch <= lastChar) {
			return ch;
		}
		if (ch == 8364) {
			return 129;
		}
		if (ch == 339) {
			return 128;
		}
		return -1;
	}

	public final void resetTints() {
		tintCount = 0;
	}

	public BitmapFont(int fontId, int spacing) {
		// Unpacks the face (bits 0x60), style (bits 0x07) and size (bits 0x18) fields of one
		// combined MIDP constant, which is how initFonts passes them.
		font = Font.getFont(fontId & 0x60, fontId & 7, fontId & 0x18);
		this.spacing = spacing;
		lineHeight = font.getHeight();
	}

	public BitmapFont(int dataId, int imgId, int spacing) {
		this.spacing = spacing;
		imageResource = imgId;
		tintCount = 0;
		currentColor = 1;
		tintedImages = new Image[5];
		tintColors = new int[5];
		charWidths = new int[256];
		charX = new int[256];
		charY = new int[256];
		// Data layout: byte 0 is the first code, byte 1 the last code, byte 2 the row height, then
		// one width byte per code from first to last.
		byte[] fontData = GameEngine.loadBytes(dataId);
		firstChar = fontData[0] & 0xff;
		lastChar = fontData[1] & 0xff;
		lineHeight = fontData[2] & 0xff;
		// Without a loaded image the width limit is effectively unbounded, so every glyph lands on
		// the first row.
		int imgW = 10000;
		Image fontImage = GameEngine.loadImage(imgId);
		if (fontImage != null) {
			imgW = fontImage.getWidth();
		}
		int cx = 0, cy = 0;
		// Glyphs are packed left to right and wrap to the next lineHeight row when the next one
		// would pass the sheet's right edge; for example, widths 6 and 6 on a 10-pixel sheet put
		// the second glyph at (0, lineHeight).
		for (int ch = firstChar; ch <= lastChar; ch++) {
			charWidths[ch] = fontData[3 + ch - firstChar];
			if (cx + charWidths[ch] > imgW) {
				cx = 0;
				cy += lineHeight;
			}
			charX[ch] = cx;
			charY[ch] = cy;
			cx += charWidths[ch];
		}
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		// Moves down by half the spacing so the text sits in the middle of a getRowHeight() row.
		y += spacing / 2;
		if (customMode) {
			// The sheet is tinted to whatever colour the caller last set on g.
			Image colored = getTintedImage(g.getColor());
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= stringWidth(text) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= stringWidth(text);
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= lineHeight / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lineHeight;
			}
			int clipY = g.getClipY();
			int clipH = g.getClipHeight();
			int clipX = g.getClipX();
			int clipW = g.getClipWidth();
			int screenR = clipX + clipW;
			// Each glyph clips to its own cell at x, intersected with the caller's clip, and draws
			// the full sheet offset by the glyph's sheet position. Glyphs left of the clip are
			// skipped but still advance x, and the loop stops once x passes the clip's right edge.
			for (int ci = 0; ci < text.length(); ci++) {
				if (x >= screenR) {
					break;
				}
				int ch = mapChar(text.charAt(ci));
				if (ch >= 0) {
					int w = charWidths[ch];
					if (w != 0) {
						if (x + w >= clipX) {
							g.setClip(x, y, w, lineHeight);
							g.clipRect(clipX, clipY, clipW, clipH);
							g.drawImage(colored, x - charX[ch], y - charY[ch], Graphics.TOP | Graphics.LEFT);
						}
						x += w;
					}
				}
			}
			// Restores the caller's clip, which the per-glyph setClip replaced.
			g.setClip(clipX, clipY, clipW, clipH);
		} else {
			g.setFont(font);
			// MIDP drawString rejects VCENTER, so it is replaced by TOP with y raised by half the
			// line height, keeping only the horizontal bits.
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= lineHeight / 2;
				anchor = (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP;
			}
			g.drawString(text, x, y, anchor);
		}
	}

	public final void drawText(Graphics g, String text, int x, int y, int startColor, int endColor, int anchor) {
		if (text == null) {
			return;
		}
		// The gradient is drawn only for platform fonts; in custom mode this call draws nothing.
		if (!customMode) {
			int r1 = (startColor >> 16) & 0xff;
			int g1 = (startColor >> 8) & 0xff;
			int b1 = startColor & 0xff;
			int dr = ((endColor >> 16) & 0xff) - r1;
			int dg = ((endColor >> 8) & 0xff) - g1;
			int db = (endColor & 0xff) - b1;
			int pad = 2;
			int rowHeight = getRowHeight();
			// Draws the text steps times, each pass in a colour stepped from startColor toward
			// endColor and clipped to a narrowing band. With rowHeight 14, steps is 6: pass 0
			// covers the whole row and pass 5 only rows y+7 and y+8. The last pass uses 5/6 of the
			// way, so endColor itself is never reached.
			int steps = (rowHeight - pad) / 2;
			GameEngine.pushClip(g);
			for (int i = 0; i < steps; i++) {
				int ri = r1 + (dr * i / steps);
				int gi = g1 + (dg * i / steps);
				int bi = b1 + (db * i / steps);
				g.setColor(ri, gi, bi);
				// The clip is reset before each clipRect so that each band is cut fresh rather
				// than from the previous band.
				GameEngine.resetClip(g);
				if (i == 0) {
					g.clipRect(0, y, GameCanvas.width, rowHeight);
				} else {
					g.clipRect(0, y + pad + i, GameCanvas.width, steps * 2 - i * 2);
				}
				drawText(g, text, x, y, anchor);
			}
			GameEngine.popClip(g);
		}
	}

	private final Image getTintedImage(int color) {
		if (color == currentColor) {
			return currentTint;
		}
		for (int i = 0; i < tintCount; i++) {
			if (tintColors[i] == color) {
				currentColor = tintColors[i];
				currentTint = tintedImages[i];
				return currentTint;
			}
		}
		// When all five cache slots are full the last one is overwritten, so the first four stay
		// cached.
		if (tintCount >= tintColors.length) {
			tintCount--;
		}
		// For black, the sheet's white palette entries become black and its black ones white; for
		// any other colour, black entries stay black.
		tintedImages[tintCount] = createTintedImage(imageResource, color, (color & 0xffffff) == 0 ? 0xffffff : 0);
		currentTint = tintedImages[tintCount];
		tintColors[tintCount] = color;
		currentColor = color;
		tintCount++;
		return currentTint;
	}

	public static void initFonts() {
		// Each pair or trio of static fields shares one instance, and only the bitmap one draws
		// from the sheet.
		fontSystem = fontSystemAlias = new BitmapFont(Font.STYLE_BOLD | Font.SIZE_SMALL | Font.FACE_PROPORTIONAL, 0);
		fontBitmapCurrent = fontBitmap = fontBitmapAlias = new BitmapFont(37, 8, 0);
		fontBitmapCurrent.customMode = true;
	}

	public final int stringWidth(String text) {
		if (text != null) {
			if (customMode) {
				int w = 0;
				for (int i = 0; i < text.length(); i++) {
					w += charWidth(text.charAt(i));
				}
				return w;
			}
			return font.stringWidth(text);
		}
		return 0;
	}

	/**
	 * White returns the sheet unchanged; any other colour edits the PNG bytes and decodes them,
	 * falling back to the untinted image if anything throws.
	 */
	private final Image createTintedImage(int imgId, int replacePixel, int blackReplacePixel) {
		try {
			if (replacePixel == 0xffffff) {
				return GameEngine.loadImage(imgId);
			}
			byte[] png = GameEngine.loadBytes(imgId);
			int plteOffset = -1;
			int plteLen = -1;
			// Walks the PNG chunks after the 8-byte signature; each chunk is a 4-byte length, a
			// 4-byte type, the data and a 4-byte CRC, hence the extra 4 when skipping.
			for (int pos = 8; pos < png.length;) {
				int chunkLen = GameEngine.readInt(png, pos);
				pos += 4;
				String chunkType = new String(png, pos, 4);
				pos += 4;
				if (chunkType.compareTo("PLTE") == 0) {
					plteOffset = pos;
					plteLen = chunkLen;
				}
				pos += chunkLen + 4;
			}
			if (plteOffset > 0) {
				// Each palette entry is three RGB bytes, and only pure white and pure black
				// entries are replaced.
				for (int i = 0; i < plteLen / 3; i++) {
					int off = plteOffset + i * 3;
					if ((png[off] & 0xff) == 0xff && (png[off + 1] & 0xff) == 0xff && (png[off + 2] & 0xff) == 0xff) {
						png[off++] = (byte) (replacePixel >> 16);
						png[off++] = (byte) (replacePixel >> 8);
						png[off] = (byte) replacePixel;
					} else if (png[off] == 0 && png[off + 1] == 0 && png[off + 2] == 0) {
						png[off++] = (byte) (blackReplacePixel >> 16);
						png[off++] = (byte) (blackReplacePixel >> 8);
						png[off] = (byte) blackReplacePixel;
					}
				}
				// The chunk CRC covers the type and data, so it is recomputed from 4 bytes before
				// the data and written just after it.
				GameEngine.writeBytes(GameEngine.checksum(png, plteOffset - 4, plteLen + 4), png, plteOffset + plteLen);
			}
			return Image.createImage(png, 0, png.length);
		} catch (Throwable e) {
			return GameEngine.loadImage(imgId);
		}
	}

	public final int getRowHeight() {
		return lineHeight + spacing;
	}

	public final int charWidth(char ch) {
		if (customMode) {
			// A -1 from mapChar becomes char 0xFFFF, which fails the range test and measures 0.
			ch = (char) mapChar(ch);
			if (ch >= firstChar && ch <= lastChar) {
				return charWidths[ch];
			}
			return 0;
		}
		return font.charWidth(ch);
	}
}
