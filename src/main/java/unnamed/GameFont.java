package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A system font with the colour its text is drawn in.
 */
public final class GameFont
{
	final Font font;
	final int color;
	
	GameFont(int size, int style, int color)
	{
		// Font.getFont may give the nearest font the phone has, so sizes are measured from it
		// rather than assumed.
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		this.color = color;
	}
	
	/**
	 * The width of one character, taken from a wide one so that a text sized by it fits.
	 */
	public int getWidth()
	{
		return font.charWidth('M');
	}
	
	public int getHeight()
	{
		return font.getHeight();
	}
}
