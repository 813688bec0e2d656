import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The concrete screen: the frame loop, keys, softkey commands, menus, text layout, the data files,
 * and the game part of the rooms. Keys are taken in the frame loop's thread, one per frame.
 */
public class UiCanvas extends MenuScreen implements Runnable {
	private static final int LEFT_SOFTKEY = -6;
	private static final int RIGHT_SOFTKEY = -7;
	/**
	 * What a room holds, kept in roomData as kind << 8 | value.
	 */
	private static final int PERSON = 1;
	private static final int HEALER = 2;
	private static final int SHOP = 3;
	private static final int CHEST = 4;
	private static final int HAZARD = 5;
	private static final int GOAL = 6;
	public boolean commandsReady;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public int menuId;
	public int[] menuItems;
	public int itemCount;
	public int selectedIndex;
	public int saveCount;
	public boolean soundOn = true;
	public int helpHeight;
	/**
	 * Bit 0 the level's map, bit 1 its boss key.
	 */
	public int keys;
	public boolean running = true;
	private int[] commands = { -1, -1 };
	private int defaultCommand = -1;
	private int defaultArg;
	private DataInputStream data;
	private BitmapFont helpFont;
	private String helpText;
	private int[] helpLayout;
	private int helpWidth;
	private int helpScroll;
	private boolean loading = true;
	private int moveSide;
	private int frame;

	public UiCanvas(Main main, Display display) {
		super(main, display);
		this.level = -1;
		this.targetRoom = -1;
		this.scene = new SoundPlayer(this);
	}

