/*
 * Runs a MIDlet whose sound question was answered no, with its tests in name order so that t02
 * starts in play where t01 left off. Music never starts, either in play or after returning from
 * the in-game menu, and accepting the exit link dialog ends the MIDlet and gives the link to the
 * host.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A MIDlet started with sound off; the right soft key answers the sound question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundOffTest {
	@BeforeClass
	public static void startWithoutSound() throws Exception {
		start(RIGHT_SOFT);
	}

	@Test
	public void t01SoundOffStartsNoMusic() {
		assertFalse(canvas.soundOn);
		press(FIRE);
		playing();
		// No music plays even once play has begun, nor after the return from the in-game menu.
		assertTrue(musicState() != Player.STARTED);
		press(STAR, () -> canvas.state == 0);
		press(FIRE);
		assertEquals(3, canvas.state);
		assertTrue(musicState() != Player.STARTED);
	}

	@Test
	public void t02ExitAsksThenTheLinkDialogOpensTheLink() {
		backToMainMenu();
		menuTo(6);
		openAndCancel(6);
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(7, screen());
		// Here the left soft key accepts the link dialog, so the MIDlet ends and the host is shown
		// the link.
		press(LEFT_SOFT);
		assertTrue(ended());
		waitFor(() -> hostMessages.toString().contains("http://www.gamechannel.example/"));
	}
}
