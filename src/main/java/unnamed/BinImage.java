/*
 * Reads one image of raw byte rows from a stream: a two-byte big-endian row width, a one-byte
 * header length, an optional tagged header, then as many whole rows as the given length holds. Any
 * read error or bad length gives null instead of an exception.
 */
package unnamed;

import java.io.DataInputStream;

public final class BinImage {

	public byte[][] pixels = null;
	public short rowBytes;
	public short rowCount = 0;
	public short keyColor;

	public short originX;
	public short originY;
	public short cellWidth;
	public short cellHeight;

	public BinImage() {
		rowBytes = 0;
		keyColor = -1;
		originX = originY = 0;
		cellWidth = cellHeight = 0; // için tile img
	}

	/**
	 * len counts every byte of the record, so the rows get len minus 3 minus the header length;
	 * e.g. len 103, no header and rowBytes 10 give (103-3)/10 = 10 rows, and bytes that make no
	 * whole row are left unread.
	 */
	public static final BinImage read(DataInputStream src, int len) {
		BinImage result = null;
		byte[] header;
		try {
			result = new BinImage();
			header = new byte[2];
			src.readFully(header, 0, 2);
			result.rowBytes = (short)ByteUtil.readUnsignedShort(header, 0);
			int optHeaderLength = src.readByte();
			if(optHeaderLength > 0) { // forward uyumlullak
				byte[] optHeader = new byte[optHeaderLength];
				src.readFully(optHeader);
				int q = 0;
				// Each tag is one byte followed by its payload: tag 0 a one-byte key color, tag 1
				// two shorts for the origin, tag 3 two shorts for the cell size; other tags take
				// no payload bytes.
				while(q < optHeaderLength) {
					byte k = optHeader[q++];
					switch(k) {
					case 0: // 1 byte renk
						result.keyColor = (short)ByteUtil.readUnsignedByte(optHeader, q++);
						break;
					case 1: // 4byte konum bilgisi
						result.originX = (short)ByteUtil.readUnsignedShort(optHeader, q);
						q += 2;
						result.originY = (short)ByteUtil.readUnsignedShort(optHeader, q);
						q += 2;
						break;
					case 3: // cell size
						result.cellWidth = (short)ByteUtil.readUnsignedShort(optHeader, q);
						q += 2;
						result.cellHeight = (short)ByteUtil.readUnsignedShort(optHeader, q);
						q += 2;
					default:
					}
				}
			}

			// A zero row width makes the division below throw, which the catch turns into null.
			if(len <= 0) throw new Exception("BinImage::read - length error!");
			result.rowCount = (short)((len - 2 - 1 - optHeaderLength)/result.rowBytes);
			result.pixels = new byte[result.rowCount][result.rowBytes];
			for(int y = 0; y < result.rowCount; y++) {
				src.readFully(result.pixels[y]);
			}
			// With no cell-size tag, one cell covers the whole image.
			if(result.cellWidth == 0) result.cellWidth = result.rowBytes;
			if(result.cellHeight == 0) result.cellHeight = result.rowCount;
		} catch(Exception e) {
			result = null;
			Log.debug("BinImage::read - " + e);
		}
		return result;
	}

}
