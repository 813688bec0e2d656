/**
 * Constant tables shared by the screens.
 */
public final class GameTables {
	/**
	 * The coloured bars drawn left of the menu cursor, top to bottom.
	 */
	public static final int[] barHeights = { 2, 1, 1 };
	public static final int[] barColors = { 0xfffdb926, 0xff254b72, 0xff463740 };
	/**
	 * The default command of the game states, per level 0 to 3.
	 */
	public static final int[] levelCommands = { 0, 0, 0, 0 };
	/**
	 * Widths of the digit frames 0 to 9.
	 */
	public static final int[] digitWidths = { 7, 5, 7, 7, 7, 7, 7, 7, 7, 7 };
}
