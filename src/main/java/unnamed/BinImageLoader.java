/*
 * Reads a packed binary resource (a version byte of 2, an unsigned 16-bit record count, a table of
 * 32-bit record sizes, then the records) and turns its indexed-colour records into images. It does
 * this by encoding each record as an uncompressed PNG that Image.createImage decodes. loadPalette
 * and readPalette pull a palette out of a record, BinImage.read pulls pixel rows, and createImage
 * combines the two with an optional mirror, rotation and recolour mode. createMultipalImages
 * serves many requests from one file in a single pass, createMultibinImages splits requests across
 * several files, and loadFont builds a BitmapFont from one file. The public methods catch
 * exceptions raised while reading or encoding, log them and return null.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BinImageLoader {

	/**
	 * Swaps the two low bytes, e.g. 0x1234 becomes 0x3412; it is used for the stored-block LEN
	 * field, which deflate stores low byte first.
	 */
	private static int swapBytes16(int value) {
		return ((value << 8) | ((value >> 8) & 0xFF)) & 0xFFFF;
	}

	/**
	 * Returns the frame's x offset inside its cell after the given transform. Only the exact
	 * values 1, 2, 4, 8 and 16 are handled, so a mode that also carries recolour bits (e.g. 0x21)
	 * keeps the untransformed offset. For mirroring (1), a cell 32 wide with rowBytes 10 and
	 * originX 4 gives 32 - 10 - 4 = 18.
	 */
	private static short transformedOriginX(BinImage image, int transform) {
		switch (transform) {
		case 1:
			return (short) (image.cellWidth - image.rowBytes - image.originX);
		case 2:
			return image.originX;
		case 4:
			return (short) (image.cellHeight - image.rowCount - image.originY);
		case 8:
			return (short) (image.cellWidth - image.rowBytes - image.originX);
		case 16:
			return image.originY;
		default:
			return image.originX;
		}
	}

	/**
	 * Y counterpart of transformedOriginX with the same exact-value matching; for the
	 * axis-swapping values 4 and 16 the y offset is taken from the x side of the untransformed
	 * frame.
	 */
	private static short transformedOriginY(BinImage image, int transform) {
		switch (transform) {
		case 1:
			return image.originY;
		case 2:
			return (short) (image.cellHeight - image.rowCount - image.originY);
		case 4:
			return image.originX;
		case 8:
			return (short) (image.cellHeight - image.rowCount - image.originY);
		case 16:
			return (short) (image.cellWidth - image.rowBytes - image.originX);
		default:
			return image.originY;
		}
	}

	/**
	 * The axis-swapping transforms 4 and 16 exchange cell width and height; every other value
	 * keeps them.
	 */
	private static short transformedCellWidth(BinImage image, int transform) {
		switch (transform) {
		case 4:
		case 16:
			return image.cellHeight;
		default:
			return image.cellWidth;
		}
	}

	private static short transformedCellHeight(BinImage image, int transform) {
		switch (transform) {
		case 4:
		case 16:
			return image.cellWidth;
		default:
			return image.cellHeight;
		}
	}

	/**
	 * Builds an indexed PNG in memory from a palette and pixel rows.
	 * Mode bits: 1 and 2 mirror columns / rows, 4, 8 and 16 rotate, 0x20, 0x40,
	 * 0x80 and 0x100 recolor the palette.
	 */
	public static final Image createImage(byte[] palette, byte[][] pixels, int keyColorIndex, int mode) {

		Image image = null;
		int i = 0;

		try {
			// pixels must have at least one row, and every row must be as long as the first; these
			// are the source sizes, which become the output size after the swap below.
			int height = pixels.length;
			int width = pixels[0].length;

			// axis swapping transforms exchange width and height
			if (((mode & 4) != 0) || ((mode & 0x10) != 0)) {
				int swap = width;
				width = height;
				height = swap;
			}

			// paletteLength counts bytes, three per entry.
			int paletteLength = palette.length;

			// determine if color with index keyColorIndex should be treated as
			// the key color by turning it into colour 0x00 and the color 0x00
			// into keyColorIndex
			boolean keyColorExists = (keyColorIndex >= 0) && (keyColorIndex < paletteLength);

			// every row is preceded by a filter byte
			int raw_length = (width + 1) * height;
			// A stored deflate block holds at most 0xFFFF bytes, so the data is split into
			// ceil(raw_length / 0xFFFF) blocks; for a 16x16 image raw_length is 17 * 16 = 272,
			// giving one block.
			int n_blocks = raw_length / 0xFFFF;

			if ((raw_length % 0xFFFF) != 0) {
				n_blocks++;
			}

			// Each block adds a 5-byte header, and the zlib stream adds its 2-byte header and
			// 4-byte Adler-32 trailer: 272 + 5 + 6 = 283 for the example.
			int data_length = raw_length + n_blocks * 5 + 6;

			// 57 covers the 8-byte signature, the 25-byte IHDR chunk, the 12 bytes of PLTE length,
			// type and CRC, and the 12-byte IEND chunk; the extra 12 frame the IDAT data. A
			// 16-entry palette (48 bytes) gives 57 + 48 + 295 = 400 bytes.
			int buff_length = 57 + paletteLength + (data_length + 12);
			if (keyColorExists) {
				// The tRNS chunk takes 4 length, 4 type, 1 data and 4 CRC bytes.
				buff_length += 13;
			}

			// The buffer is sized exactly and Image.createImage is given buff_length, so the size
			// sums above must match the writes below.
			byte[] buff = new byte[buff_length];
			int data_pos = 0;

			// header
			ByteUtil.writeInt(buff, data_pos, 0x89504E47);
			data_pos += 4;
			ByteUtil.writeInt(buff, data_pos, 0x0D0A1A0A);
			data_pos += 4;

			// ihdr
			ByteUtil.writeInt(buff, data_pos, 0x0000000D);
			data_pos += 4;
			ByteUtil.writeInt(buff, data_pos, 0x49484452);
			data_pos += 4;

			// IHDR stores the output size, already swapped for modes 4 and 16.
			ByteUtil.writeInt(buff, data_pos, width);
			data_pos += 4;
			ByteUtil.writeInt(buff, data_pos, height);
			data_pos += 4;

			// Bit depth 8 with colour type 3 (palette indices), so each pixel is one byte.
			buff[data_pos++] = (byte) 8;
			buff[data_pos++] = (byte) 3;

			// Compression, filter and interlace methods are all 0.
			ByteUtil.writeUnsignedMedium(buff, data_pos, 0);
			data_pos += 3;

			// The CRC starts at offset 12, after the signature and length field, and covers the
			// 4-byte type and 13 data bytes.
			ByteUtil.writeInt(buff, data_pos, Crc32.compute(buff, 12, 17));
			data_pos += 4;

			// plte
			ByteUtil.writeInt(buff, data_pos, paletteLength);
			data_pos += 4;
			ByteUtil.writeInt(buff, data_pos, 0x504C5445);
			data_pos += 4;

			// When none of these recolour flags is set, the palette is copied unchanged; otherwise
			// each entry goes through the enabled steps in the order desaturate, darken, brighten,
			// negative.
			int desaturate = (mode & 0x20) != 0 ? 1 : 0;
			int darken = (mode & 0x40) != 0 ? 1 : 0;
			int same_bright = (mode & 0x80) != 0 ? 1 : 0;
			int negative = (mode & 0x100) != 0 ? 1 : 0;

			if ((desaturate == 0) && (darken == 0) && (same_bright == 0) && (negative == 0)) {
				System.arraycopy(palette, 0, buff, data_pos, paletteLength);
				data_pos += paletteLength;
			} else {
				// Steps three bytes at a time; palettes from readPalette are always a multiple of
				// three bytes.
				for (int p = 0; p < paletteLength; p += 3) {

					int fr, fg, fb;

					fr = ByteUtil.readUnsignedByte(palette, p);
					fg = ByteUtil.readUnsignedByte(palette, p + 1);
					fb = ByteUtil.readUnsignedByte(palette, p + 2);

					// Perform image transformations on palette...
					if (desaturate != 0) {
						// Averages the channels, e.g. (90 + 60 + 30) / 3 = 60 for all three.
						fr = (fr + fg + fb) / 3;
						fg = fr;
						fb = fr;
					}

					if (darken != 0) {
						// Removes three fifths with integer division: 200 becomes 200 - 40 * 3 =
						// 80.
						fr -= (fr / 5) * 3;
						fg -= (fg / 5) * 3;
						fb -= (fb / 5) * 3;
					}

					if (same_bright != 0) {
						// Triples each channel and clamps at 0xFF: 80 becomes 240, while 100 would
						// be 300 and clamps to 255. After darken, 200 goes to 80 and back to 240.
						fr += fr << 1;
						fg += fg << 1;
						fb += fb << 1;
						if (fr > 0xFF) {
							fr = 0xFF;
						}
						if (fg > 0xFF) {
							fg = 0xFF;
						}
						if (fb > 0xFF) {
							fb = 0xFF;
						}
					}

					if (negative != 0) {
						// Moves a third of green and of blue into red: r 90, g 60, b 30 gives dg
						// 20 and db 10, then r 120, g 40, b 20. Only red needs clamping because
						// green and blue only shrink.
						int dg = fg / 3;
						int db = fb / 3;
						fr += dg + db;
						if (fr > 0xFF) {
							fr = 0xFF;
						}

						fg -= dg;
						fb -= db;
					}

					buff[data_pos++] = (byte) fr;
					buff[data_pos++] = (byte) fg;
					buff[data_pos++] = (byte) fb;
				}
			}

			// if the key color exists, swap its values with those of color 0x00
			if (keyColorExists) {
				// first is where the palette bytes begin in the buffer. Entry keyColorIndex and
				// entry 0 swap places so the key colour ends up at index 0, which the tRNS chunk
				// marks transparent; the pixel loop swaps the same two indices, so the visible
				// image is unchanged.
				int first = data_pos - paletteLength;
				int pos = first + (keyColorIndex * 3);
				int keyRed = ByteUtil.readUnsignedByte(buff, pos);
				int keyGreen = ByteUtil.readUnsignedByte(buff, pos + 1);
				int keyBlue = ByteUtil.readUnsignedByte(buff, pos + 2);

				buff[pos] = buff[first];
				buff[pos + 1] = buff[first + 1];
				buff[pos + 2] = buff[first + 2];

				buff[first] = (byte) keyRed;
				buff[first + 1] = (byte) keyGreen;
				buff[first + 2] = (byte) keyBlue;
			}

			// palette crc
			ByteUtil.writeInt(buff, data_pos, Crc32.compute(buff, data_pos - paletteLength - 4, paletteLength + 4));
			data_pos += 4;

			// The tRNS chunk carries a single alpha byte, 0, for palette entry 0; entries after it
			// stay opaque.
			if (keyColorExists) {

				// trns: color 0x00 is fully transparent
				ByteUtil.writeInt(buff, data_pos, 1);
				data_pos += 4;
				ByteUtil.writeInt(buff, data_pos, 0x74524E53);
				data_pos += 4;

				buff[data_pos] = (byte) (0);
				data_pos += 1;

				// The CRC covers the 4-byte type and the single data byte, starting 5 bytes back.
				ByteUtil.writeInt(buff, data_pos, Crc32.compute(buff, data_pos - 1 - 4, 5));
				data_pos += 4;
			}

			// These geometric flags are tested one after another on the same coordinates in the
			// pixel loop.
			int flip_horiz = (mode & 1) != 0 ? 1 : 0;
			int flip_vert = (mode & 2) != 0 ? 1 : 0;
			int xy_swap = (mode & 4) != 0 ? 1 : 0;
			int rot_180 = (mode & 8) != 0 ? 1 : 0;
			int rot_270 = (mode & 0x10) != 0 ? 1 : 0;

			// idat
			ByteUtil.writeInt(buff, data_pos, data_length);
			data_pos += 4;

			// chunk_begin marks the IDAT type field, where the chunk CRC starts.
			int chunk_begin = data_pos;

			ByteUtil.writeInt(buff, data_pos, 0x49444154);
			data_pos += 4;

			// zlib header
			ByteUtil.writeUnsignedShort(buff, data_pos, 0x789C);
			data_pos += 2;

			// adler32 sums of the uncompressed data
			int adler_a = 1;
			int adler_b = 0;

			// col and row walk the output image; line_begin makes the next byte a row filter byte.
			int col = 0;
			int row = 0;
			boolean line_begin = true;

			// deflate stored (unpacked) blocks
			while (i < raw_length) {

				// Each pass writes one stored block of at most 0xFFFF bytes, and the first header
				// byte is 1 only on the last block. For raw_length 70000 the blocks are 65535
				// bytes (flag 0) and 4465 bytes (flag 1).
				int block_begin = i;
				int block_size = raw_length - block_begin;
				if (block_size > 0xFFFF) {
					block_size = 0xFFFF;
					buff[data_pos] = (byte) 0;
				} else {
					buff[data_pos] = (byte) 1;
				}
				data_pos++;

				// LEN is followed by its ones' complement NLEN; complementing the swapped value
				// equals swapping the complement.
				int b = swapBytes16(block_size);
				ByteUtil.writeUnsignedShort(buff, data_pos, b);
				data_pos += 2;
				ByteUtil.writeUnsignedShort(buff, data_pos, ~b);
				data_pos += 2;

				// A block boundary can fall in the middle of a row, since col, row and line_begin
				// carry over between blocks.
				while (i < block_begin + block_size) {

					int pixel;

					// Filter type 0 (none) is emitted at each row start and does not advance col.
					if (line_begin) {
						// filter type of the row
						pixel = 0;
						line_begin = false;
					} else {
						// actualCol and actualRow start at the output position and are mapped back
						// to the source pixel; width and height are the output size here.
						int actualCol = col;
						int actualRow = row;

						if (flip_horiz != 0) {
							actualCol = width - actualCol - 1;
						}
						if (flip_vert != 0) {
							actualRow = height - actualRow - 1;
						}
						// With bit 4 alone, output (col, row) reads source row width - 1 - col,
						// column row. For a source 3 wide and 2 tall the output is 2 wide, and
						// output (0, 0) reads source row 1, column 0.
						if (xy_swap != 0) {
							actualRow = width - 1 - actualCol;
							actualCol = row;
						}
						if (rot_180 != 0) {
							actualRow = height - 1 - actualRow;
							actualCol = width - 1 - actualCol;
						}
						// With bit 0x10 alone, output (col, row) reads source row col, column
						// height - 1 - row; in the same example output (0, 0) reads source row 0,
						// column 2.
						if (rot_270 != 0) {
							actualCol = height - 1 - actualRow;
							actualRow = col;
						}

						// Source bytes are read unsigned, 0 to 255.
						int value = ByteUtil.readUnsignedByte(pixels[actualRow], actualCol);
						// Mirrors the palette swap above, so each pixel still points at its
						// original colour.
						if (keyColorExists) {
							if (value == keyColorIndex) {
								value = 0;
							} else if (value == 0) {
								value = keyColorIndex;
							}
						}

						// The cast makes indices above 127 negative; pixel is corrected before the
						// Adler-32 update below.
						pixel = (byte) value;

						// The last pixel of a row wraps to the next row and schedules a new filter
						// byte.
						if (++col == width) {
							col = 0;
							row++;
							line_begin = true;
						}
					}

					buff[data_pos] = (byte) pixel;
					data_pos++;
					i++;

					// Adler-32 sums unsigned bytes, so a negative value such as -1 is mapped back
					// to 255.
					if (pixel < 0) {
						pixel += 256;
					}

					// 65521 is the Adler-32 modulus; both sums cover the filter bytes as well as
					// the pixels.
					adler_a = (adler_a + pixel) % 65521;
					adler_b = (adler_b + adler_a) % 65521;
				}
			}

			// adler data
			ByteUtil.writeInt(buff, data_pos, (adler_b << 16) + adler_a);
			data_pos += 4;

			// idat
			ByteUtil.writeInt(buff, data_pos, Crc32.compute(buff, chunk_begin, data_length + 4));
			data_pos += 4;

			// iend
			ByteUtil.writeInt(buff, data_pos, 0);
			data_pos += 4;
			ByteUtil.writeInt(buff, data_pos, 0x49454E44);
			data_pos += 4;
			// IEND has no data, so its CRC is a fixed value.
			ByteUtil.writeInt(buff, data_pos, 0xAE426082);

			// Decodes the finished PNG; if any step above throws, the method logs the exception
			// and returns null.
			image = Image.createImage(buff, 0, buff_length);
		} catch (Exception e) {
			Log.debug("--- BinImageLoader::createImage " + e);
		}

		return image;
	}

	/**
	 * The first byte is the entry count minus one, so 15 means 16 entries and 48 bytes; a short
	 * read returns null.
	 */
	private static byte[] readPalette(DataInputStream is) {

		byte[] ret = null;
		int count;

		try {
			count = (is.readUnsignedByte() + 1) * 3;

			ret = new byte[count];
			is.readFully(ret);
		} catch (Exception e) {
			ret = null;
			Log.debug("BinImageLoader::readPalette - " + e);
		}

		return ret;
	}

	/**
	 * Opens the file anew, checks the version, positions the stream at the start of record
	 * paletteIndex and reads a palette there. Sizes of the records before it are summed while
	 * their table entries are read. The entry for paletteIndex itself is discarded, and the
	 * remaining fileCount - 1 - paletteIndex entries of 4 bytes are skipped together with the
	 * summed bytes. For fileCount 5 and paletteIndex 2, that skips 8 table bytes plus the sizes of
	 * records 0 and 1.
	 */
	public static final byte[] loadPalette(String path, int paletteIndex) {

		DataInputStream is = null;
		byte[] ret = null;
		byte[] buffer = null;

		try {
			is = new DataInputStream(path.getClass().getResourceAsStream(path));

			if ((is.readUnsignedByte()) != 2) {
				throw new Exception("BinImageLoader::loadImage - Bin file format corrupt or unsupoerted version!");
			}

			// ensures buffer to read in from bin
			buffer = new byte[4];

			is.readFully(buffer, 0, 2);
			int fileCount = ByteUtil.readUnsignedShort(buffer, 0);

			if (paletteIndex < 0 || paletteIndex > fileCount - 1) {
				throw new Exception("palette index out of bounds");
			}

			int skipCount = 0;
			for (int i = 0; i < paletteIndex; i++) {
				is.readFully(buffer, 0, 4);
				skipCount += ByteUtil.readInt(buffer, 0);
			}

			is.readFully(buffer, 0, 4);

			// skip image portion
			is.skipBytes(skipCount + ((fileCount - 1 - paletteIndex) << 2));

			// read palette
			ret = readPalette(is);

			is.close();
		} catch (Exception e) {
			ret = null;
			Log.debug("Error loading palette " + paletteIndex + " from " + path + " - " + e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return ret;
	}

	/**
	 * Request j asks for record imageIndex[j] of file paths[j], with palette paletteIndex[j] and
	 * transform transforms[j]. The result holds one frame per request, null where nothing was
	 * loaded, and requests are grouped by path so each file is read in one createMultipalImages
	 * call.
	 */
	public static final ImageFrame[] createMultibinImages(int[] imageIndex, int[] transforms, int[] paletteIndex,
			String[] paths) {

		ImageFrame[] ret = new ImageFrame[imageIndex.length];
		int[] fileImageIndex;
		int[] fileTransforms;
		int[] filePaletteIndex;
		int i, j;
		boolean alreadyLoaded;

		try {
			Vector loadedPaths = new Vector();

			for (i = 0; i < paths.length; i++) {

				// A null path leaves that slot null in the result.
				if (paths[i] == null) {
					continue;
				}

				// skip paths that were already loaded
				alreadyLoaded = false;
				for (j = 0; j < loadedPaths.size(); j++) {
					// Paths are compared by reference, so equal strings held as distinct objects
					// count as separate files and are read separately.
					if (paths[i] == loadedPaths.elementAt(j)) {
						alreadyLoaded = true;
					}
				}

				if (alreadyLoaded) {
					continue;
				}

				loadedPaths.addElement(paths[i]);

				// Requests for other files get -1, which createMultipalImages ignores for both
				// record and palette.
				fileImageIndex = new int[imageIndex.length];
				filePaletteIndex = new int[paletteIndex.length];
				fileTransforms = new int[transforms.length];

				for (j = 0; j <  paths.length; j++) {
					if (paths[i] == paths[j]) {
						fileImageIndex[j] = imageIndex[j];
						filePaletteIndex[j] = paletteIndex[j];
						fileTransforms[j] = transforms[j];
					} else {
						fileImageIndex[j] = -1;
						filePaletteIndex[j] = -1;
						fileTransforms[j] = -1;
					}
				}

				// If a file fails, createMultipalImages returns null and the length access below
				// throws, so the whole result becomes null.
				ImageFrame[] fileImages = createMultipalImages(paths[i], filePaletteIndex, fileImageIndex, fileTransforms);

				// Only the slots this file filled are copied, which leaves frames from earlier
				// files in place.
				for (j = 0; j < fileImages.length; j++) {
					if (fileImages[j] != null) {
						ret[j] = fileImages[j];
					}
				}
			}
		} catch (Exception e) {
			ret = null;
			Log.debug("BinImageLoader::createMultibinMultipalImages " + e);
		}

		return ret;
	}

	/**
	 * Loads each distinct non-negative palette index once, then reads the size table and walks the
	 * records in file order. It decodes only records that some request names and skips the rest,
	 * so the stream stays aligned without seeking back. A record named by several requests is read
	 * once and encoded into a separate image per request, with that request's palette and
	 * transform.
	 */
	public static final ImageFrame[] createMultipalImages(String path, int[] paletteIndex, int[] binIndex,
			int[] transforms) {

		Log.debug("::Loading from " + path + "...");

		DataInputStream is = null;

		ImageFrame[] ret = null;
		int i, j, fileCount;
		int[] sizeList;
		boolean[] useImage;
		BinImage bin;
		Image buff;
		byte[] temp;
		Hashtable palette;
		byte[] buffer;

		// Load palettes
		try {
			palette = new Hashtable();
			for (i = 0; i < paletteIndex.length; i++) {
				// Each loadPalette reopens the file. A failed load returns null, and Hashtable.put
				// rejects null values, so the method ends in the catch and returns null.
				if (paletteIndex[i] >= 0 && palette.get(new Integer(paletteIndex[i])) == null) {
					temp = loadPalette(path, paletteIndex[i]);
					palette.put(new Integer(paletteIndex[i]), temp);
				}
			}

			is = new DataInputStream(path.getClass().getResourceAsStream(path));

			if ((is.readUnsignedByte()) != 2) {
				throw new Exception("BinImageLoader::createAllImages - Bin file format corrupt or unsupoerted version!");
			}

			// ensures buffer to read in from bin
			buffer = new byte[4];

			is.readFully(buffer, 0, 2);

			fileCount = ByteUtil.readUnsignedShort(buffer, 0);
			// At least two records are required here.
			if (fileCount < 2) {
				throw new Exception("BinImageLoader::createAllImages - fileCount < " + fileCount);
			}

			sizeList = new int[fileCount];

			for (i = 0; i < fileCount; i++) {
				is.readFully(buffer, 0, 4);
				sizeList[i] = ByteUtil.readInt(buffer, 0);
			}

			ret = new ImageFrame[binIndex.length];
			useImage = new boolean[fileCount];
			for (i = 0; i < fileCount; i++) {
				useImage[i] = false;
			}

			// A record index outside 0 to fileCount - 1 throws, and the whole call returns null.
			for (i = 0; i < binIndex.length; i++) {
				if (binIndex[i] >= 0) {
					useImage[binIndex[i]] = true;
				}
			}

			for (i = 0; i < fileCount; i++) {
				if (useImage[i]) {

					bin = BinImage.read(is, sizeList[i]);

					for (j = 0; j < binIndex.length; j++) {
						if (binIndex[j] == i) {

							// Without a transforms array every request uses mode 0, and the frame
							// keeps the record's own offsets and cell size.
							if( transforms != null ) {
								
								buff = createImage((byte[])palette.get( new Integer( paletteIndex[j] ) ), bin.pixels, bin.keyColor, transforms[j]);
								
								ret[j] = new ImageFrame( buff, transformedOriginX(bin, transforms[j]), transformedOriginY(bin, transforms[j]), transformedCellWidth(bin, transforms[j]), transformedCellHeight(bin, transforms[j]) );
								
							} else {
								
								buff = createImage((byte[])palette.get( new Integer( paletteIndex[j] ) ), bin.pixels, bin.keyColor, 0 );
								
								ret[j] = new ImageFrame( buff, bin.originX, bin.originY, bin.cellWidth, bin.cellHeight );
								
							}
						}
					}
				} else {
					// Unused records are skipped by their table size, which keeps the stream at
					// the next record.
					is.skipBytes(sizeList[i]);
				}
			}

			is.close();
		} catch (Exception e) {
			ret = null;
			Log.debug("BinImageLoader::createMultipalImages - loading images from " + path + " - " + e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return ret;
	}

	/**
	 * Reads a font file whose size table has at least three entries. After the table come a UTF
	 * alphabet and a palette, both read directly from the stream, then one glyph record per
	 * alphabet character, read with sizes from table entry 2 on; table entries 0 and 1 are not
	 * used for reading.
	 */
	public static final BitmapFont loadFont(String path) {

		DataInputStream is = null;
		byte[] buffer = null;

		BinImage bin;
		BitmapFont font;
		String alphabet;

		int i, fileCount;
		ImageFrame[] charMap;
		Image image;
		int[] sizeList;
		byte[] temp;

		font = null;

		try {
			is = new DataInputStream(path.getClass().getResourceAsStream(path));

			if ((is.readUnsignedByte()) != 2) {
				throw new Exception("BinImageLoader::loadFont - Bin file format corrupt or unsupoerted version!");
			}

			buffer = new byte[4];

			is.readFully(buffer, 0, 2);
			fileCount = ByteUtil.readUnsignedShort(buffer, 0);

			if (fileCount < 3) {
				throw new Exception("BinImageLoader::loadFont - fileCount < " + fileCount);
			}

			sizeList = new int[fileCount];

			for (i = 0; i < fileCount; i++) {
				is.readFully(buffer, 0, 4);
				sizeList[i] = ByteUtil.readInt(buffer, 0);
			}

			alphabet = is.readUTF();
			Log.debug("FONT: " + path + ", ALPHABET: " + alphabet);

			// The glyph count is fileCount - 2 and must equal the alphabet length; this early
			// return still closes the stream in finally.
			if (alphabet.length() != fileCount - 2) {
				Log.debug("Alphabet length do not match image count " + (fileCount - 2));
				return null;
			}

			temp = readPalette(is);
			charMap = new ImageFrame[fileCount - 2];

			// Glyph i uses table size i + 2 and maps to alphabet character i; every glyph shares
			// the one palette and mode 0.
			for (i = 0; i < (fileCount - 2); i++) {
				bin = BinImage.read(is, sizeList[i + 2]);
				image = createImage(temp, bin.pixels, bin.keyColor, 0);
				charMap[i] = new ImageFrame(image, bin.originX, bin.originY, bin.cellWidth, bin.cellHeight);
			}

			font = new BitmapFont(alphabet, charMap);

			is.close();
		} catch (Exception e) {
			font = null;
			Log.debug("BinImageLoader::loadFont - loading font from " + path + " - " + e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return font;
	}
}
