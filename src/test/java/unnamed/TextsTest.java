/*
 * Loads each stage's texts in each of the three languages, checking their count and that none is
 * blank, then checks that the first text differs between languages and that the default language
 * follows the phone's locale.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextsTest
{
	@Test
	public void everyLanguageHasEveryTextInItsOwnWords()
	{
		String[] play = new String[3];
		for (byte language = 0; language < 3; language++)
		{
			Resources.language = language;
			for (int stage = 0; stage <= 9; stage++)
			{
				Resources.loadStage(stage);
				assertEquals(stage == 0 ? 38 : 40, Resources.texts.length);
				for (int i = 0; i < Resources.texts.length; i++)
				{
					assertFalse(Resources.texts[i].trim().length() == 0);
				}
			}
			// Read after stage 9, the loop's last, has loaded.
			play[language] = Resources.texts[0];
		}
		assertTrue(!play[0].equals(play[1]) && !play[1].equals(play[2]) && !play[0].equals(play[2]));
	}
	
	@Test
	public void theDefaultLanguageIsThePhonesWhenItIsOneOfThree()
	{
		System.setProperty("microedition.locale", "fr-FR");
		Resources.applyDefaultLanguage();
		assertEquals(2, Resources.language);
		// A locale outside the three falls back to language 0.
		System.setProperty("microedition.locale", "de-DE");
		Resources.applyDefaultLanguage();
		assertEquals(0, Resources.language);
	}
}
