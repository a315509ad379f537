package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The menu art, the fonts, the soft-key icons, the texts and the language.
 */
public final class Resources
{
	/**
	 * The text files in the jar, one a language, in the order of the language screen.
	 */
	private static final String[] LANGUAGES = { "en", "es", "fr" };
	/**
	 * The texts of the menus come first in each file; a level's two lines (its name and hint)
	 * follow them, level 1 first.
	 */
	private static final int MENU_TEXTS = 38;
	private static final String STORE = "language";
	/**
	 * 0..2, or -1 while none is stored.
	 */
	public static byte language = readStored(STORE);
	public static String[] texts;
	private static int textsLanguage = -1;
	private static int textsStage = -1;
	public static GameFont largeFont;
	public static GameFont smallFont;
	public static Image splashImage;
	public static Image menuBackground;
	public static Image buttonImage;
	public static Image buttonSelectedImage;
	public static Image scrollImage;
	public static Image panelTile;
	public static Image panelEdgeHorizontal;
	public static Image panelEdgeVertical;
	public static Sprite arrowSprite;
	public static Sprite sideArrowSprite;
	public static Sprite panelCornerSprite;
	public static Image iconSelect;
	public static Image iconBack;
	public static Image iconNext;
	public static Image iconExit;
	public static Image iconPlayLeft;
	public static Image iconPlayRight;
	
	/**
	 * The byte kept in a record store, or -1 when none is stored.
	 */
	static byte readStored(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record 1 is the only one store() ever adds.
			byte stored = store.getRecord(1)[0];
			store.closeRecordStore();
			return stored;
		}
		catch (Exception e)
		{
			// No store, an empty record or any other failure all give -1.
			return -1;
		}
	}
	
	static void store(String name, byte value)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] record = { value };
			if (store.getNumRecords() == 0)
			{
				// The first write adds record 1; later writes overwrite it.
				store.addRecord(record, 0, 1);
			}
			else
			{
				store.setRecord(1, record, 0, 1);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The phone's language when it is one of ours, else the first.
	 */
	private static byte defaultLanguage()
	{
		String locale = System.getProperty("microedition.locale");
		for (byte i = 0; locale != null && i < LANGUAGES.length; i++)
		{
			// A locale such as "es-ES" matches "es".
			if (locale.startsWith(LANGUAGES[i]))
			{
				return i;
			}
		}
		return 0;
	}
	
	public static void applyDefaultLanguage()
	{
		language = defaultLanguage();
	}
	
	/**
	 * The texts of the current language for a stage: 0 the menus, a level's number the menus
	 * and that level's own lines after them.
	 */
	public static void loadStage(int stage)
	{
		// Without a stored choice, the phone's language is used but not stored.
		int wanted = language == -1 ? defaultLanguage() : language;
		// The same language and stage are already loaded: the file is not read again.
		if (wanted == textsLanguage && stage == textsStage)
		{
			return;
		}
		Vector lines = readLines("/lang/" + LANGUAGES[wanted] + ".txt");
		if (lines == null)
		{
			// An unreadable file leaves the previous texts in place.
			return;
		}
		// 38 entries for the menus, 40 with a level's two lines. Game tells them apart by length.
		String[] stageTexts = new String[stage == 0 ? MENU_TEXTS : MENU_TEXTS + 2];
		for (int i = 0; i < MENU_TEXTS; i++)
		{
			stageTexts[i] = (String) lines.elementAt(i);
		}
		if (stage > 0)
		{
			// Level 3's lines are 38 + 2 * 2 = 42 and 43.
			stageTexts[MENU_TEXTS] = (String) lines.elementAt(MENU_TEXTS + (stage - 1) * 2);
			stageTexts[MENU_TEXTS + 1] = (String) lines.elementAt(MENU_TEXTS + (stage - 1) * 2 + 1);
		}
		texts = stageTexts;
		textsLanguage = wanted;
		textsStage = stage;
	}
	
	/**
	 * The lines of a UTF-8 text file in the jar, or null when it cannot be read.
	 */
	static Vector readLines(String path)
	{
		Vector lines = new Vector();
		try
		{
			InputStreamReader reader = new InputStreamReader(Resources.class.getResourceAsStream(path), "UTF-8");
			StringBuffer line = new StringBuffer();
			// Carriage returns are dropped, so CRLF files split the same way. Text after the last
			// newline is not added.
			for (int c = reader.read(); c != -1; c = reader.read())
			{
				if (c == '\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append((char) c);
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return lines;
	}
	
	static Image image(String name)
	{
		try
		{
			return Image.createImage("/img/" + name + ".png");
		}
		catch (Exception e)
		{
			// A missing image stops the game, while missing text leaves the old texts.
			throw new RuntimeException("missing image " + name);
		}
	}
	
	/**
	 * Loads the menu art, and the icons and fonts the first time.
	 */
	public static void load()
	{
		// Icons and fonts survive unload(), so they are created only once.
		if (iconSelect == null)
		{
			iconSelect = image("icon_select");
			iconBack = image("icon_back");
			iconNext = image("icon_next");
			iconExit = image("icon_exit");
			iconPlayLeft = image("icon_pause");
			iconPlayRight = image("icon_action");
			largeFont = new GameFont(Font.SIZE_LARGE, Font.STYLE_BOLD, 0xFFFFFF);
			smallFont = new GameFont(Font.SIZE_MEDIUM, Font.STYLE_PLAIN, 0xCFE0E0);
		}
		// splashImage stands for all the menu art: it is loaded and freed together with the rest.
		if (splashImage != null)
		{
			return;
		}
		splashImage = image("splash");
		menuBackground = image("background");
		buttonImage = image("button");
		buttonSelectedImage = image("button_selected");
		scrollImage = image("strip");
		panelTile = image("panel");
		panelEdgeHorizontal = image("panel_edge_h");
		panelEdgeVertical = image("panel_edge_v");
		// arrows: 0 up, 1 down; side arrows: 0 left, 1 right, 2 and 3 the same highlighted
		arrowSprite = new Sprite(image("arrows"), 20, 20);
		sideArrowSprite = new Sprite(image("side_arrows"), 20, 20);
		panelCornerSprite = new Sprite(image("panel_corners"), 16, 16);
	}
	
	/**
	 * Frees the menu art only: play and the level-end screen still draw icons and text.
	 */
	public static void unload()
	{
		splashImage = menuBackground = buttonImage = buttonSelectedImage = scrollImage = null;
		panelTile = panelEdgeHorizontal = panelEdgeVertical = null;
		arrowSprite = sideArrowSprite = panelCornerSprite = null;
	}
	
	/**
	 * Frees the rest at exit and stores the language, so the next start skips its screen.
	 */
	public static void dispose()
	{
		unload();
		iconSelect = iconBack = iconNext = iconExit = iconPlayLeft = iconPlayRight = null;
		largeFont = smallFont = null;
		texts = null;
		textsStage = -1;
		// An unset language stays unstored, so the next start again finds none.
		if (language != -1)
		{
			store(STORE, language);
		}
	}
}
