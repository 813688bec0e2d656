/*
 * Plays rooms from a new game and across a relaunch, checking doors and walls, the hazard, the map
 * menu and saved games. leaveToMainMenu goes through menu state 10 and item 10.
 * restartAndOpenSavedGame relaunches with start(false), keeping the record store, so the launch
 * reaches state 91 without the language menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends GameDriver {
	private static void leaveToMainMenu() {
		press(LEFT_SOFTKEY);
		waitForState(10);
		select(10);
		waitFor(() -> canvas.state == 50 && canvas.menuId == 0 && canvas.commandsReady);
	}

	private static void restartAndOpenSavedGame() {
		start(false);
		waitForState(91);
		press(key(Canvas.FIRE));
		waitFor(() -> canvas.state == 50 && canvas.menuId == 0 && canvas.commandsReady);
		select(3);
		waitFor(() -> canvas.state == 50 && canvas.menuId == 6 && canvas.commandsReady);
	}

	@Test
	public void doorsLeadToVisitedRoomsAndWallsStop() {
		newGame();
		assertEquals(3, canvas.roomX);
		assertEquals(3, canvas.roomY);
		walk(2);
		assertEquals(4, canvas.roomX);
		// The first visit to a room sets its flag 31.
		assertTrue(canvas.roomFlag(canvas.currentRoom, 31));
		walk(3, 0);
		assertEquals(2, canvas.roomY);
		int room = canvas.currentRoom;
		press(key(Canvas.UP));
		// Above this room there is no door, so UP starts no transition and the room stays the
		// same.
		assertFalse(canvas.isTransitioning());
		assertEquals(room, canvas.currentRoom);
	}

	@Test
	public void hazardCostsOneHealthButNeverTheLast() {
		newGame();
		walk(3);
		assertEquals(5, canvas.health);
		walk(2);
		// Health is set to 1 directly, so the hazard's effect on the last point can be checked.
		canvas.health = 1;
		walk(3);
		assertEquals(1, canvas.health);
	}

	@Test
	public void mapOverviewResumesAndLeavesToTheMainMenu() {
		newGame();
		press(LEFT_SOFTKEY);
		waitForState(10);
		assertEquals(1, canvas.menuId);
		select(9);
		waitForState(0);
		leaveToMainMenu();
		// After leaving, item 9 heads the main menu and one save has been made.
		assertEquals(9, canvas.menuItems[0]);
		assertEquals(1, canvas.saveCount);
	}

	@Test
	public void continueComesBackToTheSavedRoom() {
		newGame();
		walk(2, 1);
		press(key(Canvas.FIRE));
		waitFor(() -> ItemRenderer.hintShown);
		press(key(Canvas.FIRE));
		waitFor(() -> !ItemRenderer.hintActive);
		walk(0, 3, 3);
		leaveToMainMenu();
		restartAndOpenSavedGame();
		select(15);
		waitForState(0);
		// The chest run and two steps left end at room (2,3), with 20 coins and health 5 restored
		// from the save.
		assertEquals(2, canvas.roomX);
		assertEquals(3, canvas.roomY);
		assertEquals(20, canvas.coins);
		assertEquals(5, canvas.health);
		// Entry 4*7+4, which is 32, keeps flag 23 after the reload.
		assertTrue(canvas.roomFlag(canvas.mapRooms[4 * 7 + 4], 23));
	}

	@Test
	public void newGameOverTheSavedOneAsksFirst() {
		newGame();
		walk(2);
		leaveToMainMenu();
		restartAndOpenSavedGame();
		select(16);
		// Item 16 opens menu 5, and item 0 there starts over from room x 3 with flag 31 cleared.
		waitFor(() -> canvas.state == 50 && canvas.menuId == 5 && canvas.commandsReady);
		select(0);
		waitForState(0);
		assertEquals(3, canvas.roomX);
		assertFalse(canvas.roomFlag(canvas.mapRooms[3 * 7 + 4], 31));
	}
}
