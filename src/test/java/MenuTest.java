/*
 * Drives the menus from a fresh start in language 0, checking help scrolling, language and sound
 * switching, credits, the exit question and back navigation. The open and back helpers wait for
 * state 50 with the expected menuId and commands ready, because select returns right after the
 * softkey press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends GameDriver {
	private static void back(int menu) {
		press(RIGHT_SOFTKEY);
		waitFor(() -> canvas.state == 50 && canvas.menuId == menu && canvas.commandsReady);
	}

	private static void open(int item, int menu) {
		select(item);
		waitFor(() -> canvas.state == 50 && canvas.menuId == menu && canvas.commandsReady);
	}

	@Test
	public void helpPageScrollsBetweenItsEndsAndReturnsToTheTopics() {
		mainMenu(0);
		open(5, 7);
		select(20);
		waitForState(51);
		// At the top, UP leaves scroll at 0; at the bottom, DOWN leaves it at the end value.
		assertFalse(canvas.canScroll(-1));
		press(key(Canvas.UP));
		assertEquals(0, canvas.getScroll());
		while (canvas.canScroll(1)) {
			press(key(Canvas.DOWN));
		}
		int end = canvas.getScroll();
		assertTrue(end > 0);
		press(key(Canvas.DOWN));
		assertEquals(end, canvas.getScroll());
		back(7);
	}

	@Test
	public void languageSwitchesTheTextsAtOnce() {
		mainMenu(0);
		open(4, 2);
		open(12, 8);
		assertEquals(0, canvas.selectedIndex);
		// Choosing item 2 sets prefix pt and language 2, and the menu texts change without a
		// restart.
		open(2, 2);
		assertEquals("pt", canvas.localePrefix);
		assertEquals(2, Settings.language);
		assertEquals("Jogo", canvas.getMenuItemText(0));
	}

	@Test
	public void soundTogglesInPlaceAndSilencesTheVoices() {
		mainMenu(0);
		open(4, 2);
		open(11, 3);
		assertEquals(17, canvas.menuItems[1]);
		open(17, 3);
		assertFalse(canvas.soundOn);
		// Item 17 is replaced by 18 in the same slot, and the cursor stays at index 1.
		assertEquals(18, canvas.menuItems[1]);
		assertEquals(1, canvas.selectedIndex);
		SoundPlayer.setVoice(3);
		// With sound off, setVoice(3) leaves the voice at -1.
		assertEquals(-1, SoundPlayer.voice);
		open(18, 3);
		assertTrue(canvas.soundOn);
	}

	@Test
	public void creditsSkipAndReturnToTheMenu() {
		mainMenu(0);
		select(6);
		waitForState(60);
		assertEquals(6, canvas.getCommand(0));
		press(LEFT_SOFTKEY);
		// Slot 0 is cleared right after the skip, before the menu returns.
		assertEquals(-1, canvas.getCommand(0));
		waitFor(() -> canvas.state == 50 && canvas.menuId == 0);
	}

	@Test
	public void exitAsksFirst() {
		mainMenu(0);
		open(8, 4);
		// Item 1 in menu 4 returns to the main menu, and item 0 stops the canvas.
		open(1, 0);
		open(8, 4);
		select(0);
		waitFor(() -> !canvas.running);
	}

	@Test
	public void backReturnsFromEachSubmenu() {
		mainMenu(0);
		assertEquals(-1, canvas.getCommand(1));
		open(4, 2);
		open(11, 3);
		back(2);
		open(12, 8);
		back(2);
		back(0);
		open(5, 7);
		back(0);
	}
}
