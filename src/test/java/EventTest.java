/*
 * Plays short routes from a new game, driven by keys through GameDriver, and checks what dialogue,
 * skipping, the healer, the shop, a chest and the level goals do to the canvas and sound state.
 * Each test calls newGame, which clears the record store first, so no test depends on another's
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventTest extends GameDriver {
	/**
	 * Waits on the state as well as pressing, so the next key is not sent while a change or
	 * transition is still running.
	 */
	private static void fire(int state) {
		press(key(Canvas.FIRE));
		waitForState(state);
	}

	private static void takeCoinChest() {
		walk(2, 1);
		press(key(Canvas.FIRE));
		// The second FIRE waits until the hint is shown, and the helper returns only after the
		// hint is gone.
		waitFor(() -> ItemRenderer.hintShown);
		press(key(Canvas.FIRE));
		waitFor(() -> !ItemRenderer.hintActive);
	}

	@Test
	public void dialogueTypesALinePerEntryWithTheHeroAsSpeaker14() {
		newGame();
		walk(0);
		press(key(Canvas.FIRE));
		// Waits on voice 3 as well as state 1, because state 1 alone would pass before the voice
		// is set; room flag 24 stays unset until the dialogue closes.
		waitFor(() -> canvas.state == 1 && SoundPlayer.voice == 3);
		assertFalse(canvas.roomFlag(canvas.currentRoom, 24));
		fire(1);
		// After one entry the voice is -1; after the next press it is the hero's id.
		assertEquals(-1, SoundPlayer.voice);
		press(key(Canvas.FIRE));
		assertEquals(canvas.scene.heroId, SoundPlayer.voice);
		fire(1);
		fire(0);
		assertTrue(canvas.roomFlag(canvas.currentRoom, 24));
	}

	@Test
	public void skipEndsTheDialogue() {
		newGame();
		walk(0);
		fire(1);
		// Slot 0 holds command 6 here; the left softkey ends in state 0 with flag 24 set, the same
		// as reading to the end.
		assertEquals(6, canvas.getCommand(0));
		press(LEFT_SOFTKEY);
		waitForState(0);
		assertTrue(canvas.roomFlag(canvas.currentRoom, 24));
	}

	@Test
	public void healerRefusesAtFullHealthAndWithoutCoinsElseHeals() {
		newGame();
		walk(1);
		fire(1);
		press(LEFT_SOFTKEY);
		walk(0, 3);
		// Health reads 5 after this walk; the healer visit before and after it is refused.
		assertEquals(5, canvas.health);
		walk(2, 1);
		fire(1);
		press(LEFT_SOFTKEY);
		walk(0);
		takeCoinChest();
		walk(3);
		fire(2);
		assertEquals(3, canvas.getCommand(1));
		press(LEFT_SOFTKEY);
		waitForState(0);
		// With coins from the chest, healing leaves 15 coins and raises health from 5 to 6.
		assertEquals(15, canvas.coins);
		assertEquals(6, canvas.health);
	}

	@Test
	public void shopSellsWhatTheCoinsCoverOnce() {
		newGame();
		takeCoinChest();
		walk(3, 1);
		fire(3);
		// No purchase command on entry; LEFT at selection 0 stays at 0, and four RIGHT presses
		// stop at 3.
		assertEquals(-1, canvas.getCommand(0));
		press(key(Canvas.LEFT));
		assertEquals(0, canvas.shopSelection);
		for (int step = 0; step < 4; step++) {
			press(key(Canvas.RIGHT));
		}
		assertEquals(3, canvas.shopSelection);
		assertEquals(1, canvas.getCommand(0));
		press(LEFT_SOFTKEY);
		assertEquals(10, canvas.coins);
		assertEquals(8, canvas.purchased);
		// After buying, coins drop to 10, purchased reads 8 and slot 0 is empty again, so the item
		// cannot be bought twice.
		assertEquals(-1, canvas.getCommand(0));
		press(RIGHT_SOFTKEY);
		waitForState(0);
	}

	@Test
	public void chestShowsItsItemUntilConfirmed() {
		newGame();
		walk(2);
		press(key(Canvas.FIRE));
		// The hint flags and key 1 are set at the press itself, before any wait.
		assertTrue(ItemRenderer.hintActive && ItemRenderer.commandsHidden);
		assertTrue(canvas.hasKey(1));
		waitFor(() -> ItemRenderer.hintShown);
		assertTrue(ItemRenderer.hintTop() > 0);
		press(key(Canvas.FIRE));
		waitFor(() -> !ItemRenderer.hintActive);
		assertEquals(-1, ItemRenderer.hintTop());
		assertEquals(0, canvas.state);
		assertTrue(canvas.roomFlag(canvas.currentRoom, 23));
		// A further FIRE in the same room does not open the hint again.
		press(key(Canvas.FIRE));
		assertFalse(ItemRenderer.hintActive);
	}

	@Test
	public void goalsLeadThroughTheLevelsToTheEnding() {
		newGame();
		int[][] routes = { { 3, 1 }, { 2, 1, 2, 1 }, { 0, 3, 0, 3, 0 }, { 2, 2, 2, 2 } };
		for (int level = 0; level < 4; level++) {
			walk(routes[level]);
			fire(4);
			assertTrue(canvas.levelFlag(level));
			press(LEFT_SOFTKEY);
			waitForState(0);
			// Level and saveCount each rise by one per finished goal, so after four goals both are
			// 4.
			assertEquals(level + 1, canvas.level);
			assertEquals(level + 1, canvas.saveCount);
		}
		walk(0, 0, 0);
		fire(61);
		press(LEFT_SOFTKEY);
		waitFor(() -> canvas.state == 50 && canvas.menuId == 0);
		assertEquals(7, canvas.menuItems[4]);
	}
}
