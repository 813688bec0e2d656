/*
 * Checks that a first launch sets the locale from the language menu, and that a relaunch keeping
 * the record store lands in state 90 with that locale.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameDriver {
	@Test
	public void firstStartChoosesTheLanguageAndReachesTheMainMenu() {
		mainMenu(1);
		assertEquals(0, canvas.menuId);
		assertEquals("es", canvas.localePrefix);
		// Language index 1 gives prefix es and its menu texts.
		assertEquals("Nueva partida", canvas.getMenuItemText(0));
		assertEquals(0, canvas.selectedIndex);
		press(key(Canvas.DOWN));
		assertEquals(1, canvas.selectedIndex);
	}

	@Test
	public void secondStartSkipsTheLanguageMenu() {
		mainMenu(2);
		start(false);
		waitFor(() -> canvas.state == 50 || canvas.state == 90);
		assertEquals(90, canvas.state);
		assertEquals("pt", canvas.localePrefix);
	}
}