	/**
	 * The start, then one frame every 40 ms: the key, update, the game part, and the paint.
	 */
	public void run() {
		this.loadPreload();
		this.languageCodes = this.loadStrings("/locales.bin");
		this.languageNames = this.loadStrings("/langs.bin");
		if (Settings.load(this)) {
			this.startSplashes();
		} else {
			this.openMenu(8);
		}
		this.loading = false;
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			this.frameDelta = (int) (now - last);
			last = now;
			synchronized (this) {
				this.tick();
			}
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	private void startSplashes() {
		this.localePrefix = this.languageCodes[Settings.language];
		this.loadTexts();
		this.splash();
	}

	private void splash() {
		try {
			this.nextSplash();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void tick() {
		this.frame++;
		int key = this.pressedKey;
		if (key != 0) {
			this.onKey(key);
			this.pressedKey = 0;
		}
		this.update();
		if (ItemRenderer.tick()) {
			this.updateDefaultCommand();
		}
		switch (this.state) {
		case 0:
			// the wipe out has ended: switch rooms and wipe back in
			if (this.transitionFinished && this.targetRoom >= 0) {
				this.enterRoom(this.targetRoom);
				this.targetRoom = -1;
				this.startTransition(-1, this.moveSide);
			}
			break;
		case 1:
			if (this.textFinished) {
				if ((this.roomData[this.currentRoom] >> 8 & 0xff) == PERSON) {
					this.roomData[this.currentRoom] |= 1 << 24;
				}
				this.openUI(0);
			}
			break;
		case 60:
		case 61:
			if (this.textFinished) {
				this.openMenu(0);
			}
			break;
		case 92:
			// between the splashes the next one loads; after the title the dots move, then the UI loads
			if (!this.showLoading) {
				this.splash();
			} else if ((this.frame & 3) == 0 && ++this.loadingFrame > 6) {
				this.splash();
				this.showLoading = false;
				this.loadUi();
				this.playIntro = true;
				this.resetCursor();
				this.openMenu(0);
			}
			break;
		default:
			break;
		}
	}

	public synchronized void paint(Graphics graphics) {
		if (this.loading) {
			this.paintLoading(graphics);
			return;
		}
		this.paintUI(graphics);
		if (this.state < 4) {
			ItemRenderer.paint(graphics, this.width);
		}
	}

	public void keyPressed(int keyCode) {
		this.pressedKey = keyCode;
	}

	private void onKey(int key) {
		// any key ends the title
		if (this.state == 91) {
			this.showLoading = true;
			this.loadingFrame = 4;
			this.tickSplash();
			return;
		}
		if (this.isTransitioning() || !this.commandsReady) {
			return;
		}
		if (key == LEFT_SOFTKEY || key == RIGHT_SOFTKEY) {
			int command = this.getCommand(key == LEFT_SOFTKEY ? 0 : 1);
			if (command >= 0) {
				this.onCommand(command, this.commandArg(0));
			}
			return;
		}
		int action = this.getGameAction(key);
		if (action == FIRE) {
			if (this.defaultCommand >= 0) {
				this.onCommand(this.defaultCommand, this.commandArg(this.defaultArg));
			}
			return;
		}
		// sides as in DIR_X and DIR_Y: 0 up, 1 down, 2 right, 3 left
		int side = action == UP ? 0 : action == DOWN ? 1 : action == RIGHT ? 2 : action == LEFT ? 3 : -1;
		if (side < 0) {
			return;
		}
		switch (this.state) {
		case 0:
			if (!ItemRenderer.hintActive) {
				this.move(side);
			}
			break;
		case 3:
			if (side >= 2) {
				this.moveShopSelection(DIR_X[side]);
			}
			break;
		case 10:
		case 50:
			if (side < 2) {
				this.selectedIndex = (this.selectedIndex + this.itemCount + DIR_Y[side]) % this.itemCount;
			}
			break;
		case 51:
			if (side < 2 && this.canScroll(DIR_Y[side])) {
				this.helpScroll += DIR_Y[side] * this.helpFont.lineHeight;
			}
			break;
		default:
			break;
		}
	}

	// in menus a command carries the highlighted item
	private int commandArg(int arg) {
		return this.state == 10 || this.state == 50 ? this.menuItems[this.selectedIndex] : arg;
	}

	public void handleCommand(int command, int arg) {
		switch (command) {
		case 0:
			switch (this.state) {
			case 0:
				this.actOnRoom();
				return;
			case 1:
				this.advanceDialogue();
				return;
			case 2:
			case 3:
				if (this.getCommand(0) == 1) {
					this.handleCommand(1, arg);
				}
				return;
			case 10:
			case 50:
				this.selectItem(arg);
				return;
			case 51:
				this.openMenu(7);
				return;
			default:
				this.skipDialogue();
				return;
			}
		case 1:
			if (this.state == 2) {
				this.coins -= 5;
				this.health = this.maxHealth;
				this.openUI(0);
			} else {
				this.coins -= shopPrices[this.shopSelection];
				this.purchased |= 1 << this.shopSelection;
				this.refreshCommands();
			}
			return;
		case 2:
			this.level++;
			this.dialogueOffset = this.level;
			this.keys = 0;
			this.loadLevel(false, true);
			Settings.save(this, true);
			this.openUI(0);
			return;
		case 3:
		case 4:
			this.back();
			return;
		case 5:
			if (!ItemRenderer.hintActive) {
				this.openMenu(1);
			} else if (ItemRenderer.hintShown) {
				ItemRenderer.hintConfirmed = true;
			}
			return;
		case 6:
			this.skipDialogue();
			return;
		case 7:
			this.runItem(arg);
			return;
		default:
			return;
		}
	}

	private void back() {
		switch (this.state) {
		case 2:
			SoundPlayer.setVoice(-1);
			// fall through
		case 3:
			this.openUI(0);
			return;
		case 51:
			this.openMenu(7);
			return;
		default:
			if (this.menuId == 3) {
				this.openMenu(2);
			} else if (this.menuId != 8) {
				this.openMenu(0);
			} else if (this.menuTexts == null) {
				// the first start: back keeps the default language
				this.chooseLanguage(Settings.language);
			} else {
				this.openMenu(2);
			}
			return;
		}
	}

	/**
	 * Items that open another menu do so at once. The others leave the menu through command 7,
	 * which closes the panel first.
	 */
	private void selectItem(int item) {
		if (this.menuId == 8) {
			this.chooseLanguage(item);
			return;
		}
		switch (item) {
		case 1:
			this.openMenu(0);
			return;
		case 3:
			this.openMenu(6);
			return;
		case 4:
			this.openMenu(2);
			return;
		case 5:
		case 13:
			this.openMenu(7);
			return;
		case 8:
			this.openMenu(4);
			return;
		case 10:
			Settings.save(this, true);
			this.openMenu(0);
			return;
		case 11:
			this.openMenu(3);
			return;
		case 12:
			this.selectedIndex = Settings.language;
			this.openMenu(8);
			return;
		case 16:
			if (this.menuId == 6) {
				this.openMenu(5);
				return;
			}
			break;
		case 17:
		case 18:
			this.soundOn = item == 18;
			Settings.save(this, false);
			this.openMenu(this.menuId);
			return;
		default:
			break;
		}
		this.onCommand(7, item);
	}

	private void runItem(int item) {
		switch (item) {
		case 0:
			if (this.menuId == 4) {
				if (this.gameStarted) {
					Settings.save(this, true);
				}
				this.main.exit();
				return;
			}
			// fall through: Yes in menu 5 starts a new game over the saved one
		case 2:
		case 16:
			this.level = 0;
			this.coins = 0;
			this.health = 6;
			this.maxHealth = 6;
			this.powerUps = 0;
			this.purchased = 0;
			this.activePowerUp = 0;
			this.keys = 0;
			this.dialogueOffset = 0;
			this.levelGems = new int[5];
			this.levelKeys = new int[5];
			this.loadLevel(true, true);
			this.gameStarted = true;
			// fall through
		case 15:
			if (!this.gameStarted) {
				this.loadLevel(false, false);
				this.gameStarted = true;
			}
			// fall through
		case 9:
			this.openUI(0);
			return;
		case 6:
		case 14:
			this.openUI(60);
			return;
		case 7:
			this.openUI(61);
			return;
		default:
			this.openHelp(item - 19);
			return;
		}
	}

	private void chooseLanguage(int language) {
		boolean firstStart = this.menuTexts == null;
		Settings.language = language;
		Settings.save(this, false);
		if (firstStart) {
			this.startSplashes();
			return;
		}
		this.localePrefix = this.languageCodes[language];
		this.loadTexts();
		this.selectedIndex = 1;
		this.openMenu(2);
	}

	/**
	 * Reads the level data: per level the start cell, the room count, and per room its cell, its
	 * door and marker bits, what it holds and a value. Rooms are numbered through all levels. A new
	 * game also resets every room; entering a level puts the player in its start room.
	 */
	private void loadLevel(boolean newGame, boolean enter) {
		try {
			DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/levels.bin"));
			for (int cell = 0; cell < 49; cell++) {
				mapCells[cell] = -1;
			}
			int room = 0;
			int start = 0;
			for (int level = 0; level < 5; level++) {
				int levelStart = input.read();
				int count = input.read();
				if (level == this.level) {
					start = levelStart;
					this.roomCount = count;
				}
				for (int index = 0; index < count; index++, room++) {
					int cell = input.read();
					int walls = input.read();
					int content = input.readUnsignedShort();
					if (newGame) {
						this.roomData[room] = content;
					}
					if (level == this.level) {
						mapCells[cell] = (byte) walls;
						mapRooms[cell] = (byte) room;
					}
				}
			}
			input.close();
			this.roomDataSize = room;
			if (enter) {
				this.enterRoom(start);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void enterRoom(int cell) {
		this.roomX = cell % 7;
		this.roomY = cell / 7;
		this.currentRoom = mapRooms[cell] & 0xff;
		this.roomData[this.currentRoom] |= 1 << 31;
		if ((this.roomData[this.currentRoom] >> 8 & 0xff) == HAZARD && this.health > 1) {
			this.health--;
		}
	}

	// through a door the screen wipes out; a wall stops the move
	private void move(int side) {
		int cell = this.roomY * 7 + this.roomX;
		if ((mapCells[cell] & 1 << side) != 0) {
			this.targetRoom = cell + DIR_X[side] + DIR_Y[side] * 7;
			this.moveSide = side;
			this.startTransition(1, side);
		}
	}

	private void actOnRoom() {
		int content = this.roomData[this.currentRoom];
		int value = content & 0xff;
		switch (content >> 8 & 0xff) {
		case PERSON:
			this.startDialogue(value);
			return;
		case HEALER:
			this.offerHealth();
			return;
		case SHOP:
			this.openShop();
			return;
		case CHEST:
			if (!this.roomFlag(this.currentRoom, 23)) {
				this.roomData[this.currentRoom] |= 1 << 23;
				this.openChest(value);
			}
			return;
		case GOAL:
			if (!this.levelFlag(this.level)) {
				this.levelGems[this.level] = 1;
				if (this.level < 4) {
					this.openUI(4);
					return;
				}
				this.extraOptionEnabled = true;
				this.gameStarted = false;
				Settings.save(this, false);
				this.openUI(61);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Chest values: 0 the map, 1 the boss key, 2 a key, 3 to 6 the coins of bonusValues, from 7 the
	 * power-up of powerUpMasks.
	 */
	private void openChest(int value) {
		int icon;
		if (value < 2) {
			this.keys |= 1 << value;
			icon = value == 0 ? 41 : levelKeyIcons[this.level];
		} else if (value == 2) {
			this.levelKeys[this.level]++;
			icon = levelKeyIcons[this.level];
		} else if (value < 7) {
			this.coins = Math.min(999, this.coins + bonusValues[value - 3]);
			icon = 36;
		} else {
			this.activePowerUp = value - 7;
			this.powerUps |= powerUpMasks[this.activePowerUp];
			icon = powerUpIcons[this.activePowerUp];
		}
		ItemRenderer.showHint(icon, this.viewHeight);
	}

	public String getMenuItemText(int index) {
		return this.menuId == 8 ? this.languageNames[this.menuItems[index]] : this.menuTexts[this.menuItems[index]];
	}

	public boolean hasCollectible(int mask) {
		return (this.powerUps & mask) != 0;
	}

	public boolean hasKey(int mask) {
		return (this.keys & mask) != 0;
	}

	public boolean hasPowerUp() {
		for (int index = 0; index < powerUpMasks.length; index++) {
			if ((this.powerUps & powerUpMasks[index]) != 0) {
				return true;
			}
		}
		return false;
	}

	public boolean roomFlag(int room, int flag) {
		return (this.roomData[room] & 1 << flag) != 0;
	}

	public boolean levelFlag(int level) {
		return this.levelGems[level] != 0;
	}

	public void clearCommands() {
		this.commands[0] = -1;
		this.commands[1] = -1;
	}

	public void resetSelection() {
		this.defaultCommand = -1;
	}

	public void setDefaultCommand(int command, int arg) {
		this.defaultCommand = command;
		this.defaultArg = arg;
	}

	// back and no sit on the right softkey, the others on the left
	public void addCommand(int command) {
		this.commands[command == 3 || command == 4 ? 1 : 0] = command;
	}

	public int getCommand(int slot) {
		return this.commands[slot];
	}

	public void cancelInput() {
		this.pressedKey = 0;
	}

	public void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, this.width, this.height);
	}

	public void initLayout() {
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.centerX = this.width >> 1;
		this.centerY = this.height >> 1;
	}

	public void setMenu(int menu, int[] items, int count) {
		this.menuId = menu;
		this.menuItems = items;
		this.itemCount = count;
		if (this.selectedIndex >= count) {
			this.selectedIndex = count - 1;
		}
	}

	public void resetCursor() {
		this.selectedIndex = 0;
	}

	/**
	 * A pack file is a sequence of entries, each a 4-byte length and its bytes, read in order.
	 */
	public void loadData(String path) {
		this.data = new DataInputStream(this.getClass().getResourceAsStream(path));
	}

	public byte[] loadBytes() {
		try {
			byte[] bytes = new byte[this.data.readInt()];
			this.data.readFully(bytes);
			return bytes;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public Image loadImage() {
		byte[] bytes = this.loadBytes();
		return Image.createImage(bytes, 0, bytes.length);
	}

	public SpriteSheet createSprite(int frameWidth, int frameHeight) {
		return new SpriteSheet(this.loadImage(), frameWidth, frameHeight);
	}

	public void closeData() {
		try {
			this.data.close();
		} catch (IOException e) {
		}
		this.data = null;
	}

	public void setHelpText(int page, BitmapFont font, String text, int[] layout, int width, int lines) {
		this.helpFont = font;
		this.helpText = text;
		this.helpLayout = layout;
		this.helpWidth = width;
		this.helpScroll = 0;
		this.helpHeight = font.linesHeight(lines);
		wrapText(font, text, width, layout);
	}

	public int getScroll() {
		return this.helpScroll;
	}

	public boolean canScroll(int direction) {
		return direction < 0 ? this.helpScroll > 0 : this.helpScroll + this.helpHeight < this.helpLayout[1];
	}

	// clips to the help area; with HCENTER the lines are centred in it
	public void drawHelpText(Graphics graphics, int x, int y, int anchor) {
		graphics.setClip(x, y, this.helpWidth, this.helpHeight);
		int lineX = (anchor & Graphics.HCENTER) != 0 ? x + (this.helpWidth >> 1) : x;
		drawText(graphics, this.helpFont, this.helpText, this.helpLayout, -1, lineX, y - this.helpScroll, anchor,
				true);
	}

	/**
	 * Breaks text into lines no wider than width, at spaces where it can and at line breaks.
	 * layout[0] is the line count, layout[1] the height, then each line's start and end.
	 */
	public static void wrapText(BitmapFont font, String text, int width, int[] layout) {
		int length = text.length();
		int lines = 0;
		int start = 0;
		while (4 + 2 * lines <= layout.length) {
			int end = start;
			int lineWidth = 0;
			int space = -1;
			while (end < length && text.charAt(end) != '\n') {
				lineWidth += font.stringWidth(text.substring(end, end + 1));
				if (lineWidth > width && end > start) {
					break;
				}
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			int next = end + 1;
			if (end < length && text.charAt(end) != '\n') {
				if (space > start) {
					end = space;
					next = space + 1;
				} else {
					next = end;
				}
			}
			layout[2 + 2 * lines] = start;
			layout[3 + 2 * lines] = end;
			lines++;
			start = next;
			if (start >= length) {
				break;
			}
		}
		layout[0] = lines;
		layout[1] = font.linesHeight(lines);
	}

	/**
	 * Draws the lines of a wrapped text up to visibleChars, or all of it with -1. With clipped,
	 * lines outside the clip are skipped.
	 */
	public static void drawText(Graphics graphics, BitmapFont font, String text, int[] layout, int visibleChars,
			int x, int y, int anchor, boolean clipped) {
		int visible = visibleChars < 0 ? text.length() : visibleChars;
		for (int line = 0; line < layout[0]; line++, y += font.lineHeight) {
			int start = layout[2 + 2 * line];
			if (start > visible) {
				break;
			}
			if (clipped && (y + font.lineHeight < graphics.getClipY()
					|| y > graphics.getClipY() + graphics.getClipHeight())) {
				continue;
			}
			font.drawString(graphics, text.substring(start, Math.min(layout[3 + 2 * line], visible)), x, y,
					anchor | Graphics.TOP);
		}
	}

	public static String replaceTag(String text, String tag, String value) {
		int at = text.indexOf(tag);
		return at < 0 ? text : text.substring(0, at) + value + text.substring(at + tag.length());
	}

	public static String replaceTag(String text, String tag, int value) {
		return replaceTag(text, tag, String.valueOf(value));
	}

	public static int[] toDigits(int value, int digits) {
		int[] result = new int[digits];
		while (--digits >= 0) {
			result[digits] = value % 10;
			value /= 10;
		}
		return result;
	}

	public static void collectGarbage() {
		System.gc();
	}
}
