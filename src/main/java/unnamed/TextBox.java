package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One laid-out text at a time: setText wraps it, draw draws the lines that fit from the first
 * shown one.
 */
public final class TextBox
{
	/**
	 * Marks a line break inside a text.
	 */
	private static final char NEW_LINE = '|';
	/**
	 * Starts with room for 32 lines; addLine doubles the array whenever it fills, so a text of any
	 * length fits.
	 */
	private static String[] lines = new String[32];
	private static int lineCount;
	private static int firstLine;
	private static int visibleLines;
	private static int lineHeight;
	/**
	 * The height of what draw will draw.
	 */
	public static int height;
	
	public static void setText(String text, GameFont font, int width, int boxHeight)
	{
		lineCount = 0;
		firstLine = 0;
		int lineStart = 0;
		int lastSpace = -1;
		// i runs one past the end and the end reads as a line break, so the last line is always
		// added. For example, "ab|c" gives "ab" and "c", and an empty text gives one empty line.
		for (int i = 0; i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : NEW_LINE;
			if (c == NEW_LINE)
			{
				addLine(text.substring(lineStart, i));
				lineStart = i + 1;
				lastSpace = -1;
			}
			else if (c == ' ')
			{
				lastSpace = i;
			}
			else if (font.font.substringWidth(text, lineStart, i + 1 - lineStart) > width && lastSpace > lineStart)
			{
				// Breaks at the last space; a word wider than the box stays whole on its line.
				addLine(text.substring(lineStart, lastSpace));
				// The space at the break begins neither line.
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
		lineHeight = font.getHeight();
		visibleLines = Math.min(lineCount, boxHeight / lineHeight);
		height = visibleLines * lineHeight;
	}
	
	private static void addLine(String line)
	{
		if (lineCount == lines.length)
		{
			String[] longer = new String[lines.length << 1];
			System.arraycopy(lines, 0, longer, 0, lineCount);
			lines = longer;
		}
		lines[lineCount++] = line;
	}
	
	/**
	 * Makes the given line the first shown one, kept so that the box stays full.
	 * 
	 * @return the first shown line
	 */
	public static byte scroll(byte line)
	{
		// Clamped so the last page stays full. For example, with 10 lines and 4 visible, 9 gives
		// 6, and -3 gives 0.
		firstLine = Math.max(0, Math.min(line, lineCount - visibleLines));
		return (byte) firstLine;
	}
	
	public static boolean atTop()
	{
		return firstLine == 0;
	}
	
	public static boolean atBottom()
	{
		// Also true when the whole text fits, since visibleLines is then lineCount.
		return firstLine + visibleLines >= lineCount;
	}
	
	/**
	 * @param align 0 left of x, 1 centred on x, 2 right of x; y is the top
	 */
	public static void draw(Graphics g, GameFont font, int x, int y, byte align)
	{
		g.setFont(font.font);
		g.setColor(font.color);
		int anchor = Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT);
		for (int i = 0; i < visibleLines; i++)
		{
			g.drawString(lines[firstLine + i], x, y + i * lineHeight, anchor);
		}
	}
}
