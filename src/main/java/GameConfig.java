/**
 * Plain holder of layout, menu row colours, palette values and lane lines; every field is public
 * and mutable, with no checks.
 */
public class GameConfig {
	public int offsetX = 0;
	public int startY = 78;
	public int gridSize = 12;
	public char selectedRed = '\000';
	public char selectedGreen = '\000';
	public char selectedBlue = '\000';
	/**
	 * '\200' is octal for 128: the other menu rows are grey, the selected row black.
	 */
	public char rowRed = '\200';
	public char rowGreen = '\200';
	public char rowBlue = '\200';
	public int tileSize = 12;
	public String title = "3dGame1";
	public int colorBlue = 201;
	public int colorGreenDark = 189;
	public int colorRedLight = 176;
	public int colorGreenLight = 149;
	public int colorYellowMid = 138;
	public int colorRedDark = 127;
	public int colorBrown = 102;
	public int colorGrey = 93;
	public int colorTealDark = 85;
	public int colorTealLight = 136;
	public int colorGold = 128;
	public int colorBlueDark = 119;
	public int colorWhite = 238;
	public int colorCream = 238;
	public int colorPaleBlue = 221;
	public int laneLines = 1;
}
