/*
 * Runs the game's menu, dialogue, shop, splash and overlay screens as one state machine on the
 * canvas, keyed by the state field. update advances the current state's animation each frame (tile
 * wipe, panel opening and closing, typed or scrolling text, splash timers), and paintUI draws from
 * the same state and the geometry that layout computed when setState entered it. Soft keys are
 * added lazily: changeState clears them, and update, growPanel or nextSplash later restore them
 * through onStateReady and addCommands. onCommand either passes a command straight to the
 * subclass's handleCommand or holds it until the open panel has shrunk to zero. Layout and
 * painting read the fonts, sprites, texts and screen metrics that loadPreload, loadUi and
 * loadTexts set, and the class casts itself to UiCanvas throughout, so it works only inside a
 * UiCanvas subclass.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends BaseCanvas {
	/**
	 * Display times for the splash images at the same index; the title splash gets 0 and leaves
	 * state 91 only after tickSplash pushes its timer below zero.
	 */
	private static final int[] splashTimes = { 3000, 2000, 0 };
	private static final String[] splashImages = { "/LOGC.png", "/rsg.png", "/title.png" };
	public static final int[] onOffValues = { 1, 0 };
	/**
	 * Indexes into miscTexts for each shop slot's name and description, in slot order 0 to 3,
	 * matching shopItemIcons and shopPrices.
	 */
	private static int[] shopItemNames = { 12, 13, 14, 15 };
	private static int[] shopItemDescriptions = { 16, 17, 18, 19 };
	/**
	 * Item lists per menu id, as indexes into menuTexts (into languageNames for menu 8); openMenu
	 * drops or swaps some entries before handing them to UiCanvas.
	 */
	private static int[][] menuItemLists = { { 2, 4, 5, 6, 7, 8 }, { 9, 10 }, { 11, 12, 13, 14 }, { 16, 18 },
			{ 0, 1 }, { 0, 1 }, { 15, 16 }, { 19, 20, 21, 22 }, { 0, 1, 2 } };
	/**
	 * Per menu id, the menuTexts index of the panel title, or -1 for none; setState reads it only
	 * for state 50, and a title adds 29 pixels to the panel's content height.
	 */
	private static final int[] menuTitles = { -1, -1, 25, 26, 27, 28, 23, 29, -1 };
	/**
	 * Per menu id, the menuTexts index of a wrapped footer, or -1; the footer's wrapped height
	 * plus 18 is added to the panel.
	 */
	private static int[] menuFooters = { -1, -1, -1, -1, 30, 31, -1, -1, -1 };
	/**
	 * Whether a menu gets command 4 in addition to command 0.
	 */
	private static boolean[] menuHasSecondCommand = { false, false, true, true, false, false, false, true, true };
	/**
	 * Menus marked true keep their selection and get command 0 as the default soft key; for the
	 * rest openMenu calls resetCursor.
	 */
	private static boolean[] menuKeepsCursor = { true, false, true, true, false, false, false, false, true };
	public static final int[] iconIds = { 86, 87, 88, 89, 90, 91, 92, 93 };
	public static final int[] iconMap = { 0, 0, 1, 2, 4, 3, 0, 0 };
	public static final int[] columnOffsets = { 0, 21, 41, 64, 86 };
	public static final int[] directionIcons = { 88, 89, 91, 90 };
	public static final int[] directionWidths = { 3, 4, 4, 3 };
	public static final int[] directionFlips = { 0, 1, 1, 0 };
	/**
	 * Icons for the seven collectible slots on the state 10 screen; slot n is filled when
	 * hasCollectible accepts bit n + 1.
	 */
	private static int[] collectibleIcons = { 43, 44, 46, 47, 49, 48, 50 };
	/**
	 * Bit masks tested against powerUps for each activePowerUp index; powerUpIcons gives the item
	 * drawn for the same index.
	 */
	public static final int[] powerUpMasks = { 1, 64, 4, 8, 16, 128 };
	public static final int[] powerUpIcons = { 42, 48, 44, 46, 47, 50 };
	public static final int[] bonusValues = { 2, 4, 8, 20 };
	/**
	 * Icons for the two key slots on the map screen; -1 means the icon comes from levelKeyIcons
	 * for the current level.
	 */
	private static int[] keyIcons = { 41, -1 };
	public static final int[] levelKeyIcons = { 51, 52, 53, 54 };
	public static final int[] shopItemIcons = { 35, 49, 48, 50 };
	/**
	 * Cost per shop slot; addCommands offers buying only when the slot's bit in purchased is clear
	 * and coins reach this price.
	 */
	public static final int[] shopPrices = { 100, 300, 500, 10 };
	/**
	 * Unit steps per direction index in screen coordinates: 0 is up (y -1), 1 down, 2 right, 3
	 * left; startTransition and the tile wipe read them.
	 */
	public static final int[] DIR_X = { 0, 0, 1, -1 };
	public static final int[] DIR_Y = { -1, 1, 0, 0 };
	/**
	 * Sprite frame for each soft-key command id, drawn in the bottom corners after every state's
	 * painting.
	 */
	private static final int[] softkeyFrames = { 0, 0, 0, 2, 1, 3, 4, 9 };
	/**
	 * Vertical portrait offsets, read from the end back to index 0 as bounceStep counts down;
	 * steps 4, 3, 2, 1, 0 give -4, -6, -4, 1, 0.
	 */
	private static final byte[] portraitBounce = { 0, 1, -4, -6, -4 };
	public Main main;
	/**
	 * Current screen state; update, addCommands, layout and paintUI all switch on it, and within
	 * this class only changeState writes it.
	 */
	public int state;
	public boolean extraOptionEnabled = false;
	public int pressedKey;
	public int frameDelta;
	public boolean showLoading;
	public boolean paused;
	/**
	 * Starts at -1 so the first nextSplash moves to image 0.
	 */
	private int splashIndex = -1;
	private int splashTimer;
	public int loadingFrame;
	public int menuTitle;
	private int menuFooter;
	private int pendingCommand;
	private int pendingArg;
	private int viewTop;
	public int viewHeight;
	private int viewBottom;
	private int softkeyY;
	private int contentBottom;
	private int contentCenterY;
	private int leftArrowX;
	private int rightArrowX;
	private int helpTextWidth;
	private int textWidth;
	private int minTextHeight;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int panelOpenHeight;
	private int panelSpeed;
	private int introDelay;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int mapX;
	private int mapTitleY;
	private int collectX;
	private int collectTitleY;
	private int collectGap;
	private int keysX;
	private int keysGap;
	private int shopGap;
	private int shopX;
	private int shopY;
	public boolean playIntro;
	private boolean hasSecondCommand;
	private int menuTop;
	private BitmapFont font;
	private BitmapFont whiteFont;
	public String localePrefix;
	public String[] menuTexts;
	private String[] miscTexts;
	private String[] helpTexts;
	private String[] dialogueTexts;
	public String[] languageCodes;
	public String[] languageNames;
	/**
	 * Shared wrap result filled by UiCanvas.wrapText, with index 1 read as the wrapped height.
	 * Each wrap replaces the previous one, so whatever is drawn with it must be the text wrapped
	 * last; the state 50 footer and the dialogue, shop and notice texts all use this one buffer.
	 */
	private int[] textLayout = new int[256];
	private String currentText;
	private int visibleChars;
	private int scrollY;
	public boolean textFinished;
	private boolean skipRequested;
	/**
	 * Dialogue script from loadUi, four bytes per entry in the layout nextDialogueLine reads.
	 */
	private byte[] dialogueScript;
	private int dialogueId;
	private int scriptPos;
	private int speaker;
	private int portraitFrame;
	private int bounceStep;
	public int shopSelection;
	private int introSlideY;
	private int introFlash;
	private int introSlideX;
	private int hudOffset;
	private int blinkPhase;
	private int tileOffsetX;
	private int tileOffsetY;
	private int tileColumns;
	private int tileRows;
	/**
	 * Tile wipe state: transitionSize moves by 3 per update between transitionMin and
	 * transitionMax, transitionDir gives the sign (0 when idle) and transitionSide the DIR index,
	 * or a negative value for no stagger.
	 */
	private int transitionSize;
	private int transitionMin;
	private int transitionMax;
	private int transitionDir;
	private int transitionSide;
	public boolean transitionFinished;
	public boolean gameStarted;
	public SoundPlayer scene;
	public int coins;
	public int health;
	public int maxHealth;
	public int powerUps;
	public int purchased;
	public int activePowerUp;
	public boolean soundEnabled;
	/**
	 * 7 by 7 room map stored row by row; a negative cell has no room, otherwise its low bits
	 * select walls and markers and mapRooms gives the room number.
	 */
	public static byte[] mapCells = new byte[49];
	public static byte[] mapRooms = new byte[49];
	public int level;
	public int dialogueOffset;
	public int[] levelGems = new int[5];
	public int[] levelKeys = new int[5];
	public boolean levelFinished;
	public int currentRoom;
	public int roomX;
	public int roomY;
	public int roomCount;
	public int targetRoom;
	public int[] roomData = new int[100];
	public int roomDataSize;
	private Image splashImage;
	private Image menuBackground;
	private Image menuLogo;
	private Image cursorImage;
	private SpriteSheet titleSprite;
	private SpriteSheet titleCaps;
	private SpriteSheet panelCorners;
	private SpriteSheet panelEdges;
	private SpriteSheet panelSides;
	private SpriteSheet softkeySprite;
	private SpriteSheet hudIcons;
	private SpriteSheet digitSprite;
	private SpriteSheet mapMarkers;
	private SpriteSheet powerUpSprite;
	private Image powerUpFrame;
	private SpriteSheet portraits;
	private Image markerImage;
	private Image levelCompleteImage;
	private Image noticeImage;
	private Image titleTextImage = null;

	public MenuScreen(Main main, Display display) {
		super(display);
		this.main = main;
	}

	/**
	 * Advances one frame. An active tile wipe takes the whole frame; otherwise the closing panel
	 * shrinks, the blink counter steps, and then the current state's animation advances. States
	 * whose commands were cleared by changeState get them back through onStateReady once their
	 * animation allows.
	 */
	public final void update() {
		this.transitionFinished = false;
		if (this.transitionDir > 0) {
			// The stop check runs before the step, so a wipe from 0 with a maximum of 24 stops at
			// 24 and still ends at 27.
			if (this.transitionSize >= this.transitionMax) {
				this.transitionDir = 0;
				this.transitionFinished = true;
			}
			this.transitionSize += 3;
			return;
		}
		// Shrinking checks after the step, so it stops on the first value at or below
		// transitionMin.
		if (this.transitionDir < 0) {
			this.transitionSize -= 3;
			if (this.transitionSize <= this.transitionMin) {
				this.transitionDir = 0;
				this.transitionFinished = true;
			}
			return;
		}
		// the panel closes first, then the pending command runs
		if (this.panelSpeed < 0) {
			// The command runs on the first frame that starts with the panel already at zero; from
			// 40 at speed -16 the height goes 24, 8, 0, and handleCommand runs on the fourth
			// frame.
			if (this.panelOpenHeight <= 0) {
				this.panelSpeed = 0;
				this.handleCommand(this.pendingCommand, this.pendingArg);
			}
			// Uses panelSpeed as it stands after handleCommand, so a handler that reopens a panel
			// (openUI 50 sets speed 10 on a zero height) gets one growth step here as well as the
			// one in the state switch.
			this.panelOpenHeight += this.panelSpeed;
			if (this.panelOpenHeight <= 0) {
				this.panelOpenHeight = 0;
			}
		}
		// blinkPhase cycles from 11 down to 0; paintUI treats phases 4 to 11 as on, so blinking
		// items show for 8 of every 12 frames.
		if (--this.blinkPhase < 0) {
			this.blinkPhase = 11;
		}
		switch (this.state) {
		case 0:
			// Slides the HUD down one pixel per frame from the -13 that openUI sets.
			if (this.hudOffset < 0) {
				this.hudOffset++;
			}
			if (!((UiCanvas) this).commandsReady) {
				this.onStateReady();
				return;
			}
			break;
		case 1:
			if (!this.textFinished) {
				if (this.bounceStep > 0) {
					this.bounceStep--;
				}
				// A new dialogue starts with currentText null, so its first line is fetched here
				// and typing begins on the next frame.
				if (this.currentText == null) {
					this.nextDialogueLine();
					return;
				}
				int length = this.currentText.length();
				if (this.visibleChars < length) {
					// Reveals one more character per frame; the voice stops as soon as the whole
					// line is visible.
					this.visibleChars = advanceText(this.currentText, this.visibleChars, 1);
					if (this.visibleChars >= length) {
						SoundPlayer.setVoice(-1);
					}
				}
				if (!((UiCanvas) this).commandsReady) {
					this.onStateReady();
					return;
				}
			}
			break;
		case 2:
			// The health offer keeps typing, and its commands appear only once the full text is
			// shown.
			this.visibleChars = advanceText(this.currentText, this.visibleChars, 1);
			if (this.visibleChars >= this.currentText.length() && !((UiCanvas) this).commandsReady) {
				SoundPlayer.setVoice(-1);
				this.onStateReady();
				return;
			}
			break;
		case 3:
		case 4:
		case 10:
			if (!((UiCanvas) this).commandsReady) {
				this.onStateReady();
				return;
			}
			break;
		case 50:
			// Intro order: the title drops 4 pixels per frame, then slides across 50 per frame,
			// then one flash frame and a short delay before the panel starts growing; each step
			// returns, so only one advances per frame.
			if (this.introSlideY < 0) {
				this.introSlideY += 4;
				return;
			}
			if (this.introSlideX < 0) {
				this.introSlideX += 50;
				return;
			}
			if (this.introFlash > 0) {
				this.introFlash--;
				return;
			}
			if (this.introDelay > 0) {
				this.introDelay--;
				return;
			}
			if (this.panelSpeed > 0) {
				this.growPanel();
				return;
			}
			break;
		case 51:
			if (this.panelSpeed > 0) {
				this.growPanel();
				return;
			}
			break;
		case 60:
		case 61:
			if (!this.textFinished) {
				// Scrolls 2 pixels per frame, 16 after skipDialogue; finished once the text's top
				// has moved above 0 by more than its wrapped height, that is, the last line has
				// left the top.
				this.scrollY -= this.skipRequested ? 16 : 2;
				this.textFinished = -this.scrollY > this.textLayout[1];
			}
			if (!((UiCanvas) this).commandsReady) {
				this.onStateReady();
				return;
			}
			break;
		case 90:
			// The timer counts down by frameDelta; 3000 with a frameDelta of 50 reaches 0 after 60
			// frames and turns negative on the 61st, which moves to state 92.
			if (this.splashTimer >= 0) {
				this.splashTimer -= this.frameDelta;
			}
			// fall through
		case 91:
			// State 91 has no countdown of its own, so it waits for tickSplash to push its timer
			// below 0.
			if (this.splashTimer < 0) {
				this.setState(92);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a tile wipe: direction > 0 grows the tiles, < 0 shrinks them, and side picks the DIR
	 * index along which tile sizes are staggered. Start value and bounds are chosen so every tile
	 * runs through the whole 0 to 24 range; count is the number of tiles along the stagger axis.
	 */
	public final void startTransition(int direction, int side) {
		this.transitionDir = direction;
		this.transitionSide = side;
		this.transitionMin = 0;
		this.transitionMax = 24;
		int dx = side < 0 ? 0 : DIR_X[side];
		int dy = side < 0 ? 0 : DIR_Y[side];
		int start = 0;
		int count = dx != 0 ? this.tileColumns : this.tileRows;
		// With no side all tiles share one size, which simply runs from 0 to 24.
		if (dx <= 0 && dy <= 0) {
			// Negative steps make later tiles larger, so start 4 - count leaves the last tile
			// along the axis at 3 when growing begins, and the run ends when the first tile
			// reaches 24.
			if (dx < 0 || dy < 0) {
				start = 4 - count;
			}
		} else {
			// Positive steps make later tiles smaller, so the range widens by count: with 10
			// columns and side 2, growing stops at 34, where the tenth column's 34 - 9 = 25 clamps
			// to 24.
			start = 0;
			this.transitionMin = 1 - count;
			this.transitionMax = count + 24;
		}
		if (this.transitionDir > 0) {
			this.transitionSize = start;
		} else {
			this.transitionSize = 24 - start;
		}
		// Re-enters the current state to clear its commands; update restores them after the wipe,
		// since it returns early while transitionDir is non-zero.
		this.changeState(this.state);
	}

	public final boolean isTransitioning() {
		return this.transitionDir != 0;
	}

	/**
	 * Opens the panel by panelSpeed per frame and clamps at panelHeight; commands are added only
	 * then, so a menu takes input only once it is fully open.
	 */
	private void growPanel() {
		this.panelOpenHeight += this.panelSpeed;
		if (this.panelOpenHeight >= this.panelHeight) {
			this.panelOpenHeight = this.panelHeight;
			this.panelSpeed = 0;
			this.onStateReady();
		}
	}

	/**
	 * Enters a state through setState, then primes it: the HUD slide start, notice or scrolling
	 * text wrapped with whiteFont, or a closed panel set to open at 10 pixels per frame.
	 */
	public final void openUI(int ui) {
		System.out.println("openUI(" + ui + ")");
		this.setState(ui);
		switch (ui) {
		case 0:
		case 1:
			// Puts the HUD at -13 when it is higher, so update slides it back in.
			while (this.hudOffset > -13) {
				this.hudOffset--;
			}
			break;
		case 4:
			this.currentText = this.miscTexts[22];
			UiCanvas.wrapText(this.whiteFont, this.currentText, ((UiCanvas) this).width - 16, this.textLayout);
			return;
		case 10:
			this.blinkPhase = 11;
			return;
		case 50:
		case 51:
			this.panelOpenHeight = 0;
			this.panelSpeed = 10;
			return;
		case 60:
			this.currentText = this.miscTexts[20];
			UiCanvas.wrapText(this.whiteFont, this.currentText, ((UiCanvas) this).width - 16, this.textLayout);
			// The text starts at the bottom of the content area and scrolls up from there.
			this.scrollY = this.contentBottom;
			this.textFinished = false;
			this.skipRequested = false;
			return;
		case 61:
			this.currentText = this.miscTexts[21];
			UiCanvas.wrapText(this.whiteFont, this.currentText, ((UiCanvas) this).width - 16, this.textLayout);
			this.scrollY = this.contentBottom;
			this.textFinished = false;
			this.skipRequested = false;
			break;
		default:
			break;
		}
	}

	/**
	 * The commandsReady flag stops update from adding the same commands again on later frames.
	 */
	private void onStateReady() {
		this.addCommands();
		((UiCanvas) this).commandsReady = true;
	}

	/**
	 * Sets the state and drops its commands; clearing the flag makes the next update call
	 * onStateReady again.
	 */
	private void changeState(int newState) {
		this.state = newState;
		((UiCanvas) this).clearCommands();
		((UiCanvas) this).commandsReady = false;
	}

	/**
	 * Rebuilds the commands for an unchanged state, used when the shop slot or the skip status
	 * changes what addCommands offers.
	 */
	public final void refreshCommands() {
		((UiCanvas) this).clearCommands();
		this.addCommands();
	}

	/**
	 * Full state entry in a fixed order: commands cleared, selection reset, title and footer
	 * chosen, geometry laid out, default soft key set. layout must come after the title and footer
	 * because it sizes the panel from them.
	 */
	public final void setState(int newState) {
		System.out.println("setState(" + newState + ")");
		this.changeState(newState);
		((UiCanvas) this).resetSelection();
		this.menuTitle = -1;
		this.menuFooter = -1;
		switch (newState) {
		case 50:
			// Relies on UiCanvas.menuId already naming the menu; openMenu calls setMenu before it
			// opens state 50.
			this.menuTitle = menuTitles[((UiCanvas) this).menuId];
			this.menuFooter = menuFooters[((UiCanvas) this).menuId];
			break;
		case 91:
			this.currentText = this.miscTexts[1];
			this.blinkPhase = 11;
			break;
		case 92:
			if (this.showLoading) {
				this.currentText = this.miscTexts[5];
			}
			break;
		default:
			break;
		}
		this.layout();
		this.updateDefaultCommand();
	}

	/**
	 * Picks the default soft key for the state; when none applies, setDefaultCommand is not called
	 * at all.
	 */
	public final void updateDefaultCommand() {
		int command = -1;
		switch (this.state) {
		case 0:
		case 1:
		case 2:
		case 3:
			// While ItemRenderer's hint is active the level default is suppressed; command 5 is
			// offered only for a shown, unconfirmed hint outside dialogue.
			if (ItemRenderer.hintActive) {
				if (!ItemRenderer.hintConfirmed && ItemRenderer.hintShown && this.state != 1) {
					command = 5;
				}
				break;
			}
			// Level 4 defaults to command 0; other levels take GameTables.levelCommands unless
			// ItemRenderer hides commands.
			if (this.level != 4) {
				if (!ItemRenderer.commandsHidden) {
					command = GameTables.levelCommands[this.level];
				}
				break;
			}
			command = 0;
			break;
		case 50:
			if (menuKeepsCursor[((UiCanvas) this).menuId]) {
				command = 0;
			}
			break;
		case 51:
		case 60:
		case 61:
			command = 0;
			break;
		default:
			break;
		}
		if (command >= 0) {
			((UiCanvas) this).setDefaultCommand(command, 0);
		}
	}

	/**
	 * Adds the soft keys for the current state. Cases that break add nothing, so state 1 after its
	 * text ends and states 60 and 61 after a skip have no command.
	 */
	private void addCommands() {
		switch (this.state) {
		case 0:
			((UiCanvas) this).addCommand(5);
			return;
		case 1:
			if (!this.textFinished) {
				((UiCanvas) this).addCommand(6);
				return;
			}
			break;
		case 2:
			((UiCanvas) this).addCommand(1);
			((UiCanvas) this).addCommand(3);
			return;
		case 3: {
			// Slot 1 with 250 coins has its bit 2 clear but 250 < 300, so only command 4 is added.
			boolean canBuy = (this.purchased & 1 << this.shopSelection) == 0
					&& this.coins >= shopPrices[this.shopSelection];
			if (canBuy) {
				((UiCanvas) this).addCommand(1);
			}
			((UiCanvas) this).addCommand(4);
			return;
		}
		case 4:
			((UiCanvas) this).addCommand(2);
			return;
		case 10:
		case 50:
			if (this.hasSecondCommand) {
				((UiCanvas) this).addCommand(4);
			}
			((UiCanvas) this).addCommand(0);
			return;
		case 51:
			((UiCanvas) this).addCommand(4);
			return;
		case 60:
		case 61:
			if (!this.skipRequested) {
				((UiCanvas) this).addCommand(6);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Computes geometry for the current state: the text box for states 1 to 3, the collectible and
	 * map grid for 10, and the panel for 50 and 51.
	 */
	private void layout() {
		// Threshold at 5/8 of the view height, 156 + 39 = 195 for a 312-pixel view; when
		// ItemRenderer.hintTop() is at least this, the box moves to y 50 instead of sitting above
		// the soft keys.
		int limit = (this.viewHeight >> 1) + (this.viewHeight >> 3);
		switch (this.state) {
		case 1: {
			// Box height is the wrapped text height, at least five lines, plus 15 pixels of
			// padding; the box ends 2 pixels above contentBottom.
			int textHeight = this.currentText == null ? 0 : this.textLayout[1];
			if (textHeight < this.minTextHeight) {
				textHeight = this.minTextHeight;
			}
			this.boxWidth = ((UiCanvas) this).width - 16;
			this.boxHeight = textHeight + 6 + 12 - 3;
			this.boxX = 8;
			this.boxY = this.contentBottom - (2 + this.boxHeight);
			if (ItemRenderer.hintTop() >= limit) {
				this.boxY = 50;
				return;
			}
			break;
		}
		case 2:
			this.boxWidth = ((UiCanvas) this).width - 16;
			this.boxHeight = this.minTextHeight + 6 + 12 - 3;
			this.boxX = 8;
			this.boxY = this.contentBottom - (2 + this.boxHeight);
			if (ItemRenderer.hintTop() >= limit) {
				this.boxY = 50;
				return;
			}
			break;
		case 3:
			this.boxWidth = ((UiCanvas) this).width - 16;
			this.boxHeight = 37 + this.font.linesHeight(3) + this.font.lineHeight + 30 + 6;
			this.boxX = 8;
			this.boxY = this.contentBottom - (2 + this.boxHeight);
			if (ItemRenderer.hintTop() >= limit) {
				this.boxY = 50;
			}
			// Four 28-pixel slots plus 3 pixels of padding on each side take 118 pixels; the rest
			// is split into five equal gaps before, between and after the slots.
			this.shopGap = (this.boxWidth - 118) / 5;
			this.shopX = this.boxX + 3 + this.shopGap;
			this.shopY = this.boxY + 9 + 10;
			return;
		case 10: {
			// Shift binds looser than minus, so the spacing term is (itemCount - 1) * 4; two items
			// with an 11-pixel line height take 22 + 4 = 26.
			int itemsHeight = ((UiCanvas) this).itemCount * this.font.lineHeight
					+ (((UiCanvas) this).itemCount - 1 << 2);
			this.menuTop = this.font.lineHeight - (itemsHeight + 4 + this.cursorImage.getHeight());
			this.menuTop += this.contentBottom;
			int rowHeight = 4 + this.font.lineHeight;
			// The space above the menu, less a fixed 181 pixels and two rows, is split into thirds
			// to place the collectibles title and the map title.
			int spare = this.menuTop - (181 + (rowHeight << 1));
			int gap = spare / 3;
			// Seven 28-pixel collectible slots take 196 pixels; a width of 240 leaves 44, giving
			// gaps of 5 and a left edge of (44 - 30) / 2 = 7.
			int free = ((UiCanvas) this).width - 196;
			this.collectGap = free / 8;
			this.collectX = free - this.collectGap * 6 >> 1;
			this.collectTitleY = gap + 13;
			this.mapTitleY = this.collectTitleY + 28 + gap + rowHeight;
			// The map is 7 cells of 20 pixels, 140 wide; with a 12-pixel gap and the 28-pixel key
			// column it spans 180, which mapX centres.
			this.mapX = ((UiCanvas) this).width - 180 >> 1;
			this.keysX = this.mapX + 140 + 12;
			this.keysGap = 28;
			this.boxX = 0;
			this.boxY = 0;
			this.boxWidth = ((UiCanvas) this).width;
			this.boxHeight = ((UiCanvas) this).height;
			return;
		}
		case 50: {
			int widest = 0;
			int index = ((UiCanvas) this).itemCount;
			// The panel width follows the widest item, measured from languageNames for menu 8 and
			// from menuTexts otherwise.
			while (--index >= 0) {
				int itemWidth;
				if (((UiCanvas) this).menuId == 8) {
					itemWidth = this.font.stringWidth(this.languageNames[((UiCanvas) this).menuItems[index]]);
				} else {
					itemWidth = this.font.stringWidth(this.menuTexts[((UiCanvas) this).menuItems[index]]);
				}
				if (itemWidth > widest) {
					widest = itemWidth;
				}
			}
			int contentHeight = ((UiCanvas) this).itemCount * this.font.lineHeight
					+ (((UiCanvas) this).itemCount - 1 << 2);
			this.panelWidth = widest + 8 + 22;
			// Forced odd, then raised to at least 160.
			this.panelWidth |= 1;
			if (this.panelWidth < 160) {
				this.panelWidth = 160;
			}
			int footerWidth = this.panelWidth - 30;
			if (this.menuTitle >= 0) {
				contentHeight += 29;
			}
			if (this.menuFooter >= 0) {
				// The footer is wrapped into the shared textLayout here, and paintMenuItems draws
				// it later from that same layout.
				UiCanvas.wrapText(this.font, this.menuTexts[this.menuFooter], footerWidth, this.textLayout);
				contentHeight += this.textLayout[1] + 18;
			}
			// Centres the content in a 316-pixel area; shift binds looser than minus, so this is
			// (316 - contentHeight) / 2.
			this.menuTop = 316 - contentHeight >> 1;
			this.panelHeight = contentHeight + 16;
			this.panelX = ((UiCanvas) this).centerX - (this.panelWidth >> 1);
			this.panelY = this.menuTop - 8;
			return;
		}
		case 51:
			this.panelWidth = ((UiCanvas) this).width - 32;
			this.panelHeight = ((UiCanvas) this).helpHeight + 8;
			this.panelX = ((UiCanvas) this).centerX - (this.panelWidth >> 1);
			// Centres the help panel on a 76-pixel band that starts at contentCenterY.
			this.panelY = this.contentCenterY + (76 - this.panelHeight >> 1);
			break;
		default:
			break;
		}
	}

	// also loads the title text image for the current language
	private Image loadSplashImage(String path) throws IOException {
		// A failed title text load is only printed: the splash image still loads, and
		// titleTextImage stays null, which paintUI checks.
		try {
			if (Settings.language == 0) {
				this.titleTextImage = Image.createImage("/title_Eng.png");
			} else if (Settings.language == 1) {
				this.titleTextImage = Image.createImage("/title_SP.png");
			} else {
				this.titleTextImage = Image.createImage("/title_PT.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Image.createImage(path);
	}

	/**
	 * Steps to the next splash and returns false once all three are done, releasing the previous
	 * images and collecting garbage first. Image 2 uses loadSplashImage, enters state 91 and adds
	 * its commands at once; the others enter the timed state 90.
	 */
	public final boolean nextSplash() throws IOException {
		this.splashImage = null;
		this.titleTextImage = null;
		UiCanvas.collectGarbage();
		boolean finished = ++this.splashIndex >= splashImages.length;
		if (!finished) {
			String path = splashImages[this.splashIndex];
			if (this.splashIndex == 2) {
				this.splashImage = this.loadSplashImage(path);
			} else if (this.splashIndex == 0 && Settings.language == 2) {
				this.splashImage = Image.createImage("/LOGP.png");
			} else {
				this.splashImage = Image.createImage(path);
			}
			this.splashTimer = splashTimes[this.splashIndex];
			if (this.splashIndex == 2) {
				this.setState(91);
				this.onStateReady();
			} else {
				this.setState(90);
			}
		}
		return !finished;
	}

	/**
	 * The title splash has a time of 0, so one call here is enough for update to move to state 92.
	 */
	public final void tickSplash() {
		this.splashTimer--;
	}

	/**
	 * Builds the visible item list for a menu, swapping or hiding items by game state, then opens
	 * it as state 10 for menu 1 and state 50 for every other menu.
	 */
	public final void openMenu(int menu) {
		System.out.println("openMenu(" + menu + ")");
		this.hasSecondCommand = menuHasSecondCommand[menu];
		int[] items = menuItemLists[menu];
		int length = items.length;
		int[] visible = new int[length];
		int count = 0;
		for (int index = 0; index < length; index++) {
			int item = items[index];
			// Menu 8 lists languages by index, so none of the text item rules apply to it.
			if (menu != 8) {
				switch (item) {
				case 2:
					if (this.gameStarted) {
						item = 9;
						break;
					}
					if (this.level >= 0) {
						item = 3;
					}
					break;
				case 7:
					if (this.extraOptionEnabled) {
						break;
					}
					// continue skips the item; count grows only for kept items, so visible can
					// have unused slots at the end and setMenu is passed count.
					continue;
				case 12:
					if (this.languageNames != null && this.languageNames.length > 1) {
						break;
					}
					continue;
				case 16:
					if (menu != 6 && ((UiCanvas) this).saveCount > 0) {
						item = 15;
					}
					break;
				case 18:
					if (((UiCanvas) this).soundOn) {
						item = 17;
					}
					break;
				default:
					break;
				}
			}
			visible[count++] = item;
		}
		((UiCanvas) this).setMenu(menu, visible, count);
		if (this.playIntro) {
			// Sets the intro offsets from zero: the title starts 76 pixels up and far enough left
			// to be off screen, in steps of 4 and 50, so update brings both back to exactly 0;
			// centerX 120 gives slideEnd -205 and an X start of -250, five frames away.
			int slideEnd = 85 - (((UiCanvas) this).centerX + 170);
			while (-this.introSlideY < 76) {
				this.introSlideY -= 4;
			}
			while (this.introSlideX > slideEnd) {
				this.introSlideX -= 50;
			}
			this.introFlash = 1;
			this.introDelay = 4;
			this.playIntro = false;
		}
		if (!menuKeepsCursor[((UiCanvas) this).menuId]) {
			((UiCanvas) this).resetCursor();
		}
		this.openUI(menu == 1 ? 10 : 50);
	}

	/**
	 * Hands the help page to UiCanvas wrapped at helpTextWidth, then opens state 51, whose panel
	 * height layout takes from UiCanvas.helpHeight.
	 */
	public final void openHelp(int page) {
		((UiCanvas) this).setHelpText(page, this.font, this.helpTexts[page], this.textLayout, this.helpTextWidth, 11);
		this.openUI(51);
	}

	/**
	 * Full health starts dialogue 150 and fewer than 5 coins dialogue 151; otherwise the offer
	 * text types out in state 2 with voice 1, and paintUI adds the price of 5 once it is complete.
	 */
	public final void offerHealth() {
		if (this.health == this.maxHealth) {
			this.startDialogue(150);
			return;
		}
		if (this.coins < 5) {
			this.startDialogue(151);
			return;
		}
		this.currentText = this.miscTexts[9];
		this.visibleChars = 0;
		SoundPlayer.setVoice(1);
		UiCanvas.wrapText(this.font, this.currentText, this.textWidth, this.textLayout);
		this.setState(2);
	}

	/**
	 * Starts at slot 0; moveShopSelection(0) only loads its description, because setState rebuilds
	 * the commands right after.
	 */
	public final void openShop() {
		this.shopSelection = 0;
		this.moveShopSelection(0);
		this.setState(3);
	}

	/**
	 * Moves within slots 0 to 3 and ignores steps that leave that range; a real move refreshes
	 * commands, because the buy command depends on the slot.
	 */
	public final void moveShopSelection(int step) {
		int selection = this.shopSelection + step;
		if (selection >= 0 && selection < 4) {
			this.shopSelection = selection;
			this.currentText = this.miscTexts[shopItemDescriptions[this.shopSelection]];
			UiCanvas.wrapText(this.font, this.currentText, this.textWidth, this.textLayout);
			if (step != 0) {
				this.refreshCommands();
			}
		}
	}

	/**
	 * Ids 120, 130 and 160 are shifted by dialogueOffset, so 130 with an offset of 2 plays
	 * dialogue 132. The text is left null so that update fetches the first line.
	 */
	public final void startDialogue(int id) {
		if (id == 120 || id == 130 || id == 160) {
			id += this.dialogueOffset;
		}
		this.dialogueId = id;
		this.scriptPos = 0;
		this.speaker = -1;
		this.portraitFrame = -1;
		this.textFinished = false;
		this.skipRequested = false;
		this.currentText = null;
		this.openUI(1);
	}

	// script entries are 4 bytes: dialogue id, speaker, expression, text index
	private void nextDialogueLine() {
		// Treated as ended until a matching entry is found.
		this.textFinished = true;
		int start = this.scriptPos;
		// The first call of a dialogue (scriptPos 0) scans for the first entry with its id; later
		// calls accept only the entry right after the previous one, so a dialogue is one run of
		// consecutive entries.
		while (this.scriptPos < this.dialogueScript.length) {
			if ((this.dialogueScript[this.scriptPos] & 0xff) == this.dialogueId) {
				this.textFinished = false;
				break;
			}
			// a dialogue already under way only continues with the next entry
			if (start > 0) {
				break;
			}
			this.scriptPos += 4;
		}
		if (this.textFinished) {
			// With no further entry the dialogue ends through skipDialogue, which marks the text
			// finished and rebuilds the commands.
			this.skipDialogue();
			return;
		}
		this.visibleChars = 0;
		// Speaker and expression are read as signed bytes, id and text index as unsigned; speaker
		// 14 is replaced by scene.heroId.
		int character = this.dialogueScript[this.scriptPos + 1];
		byte expression = this.dialogueScript[this.scriptPos + 2];
		if (character == 14) {
			character = this.scene.heroId;
		}
		boolean newSpeaker = this.speaker != character;
		int line = this.dialogueScript[this.scriptPos + 3] & 0xff;
		this.currentText = this.dialogueTexts[line];
		UiCanvas.wrapText(this.font, this.currentText, this.textWidth, this.textLayout);
		this.layout();
		this.speaker = character;
		// The portrait frame is speaker plus expression, so speaker 3 with expression 1 draws
		// frame 4.
		this.portraitFrame = character + expression;
		SoundPlayer.setVoice(this.speaker);
		// Only a change of speaker restarts the bounce.
		if (newSpeaker) {
			this.bounceStep = portraitBounce.length;
		}
		this.scriptPos += 4;
	}

	/**
	 * A press on a line still typing completes it and silences the voice; a press on a complete
	 * line fetches the next one.
	 */
	public final void advanceDialogue() {
		if (this.currentText == null) {
			return;
		}
		boolean typing = this.visibleChars < this.currentText.length();
		this.visibleChars = this.currentText.length();
		if (typing) {
			SoundPlayer.setVoice(-1);
			return;
		}
		this.nextDialogueLine();
	}

	/**
	 * In dialogue this ends the text at once; in states 60 and 61 skipRequested speeds up the
	 * scroll. refreshCommands then drops command 6, which addCommands offers only while text runs
	 * or no skip was requested.
	 */
	public final void skipDialogue() {
		if (this.state == 1) {
			SoundPlayer.setVoice(-1);
			this.textFinished = true;
		}
		this.skipRequested = true;
		this.refreshCommands();
	}

	// moves past the next character and any following spaces
	private static int advanceText(String text, int position, int step) {
		// "a  b" from 0 returns 3, so a run of spaces appears together with the character before
		// it; null text or a position at the end comes back unchanged.
		if (text != null && position < text.length()) {
			do {
				position++;
			} while (position < text.length() && text.charAt(position) == ' ');
			return position;
		}
		return position;
	}

	/**
	 * Draws the current state, then the soft keys; each case relies on layout having set its box
	 * or panel for this state.
	 */
	public final void paintUI(Graphics graphics) {
		// True for blinkPhase 4 to 11.
		boolean blinkOn = (1 << this.blinkPhase & 0xff0) != 0;
		switch (this.state) {
		case 0: {
			this.paintScene(graphics);
			this.paintHud(graphics, this.hudOffset);
			if (this.transitionDir != 0) {
				graphics.setColor(0xff202030);
				// Each tile's size is transitionSize minus its column times stepX and its row
				// times stepY, clamped to 24 and centred in its 24-pixel cell; with stepX 1 and
				// size 10 a row gets 10, 9, 8 and so on.
				int dx = this.transitionSide < 0 ? 0 : DIR_X[this.transitionSide];
				int dy = this.transitionSide < 0 ? 0 : DIR_Y[this.transitionSide];
				int stepX = dx * this.transitionDir;
				int stepY = dy * this.transitionDir;
				int size = this.transitionSize;
				for (int y = this.tileOffsetY; y < this.viewBottom; y += 24) {
					int rowMiddle = y + 12;
					// Horizontal stagger restarts on every row, while vertical stagger carries the
					// size from row to row.
					if (stepX != 0) {
						size = this.transitionSize;
					}
					for (int x = this.tileOffsetX; x < ((UiCanvas) this).width; x += 24) {
						int tile = size;
						if (size > 24) {
							tile = 24;
						}
						if (tile > 0) {
							graphics.fillRect(x + 12 - (tile >> 1), rowMiddle - (tile >> 1), tile, tile);
						}
						size -= stepX;
					}
					size -= stepY;
				}
			}
			break;
		}
		case 1:
			this.paintScene(graphics);
			this.paintTextBox(graphics);
			// Not drawn while bounceStep still equals the table length, then offset by
			// portraitBounce as it counts down.
			if (this.portraitFrame >= 0 && this.bounceStep < portraitBounce.length) {
				int portraitY = this.boxY - 34 + portraitBounce[this.bounceStep];
				this.portraits.drawFrame(graphics, this.boxX + 6, portraitY, this.portraitFrame);
			}
			if (this.currentText != null) {
				UiCanvas.drawText(graphics, this.font, this.currentText, this.textLayout, this.visibleChars,
						this.boxX + 6, this.boxY + 9, Graphics.LEFT, false);
			}
			break;
		case 2:
			this.paintScene(graphics);
			this.paintHealth(graphics, 0);
			this.paintCoins(graphics, 0);
			this.paintTextBox(graphics);
			this.portraits.drawFrame(graphics, this.boxX + 6, this.boxY - 34, 1);
			UiCanvas.drawText(graphics, this.font, this.currentText, this.textLayout, this.visibleChars,
					this.boxX + 6, this.boxY + 9, Graphics.LEFT, false);
			// The price appears only once the offer text is fully shown.
			if (this.visibleChars == this.currentText.length()) {
				String price = UiCanvas.replaceTag(this.miscTexts[8], "%cost%", 5);
				int priceX = this.boxX + this.boxWidth - 6;
				int priceY = this.boxY + this.boxHeight - (this.font.lineHeight + 6);
				this.font.drawString(graphics, price, priceX, priceY, Graphics.TOP | Graphics.RIGHT);
			}
			break;
		case 3: {
			this.paintScene(graphics);
			this.paintCoins(graphics, 0);
			this.paintTextBox(graphics);
			this.portraits.drawFrame(graphics, this.boxX + 6, this.boxY - 34, 2);
			int slotX = this.shopX;
			for (int slot = 0; slot < 4; slot++) {
				graphics.setColor(0xffe5e5b8);
				graphics.fillRect(slotX, this.shopY, 28, 28);
				// Bought slots stay empty and show miscTexts[11] instead of name, description and
				// price.
				if ((this.purchased & 1 << slot) == 0) {
					ItemRenderer.drawItem(graphics, shopItemIcons[slot], slotX + 2, this.shopY + 2);
				}
				if (slot == this.shopSelection) {
					graphics.setColor(0xff000000);
					graphics.drawRect(slotX - 2, this.shopY - 2, 31, 31);
				}
				slotX += 28 + this.shopGap;
			}
			int textY = this.shopY + 28 + 10;
			int priceY = this.boxY + this.boxHeight - (this.font.lineHeight + 6);
			if ((this.purchased & 1 << this.shopSelection) != 0) {
				// Shift binds looser than plus, so this is (textY + priceY) / 2, midway between
				// the slots' text line and the price line.
				this.font.drawString(graphics, this.miscTexts[11], ((UiCanvas) this).centerX, textY + priceY >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			UiCanvas.drawText(graphics, this.font, this.currentText, this.textLayout, -1, ((UiCanvas) this).centerX,
					textY, Graphics.HCENTER, false);
			int nameX = this.boxX + 6;
			int priceX = this.boxX + this.boxWidth - 6;
			String price = UiCanvas.replaceTag(this.miscTexts[8], "%cost%", shopPrices[this.shopSelection]);
			this.font.drawString(graphics, this.miscTexts[shopItemNames[this.shopSelection]], nameX, priceY,
					Graphics.TOP | Graphics.LEFT);
			this.font.drawString(graphics, price, priceX, priceY, Graphics.TOP | Graphics.RIGHT);
			break;
		}
		case 4: {
			graphics.setColor(0xff202030);
			graphics.fillRect(0, 0, ((UiCanvas) this).width, ((UiCanvas) this).height);
			int imageHeight = this.noticeImage.getHeight();
			int top = this.contentCenterY - (imageHeight + 10 + this.textLayout[1] >> 1);
			graphics.drawImage(this.noticeImage, ((UiCanvas) this).centerX, top, Graphics.TOP | Graphics.HCENTER);
			UiCanvas.drawText(graphics, this.whiteFont, this.currentText, this.textLayout, -1,
					((UiCanvas) this).centerX, top + imageHeight + 10, Graphics.HCENTER, false);
			break;
		}
		case 10: {
			this.paintTextBox(graphics);
			int rowHeight = 4 + this.font.lineHeight;
			graphics.setColor(0xffe5e5b8);
			this.font.drawString(graphics, this.miscTexts[6], ((UiCanvas) this).centerX, this.collectTitleY,
					Graphics.TOP | Graphics.HCENTER);
			int slotX = this.collectX;
			int slotY = this.collectTitleY + rowHeight;
			for (int slot = 0; slot < 7; slot++) {
				graphics.fillRect(slotX, slotY, 28, 28);
				int icon = collectibleIcons[slot];
				// 1 << slot + 1 is 1 << (slot + 1), so slots 0 to 6 test bits 1 to 7.
				if (this.hasCollectible(1 << slot + 1) && icon >= 0) {
					ItemRenderer.drawItem(graphics, icon, slotX + 2, slotY + 2);
				}
				slotX += 28 + this.collectGap;
			}
			// Level 4 and above shows levelCompleteImage in place of the keys and the map.
			if (this.level >= 4) {
				int imageY = this.collectTitleY + rowHeight + 28 + this.menuTop >> 1;
				graphics.drawImage(this.levelCompleteImage, ((UiCanvas) this).centerX, imageY,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				int keyX = this.keysX;
				int keyY = this.mapTitleY + rowHeight + this.keysGap;
				for (int key = 0; key < 2; key++) {
					graphics.fillRect(keyX, keyY, 28, 28);
					if (this.hasKey(1 << key)) {
						int icon = keyIcons[key];
						if (icon < 0) {
							icon = levelKeyIcons[this.level];
						}
						ItemRenderer.drawItem(graphics, icon, keyX + 2, keyY + 2);
					}
					keyY += 28 + this.keysGap;
				}
				boolean hasMap = this.hasKey(1);
				this.font.drawString(graphics, this.miscTexts[7], ((UiCanvas) this).centerX, this.mapTitleY,
						Graphics.TOP | Graphics.HCENTER);
				int column = 0;
				int cellX = this.mapX;
				int cellY = this.mapTitleY + rowHeight;
				// 49 cells drawn 7 per row in 20-pixel steps, each a 16-pixel square with bars on
				// its edges for wall bits 1 top, 2 bottom, 8 left and 4 right.
				for (int cell = 0; cell < 49; cell++) {
					byte walls = mapCells[cell];
					int color = 0xffe5e5b8;
					boolean secondMarkerDone = false;
					boolean firstMarkerDone = false;
					// Cells without a room keep the base colour and no walls. For a room, the
					// current one takes one colour while blinkOn; any other room that is
					// unvisited, or any room at all without hasKey(1), keeps the base colour or a
					// second colour when hasKey(1) holds; the rest, including the current room
					// while blinking off, take a third.
					if (walls >= 0) {
						int room = mapRooms[cell] & 0xff;
						boolean visited = this.roomFlag(room, 31);
						firstMarkerDone = this.roomFlag(room, 24);
						secondMarkerDone = this.roomFlag(room, 23);
						boolean current = room == this.currentRoom;
						if (room == this.currentRoom && blinkOn) {
							color = 0xff4398d9;
						} else if (!current && (!visited || !hasMap)) {
							if (hasMap) {
								color = 0xff8f8f72;
							}
						} else {
							color = 0xff0360a5;
						}
					}
					graphics.setColor(color);
					graphics.fillRect(cellX + 2, cellY + 2, 16, 16);
					if (walls >= 0 && hasMap) {
						if ((walls & 1) > 0) {
							graphics.fillRect(cellX + 5, cellY, 10, 2);
						}
						if ((walls & 2) > 0) {
							graphics.fillRect(cellX + 5, cellY + 2 + 16, 10, 2);
						}
						if ((walls & 8) > 0) {
							graphics.fillRect(cellX, cellY + 5, 2, 10);
						}
						if ((walls & 4) > 0) {
							graphics.fillRect(cellX + 2 + 16, cellY + 5, 2, 10);
						}
						int markerX = cellX + 10;
						int markerY = cellY + 10;
						// At most one marker per cell, the first match in the order bit 0x10,
						// 0x20, 0x40, each hidden once roomFlag 24, roomFlag 23 or levelFlag for
						// the level is set.
						if ((walls & 0x10) > 0 && !firstMarkerDone) {
							this.mapMarkers.drawFrame(graphics, markerX, markerY, 0,
									Graphics.HCENTER | Graphics.VCENTER);
						} else if ((walls & 0x20) > 0 && !secondMarkerDone) {
							this.mapMarkers.drawFrame(graphics, markerX, markerY, 1,
									Graphics.HCENTER | Graphics.VCENTER);
						} else if ((walls & 0x40) > 0 && !this.levelFlag(this.level)) {
							this.mapMarkers.drawFrame(graphics, markerX, markerY, 2,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					cellX += 20;
					if (++column >= 7) {
						column = 0;
						cellX = this.mapX;
						cellY += 20;
					}
				}
			}
			this.paintHud(graphics, 3);
			this.paintMenuItems(graphics);
			break;
		}
		case 50:
			if (((UiCanvas) this).menuId == 8) {
				this.paintMenuBackground(graphics, false, true);
			} else {
				this.paintMenuBackground(graphics, true, true);
			}
			// The panel waits for the intro flash and delay, and the items wait for the panel to
			// be fully open.
			if (this.introFlash <= 0 && this.introDelay <= 0) {
				this.paintPanel(graphics, 0);
				if (this.panelOpenHeight == this.panelHeight) {
					this.paintMenuItems(graphics);
				}
			}
			break;
		case 51: {
			this.paintMenuBackground(graphics, true, false);
			this.paintPanel(graphics, ((UiCanvas) this).getScroll());
			if (this.panelOpenHeight == this.panelHeight) {
				((UiCanvas) this).drawHelpText(graphics, 31, this.panelY + 4, Graphics.HCENTER);
				((UiCanvas) this).resetClip(graphics);
				int upFrame = 6;
				int downFrame = 5;
				// Each arrow switches to its other frame when UiCanvas reports it cannot scroll
				// that way.
				if (!((UiCanvas) this).canScroll(-1)) {
					upFrame = 8;
				}
				if (!((UiCanvas) this).canScroll(1)) {
					downFrame = 7;
				}
				this.softkeySprite.drawFrame(graphics, this.leftArrowX, this.softkeyY, upFrame);
				this.softkeySprite.drawFrame(graphics, this.rightArrowX, this.softkeyY, downFrame);
			}
			break;
		}
		case 60:
		case 61:
			graphics.setColor(0xff202030);
			graphics.fillRect(0, 0, ((UiCanvas) this).width, ((UiCanvas) this).height);
			graphics.setClip(0, 0, ((UiCanvas) this).width, this.contentBottom);
			UiCanvas.drawText(graphics, this.whiteFont, this.currentText, this.textLayout, -1,
					((UiCanvas) this).centerX, this.scrollY, Graphics.HCENTER, true);
			((UiCanvas) this).resetClip(graphics);
			break;
		case 90:
		case 91:
			graphics.setColor(this.state == 91 ? 0xff584076 : 0xffffffff);
			if (this.splashIndex == 0) {
				graphics.setColor(0xcbde34);
			}
			graphics.fillRect(0, 0, ((UiCanvas) this).width, ((UiCanvas) this).height);
			if (this.splashIndex == 2) {
				// The title splash is centred when narrower than the screen and otherwise drawn
				// from the corner; its language text image sits 25 pixels above the bottom.
				if (this.splashImage.getWidth() < ((UiCanvas) this).width) {
					graphics.drawImage(this.splashImage, ((UiCanvas) this).centerX, ((UiCanvas) this).centerY,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					graphics.drawImage(this.splashImage, 0, 0, 0);
				}
				if (this.titleTextImage != null) {
					graphics.drawImage(this.titleTextImage,
							((UiCanvas) this).width / 2 - this.titleTextImage.getWidth() / 2,
							((UiCanvas) this).height - 25 - this.titleTextImage.getHeight(), 0);
				}
			} else {
				graphics.drawImage(this.splashImage, ((UiCanvas) this).centerX, ((UiCanvas) this).centerY,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			if (this.state == 91 && blinkOn) {
				int textY = ((UiCanvas) this).height - (8 + this.font.lineHeight);
				graphics.setColor(0xfff8f8de);
				graphics.fillRect(0, textY - 1, ((UiCanvas) this).width, this.font.lineHeight);
				this.font.drawString(graphics, this.currentText, ((UiCanvas) this).centerX, textY,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 92:
			if (this.showLoading) {
				this.paintMenuBackground(graphics, false, true);
				int textY = 316 - this.font.height >> 1;
				int fullWidth = this.font.stringWidth(this.currentText);
				// animated trailing dots
				int dots = 1 + (this.loadingFrame - 4) % 3;
				// Cuts 3 - dots characters from the end; loadingFrame 5 gives dots 2 and drops
				// one. x comes from the full width, so the text does not shift as it grows.
				String text = this.currentText.substring(0, this.currentText.length() + dots - 3);
				graphics.setColor(0xfff8f8de);
				graphics.fillRect(0, textY - 1, ((UiCanvas) this).width, this.font.lineHeight);
				this.font.drawString(graphics, text, ((UiCanvas) this).centerX - (fullWidth >> 1), textY,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
		// Command ids index softkeyFrames; -1 leaves that side without a key.
		int leftCommand = ((UiCanvas) this).getCommand(0);
		int rightCommand = ((UiCanvas) this).getCommand(1);
		if (leftCommand >= 0) {
			this.softkeySprite.drawFrame(graphics, 3, this.softkeyY, softkeyFrames[leftCommand],
					Graphics.TOP | Graphics.LEFT);
		}
		if (rightCommand >= 0) {
			this.softkeySprite.drawFrame(graphics, ((UiCanvas) this).width - 3, this.softkeyY,
					softkeyFrames[rightCommand], Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Clears the screen and, once miscTexts is loaded, draws two of its lines around the centre;
	 * before loadTexts only the fill shows.
	 */
	public final void paintLoading(Graphics graphics) {
		((UiCanvas) this).resetClip(graphics);
		graphics.setColor(0xfff8f8de);
		graphics.fillRect(0, 0, ((UiCanvas) this).width, ((UiCanvas) this).height);
		if (this.miscTexts != null) {
			this.font.drawString(graphics, this.miscTexts[0], ((UiCanvas) this).centerX,
					((UiCanvas) this).centerY - this.font.lineHeight, Graphics.TOP | Graphics.HCENTER);
			this.font.drawString(graphics, this.miscTexts[2], ((UiCanvas) this).centerX, ((UiCanvas) this).centerY,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * A frame with introFlash set and both slides at 0 fills the screen in one colour. Otherwise,
	 * during the intro the title is drawn as three sprite frames offset by the slides, the third
	 * appearing once the vertical slide is done.
	 */
	private void paintMenuBackground(Graphics graphics, boolean showTitle, boolean showLogo) {
		if (this.introFlash > 0 && this.introSlideY == 0 && this.introSlideX == 0) {
			graphics.setColor(0xffffffff);
			graphics.fillRect(0, 0, ((UiCanvas) this).width, ((UiCanvas) this).height);
			return;
		}
		graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (showLogo) {
			graphics.drawImage(this.menuLogo, 88, 240, Graphics.TOP | Graphics.LEFT);
		}
		if (showTitle) {
			int titleX = ((UiCanvas) this).centerX - 85;
			if (this.introFlash > 0) {
				this.titleSprite.drawFrame(graphics, titleX, 6 + this.introSlideY, 1);
				this.titleSprite.drawFrame(graphics, titleX + this.introSlideX, 6, 2);
				if (this.introSlideY == 0) {
					this.titleSprite.drawFrame(graphics, titleX, 6, 3);
				}
				return;
			}
			this.titleSprite.drawFrame(graphics, titleX, 6, 0);
		}
	}

	/**
	 * Draws a panel opened to panelOpenHeight around its middle: inset is half the unopened
	 * height, and the body is clipped to the open strip. Side tiles repeat every 38 pixels shifted
	 * by scroll, skipping tiles wholly above the panel top; the corners and edge tiles then follow
	 * the strip's top and bottom.
	 */
	private void paintPanel(Graphics graphics, int scroll) {
		int inset = this.panelHeight - this.panelOpenHeight >> 1;
		graphics.setClip(this.panelX, this.panelY + inset, this.panelWidth, this.panelOpenHeight);
		graphics.setColor(0xffcbcab7);
		graphics.fillRect(this.panelX + 11, this.panelY, this.panelWidth - 22, this.panelHeight);
		for (int y = -scroll; y < this.panelHeight; y += 38) {
			if (y + 38 >= 0) {
				this.panelSides.drawFrame(graphics, this.panelX, this.panelY + y, 0);
				this.panelSides.drawFrame(graphics, this.panelX + this.panelWidth - 11, this.panelY + y, 1);
			}
		}
		((UiCanvas) this).resetClip(graphics);
		int left = this.panelX - 12;
		int right = this.panelX + this.panelWidth - 64 + 12;
		int top = this.panelY + inset - 24;
		int bottom = this.panelY + inset + this.panelOpenHeight;
		this.panelCorners.drawFrame(graphics, left, top, 0);
		this.panelCorners.drawFrame(graphics, right, top, 1);
		this.panelCorners.drawFrame(graphics, left, bottom, 2);
		this.panelCorners.drawFrame(graphics, right, bottom, 3);
		left += 64;
		graphics.setClip(left, top, right - left, bottom + 24);
		for (int x = left; x < right; x += 24) {
			this.panelEdges.drawFrame(graphics, x, top, 0);
			this.panelEdges.drawFrame(graphics, x, bottom, 1);
		}
		((UiCanvas) this).resetClip(graphics);
	}

	/**
	 * Draws the optional title with its capped bars, each item centred at 4-pixel spacing, and the
	 * footer from the shared textLayout, which must still hold the footer wrap made by layout. The
	 * cursor sits 46 pixels left of the selected item, with the GameTables bars stacked from the
	 * left edge up to it.
	 */
	private void paintMenuItems(Graphics graphics) {
		int cursorX = 0;
		int cursorY = 0;
		int y = this.menuTop;
		if (this.menuTitle >= 0) {
			String title = this.menuTexts[this.menuTitle];
			int titleWidth = this.font.stringWidth(title);
			int titleX = ((UiCanvas) this).centerX - (titleWidth >> 1);
			int textY = y + 6;
			int barLeft = titleX + 14 - 11;
			int barRight = titleX + titleWidth + 11 - 14;
			int lowerBar = y + 21 - 4;
			this.font.drawString(graphics, title, titleX, textY, Graphics.TOP | Graphics.LEFT);
			this.titleCaps.drawFrame(graphics, barLeft - 14, y, 0);
			this.titleCaps.drawFrame(graphics, barRight, y, 1);
			graphics.setColor(0xff254b72);
			graphics.fillRect(barLeft, y, barRight - barLeft, 4);
			graphics.fillRect(barLeft, lowerBar, barRight - barLeft, 4);
			graphics.setColor(0xfffdb926);
			graphics.fillRect(barLeft, y + 1, barRight - barLeft, 2);
			graphics.fillRect(barLeft, lowerBar + 1, barRight - barLeft, 2);
			// Matches the 29 pixels that layout adds for a title.
			y += 29;
		}
		for (int index = 0; index < ((UiCanvas) this).itemCount; index++) {
			String text = this.getMenuItemText(index);
			int textX = ((UiCanvas) this).centerX - (this.font.stringWidth(text) >> 1);
			this.font.drawString(graphics, text, textX, y, Graphics.TOP | Graphics.LEFT);
			if (index == ((UiCanvas) this).selectedIndex) {
				cursorX = textX - 46;
				cursorY = y + 4;
			}
			y += this.font.lineHeight + 4;
		}
		if (this.menuFooter >= 0) {
			// These 14 pixels plus the spacing after the last item make the 18 that layout adds
			// for a footer.
			y += 14;
			UiCanvas.drawText(graphics, this.font, this.menuTexts[this.menuFooter], this.textLayout, -1,
					((UiCanvas) this).centerX, y, Graphics.HCENTER, false);
		}
		if (((UiCanvas) this).selectedIndex >= 0) {
			graphics.drawImage(this.cursorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
			int barY = cursorY + 11;
			for (int bar = 0; bar < GameTables.barHeights.length; bar++) {
				int barHeight = GameTables.barHeights[bar];
				graphics.setColor(GameTables.barColors[bar]);
				graphics.fillRect(0, barY, cursorX, barHeight);
				barY += barHeight;
			}
		}
	}

	public abstract String getMenuItemText(int index);

	/**
	 * The scene is drawn translated down by viewTop, then the strip above it is filled.
	 */
	private void paintScene(Graphics graphics) {
		graphics.translate(0, this.viewTop);
		this.scene.paint(graphics);
		graphics.translate(0, -this.viewTop);
		graphics.setColor(0xff150f1c);
		graphics.fillRect(0, 0, ((UiCanvas) this).width, this.viewTop);
	}

	public final void drawMarker(Graphics graphics, int x, int y) {
		graphics.drawImage(this.markerImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Health and coins, plus the level's key count below level 4; the power-up frame is drawn only
	 * at offset 0.
	 */
	private void paintHud(Graphics graphics, int offsetY) {
		this.paintHealth(graphics, offsetY);
		this.paintCoins(graphics, offsetY);
		if (this.level < 4) {
			this.hudIcons.drawFrame(graphics, 180, offsetY + 1, 4);
			this.drawNumber(graphics, new int[] { this.levelKeys[this.level] }, 178, offsetY + 2);
		}
		if (offsetY == 0 && this.hasPowerUp()) {
			int frameY = this.viewTop + this.viewHeight - 31;
			graphics.drawImage(this.powerUpFrame, 8, frameY, Graphics.TOP | Graphics.LEFT);
			if ((this.powerUps & powerUpMasks[this.activePowerUp]) > 0) {
				this.powerUpSprite.drawFrame(graphics, 11, frameY + 3, this.activePowerUp);
				ItemRenderer.drawItem(graphics, powerUpIcons[this.activePowerUp], 11, frameY + 3);
			}
		}
	}

	// each icon stands for two health points
	private void paintHealth(Graphics graphics, int offsetY) {
		// Frame 0 for a full icon, 1 for a half, 2 for an empty one; health 3 of 6 gives frames 0,
		// 1, 2.
		int x = 8;
		for (int point = 0; point < this.maxHealth; point += 2) {
			int frame = point + 1 < this.health ? 0 : point < this.health ? 1 : 2;
			this.hudIcons.drawFrame(graphics, x, offsetY + 1, frame);
			x += 14;
		}
	}

	private void paintCoins(Graphics graphics, int offsetY) {
		this.hudIcons.drawFrame(graphics, 220, offsetY + 1, 3);
		this.drawNumber(graphics, UiCanvas.toDigits(this.coins, 3), 218, offsetY + 2);
	}

	// draws right-aligned, last digit first
	private void drawNumber(Graphics graphics, int[] digits, int x, int y) {
		// x is the right edge; each digit moves it left by its width less 1 before drawing.
		int index = digits.length;
		while (--index >= 0) {
			int digit = digits[index];
			x += 1 - GameTables.digitWidths[digit];
			this.digitSprite.drawFrame(graphics, x, y, digit);
		}
	}

	public abstract boolean hasCollectible(int mask);

	public abstract boolean hasKey(int mask);

	public abstract boolean hasPowerUp();

	public abstract boolean roomFlag(int room, int flag);

	public abstract boolean levelFlag(int level);

	/**
	 * Filled box with an outer border and a second border inset by 2 pixels.
	 */
	private void paintTextBox(Graphics graphics) {
		graphics.setColor(0xfff8f8de);
		graphics.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		graphics.setColor(0xff463740);
		graphics.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
		graphics.setColor(0xff254b72);
		graphics.drawRect(this.boxX + 2, this.boxY + 2, this.boxWidth - 5, this.boxHeight - 5);
	}

	/**
	 * Command 5 outside state 10 closes the panel first, except in menu 3, and in menu 7 unless
	 * arg is 1; commands 7 and 12 always do. Every other command goes to handleCommand at once.
	 */
	public final void onCommand(int command, int arg) {
		boolean closesPanel = command == 5 && this.state != 10 && ((UiCanvas) this).menuId != 3
				&& (((UiCanvas) this).menuId != 7 || arg == 1);
		if (!closesPanel && command != 7 && command != 12) {
			this.handleCommand(command, arg);
			return;
		}
		((UiCanvas) this).cancelInput();
		this.changeState(this.state);
		((UiCanvas) this).resetSelection();
		this.pendingCommand = command;
		this.pendingArg = arg;
		this.panelSpeed = -16;
	}

	public abstract void handleCommand(int command, int arg);

	/**
	 * Loads the fonts and menu graphics and derives the screen metrics. loadImage and createSprite
	 * take no name here, so each reads the next item from the data opened by loadData, and their
	 * order must stay in step with that file.
	 */
	public final void loadPreload() {
		this.font = new BitmapFont("/font-pp_9x11.cf");
		this.whiteFont = new BitmapFont("/font-pp-white_9x11.cf");
		((UiCanvas) this).loadData("/preload.bin");
		this.menuBackground = ((UiCanvas) this).loadImage();
		this.menuLogo = ((UiCanvas) this).loadImage();
		this.titleCaps = ((UiCanvas) this).createSprite(14, 21);
		this.panelCorners = ((UiCanvas) this).createSprite(64, 24);
		this.panelEdges = ((UiCanvas) this).createSprite(24, 24);
		this.panelSides = ((UiCanvas) this).createSprite(11, 38);
		this.cursorImage = ((UiCanvas) this).loadImage();
		this.softkeySprite = ((UiCanvas) this).createSprite(15, 15);
		((UiCanvas) this).closeData();
		((UiCanvas) this).initLayout();
		this.softkeyY = ((UiCanvas) this).height - 18;
		this.leftArrowX = ((UiCanvas) this).centerX - 16;
		this.rightArrowX = ((UiCanvas) this).centerX + 1;
		this.contentBottom = this.softkeyY - 1;
		this.contentCenterY = this.contentBottom >> 1;
		this.viewHeight = 312;
		// The scene view is 312 pixels high at the bottom of the screen but starts at least 7
		// pixels down; height 320 gives viewTop 8, while height 300 gives viewTop 7 and viewHeight
		// 293.
		this.viewTop = ((UiCanvas) this).height - this.viewHeight;
		if (this.viewTop < 7) {
			this.viewTop = 7;
			this.viewHeight = ((UiCanvas) this).height - this.viewTop;
		}
		this.viewBottom = this.viewTop + this.viewHeight;
		this.helpTextWidth = ((UiCanvas) this).width - 62;
		this.textWidth = ((UiCanvas) this).width - 28;
		this.minTextHeight = this.font.linesHeight(5);
		// Counts the 24-pixel tiles covering the width and the view, rounding up, then centres the
		// grid; width 240 gives 10 columns at offset 0, and viewBottom 320 gives 14 rows at offset
		// -8.
		for (int x = 0; x < ((UiCanvas) this).width; x += 24) {
			this.tileColumns++;
		}
		for (int y = 0; y < this.viewBottom; y += 24) {
			this.tileRows++;
		}
		this.tileOffsetX = ((UiCanvas) this).width - this.tileColumns * 24 >> 1;
		this.tileOffsetY = this.viewBottom - this.tileRows * 24 >> 1;
	}

	/**
	 * Reads the second data file in order, like loadPreload; it also supplies the dialogue script.
	 */
	public final void loadUi() {
		((UiCanvas) this).loadData("/ui.bin");
		this.titleSprite = ((UiCanvas) this).createSprite(170, 70);
		this.hudIcons = ((UiCanvas) this).createSprite(12, 12);
		this.digitSprite = ((UiCanvas) this).createSprite(7, 10);
		this.powerUpFrame = ((UiCanvas) this).loadImage();
		this.powerUpSprite = ((UiCanvas) this).createSprite(24, 24);
		this.mapMarkers = ((UiCanvas) this).createSprite(10, 10);
		this.portraits = ((UiCanvas) this).createSprite(48, 40);
		this.markerImage = ((UiCanvas) this).loadImage();
		this.levelCompleteImage = ((UiCanvas) this).loadImage();
		this.noticeImage = ((UiCanvas) this).loadImage();
		this.dialogueScript = ((UiCanvas) this).loadBytes();
		((UiCanvas) this).closeData();
	}

	/**
	 * Text files get the locale prefix, so prefix xx turns /menu.bin into /xx_menu.bin; the locale
	 * and language lists, and any load made before a prefix is set, keep their plain path.
	 */
	public final String[] loadStrings(String path) {
		if (path != "/locales.bin" && path != "/langs.bin" && this.localePrefix != null) {
			path = "/" + this.localePrefix + "_" + path.substring(1);
		}
		return super.loadStrings(path);
	}

	/**
	 * Drops the old tables and collects garbage before reloading, so the old language's strings
	 * can be freed before the new ones load; then fills the %version% tag in the first help text.
	 */
	public final void loadTexts() {
		this.menuTexts = null;
		this.miscTexts = null;
		this.helpTexts = null;
		this.dialogueTexts = null;
		UiCanvas.collectGarbage();
		this.menuTexts = this.loadStrings("/menu.bin");
		this.miscTexts = this.loadStrings("/misc.bin");
		this.helpTexts = this.loadStrings("/help.bin");
		this.dialogueTexts = this.loadStrings("/dialogue.bin");
		String version = "1.0.0";
		if (this.helpTexts != null) {
			this.helpTexts[0] = UiCanvas.replaceTag(this.helpTexts[0], "%version%", version);
		}
	}
}
