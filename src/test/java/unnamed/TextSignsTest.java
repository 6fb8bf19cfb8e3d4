/*
 * Checks that GameData.markup strips caret signs from a text and writes their triples into the
 * array it is handed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sign triples (position, type, value) that talk and question texts carry. */
public class TextSignsTest {

	@Test
	public void styleResetNewLineAndActionSignsBecomeTriplesAtTheirPositions() {
		final short[][] signs = new short[1][];
		assertEquals("\u6751\u6c11\uff1a\u4f60\u597d", GameData.markup("^s1\u6751\u6c11^r\uff1a^n\u4f60\u597d^a2", signs));
		// Five characters come out: ^s1 at 0 gives 0,2,1; ^r at 2 gives 2,3,0; ^n at 3 gives
		// 3,0,0; ^a2 at the end gives 5,1,2.
		assertArrayEquals(new short[] { 0, 2, 1, 2, 3, 0, 3, 0, 0, 5, 1, 2 }, signs[0]);
	}

	@Test
	public void aTextWithoutSignsIsKeptWhole() {
		final short[][] signs = new short[1][];
		// A trailing caret with no sign after it stays as text.
		assertEquals("a^", GameData.markup("a^", signs));
		assertEquals(0, signs[0].length);
	}
}
