/*
 * Reads the stretch marks of a raw nine-patch PNG and builds the chunk a NinePatch needs.
 * decodeFile loads the image, findDivs scans its border for black runs, and createChunk packs
 * those divs into a buffer.
 */
package ir.priraro.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// reads a nine-patch image that was not compiled by aapt
public final class BitmapUtils {

	// the NinePatch chunk's "no colour" hint for a region
	private static final int NO_COLOR = 0x00000001;

	private BitmapUtils() {
	}

	public static class Divs {
		public final int[] xDivs;
		public final int[] yDivs;

		Divs(int[] xDivs, int[] yDivs) {
			this.xDivs = xDivs;
			this.yDivs = yDivs;
		}
	}

	// null when the file is absent or no image
	public static Bitmap decodeFile(File file) {
		return BitmapFactory.decodeFile(file.toString());
	}

	// the stretch ranges marked black on the top row and the left column, as start and end pairs
	// in the coordinates of the content without its one-pixel border
	public static Divs findDivs(Bitmap bitmap) {
		// The corner pixels are skipped, so the bitmap must be at least 2 pixels on each side.
		int[] row = new int[bitmap.getWidth() - 2];
		int[] column = new int[bitmap.getHeight() - 2];
		for (int i = 0; i < row.length; i++) {
			row[i] = bitmap.getPixel(i + 1, 0);
		}
		for (int i = 0; i < column.length; i++) {
			column[i] = bitmap.getPixel(0, i + 1);
		}
		return new Divs(blackRanges(row), blackRanges(column));
	}

	/**
	 * A div starts where black begins and ends, exclusive, where black stops. Trace: white, black,
	 * black, white, black gives 1 3 4 5, the ranges 1 to 3 and 4 to 5.
	 */
	private static int[] blackRanges(int[] pixels) {
		List<Integer> divs = new ArrayList<Integer>();
		for (int i = 0; i < pixels.length; i++) {
			boolean black = pixels[i] == Color.BLACK;
			boolean wasBlack = i > 0 && pixels[i - 1] == Color.BLACK;
			if (black != wasBlack) {
				divs.add(i);
			}
		}
		// A run that reaches the end is closed at the array's length.
		if (pixels.length > 0 && pixels[pixels.length - 1] == Color.BLACK) {
			divs.add(pixels.length);
		}
		int[] result = new int[divs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = divs.get(i);
		}
		return result;
	}

	// the serialized Res_png_9patch that NinePatchDrawable takes: a 32-byte header, the divs, and
	// one colour hint per region
	public static ByteBuffer createChunk(int[] xDivs, int[] yDivs) {
		// One region per cell of the grid the divs cut: 2 x divs and 2 y divs give 3 x 3 = 9.
		int colors = (xDivs.length + 1) * (yDivs.length + 1);
		// Four bytes per div and per colour after the header: for 2, 2 and 9 that is 32 + 4 * 13 =
		// 84 bytes.
		ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors))
				.order(ByteOrder.nativeOrder());
		chunk.put((byte) 1);
		chunk.put((byte) xDivs.length);
		chunk.put((byte) yDivs.length);
		chunk.put((byte) colors);
		// the offsets and the padding are left 0: the offsets are set when the chunk is read
		chunk.position(32);
		for (int div : xDivs) {
			chunk.putInt(div);
		}
		for (int div : yDivs) {
			chunk.putInt(div);
		}
		for (int i = 0; i < colors; i++) {
			chunk.putInt(NO_COLOR);
		}
		// The returned buffer's position is at its end, not at 0.
		return chunk;
	}
}
