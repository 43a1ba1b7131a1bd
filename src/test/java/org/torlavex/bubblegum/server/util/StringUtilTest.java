package org.torlavex.bubblegum.server.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class StringUtilTest {

	/** A word longer than the window is cut at the window size, and no character is lost. */
	@Test
	public void cutLongStringCutsWordLongerThanWindow() {
		assertEquals("abcde\nfgh\nij", StringUtil.cutLongString("abcdefgh ij", 5));
	}
}
