package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputTest
{
	/**
	 * A touch, and a key pressed and released, that come after a frame has read its input (while
	 * it draws) are read in the frame after endFrame, and for that frame only.
	 */
	@Test
	public void eventsAfterTheFrameReadCountInTheNextFrame()
	{
		// pointer[0] gets x and pointer[1] gets y.
		int[] pointer = new int[2];
		Input.pointerPressed(120, 200);
		Input.endFrame();
		Input.readPointerPress(pointer);
		assertEquals(200, pointer[1]);
		Input.pointerReleased(120, 210);
		Input.keyPressed(-5);
		Input.keyReleased(-5);
		Input.endFrame();
		Input.readPointerRelease(pointer);
		assertEquals(210, pointer[1]);
		assertTrue(Input.isFireKey());
		// A second endFrame drops them: no release reads as y -1, and fire is no longer down.
		Input.endFrame();
		Input.readPointerRelease(pointer);
		assertEquals(-1, pointer[1]);
		assertFalse(Input.isFireKey());
	}
}
