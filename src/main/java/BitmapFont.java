/*
 * Loads a bitmap font from a resource whose first byte is the cell height, followed by 4-byte
 * glyph records and then an embedded PNG image holding the glyphs. The constructor parses the
 * records into a 256-entry table keyed by character code. When palettes are given, it also builds
 * one recoloured copy of the image per palette by rewriting the PNG's PLTE chunk. drawText turns
 * an anchor into an offset using measureWidth and the height, then drawGlyphs draws each glyph by
 * clipping to its cell and shifting the shared image. setCurrentIndex picks which image later
 * draws use.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends BaseFont {
	/**
	 * Indexed by character code 0-255; each non-null entry holds {x in the image, width, row}, and
	 * characters without a record stay null.
	 */
	final private int[][] glyphs;
	final private int height;
	/**
	 * One image per palette, or a single unrecoloured image when no palettes are given;
	 * paletteIndex selects among them and starts at 0.
	 */
	private Image[] images;
	private int paletteIndex;

	/**
	 * Any failure, including a missing resource, leaves as the original Throwable through rethrow
	 * instead of being wrapped.
	 */
	private BitmapFont(String fname, int[][] palettes) {
		try {
			InputStream in;
			if ((in = this.getClass().getResourceAsStream(fname)) == null) {
				throw new IOException();
			} else {
				int len = 0;

				try {
					// available() only sizes the buffer's initial capacity; the read loop below
					// collects the whole stream whatever it returns.
					len = in.available();
				} catch (IOException e) {
					e.printStackTrace();
				}

				ByteArrayOutputStream out = new ByteArrayOutputStream(len);

				try {
					for (int b; (b = in.read()) != -1;) {
						out.write(b);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				byte[] p = out.toByteArray();
				len = p.length;

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Byte 0 is the glyph cell height, used both for row offsets into the image and
				// for vertical anchoring.
				this.height = p[0];
				this.glyphs = new int[256][];

				// 4-byte glyph records (char, x, width, row) run up to the PNG signature
				int offset;
				// Records are only checked in 4-byte steps from offset 1, so the PNG must begin at
				// an offset of the form 1 + 4n; for example, 10 records put it at offset 41.
				for (offset = 1; (p[offset] & 255) != 137 || (p[offset + 1] & 255) != 80 || (p[offset + 2] & 255) != 78
						|| (p[offset + 3] & 255) != 71; offset += 4) {
					// A later record for the same character replaces the earlier one.
					this.glyphs[p[offset] & 255] = new int[3];
					this.glyphs[p[offset] & 255][0] = p[offset + 1] & 255;
					this.glyphs[p[offset] & 255][1] = p[offset + 2] & 255;
					this.glyphs[p[offset] & 255][2] = p[offset + 3] & 255;
				}

				// Everything from the signature to the end of the resource is treated as the PNG
				// file.
				byte[] pngData = new byte[len - offset];
				System.arraycopy(p, offset, pngData, 0, len - offset);
				if (palettes != null) {
					this.images = new Image[palettes.length];

					for (int i = 0; i < this.images.length; ++i) {
						// recolorImage rewrites pngData in place; because each successful recolour
						// replaces every palette entry, each image depends only on its own
						// palette.
						this.images[i] = recolorImage(pngData, palettes[i]);
					}

					return;
				}
			

			// Without palettes only one image exists, so setCurrentIndex accepts only 0.
			this.images = new Image[1];
			this.images[0] = Image.createImage(pngData, 0, pngData.length);
			
			return;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static BitmapFont create(String fname, int[][] palettes) {
		return new BitmapFont(fname, palettes);
	}

	/**
	 * Replaces the PNG's palette colours with the given 0xRRGGBB values and decodes the patched
	 * bytes. Any IndexOutOfBoundsException, including a palette whose size differs from the
	 * chunk's entry count, abandons the patch and decodes the data as it stands.
	 */
	private static Image recolorImage(byte[] data, int[] palette) {
		try {
			int paletteStart = 0;
			int paletteLength = 0;

			// locate the PLTE chunk
			for (int i = 0; i < data.length; ++i) {
				// The first match anywhere in the data is taken, and paletteStart then points at
				// the first colour byte.
				if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
					paletteStart = i + 4;
					break;
				}
			}

			// the chunk length precedes the chunk type
			for (int i = 3; i >= 0; --i) {
				// Reads the big-endian 32-bit length stored 8 to 5 bytes before the colour data; i
				// = 3 puts the byte at paletteStart - 8 into bits 24-31. Example: bytes 0,0,0,48
				// give 48, which is 16 colours.
				paletteLength |= (data[paletteStart - 5 - i] & 255) << (i << 3);
			}

			if (paletteLength / 3 != palette.length) {
				throw new IndexOutOfBoundsException();
			} else {
				int[] current = new int[palette.length];

				for (int i = 0; i < palette.length; ++i) {
					current[i] = ((data[paletteStart + i * 3] & 255) << 16) | ((data[paletteStart + i * 3 + 1] & 255) << 8)
							| (data[paletteStart + i * 3 + 2] & 255);
				}

				// If every entry already matches, the bytes are decoded untouched and the CRC is
				// left as it is.
				int same = 1;

				for (int i = 0; i < palette.length; ++i) {
					same &= current[i] == palette[i] ? 1 : 0;
				}

				if (same == 0) {
					for (int i = 0; i < palette.length; ++i) {
						data[paletteStart + i * 3] = (byte) (palette[i] >> 16);
						data[paletteStart + i * 3 + 1] = (byte) (palette[i] >> 8);
						data[paletteStart + i * 3 + 2] = (byte) palette[i];
					}

					// recompute the chunk CRC over its type and data
					if (Crc32.table == null) {
						Crc32.table = new int[256];

						for (int n = 0; n < 256; ++n) {
							int c = n;

							for (int k = 0; k < 8; ++k) {
								if ((c & 1) == 1) {
									c = -306674912 ^ c >>> 1;
								} else {
									c >>>= 1;
								}
							}

							Crc32.table[n] = c;
						}
					}

					// The CRC runs over the 4 type bytes plus paletteLength data bytes, starting
					// at paletteStart - 4, and is stored big-endian straight after the data.
					int crc = -1;
					int start = paletteStart - 4;
					for (int i = start; i < paletteLength + 4 + start; ++i) {
						crc = Crc32.table[(crc ^ data[i]) & 255] ^ crc >>> 8;
					}

					crc = -1 ^ crc;
					data[paletteStart + paletteLength] = (byte) (crc >>> 24);
					data[paletteStart + paletteLength + 1] = (byte) (crc >> 16);
					data[paletteStart + paletteLength + 2] = (byte) (crc >> 8);
					data[paletteStart + paletteLength + 3] = (byte) crc;
				}
			}
		} catch (IndexOutOfBoundsException e) {
		}

		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Throws for any index outside the image array.
	 */
	public final void setCurrentIndex(int index) {
		if (index < this.images.length && index >= 0) {
			this.paletteIndex = index;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Takes exactly one horizontal flag (LEFT, HCENTER or RIGHT) and one vertical flag (TOP,
	 * VCENTER or BOTTOM) from the MIDP Graphics anchors; any other mix, such as LEFT|RIGHT or
	 * BASELINE, throws. Example: anchor 17 (TOP|HCENTER) with text 40 pixels wide moves x by -20.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		switch (anchor & 8 | anchor & 4 | anchor & 1) {
		case 1:
		case 4:
		case 8:
			switch (anchor & 16 | anchor & 32 | anchor & 2) {
			case 2:
			case 16:
			case 32:
				int dx = 0;
				// Spacing 1 matches the spacing drawGlyphs uses, so the measured width equals the
				// drawn extent.
				int textWidth = this.measureWidth(text, 1);
				if ((anchor & 8) != 0) {
					dx = -textWidth;
				} else if ((anchor & 1) != 0) {
					dx = -(textWidth >> 1);
				}

				int dy = 0;
				int fontHeight = this.height;
				if ((anchor & 32) != 0) {
					dy = -fontHeight;
				} else if ((anchor & 2) != 0) {
					dy = -(fontHeight >> 1);
				}

				this.drawGlyphs(g, text, x + dx, y + dy, 1);
				return;
			default:
				throw new IllegalArgumentException();
			}
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Narrows the clip to each character's cell and draws the whole font image offset so that
	 * glyph lands at the pen position, then restores the caller's clip. A character with no record
	 * is logged and skipped without moving the pen.
	 */
	private void drawGlyphs(Graphics g, String text, int x, int y, int spacing) {
		// Saved so each glyph clip stays inside the caller's clip and the clip can be restored
		// after the loop.
		int[] clip = new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
		int advance = 0;

		for (int i = 0; i < text.length(); ++i) {
			try {
				int glyphWidth = this.glyphs[text.charAt(i)][1];
				int glyphX = x + advance;

				// clip to the intersection of the original clip and the glyph cell
				int[] glyphClip = new int[4];
				glyphClip[0] = clip[0] > glyphX ? clip[0] : glyphX;
				glyphClip[1] = clip[1] > y ? clip[1] : y;
				int clipRight = clip[0] + clip[2];
				int glyphRight = glyphX + glyphWidth;
				glyphClip[2] = (clipRight < glyphRight ? clipRight : glyphRight) - glyphClip[0];
				int clipBottom = clip[1] + clip[3];
				int glyphBottom = y + this.height;
				glyphClip[3] = (clipBottom < glyphBottom ? clipBottom : glyphBottom) - glyphClip[1];
				g.setClip(glyphClip[0], glyphClip[1], glyphClip[2], glyphClip[3]);

				// Anchor 20 places the image's top-left corner; subtracting the glyph's x and row
				// * height moves the glyph onto the pen. Example: x 30, row 1, height 12 draws the
				// image at (penX - 30, y - 12).
				g.drawImage(this.images[this.paletteIndex], x + advance - this.glyphs[text.charAt(i)][0],
						y - this.glyphs[text.charAt(i)][2] * this.height, 20);
				advance += this.glyphs[text.charAt(i)][1] + spacing;
			} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
				System.out.println("'" + text.charAt(i) + "'" + "(" + i + ")" + " cannot be found in the font.");
			}
		}

		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Adds width plus spacing for each known character and drops the last spacing; an empty
	 * string, or one with no known characters, gives -spacing.
	 */
	private int measureWidth(String text, int spacing) {
		int width = 0;

		for (int i = 0; i < text.length(); ++i) {
			try {
				width += this.glyphs[text.charAt(i)][1] + spacing;
			} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
				System.out.println("'" + text.charAt(i) + "' cannot be found in the font.");
			}
		}

		return width - spacing;
	}

	// rethrows a checked exception, such as a missing resource, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
