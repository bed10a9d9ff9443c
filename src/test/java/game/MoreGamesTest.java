/*
 * Chooses main-menu item 5, cancels and then confirms its question on screen 7, and checks that
 * the MIDlet ends and the host is shown the link.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void moreGamesAsksThenOpensTheLinkAndEnds() throws Exception {
		boot(true);
		menuTo(5);
		openAndCancel(7);
		assertFalse(ended());
		press(FIRE);
		press(LEFT_SOFT);
		assertTrue(ended());
		waitFor(() -> hostMessages.toString().contains("http://www.gamechannel.example/"));
	}
}
