package unnamed;

/**
 * The frame and animation table (resource 81), one byte an id: byte n is the frame count of
 * image n, whose frames stand side by side. An animation n holds its image id at n, the frames
 * of each variant at n + 1 and the time of a frame, in hundredths of a second, at n + 2.
 */
public final class Assets {
	public static byte[] tableData;
}
