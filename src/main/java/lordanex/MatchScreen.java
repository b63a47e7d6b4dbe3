/*
 * Runs a rugby-style match and the menus around it on a MIDP canvas. paintGame is called once per
 * frame: it either advances and draws play, or hands over to paintScreen for the numbered menu
 * screens, while updateMenus acts on confirmed menu entries and screen timers. Every entity on the
 * pitch, including the ball and goal posts, is a Player in one fixed array, and play is steered by
 * shared static state such as ballCarrier, ballOwnerIndex, selectedPlayer and the key flags. Set
 * pieces (kick-off, play-the-ball, scrum, conversion) reposition the whole array and are triggered
 * from drawMessage once a caption has run. Images come from a pak archive read in a fixed order,
 * and settings and a three-entry high score table live in numbered SettingsStore records.
 */
package lordanex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state lives in fields, many of them static, and is shared by the per-frame paintGame path
 * and the menu path in updateMenus. A method on one path therefore often changes what the other
 * path does next.
 */
final class MatchScreen {

	/** Frame counter — increments every paint, drives animation timing. */
	int frameCount;

	/** Tile map of the pitch surface, indexed [column][row]; each cell is an index into tileImages. */
	private byte[][] tileGrid;

	/** Pitch tile images loaded from the pak archive. */
	public Image[] tileImages;

	/** Sprite images: [kind][frame]; column 13 holds the team logos. */
	public Image[][] sprites;

	/** Shadow, cursor and effect images. */
	public Image[][] hudImages;

	/** Title / legal image drawn on the menu screens. */
	public Image titleImage;

	/**
	 * Arrow images drawn either side of the team select prompt. Both are read from the pak stream
	 * straight after the fifteen pitch tiles.
	 */
	public Image arrowRight;

	public Image arrowLeft;

	/** Background image drawn behind the title on menu screens. */
	public Image backgroundImage = null;

	/**
	 * Owning canvas: it supplies the screen size, drawText and the midlet used to exit from the
	 * main menu.
	 */
	private GameCanvas app;

	/**
	 * Numbered records: 5 to 11 hold the settings written by saveSettings, and 12 to 20 hold the
	 * high score table.
	 */
	public SettingsStore settingsStore;

	/**
	 * Plays numbered sounds (0 to 3) at match start, menu confirmations and passes, and stops
	 * playback when sound is switched off.
	 */
	public SoundManager sound;

	/** Pitch dimensions in tiles. */
	static byte pitchRows = 48;
	/**
	 * Both sizes are 48, so at tileSize 16 the pitch is 768 by 768 pixels. The try lines,
	 * touchlines and kick-off lines are all derived from these two values.
	 */
	static byte pitchCols = 48;

	/** Returned by the tile collision check when the ball went out and a scrum was set up. */
	static byte scrumCode = 20;

	/**
	 * Length of tileImages. Slots 1 to 15 are loaded from the pak stream and slot 0 stays null.
	 */
	static int tileImageCount = 20;

	/**
	 * Length of players, and also the 'nobody' value held in ballCarrier, passTarget and
	 * spawnPlayer's result when the array is full. setupFormations uses 29 slots: 0 for the ball,
	 * 1 and 2 for the goal posts, 3 to 15 for the home team and 16 to 28 for the away team.
	 */
	static byte maxPlayers = 38;

	/**
	 * Team index from 0 to 14. spawnPlayer also stores it as the sprite kind of that team's
	 * players, so kind and team match for every team player.
	 */
	byte homeTeam = 0;
	byte awayTeam = 0;
	/**
	 * Per-team sprite sheets loaded by loadTeamImages. drawPlayers clips one 18-pixel-wide frame
	 * out of them.
	 */
	Image homeTeamImage;
	Image awayTeamImage;

	/**
	 * Rows of hudImages: 0 holds the marker drawn under the selected player, 1 the marker under
	 * every other player and the referee, and 2 the effect and trail frames.
	 */
	static byte hudRows = 3;

	/**
	 * Size of the effect pool. When every slot is busy, allocEffect returns this value and
	 * spawnEffect does nothing.
	 */
	static byte maxEffects = 20;

	/**
	 * Role passed to the Player constructor for every entry of players; the effect pool uses role
	 * 2.
	 */
	static byte defaultRole = 0;

	/** Playing direction, +1 or -1; flipped between halves. */
	byte direction = 1;

	/**
	 * Tile edge in pixels. Positions are stored in pixels and converted with tileShift when
	 * drawing tiles.
	 */
	static byte tileSize = 16;
	/** Bit shift for tile math (tileSize == 1 << tileShift). */
	static int tileShift = 4;

	/** Index of the player controlled by the user. */
	static byte selectedPlayer = 0;

	/** Index of the ball in the player array. */
	static byte ballIndex;

	/** Opponent nearest to the ball. */
	static byte nearestOpponent = 0;
	/** Player indices sorted by screen depth for drawing. */
	byte[] playerOrder;

	/**
	 * Every on-pitch entity in one array. lifeTicks above 0 marks a slot as used, and the slot
	 * order set up by setupFormations is relied on by every set-up method.
	 */
	Player[] players = new Player[maxPlayers];

	/**
	 * Separate pool of short-lived effects. They are moved by applyMovement but never collide and
	 * never enter the depth sort.
	 */
	Player[] effects = new Player[maxEffects];

	/**
	 * World pixel shown at the screen's top-left. centerCameraOnBall sets it, and worldToScreenX
	 * and worldToScreenY subtract it.
	 */
	int cameraX;
	int cameraY;
	/** Formation offsets [formation][position][dx, dy, flag], in tiles. */
	int[][][] formationOffsets = {
		{    {-2,-1,0}, {0,-1,0}, {2,-1,0}, {-1,-2,0}, {1,-2,0},
		    {0,-3,0},{3,-4,0},{5,-5,0},{-2,-8,0},{7,-6,0},{9,-7,0},{11,-8,0},{5,-9,0} },
		{    {3,-4,0},
		    {2,-1,1},{3,-1,1},{4,-1,1},
		    {2,-2,1},{3,-2,1},
		    {3,-3,1}, {6,-5,0},{8,-5,0},{10,-5,0},{12,-5,0},{0,-6,0},{9,-8,0} },
		{    {3,-3,0},
		    {2,0,1},{3,0,1},{4,0,1},
		    {2,-1,1},{3,-1,1},
		    {3,-2,1}, {0,-4,0},{5,-4,0},{7,-5,0},{9,-6,0},{11,-7,0},{13,-8,0} },
		{   {-12,-1,0},{-10,-1,0},{-8,-1,0},{-6,-1,0},{-4,-1,0},{-2,-1,0},{0,-1,0},
		    {2,-1,0},{4,-1,0},{6,-1,0},{8,-1,0},{10,-1,0},{12,-1,0} },
		{   {0,-1,0},
		    {0,-2,0},
		    {-10,-3,0},{-8,-3,0},{-6,-3,0},{-4,-3,0},{-2,-3,0},
		    {2,-3,0},{4,-3,0},{6,-3,0},{8,-3,0},{10,-3,0},
		    {0,-5,0} },
		{   {-12,-2,0},{-10,-3,0},{-8,-2,0},{-6,-3,0},{-4,-2,0},{-2,-3,0},
		    {0,-2,0},
		    {2,-3,0},{4,-2,0},{6,-3,0},{8,-2,0},{10,-3,0},{12,-2,0} }
	};

	/** Consecutive tackles on the home team and on the away team. */
	int homeTackles = 0;
	/**
	 * restartAfterTackle counts tackles per team and hands the ball over after the sixth. A catch,
	 * a scrum, a conversion or a kick-off set-up resets the counts.
	 */
	int awayTackles = 0;

	/** True once the pitch and players have been built for the match. */
	boolean kickoffSetup = false;

	/**
	 * Round offered by the main menu's continue entry. A value of 0 greys that entry out and makes
	 * navigateMenu skip it.
	 */
	static int currentRound;
	/**
	 * Rounds won in the current season. A value above 13 completes the season, and the value also
	 * raises away player speed, AI aggression and tackle chance.
	 */
	static int roundsPlayed;
	static int homeGoals;
	static int awayGoals;
	static int halvesPlayed;
	static int homeTries;
	static int awayTries;
	/**
	 * 4 points per try and 2 per conversion. The scoreboard, the score screen ordering and season
	 * progress all read these.
	 */
	static int homeScore;
	static int awayScore;
	/**
	 * Set to 1 once the tied second-half caption has been shown, so texts[56] is raised only once
	 * per tie.
	 */
	static int clockExpired = 0;

	/*
	 * Input flags set by the canvas key handlers: ...Pressed while the key is held, ...JustPressed
	 * from a press until handlePlayerInput clears it.
	 */
	static boolean upPressed;
	static boolean downPressed;
	static boolean leftPressed;
	static boolean rightPressed;
	static boolean key1Pressed;
	static boolean key2Pressed;
	static boolean key3Pressed;
	static boolean key4Pressed;
	static boolean key0Pressed;
	static boolean key6Pressed;
	static boolean key7Pressed;
	static boolean key8Pressed;
	static boolean key9Pressed;
	static boolean key5Pressed;
	static boolean starPressed;
	static boolean firePressed;
	static boolean backRequested;
	static boolean upJustPressed;
	static boolean downJustPressed;
	static boolean leftJustPressed;
	static boolean rightJustPressed;
	static boolean key1JustPressed;
	static boolean key2JustPressed;
	static boolean key3JustPressed;
	static boolean key4JustPressed;
	static boolean key0JustPressed;
	static boolean key6JustPressed;
	static boolean key7JustPressed;
	static boolean key8JustPressed;
	static boolean key9JustPressed;
	static boolean fireJustPressed;
	static boolean starJustPressed;

	static int ballCarrier;          /* index of the player holding the ball */
	static int ballOwnerIndex;       /* last player to hold the ball          */
	static int passTarget;           /* receiver of the current pass          */
	static int scratchIndex;         /* shared loop index                     */

	/**
	 * Taken from the canvas in the constructor. They bound the camera, the pitch tile range and
	 * the menu layout.
	 */
	static int screenWidth;
	static int screenHeight;
	static int centerY;
	static int centerX;

	/** Ticks the score box stays up before the clock is shown again. */
	public int scoreBoxTimer = 15;

	/**
	 * True when "/spakdata" exists. That archive's index has no 26-byte per-entry header before
	 * each entry size.
	 */
	boolean hasSpriteArchive = false;

	/**
	 * 1024-byte scratch buffer that holds one pak entry at a time. closeDataStream clears it to
	 * null.
	 */
	byte[] readBuffer;
	DataInputStream pakStream;
	/**
	 * Byte size of each pak entry, in archive order. loadPakImage reads exactly this many bytes
	 * for the current entry.
	 */
	short[] pakEntrySizes;
	/**
	 * Next pak entry to read. It is advanced only after an image decodes successfully.
	 */
	short pakIndex = 0;
	short pakCount = 0;

	/**
	 * 1-based cursor of the current menu. On team select it holds the highlighted team index plus
	 * one.
	 */
	public int menuCursor = 1;
	/**
	 * First player row listed on team select, from 1 to 12. It returns to 1 whenever menuCursor
	 * moves.
	 */
	public int subCursor = 1;

	/** Sound on (1) or off (0). */
	public static int soundOn = 1;

	/** Opponent strength, 1..3. */
	public static int aiLevel = 1;

	/**
	 * 0 when idle. updateMenus sets it to 2 on screens 4 and 8, and paintScreen counts it up once
	 * per paint until its transition fires.
	 */
	int transitionTimer = 0;
	/** Match clock; 600 ticks per displayed minute. */
	int clockTicks;
	/**
	 * Scratch text shared by the draw methods. Each draw method sets it before measuring and
	 * drawing.
	 */
	String currentText;
	/** Caption shown in the middle of the pitch. */
	String statusText;
	int textWidth;
	/**
	 * Rises by 2 on every paint. It drives the caption's climb in drawMessage and the screen
	 * delays in updateMenus, which wait until it passes 20.
	 */
	int statusTimer = 0;
	/** 1 while play runs, 0 while a caption is shown. */
	int statusPhase = 0;
	/**
	 * Only STATE_PLAYING routes paintGame to the match; any other value draws the numbered screen.
	 */
	int screenState = ww_Main.STATE_IDLE;
	/**
	 * Numbered screen as dispatched in paintScreen. It starts at 9, the legal logo.
	 */
	int screenMode = 9;

	/**
	 * Home points summed over the matches of the season. saveHighScore ranks by this value.
	 */
	int seasonPoints = 0;

	/** Pitch textures on (1) or plain colour (0). */
	public static int pitchTextures = 1;

	/** Effects on (1) or off (0). */
	public static int showEffects = 1;

	/** Screen to return to from the options screen. */
	int menuMode;
	/**
	 * Lines of /text.txt. Index 0 is drawn during screen transitions, 1 to 59 are menu and caption
	 * strings, 60 to 254 are player names, 255 to 269 full team names and 270 to 284 short team
	 * names.
	 */
	String[] texts;

	/** Player labels per team, [team][position]. */
	String[][] positionLabels ;

	/**
	 * 1 while a conversion kick is in flight. During that time applyMovement calls checkGoalKick
	 * for the ball, and contact does not stun tacklers.
	 */
	int conversionActive = 0;
	/**
	 * Set by checkPlayerCollision when a carrier is tackled, so drawMessage calls
	 * restartAfterTackle once the caption has run.
	 */
	int tackleFlag = 0;
	/**
	 * Set when a conversion ends, hit or missed, so drawMessage sets up the next kick-off.
	 */
	int goalPending = 0;
	/** 1 after a try, 2 after a touch in goal. */
	int tryResult = 0;
	/**
	 * Scrum countdown started at 20 by setupScrum. While it is above 0 the ball is hidden and
	 * cannot be caught, and the selected player is frozen.
	 */
	int pauseTicks = 0;

	/* High score table: team, points and round for three entries. */
	int firstTeamIndex = -1;
	/**
	 * An index of -1 marks an empty entry. drawHighScores skips such entries, and loadHighScores
	 * overwrites all nine fields from records 12 to 20.
	 */
	int firstTeamPoints = 0;
	int firstTeamRounds = 0;
	int secondTeamIndex = -1;
	int secondTeamPoints = 0;
	int secondTeamRounds = 0;
	int thirdTeamIndex = -1;
	int thirdTeamPoints = 0;
	int thirdTeamRounds = 0;

	/**
	 * Source for nextRandomValue. All gameplay randomness goes through it.
	 */
	Random random = new Random();

	/**
	 * Creates both entity pools, reads the stored settings and high scores, then loads the texts.
	 * buildPositionLabels must run after the texts load because it reads texts[60..254]. No pak
	 * images are loaded here; updateMenus does that on screen 0.
	 */
	MatchScreen(GameCanvas parent) {
		app = parent;

		settingsStore = new SettingsStore();

		sound = new SoundManager(this);

		screenMode = 9;

		screenWidth = parent.screenWidth();
		screenHeight = parent.screenHeight();

		centerX = screenWidth / 2;
		centerY = screenHeight / 2;

		// playerOrder starts as the identity order. drawPlayers then keeps it sorted by depth from
		// frame to frame.
		playerOrder = new byte[maxPlayers];
		scratchIndex = 0;
		while (scratchIndex < maxPlayers) {
			players[scratchIndex] = new Player(defaultRole);
			playerOrder[scratchIndex] = (byte) scratchIndex;
			scratchIndex++;
		}

		// Effect slots use role 2 and stay free until allocEffect gives them a nonzero lifeTicks.
		scratchIndex = 0;
		while (scratchIndex < maxEffects) {
			effects[scratchIndex] = new Player((byte) 2);
			scratchIndex++;
		}

		// sprites is 22 by 14: the first index is a kind up to 19, and column 13 holds the team
		// logos. Only the entries assigned in loadPakImages are filled.
		tileImages = new Image[tileImageCount];
		sprites  = new Image [ 22][14];
		hudImages  = new Image[ hudRows][8];

		// loadHighScores is attempted only when the store holds more than 11 records.
		settingsStore.open();
		if (settingsStore.size() > 0) loadSettings();
		if (settingsStore.size() > 11) loadHighScores();

		// A finished season (roundsPlayed above 13) offers no continue entry.
		currentRound = roundsPlayed;
		if (currentRound > 13) currentRound = 0;

		// If the legal image is missing, titleImage stays null, and paintScreen and drawLegalLogo
		// then draw nothing for it.
		try {
			titleImage = Image.createImage("/legal.png");
		} catch (Exception e) {
		}

		texts = new String[286];
		// Reads at most 285 non-empty lines; any slot after the last line read stays null.
		texts = loadTextLines("/text.txt", 285);

		// Must follow the text load, since labels are built from texts[60] onward.
		buildPositionLabels();
	}

	/**
	 * Callers take value % n to get 0 to n - 1. For example, -4 + value % 9 yields a sideways
	 * speed from -4 to 4.
	 */
	public final int nextRandomValue() {
		return Math.abs(random.nextInt());
	}

	/**
	 * Decodes UTF-8 bytes, dropping byte order marks and zero characters.
	 */
	final String decodeUtf8(byte[] bytes) {
		// The output never has more characters than the input has bytes, because each decoded
		// character consumes at least one byte.
		char[] chars = new char[bytes.length];
		int length = 0;

		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i] & 0xFF;

			if (value < 0x80) {
				// single-byte ASCII — pass straight through
			} else if (value < 0xE0) {
				// 2-byte sequence
				i++;
				// Two-byte form: 5 bits from the lead byte and 6 from the next. For example, 0xC3
				// 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				value = ((value & 0x1F) << 6) | (bytes[i] & 0x3F);
			} else {
				// 3-byte sequence
				i++;
				// Three-byte form: 4 bits from the lead byte and 6 from each of the next two. Lead
				// bytes from 0xE0 upward take this path.
				value = ((value & 0xF) << 12) | ((bytes[i] & 0x3F) << 6);
				i++;
				value |= bytes[i] & 0x3F;
			}

			// Drops U+FEFF so a byte order mark at the start of the file never reaches a text.
			// Also drops 0, which removes the zero padding of loadTextLines' fixed buffer.
			if (value != 0xFEFF) {
				if (value != 0) {
					chars[length++] = (char) value;
				}
			}
		}

		return new String(chars, 0, length);
	}

	/**
	 * Reads non-empty lines of a resource into a 286-element array.
	 * Lines are limited to 80 bytes.
	 */
	public final String[] loadTextLines(String resourcePath, int maxLines) {
		// Always 286 slots, whatever maxLines is.
		String[] lines = new String[286];
		// Each line is gathered in this 80-byte buffer. It is zeroed before use and after every
		// line, so decodeUtf8 sees zeros after the line's bytes and drops them. A line must stay
		// under 80 bytes: a longer one throws inside the try, which ends reading and returns the
		// lines gathered so far.
		byte[] buffer = new byte[80];
		int lineIndex = 0;
		int bufferPos = 0;

		for (int i = 0; i < 80; ) buffer[i++] = 0;

		try {
			InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
			int bytesRead;

			// Newline, null and CR end a line.
			while ((bytesRead = resourceStream.read()) != -1 && lineIndex < maxLines) {
				// Ordinary bytes are appended. A terminator decodes the whole buffer, so the
				// trailing zeros are discarded by decodeUtf8.
				if (bytesRead != 0x0A && bytesRead != 0x00 && bytesRead != 0x0D) {
					buffer[bufferPos++] = (byte) bytesRead;
					continue;
				}
				buffer[bufferPos] = 0;
				lines[lineIndex] = decodeUtf8(buffer);
				for (int i = 0; i < 80; ) buffer[i++] = 0;
				// A CR LF pair yields an empty line after the CR. It is written into the slot, but
				// lineIndex does not advance, so the next real line overwrites it. For example,
				// "A\r\nB\n" stores "A" at 0 and "B" at 1.
				if (lines[lineIndex].length()> 0) lineIndex++;
				bufferPos = 0;
			}

			resourceStream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return lines;
	}

	  /**
	   * Called at the end of loadPakImages. Afterwards loadPakImage cannot work until loadPakIndex
	   * opens the archive again.
	   */
	  public final void closeDataStream() {
		  //  close the pak stream, then drop the references so GC can reclaim the heap
		  try {
			  pakStream.close();
			  pakStream = null;
			  readBuffer   = null;
			  System.gc();
		  } catch (Exception e) { }
	}

	/**
	 * Leaves play: screenState goes idle so paintGame draws the numbered screen. syncScreenState
	 * re-enters play once screenMode is MODE_PLAY again. The back command is removed only when
	 * commands are enabled, matching the places that add it.
	 */
	final void setScreenMode(int state) {
		if (!GameCanvas.commandsDisabled)
			GameCanvas.display.removeCommand( ww_Main.BACK_COMMAND);
		screenState = ww_Main.STATE_IDLE;
		screenMode = state;
	}

	/**
	 * Runs and draws one frame of the match, or the current menu screen.
	 */
	public final void paintGame(Graphics graphics) {
		// statusTimer grows by 2 on every paint in every state. Both the caption animation and the
		// screen delays in updateMenus (statusTimer above 20, so 11 paints) read it.
		frameCount++;
		statusTimer += 2;

		if (screenState == ww_Main.STATE_PLAYING) {
			if (statusPhase == 1) {
				// 24 ticks per frame is 2.4 displayed seconds. After 876 frames of play clockTicks
				// passes 21000 (35 displayed minutes), and drawScoreboard ends the half.
				clockTicks += 24;
				// nearestOpponent is refreshed every frame. The nearest home player is reselected
				// only every fifth frame.
				findNearestPlayers(0);
				if (frameCount % 5 == 0) findNearestPlayers(1);

				updateAllPlayers(graphics);
				if (showEffects == 1) updateEffects(graphics);

				// Scrum timeline from setupScrum's 20 ticks: at 10 the ball is fed out by
				// feedScrumBall, and at 0 every formation spot is reset to open play.
				// updateAllPlayers freezes the selected player until then.
				if (pauseTicks> 0) {
					// pauseTicks drops only while play runs, so a caption shown during a scrum
					// also pauses the scrum timeline.
					--pauseTicks;
					if (pauseTicks == 10) feedScrumBall();
					if (pauseTicks == 0) resetPlayerBases();
				}
			}

			// The camera follows the ball every frame, even while a caption holds play still.
			centerCameraOnBall(0);

			// Draw order is pitch, effects, players and then the scoreboard, so the score and
			// label boxes sit on top.
			drawPitch(graphics);
			if (showEffects == 1) drawEffects(graphics);
			drawPlayers(graphics);

			// drawScoreboard can end the half and switch to the score screen during this call.
			drawScoreboard( graphics);

			// While a caption is shown the simulation is paused. Every key flag is cleared each
			// frame so that presses made during the caption do not act once play resumes.
			if (statusPhase != 1) {
				drawMessage(graphics);
				starJustPressed = false; fireJustPressed = false;
				key9JustPressed = false; key8JustPressed = false; key7JustPressed = false; key6JustPressed = false;
				key0JustPressed = false; key4JustPressed = false; key3JustPressed = false;
				key2JustPressed = false; key1JustPressed = false; rightJustPressed = false; leftJustPressed = false;
				downJustPressed = false; upJustPressed = false; backRequested = false;
				firePressed = false; starPressed = false; key5Pressed = false; key9Pressed = false;
				key8Pressed = false; key7Pressed = false; key6Pressed = false;
				key0Pressed = false; key4Pressed = false; key3Pressed = false;
				key2Pressed = false; key1Pressed = false; rightPressed = false;
				leftPressed = false; downPressed = false; upPressed = false;
			}
		} else {
			paintScreen(graphics);
		}
	}

	/**
	 * Draws the menu, loading and splash screens.
	 */
	final void paintScreen(Graphics g) {
		// Screens 8 and 9 get a black background; every other screen gets a solid green fill.
		if (screenMode != 8 && screenMode != 9) {
			g.setColor(0x018248);
		} else {
			g.setColor(0x000000);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Title art is drawn only once titleImage has loaded: centred on screen 0, and at the top
		// edge on screens 1, 3, 6 and 10. The background image goes underneath when present.
		if (screenMode != 8 && screenMode != 9 && titleImage != null) {
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER + Graphics.VCENTER);
			}
			if (screenMode == 0) {
				g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER + Graphics.VCENTER);
			} else if (screenMode == 3 || screenMode == 10 || screenMode == 0 || screenMode == 1 || screenMode == 6) {
				g.drawImage(titleImage, screenWidth / 2, 2, Graphics.HCENTER + Graphics.TOP);
			}
		}

		// Screen bodies by number; screen 0 draws only the title art set up above.
		switch (screenMode) {
		case 1: drawInGameMenu(g); break;
		case 2: drawSeasonEnd(g); break;
		case 3: drawMainMenu(g); break;
		case 4: drawMatchIntro(g); break;
		case 5: drawTeamSelect(g); break;
		case 6: drawControlsHelp(g); break;
		case 7: drawScoreScreen(g); break;
		case 8: drawCredits(g); break;
		case 9: drawLegalLogo(g); break;
		case 10: drawOptions(g); break;
		case 11: drawHighScores(g); break;
		default: break;
		}

		// Runs while updateMenus has started a transition. Each paint advances transitionTimer and
		// draws texts[0], near the bottom on screen 4 and near the centre otherwise.
		if (transitionTimer > 1) {
			if (screenMode == 4) {
				currentText = texts[0];
				textWidth = GameCanvas.font.stringWidth( currentText);
				// drawText is given the right edge: centerX + textWidth / 2 with a TOP | RIGHT
				// anchor puts the middle of the text at centerX.
				app.drawText(g, currentText, centerX + textWidth / 2,
					screenHeight - GameCanvas.fontHeight,
					Graphics.TOP + Graphics.RIGHT, 1, 0, 0xFFFFFF);
				transitionTimer++;
				// Counting from 2 to 10 takes eight paints. The settings are saved first, and a
				// finished season (roundsPlayed above 13) goes to the season end screen instead of
				// a match.
				if (transitionTimer == 10) {
					saveSettings();
					if (roundsPlayed > 13) {
						screenMode = 2;
						menuCursor = 1;
						return;
					}
					sound.playSound( 0);
					// startMatch builds the pitch and players. Setting screenMode to MODE_PLAY
					// then lets syncScreenState enter play.
					startMatch();
					statusTimer = 0;
					transitionTimer = 0;
					if (!GameCanvas.commandsDisabled)
						GameCanvas.display.addCommand( ww_Main.BACK_COMMAND);
					screenMode = ww_Main.MODE_PLAY;
					return;
				}
			} else {
				// The only other screen on which updateMenus starts a transition is 8, the
				// credits. Here the whole screen is covered by the loading caption.
				g.setColor(0x018248);
				g.fillRect(0, 0, screenWidth, screenHeight);
				transitionTimer++;
				currentText = texts[0];
				textWidth = GameCanvas.font.stringWidth( currentText);
				app.drawText(g, currentText, centerX + textWidth / 2,
					4 + centerY - GameCanvas.fontHeight * 2,
					Graphics.TOP + Graphics.RIGHT, 1, 0, 0xFFFFFF);
				// After nine paints the first title image is loaded and screen 0 starts. Its case
				// in updateMenus later loads the pak archive. If the image fails to load,
				// titleImage is null and the title art is not drawn.
				if (transitionTimer > 10) {
					statusTimer = 0;
					try {
						titleImage = Image.createImage("/titlechar1.png");
						transitionTimer = 0;
					}
					catch (Exception e) {
						titleImage = null;
					}
					screenMode = 0;
					sound.playSound( 1);
				}
			}
		}
	}

	/**
	 * Opens the pak archive ("/spakdata", else "/pakdata") and reads the entry sizes.
	 */
	public final void loadPakIndex() {
		readBuffer = new byte[1024];
		pakIndex   = 0;

		try {
			InputStream resourceStream;
			// getResourceAsStream returns null for a missing resource, so "/pakdata" is the
			// fallback archive.
			if ((resourceStream = getClass().getResourceAsStream("/spakdata")) == null) {
				hasSpriteArchive = false;
				pakStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
			} else {
				pakStream = new DataInputStream(resourceStream);
				hasSpriteArchive = true;
			}
			// The archive starts with a 16-bit little-endian entry count: bytes 0x2A 0x00 give 42
			// entries.
			pakStream.read( readBuffer, 0, 1);
			byte countLow = readBuffer[0];
			pakStream.read( readBuffer, 0, 1);
			pakCount = (short) (((readBuffer[0] & 0xFF) << 8) | (countLow & 0xFF));
			pakEntrySizes  = new short[pakCount];
			while (pakIndex < pakCount) {
				if (!hasSpriteArchive) {
					// the plain archive has 26 extra header bytes per entry
					scratchIndex = 0;
					while (scratchIndex < 24) {
						pakStream.readByte();
						scratchIndex++;
					}
					pakStream.read( readBuffer, 0, 1);
					pakStream.read( readBuffer, 0, 1);
				}
				// Each entry size is also 16-bit little-endian, so low byte 0x10 and high byte
				// 0x02 mean 0x0210 = 528 bytes. The image data follows the index in the same order
				// and is read sequentially by loadPakImage.
				pakStream.read( readBuffer, 0, 1);
				byte lowByte = readBuffer[0];
				pakStream.read( readBuffer, 0, 1);
				byte highByte = readBuffer[0];
				pakEntrySizes[pakIndex] = (short) (((highByte & 0xFF) << 8) | (lowByte & 0xFF));
				pakIndex++;
			}
			// pakIndex is rewound so that loadPakImage starts at entry 0.
			pakIndex = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the next image from the open pak stream.
	 *
	 * @param unused  ignored
	 * @return the decoded Image, or null on error
	 */
	public final Image loadPakImage(String unused) {
		try {
			// Reads exactly the current entry's size, so the stream must be positioned at this
			// entry's data and entries have to be read in index order. An entry larger than the
			// 1024-byte readBuffer, or an early end of stream, throws here. In that case null is
			// returned and pakIndex is not advanced.
			for (int j = 0; j < pakEntrySizes[pakIndex]; ++j) {
				readBuffer[j] = pakStream.readByte();
			}
			Image img = Image.createImage( readBuffer, 0, pakEntrySizes[pakIndex]);
			pakIndex++;
			return img;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads the sprite sheets of the home and away teams.
	 */
	public final void loadTeamImages() {
		// Only the two selected team indices load a sheet, one PNG resource per index from 0 to
		// 14. When home and away are equal, only homeTeamImage is set because of the else-if. A
		// failed load leaves the earlier image reference in place.
		for (int teamIdx = 0; teamIdx < 15; teamIdx++) {
			boolean isTeam = (teamIdx == homeTeam || teamIdx == awayTeam);
			if (!isTeam) continue;
			try {
				// Collects garbage before each sheet is decoded.
				System.gc();
				switch (teamIdx) {
				case 0:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/broncos.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/broncos.png");
					break;
				case 1:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/bulldogs.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/bulldogs.png");
					break;
				case 2:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/cowboys.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/cowboys.png");
					break;
				case 3:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/dragons.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/dragons.png");
					break;
				case 4:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/eels.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/eels.png");
					break;
				case 5:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/knights.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/knights.png");
					break;
				case 6:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/panthers.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/panthers.png");
					break;
				case 7:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/rabbitohs.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/rabbitohs.png");
					break;
				case 8:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/raiders.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/raiders.png");
					break;
				case 9:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/roosters.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/roosters.png");
					break;
				case 10:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/seaeagles.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/seaeagles.png");
					break;
				case 11:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/sharks.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/sharks.png");
					break;
				case 12:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/storm.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/storm.png");
					break;
				case 13:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/warriors.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/warriors.png");
					break;
				case 14:
					if (teamIdx == homeTeam) homeTeamImage = Image.createImage("/weststigers.png");
					else if (teamIdx == awayTeam) awayTeamImage = Image.createImage("/weststigers.png");
					break;
				default:
					break;
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Loads tiles, sprites, HUD images and team logos from the pak stream, then closes it.
	 */
	public final Image loadPakImages() {
		// The pak entries must come in exactly this order: 15 pitch tiles, two arrows, the post
		// image shared by kinds 17 and 18, ball frames 0 and 1, the ball's ground image, the two
		// player markers, three effect images and 15 team logos. That is 41 entries in all.
		try {
			// Slot 0 stays null; setupFormations writes only the values 1 to 15 into tileGrid.
			tileImages[0] = null;
			tileImages[1] = loadPakImage("");
			tileImages[2] = loadPakImage("");
			tileImages[3] = loadPakImage("");
			tileImages[4] = loadPakImage("");
			tileImages[5] = loadPakImage("");
			tileImages[6] = loadPakImage("");
			tileImages[7] = loadPakImage("");
			tileImages[8] = loadPakImage("");
			tileImages[9] = loadPakImage("");
			tileImages[10] = loadPakImage("");
			tileImages[11] = loadPakImage("");
			tileImages[12] = loadPakImage("");
			tileImages[13] = loadPakImage("");
			tileImages[14] = loadPakImage("");
			tileImages[15] = loadPakImage("");
			arrowRight = loadPakImage("");
			arrowLeft = loadPakImage("");
			// Both post kinds draw the same image. drawPlayers raises kind 17 by 12 px.
			sprites[18][0] = sprites[17][0] = loadPakImage("");
			sprites[15][0]  = loadPakImage("");
			sprites[15][1]  = loadPakImage("");
			sprites[15][4] = loadPakImage("");
			hudImages[1][0] = loadPakImage("");
			hudImages[0][0] = loadPakImage("");
			// Effect row 2 mirrors around slot 3: slots 0 and 6, 1 and 5, and 2 and 4 each share
			// one image.
			hudImages[2][0] = hudImages[2][6] = hudImages[2][1] = hudImages[2][5] = loadPakImage("");
			hudImages[2][2] = hudImages[2][4]= loadPakImage("");
			hudImages[2][3] = loadPakImage("");
			// Team logos go in column 13 of each team's row. Menus, high scores and the score
			// screen draw them from sprites[team][13].
			sprites[0][13] = loadPakImage("");
			sprites[1][13] = loadPakImage("");
			sprites[2][13] = loadPakImage("");
			sprites[3][13] = loadPakImage("");
			sprites[4][13] = loadPakImage("");
			sprites[5][13] = loadPakImage("");
			sprites[6][13] = loadPakImage("");
			sprites[7][13] = loadPakImage("");
			sprites[8][13] = loadPakImage("");
			sprites[9][13] = loadPakImage("");
			sprites[10][13] = loadPakImage("");
			sprites[11][13] =  loadPakImage("");
			sprites[12][13] =loadPakImage("");
			sprites[13][13] =loadPakImage("");
			sprites[14][13] =loadPakImage("");

			// Closes the stream and drops readBuffer once every entry has been read.
			closeDataStream();
		} catch (Exception e) {
			// After an exception the selection marker is cleared, so the returned image is null
			// whenever loading broke off here.
			hudImages[0][0] = null;
		}
		return hudImages[0][0];
	}

	/**
	 * Resets scores, clock and direction for a new match.
	 */
	public final void resetMatchState() {
		halvesPlayed        = 0;
		awayGoals     = 0;
		homeGoals     = 0;
		awayTries      = 0;
		homeTries      = 0;
		awayScore     = 0;
		homeScore     = 0;
		clockTicks          = 0;
		direction     = 1;
		statusPhase      = 0;
		// halvesPlayed was just set to 0, so the caption is always set to texts[55] with its climb
		// restarted.
		if (halvesPlayed == 0) {
			statusTimer = 0;
			statusText = texts[55];
		}
	}

	/**
	 * Clears input, builds a new tile grid and sets up the kick-off.
	 */
	public final void startMatch() {
		kickoffSetup       = false;
		frameCount                = 0;
		// All held and just-pressed flags are cleared so that keys pressed in the menus do not act
		// on the first frame.
		backRequested  = false; firePressed  = false; starPressed = false;
		key5Pressed = false; key9Pressed   = false; key8Pressed   = false;
		key7Pressed = false; key6Pressed   = false; key0Pressed     = false;
		key4Pressed = false; key3Pressed   = false; key2Pressed     = false;
		key1Pressed= false; rightPressed = false; leftPressed  = false;
		downPressed  = false; upPressed    = false; starJustPressed    = false;
		fireJustPressed    = false; key9JustPressed = false; key8JustPressed   = false;
		key7JustPressed = false; key6JustPressed  = false; key0JustPressed = false;
		key4JustPressed = false; key3JustPressed  = false; key2JustPressed = false;
		key1JustPressed = false; rightJustPressed= false; leftJustPressed = false;
		downJustPressed = false; upJustPressed = false;

		// The old grid is dropped and garbage collected before the team sheets load.
		tileGrid   = null;
		System.gc();

		loadTeamImages();

		// The new grid is all zeros, so setupFormations' test for cells at or below 1 fills every
		// cell.
		tileGrid = new byte[pitchCols][pitchRows];

		for (int rowIdx = 0; rowIdx < pitchRows; rowIdx++) {
			for (int colIdx = 0; colIdx < pitchCols; colIdx++) {
				tileGrid[colIdx][rowIdx] = 0;
			}
		}

		// Every slot is marked free. With kickoffSetup false, setupFormations then spawns the
		// ball, the posts and both teams into slots 0 to 28 again.
		for (int pIdx = 0; pIdx < maxPlayers; pIdx++) players[pIdx].lifeTicks = 0;

		// Clears pending tackle, goal and try events so that drawMessage starts the new match with
		// no event queued.
		tackleFlag= 0;
		goalPending        = 0;
		tryResult      = 0;

		setupFormations();
	}

	/**
	 * Places both teams and the ball for the kick-off. On the first call the ball,
	 * goal posts, pitch tiles and players are created.
	 */
	final void setupFormations() {
		// The score box is shown for 15 frames at each kick-off.
		scoreBoxTimer = 15;

		// Nobody holds or is receiving the ball yet; maxPlayers is the 'nobody' value.
		ballCarrier = maxPlayers;
		ballOwnerIndex = ballCarrier;
		passTarget = maxPlayers;

		// Later calls, such as the second half, reuse the existing slots and rely on the fixed
		// layout: 3 to 15 home, 16 to 28 away.
		if (kickoffSetup) {
			int idx = 3;
			// With direction 1, home lines up just below the centre in table 3 and away at row 9
			// in table 5. With direction -1, the tables and ends are swapped: home goes to row 9
			// in table 5 and away to the centre in table 3.
			if (direction == 1) {
				for (int i = 0; i < 13; i++) {
					// Example for table 3 with dx -2 and dy -1: x = 24 * 16 - 32 = 352 and y = 384
					// + 16 - 6 = 394.
					players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[3][i][0] * tileSize;
					players[idx].posY = pitchRows / 2 * tileSize - formationOffsets[3][i][1] * tileSize - 6;
					players[idx].targetX = players[idx].baseX = players[idx].posX;
					players[idx].targetOffsetY = -(formationOffsets[3][i][1] * tileSize);
					players[idx].inScrum   = (byte) formationOffsets[3][i][2];
					players[idx].facing      = 0;
					players[idx].rowOffset    = 0;
					players[idx].actionDelay   = 0;
					idx++;
				}

				// The kick aims at row 10 (y 160). speedForDistance caps travel at 92 px, so from
				// the centre the distance of -224 gives its capped negative speed, which is then
				// pushed 4 further in the same direction.
				int distance = 10 * tileSize - players[ballIndex].posY;
				// -4 + value % 9 gives a sideways speed from -4 to 4.
				players[ballIndex].velX = (byte) (-4 + nextRandomValue() % 9);
				players[ballIndex].velY = (byte) speedForDistance(distance);
				players[ballIndex].velZ = 12;
				players[ballIndex].posX = players[ballIndex].posX;
				players[ballIndex].posY = players[ballIndex].posY;
				players[ballIndex].height = 0;
				statusPhase = 0;

				if (players[ballIndex].velY > 0)
					players[ballIndex].velY += 4;
				else
					players[ballIndex].velY -= 4;
				statusTimer = 0;
				// Slot 4 is a home player, so the home team counts as having kicked. The other
				// branch uses slot 17 on the away side.
				ballOwnerIndex   = 4;
				statusText  = "Kick Off";

				for (int i = 0; i < 13; i++) {
					players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
					players[idx].posY = 9 * tileSize + formationOffsets[5][i][1] * tileSize;
					players[idx].targetX = players[idx].baseX = players[idx].posX;
					players[idx].targetOffsetY = formationOffsets[5][i][1] * tileSize;
					players[idx].inScrum   = (byte) formationOffsets[5][i][2];
					players[idx].facing      = 4;
					players[idx].rowOffset    = 1;
					players[idx].actionDelay   = 0;
					idx++;
				}
			} else {
				for (int i = 0; i < 13; i++) {
					players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
					players[idx].posY = 9 * tileSize + formationOffsets[5][i][1] * tileSize;
					players[idx].targetX = players[idx].baseX = players[idx].posX;
					players[idx].targetOffsetY = formationOffsets[3][i][1] * tileSize;
					players[idx].inScrum   = (byte) formationOffsets[3][i][2];
					players[idx].facing      = 4;
					players[idx].rowOffset    = 1;
					players[idx].actionDelay   = 0;
					idx++;
				}

				int distance = 10 * tileSize - players[ballIndex].baseY;
				players[ballIndex].velX = (byte) (-4 + nextRandomValue() % 9);
				players[ballIndex].velY = (byte) speedForDistance(distance);
				players[ballIndex].velZ = 12;
				players[ballIndex].posX = players[ballIndex].baseX;
				players[ballIndex].posY = players[ballIndex].baseY;
				players[ballIndex].height = 0;
				statusPhase = 0;

				if (players[ballIndex].velY > 0)
					players[ballIndex].velY += 4;
				else
					players[ballIndex].velY -= 4;
				statusTimer = 0;
				ballOwnerIndex   = 17;
				statusText  = "Kick Off";

				for (int i = 0; i < 13; i++) {
					players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[3][i][0] * tileSize;
					players[idx].posY = pitchRows / 2 * tileSize - formationOffsets[3][i][1] * tileSize - 6;
					players[idx].targetX = players[idx].baseX = players[idx].posX;
					players[idx].targetOffsetY = -(formationOffsets[5][i][1] * tileSize);
					players[idx].inScrum   = (byte) formationOffsets[5][i][2];
					players[idx].facing      = 0;
					players[idx].rowOffset    = 0;
					players[idx].actionDelay   = 0;
					idx++;
				}
			}
		} else {
			// First call: every slot is freed, so spawnPlayer hands out slots in order: 0 for the
			// ball, 1 and 2 for the posts, 3 to 15 for home and 16 to 28 for away. The other
			// set-up methods depend on this layout.
			for (int j = 0; j < maxPlayers; j++) players[j].lifeTicks = 0;

			// ball in the centre of the pitch
			ballIndex = spawnPlayer((byte) 15, 15);
			players[ballIndex].posX  = (pitchCols * tileSize) >> 1;
			players[ballIndex].posY  = (pitchRows  * tileSize) >> 1;
			players[ballIndex].baseX = players[ballIndex].posX;
			players[ballIndex].baseY = players[ballIndex].posY;

			// goal posts at both ends
			byte topPost = spawnPlayer((byte) 18, 18);
			// Both posts stand two tiles left of centre (x 352), at y 135 and y 695. The post
			// sprites are drawn bottom-anchored at that point.
			players[topPost].posX  = ((pitchCols * tileSize) >> 1) - 2 * tileSize;
			players[topPost].posY  = 4 * tileSize + 71;
			players[topPost].baseX = players[topPost].posX;
			players[topPost].baseY = players[topPost].posY;
			byte bottomPost = spawnPlayer((byte) 17, 17);
			players[bottomPost].posX  = ((pitchCols * tileSize) >> 1) - 2 * tileSize;
			players[bottomPost].posY  = (pitchRows - 7 - 2) * tileSize + 71;
			players[bottomPost].baseX = players[bottomPost].posX;
			players[bottomPost].baseY = players[bottomPost].posY;

			// Set before the tiles and players are built, so the next call to setupFormations
			// takes the repositioning branch.
			kickoffSetup       = true;

			for (int r = 0; r < pitchRows; r++) {

				for (int c = 0; c < pitchCols; c++) {

					// 0 = banded field, 1 = outside the field, 2 = in-goal / edge
					int t;
					// Cells in rows 3 to 44 and columns 11 to 36 form the field. Inside it, rows 7
					// to 41 alternate in bands of two: r % 4 of 0 or 1 gives kind 0, and 2 or 3
					// gives kind 2. Example: row 9 (r % 4 = 1) is kind 0, while row 10 is kind 2.
					if ((r >= 3) && (r <= (pitchRows - 7 + 3)) && (c >= 11) && (c <= (pitchCols - 11 - 1))) {
						if ((r >= 7) && (r <= (pitchRows - 7))) {
							t = (((r % 4) == 0) || ((r % 4) == 1)) ? 0 : 2;
						} else {
							t = 2;
						}
					} else {
						t = 1;
					}

					if ((tileGrid[c][r] <= 1)) {
						// The tile value is 1 + (random 0 to 4) + kind * 5, so kind 0 uses tiles 1
						// to 5, kind 1 tiles 6 to 10 and kind 2 tiles 11 to 15.
						tileGrid[c][r] = (byte) (1+ ( (nextRandomValue() ) % 5 + t * 5));
					}

				}
			}

			for (int home = 0; home < 13; home++) {
				byte nb;
				// selectedPlayer ends up on the last home slot. findNearestPlayers(1) at the end
				// of the method picks the player who is really nearest.
				selectedPlayer = nb = spawnPlayer(homeTeam, homeTeam);
				// If the array were full, spawnPlayer would return maxPlayers and the placement
				// would be skipped.
				if (nb != maxPlayers) {
					players[nb].posX  = pitchCols / 2 * tileSize + formationOffsets[3][home][0] * tileSize;
					players[nb].posY  = pitchRows / 2 * tileSize - formationOffsets[3][home][1] * tileSize - 6;
					players[nb].targetX = players[nb].baseX = players[nb].posX;
					players[nb].targetOffsetY = -(formationOffsets[5][home][1] * tileSize);
					players[nb].inScrum   = (byte) formationOffsets[3][home][2];
					players[nb].facing      = 0;
					players[nb].rowOffset    = 0;
					players[nb].actionDelay         = 0;
				}
			}

			int distance = 10 * tileSize - players[ballIndex].posY;
			players[ballIndex].velX = (byte) (-4 + nextRandomValue() % 9);
			players[ballIndex].velY = (byte) speedForDistance(distance);
			players[ballIndex].velZ = 12;
			players[ballIndex].posX = players[ballIndex].posX;
			players[ballIndex].posY = players[ballIndex].posY;
			players[ballIndex].height = 0;
			statusPhase = 0;

			if (players[ballIndex].velY > 0)
				players[ballIndex].velY += 4;
			else
				players[ballIndex].velY -= 4;
			statusTimer = 0;
			ballOwnerIndex   = 4;
			statusText  = "Kick Off";

			for (int away = 0; away < 13; away++) {
				byte nb;
				if ((nb = spawnPlayer(awayTeam, awayTeam)) != maxPlayers) {
					players[nb].posX  = pitchCols / 2 * tileSize + formationOffsets[5][away][0] * tileSize;
					players[nb].posY  = 9 * tileSize + formationOffsets[5][away][1] * tileSize;
					players[nb].targetX = players[nb].baseX = players[nb].posX;
					players[nb].targetOffsetY = formationOffsets[5][away][1] * tileSize;
					players[nb].inScrum   = (byte) formationOffsets[5][away][2];
					players[nb].facing      = 4;
					players[nb].rowOffset    = 1;
					players[nb].actionDelay         = 0;
				}
			}
		}

		findNearestPlayers(1);
	}

	/**
	 * Lines both teams up for a kick-off by the given team.
	 */
	final int setupKickoff(int team) {
		// Pitch lines in pixels: length 768, a play area of 544 between the try lines at 112 and
		// 656, tenth 54, fifth 108 and tenthFifth 10. That makes nearLine 230 and farLine 538, the
		// same solid lines that drawPitch paints.
		int fieldLength = pitchRows * tileSize;
		int playLength = fieldLength - 14 * tileSize;
		int tenth = playLength / 10;
		int fifth = playLength / 5;
		int tenthFifth = tenth / 5;
		int nearLine = 7 * tileSize + fifth + tenthFifth;
		int farLine = fieldLength - 7 * tileSize - fifth - tenthFifth;
		int receiveY;
		int kickY;
		if (direction == 1) {
			receiveY = nearLine;
			kickY = farLine - 6;
		} else {
			receiveY = farLine;
			kickY = nearLine;
		}
		int kickFormation;
		int receiveFormation;
		// The first loop always places home slots 3 to 15 around kickY and the second places away
		// slots 16 to 28 around receiveY. team only chooses each side's formation and where the
		// ball starts.
		if (team == homeTeam) {
			kickFormation = 3;
			receiveFormation = 5;
		} else {
			kickFormation = 5;
			receiveFormation = 3;
		}
		int idx = 3;
		for (int i = 0; i < 13; i++) {
			players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[kickFormation][i][0] * tileSize;
			players[idx].posY = kickY - formationOffsets[kickFormation][i][1] * tileSize * direction;
			players[idx].targetX = players[idx].baseX = players[idx].posX;
			// targetOffsetY always comes from table 5, so after the kick both teams trail the ball
			// using table 5 depths, whichever table they lined up in.
			players[idx].targetOffsetY = -(formationOffsets[5][i][1] * tileSize * direction);
			players[idx].inScrum = (byte) formationOffsets[kickFormation][i][2];
			if (direction == 1) {
				players[idx].facing = 0;
				players[idx].rowOffset = 0;
			} else {
				players[idx].facing = 4;
				players[idx].rowOffset = 1;
			}
			players[idx].actionDelay = 0;
			idx++;
		}
		for (int i = 0; i < 13; i++) {
			players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[receiveFormation][i][0] * tileSize;
			players[idx].posY = receiveY + formationOffsets[receiveFormation][i][1] * tileSize * direction;
			players[idx].targetX = players[idx].baseX = players[idx].posX;
			players[idx].targetOffsetY = formationOffsets[5][i][1] * tileSize * direction;
			players[idx].inScrum = (byte) formationOffsets[receiveFormation][i][2];
			if (direction == 1) {
				players[idx].facing = 4;
				players[idx].rowOffset = 1;
			} else {
				players[idx].facing = 0;
				players[idx].rowOffset = 0;
			}
			players[idx].actionDelay = 0;
			idx++;
		}
		// The ball starts on the kicking team's line and is sent toward the other. With direction
		// 1 and a home kick, it goes from 532 to 230 (distance -302), so speedForDistance returns
		// its capped negative speed and then 5 more is added.
		int distance;
		if (team == homeTeam) {
			players[ballIndex].posY = kickY;
			distance = receiveY - players[ballIndex].posY;
		} else {
			players[ballIndex].posY = receiveY;
			distance = kickY - players[ballIndex].posY;
		}
		players[ballIndex].velX = (byte) (-4 + nextRandomValue() % 9);
		players[ballIndex].velY = (byte) speedForDistance(distance);
		// velZ 16 gives a higher kick than the 12 used in setupFormations.
		players[ballIndex].velZ = 16;
		players[ballIndex].posX = players[ballIndex].baseX;
		players[ballIndex].height = 0;
		statusPhase = 0;
		if (players[ballIndex].velY > 0) {
			players[ballIndex].velY += 5;
		} else {
			players[ballIndex].velY -= 5;
		}
		statusTimer = 0;
		statusText = "Kick Off";
		findNearestPlayers(1);
		return 1;
	}

	/**
	 * Lines the teams up and aims the ball for a conversion kick after a try at (x, y).
	 */
	final int setupConversion(int x, int y, int team) {
		int idx = 3;
		homeTackles = 0;
		awayTackles = 0;
		int midY = pitchRows * tileSize / 2;
		int kicker;
		// Kicker value 4 means home slot 4, and 5 stands for away slot 17.
		if (team == homeTeam) {
			kicker = 4;
		} else {
			kicker = 5;
		}
		// Both teams stand in table 5 around the halfway line (y 384), mirrored by direction, with
		// all motion cleared.
		for (int i = 0; i < 13; i++) {
			players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
			players[idx].posY = midY - formationOffsets[5][i][1] * tileSize * direction;
			players[idx].targetX = players[idx].baseX = players[idx].posX;
			players[idx].targetOffsetY = -(formationOffsets[5][i][1] * tileSize * direction);
			players[idx].inScrum = (byte) formationOffsets[5][i][2];
			players[idx].velX = 0;
			players[idx].velY = 0;
			players[idx].velZ = 0;
			players[idx].moving = 0;
			if (direction == 1) {
				players[idx].facing = 0;
				players[idx].rowOffset = 0;
			} else {
				players[idx].facing = 4;
				players[idx].rowOffset = 1;
			}
			players[idx].actionDelay = 0;
			idx++;
		}
		for (int i = 0; i < 13; i++) {
			players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
			players[idx].posY = midY + formationOffsets[5][i][1] * tileSize * direction;
			players[idx].targetX = players[idx].baseX = players[idx].posX;
			players[idx].targetOffsetY = formationOffsets[5][i][1] * tileSize * direction;
			players[idx].inScrum = (byte) formationOffsets[5][i][2];
			players[idx].velX = 0;
			players[idx].velY = 0;
			players[idx].velZ = 0;
			players[idx].moving = 0;
			if (direction == 1) {
				players[idx].facing = 4;
				players[idx].rowOffset = 1;
			} else {
				players[idx].facing = 0;
				players[idx].rowOffset = 0;
			}
			players[idx].actionDelay = 0;
			idx++;
		}
		int fieldWidth = pitchCols * tileSize;
		int fieldLength = pitchRows * tileSize;
		int playLength = fieldLength - 14 * tileSize;
		int tenth = playLength / 10;
		int fifth = playLength / 5;
		int tenthFifth = tenth / 5;
		int topTryLine = 7 * tileSize;
		int bottomTryLine = pitchRows * tileSize - topTryLine;
		int nearLine = 7 * tileSize + fifth + tenthFifth;
		int farLine = fieldLength - 7 * tileSize - fifth - tenthFifth;
		// Try over the top line (y below 112): the kicker moves to the try's x on nearLine 230 and
		// aims 16 px beyond the line at the posts (384, 96). Example with frameCount a multiple of
		// 4 and x 300: dx 84 gives velX 6, and dy -134 is capped to 92, giving -7. velZ = 7 * 6 /
		// 3 = 14, velY becomes -12, and velX stays 6 because it is not above 6.
		if (y < topTryLine) {
			if (kicker == 4) {
				players[4].posX = x;
				players[4].posY = nearLine;
				players[ballIndex].posX = players[4].posX;
				players[ballIndex].posY = players[4].posY;
			} else if (kicker == 5) {
				players[17].posX = x;
				players[17].posY = nearLine;
				players[ballIndex].posX = players[17].posX;
				players[ballIndex].posY = players[17].posY;
			}
			int dx = fieldWidth / 2 - players[ballIndex].posX;
			int dy = topTryLine - 16 - players[ballIndex].posY;
			players[ballIndex].velX = (byte) speedForDistance(dx);
			players[ballIndex].velY = (byte) speedForDistance(dy);
			players[ballIndex].height = 0;
			if (Math.abs(players[ballIndex].velX) > Math.abs(players[ballIndex].velY)) {
				players[ballIndex].velZ = (byte) (Math.abs(players[ballIndex].velX) * 6 / 3);
			} else {
				players[ballIndex].velZ = (byte) (Math.abs(players[ballIndex].velY) * 6 / 3);
			}
			players[ballIndex].velY = (byte) (players[ballIndex].velY - 5);
			if (players[ballIndex].velX > 6) {
				players[ballIndex].velX = (byte) (players[ballIndex].velX + 3);
			} else if (players[ballIndex].velX < -6) {
				players[ballIndex].velX = (byte) (players[ballIndex].velX - 3);
			}
		} else if (y > bottomTryLine) {
			if (kicker == 4) {
				players[4].posX = x;
				players[4].posY = farLine;
				players[ballIndex].posX = players[4].posX;
				players[ballIndex].posY = players[4].posY;
			} else if (kicker == 5) {
				players[17].posX = x;
				players[17].posY = farLine;
				players[ballIndex].posX = players[17].posX;
				players[ballIndex].posY = players[17].posY;
			}
			int dx = fieldWidth / 2 - players[ballIndex].posX;
			int dy = bottomTryLine + 16 - players[ballIndex].posY;
			players[ballIndex].velX = (byte) speedForDistance(dx);
			players[ballIndex].velY = (byte) speedForDistance(dy);
			if (Math.abs(players[ballIndex].velX) > Math.abs(players[ballIndex].velY)) {
				players[ballIndex].velZ = (byte) (Math.abs(players[ballIndex].velX) * 6 / 3);
			} else {
				players[ballIndex].velZ = (byte) (Math.abs(players[ballIndex].velY) * 6 / 3);
			}
			players[ballIndex].velY = (byte) (players[ballIndex].velY + 5);
			if (players[ballIndex].velX > 6) {
				players[ballIndex].velX = (byte) (players[ballIndex].velX + 3);
			} else if (players[ballIndex].velX < -6) {
				players[ballIndex].velX = (byte) (players[ballIndex].velX - 3);
			}
		}
		findNearestPlayers(1);
		return 1;
	}

	/**
	 * Sends the ball out of the scrum towards the side of the last ball owner.
	 */
	final void feedScrumBall() {
		// The ball is fed up the screen (negative y) when the last owner's team attacks upward,
		// meaning home with direction 1 or away with -1. Otherwise it goes down. Its sideways
		// speed is -1 to 1.
		if (players[ballOwnerIndex].team == homeTeam && direction == 1 || players[ballOwnerIndex].team == awayTeam && direction == -1) {
			players[ballIndex].velX = (byte) (nextRandomValue() % 3 - 1);
			players[ballIndex].velY = (byte) speedForDistance(-80);
			return;
		}
		players[ballIndex].velX = (byte) (nextRandomValue() % 3 - 1);
		players[ballIndex].velY = (byte) speedForDistance(80);
	}

	/**
	 * Resets the formation targets of all players.
	 */
	final void resetPlayerBases() {
		// Only the targets change, not the positions, so players walk from the scrum to their
		// table 5 spots on their own. inScrum is cleared because table 5 has no flag set, which
		// frees the forwards from updateAi's jitter.
		int idx = 3;
		for (int i = 0; i < 13; i++) {
			players[idx].targetX = players[idx].baseX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
			players[idx].targetOffsetY = -(formationOffsets[5][i][1] * tileSize * direction);
			players[idx].inScrum = (byte) formationOffsets[5][i][2];
			idx++;
		}
		for (int i = 0; i < 13; i++) {
			players[idx].targetX = players[idx].baseX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
			players[idx].targetOffsetY = formationOffsets[5][i][1] * tileSize * direction;
			players[idx].inScrum = (byte) formationOffsets[5][i][2];
			idx++;
		}
	}

	/**
	 * Lines the teams up for a play-the-ball at (x, y) by the given team.
	 */
	final int setupPlayTheBall(int x, int y, int team) {
		int idx = 3;
		int kicker;
		if (team == homeTeam) {
			kicker = 4;
		} else {
			kicker = 5;
		}
		// Both teams line up in table 5 around the mark's row y, home on one side and away on the
		// other, with direction choosing which side. All motion and pending passes and kicks are
		// cleared.
		for (int i = 0; i < 13; i++) {
			players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
			players[idx].posY = y - formationOffsets[5][i][1] * tileSize * direction;
			players[idx].targetX = players[idx].baseX = players[idx].posX;
			players[idx].targetOffsetY = -(formationOffsets[5][i][1] * tileSize * direction);
			players[idx].inScrum = (byte) formationOffsets[5][i][2];
			players[idx].velX = 0;
			players[idx].velY = 0;
			players[idx].velZ = 0;
			players[idx].moving = 0;
			players[idx].kickFlag = 0;
			players[idx].passTimer = 0;
			if (direction == 1) {
				players[idx].facing = 0;
				players[idx].rowOffset = 0;
			} else {
				players[idx].facing = 4;
				players[idx].rowOffset = 1;
			}
			players[idx].actionDelay = 0;
			idx++;
		}
		// The restarting team's first slot stands on the mark and its last slot one tile behind.
		// restartAfterTackle's findNearestTeammate therefore finds slot 3 (or 16 for away) at
		// distance 0 and gives it the ball.
		if (kicker == 4) {
			players[3].posX = x;
			players[3].posY = y;
			players[15].posX = x;
			players[15].posY = y + tileSize * direction;
		}
		for (int i = 0; i < 13; i++) {
			players[idx].posX = pitchCols / 2 * tileSize + formationOffsets[5][i][0] * tileSize;
			players[idx].posY = y + formationOffsets[5][i][1] * tileSize * direction;
			players[idx].targetX = players[idx].baseX = players[idx].posX;
			players[idx].targetOffsetY = formationOffsets[5][i][1] * tileSize * direction;
			players[idx].inScrum = (byte) formationOffsets[5][i][2];
			players[idx].velX = 0;
			players[idx].velY = 0;
			players[idx].velZ = 0;
			players[idx].moving = 0;
			players[idx].kickFlag = 0;
			players[idx].passTimer = 0;
			if (direction == 1) {
				players[idx].facing = 4;
				players[idx].rowOffset = 1;
			} else {
				players[idx].facing = 0;
				players[idx].rowOffset = 0;
			}
			players[idx].actionDelay = 0;
			idx++;
		}
		if (kicker == 5) {
			players[16].posX = x;
			players[16].posY = y;
			players[28].posX = x;
			players[28].posY = y - tileSize * direction;
		}
		findNearestPlayers(1);
		return 1;
	}

	/**
	 * Forms a scrum around (x, y) with the ball placed beside it.
	 */
	final int setupScrum(int x, int y) {
		int idx = 3;
		homeTackles = 0;
		awayTackles = 0;
		// pauseTicks 20 drives the scrum timeline in paintGame and hides the ball in drawPlayers
		// until it reaches 0.
		pauseTicks = 20;
		players[ballIndex].posX = x;
		players[ballIndex].posY = y;
		players[ballIndex].velX = 0;
		players[ballIndex].velY = 0;
		players[ballIndex].velZ = 0;
		// On the right half the packs are mirrored (x minus the offsets) and the ball is placed 32
		// px toward the centre; on the left half it goes 32 px right. Example: x 560 puts the ball
		// at 528.
		if (x > pitchCols * tileSize / 2) {
			for (int i = 0; i < 13; i++) {
				if (i == 0) {
					// The home team's first slot becomes the selected player. updateAllPlayers
					// keeps it frozen while pauseTicks is above 0.
					selectedPlayer = (byte) idx;
				}
				players[idx].posX = x - formationOffsets[1][i][0] * tileSize;
				players[idx].posY = y - formationOffsets[1][i][1] * tileSize * direction;
				players[idx].targetX = players[idx].baseX = players[idx].posX;
				players[idx].targetOffsetY = -(formationOffsets[1][i][1] * tileSize * direction);
				players[idx].inScrum = (byte) formationOffsets[1][i][2];
				players[idx].velX = 0;
				players[idx].velY = 0;
				players[idx].velZ = 0;
				players[idx].moving = 0;
				players[idx].kickFlag = 0;
				players[idx].passTimer = 0;
				if (direction == 1) {
					players[idx].facing = 0;
					players[idx].rowOffset = 0;
				} else {
					players[idx].facing = 4;
					players[idx].rowOffset = 1;
				}
				players[idx].actionDelay = 0;
				idx++;
			}
			for (int i = 0; i < 13; i++) {
				players[idx].posX = x - formationOffsets[2][i][0] * tileSize;
				players[idx].posY = y + formationOffsets[2][i][1] * tileSize * direction;
				players[idx].targetX = players[idx].baseX = players[idx].posX;
				players[idx].targetOffsetY = formationOffsets[2][i][1] * tileSize * direction;
				players[idx].inScrum = (byte) formationOffsets[2][i][2];
				players[idx].velX = 0;
				players[idx].velY = 0;
				players[idx].velZ = 0;
				players[idx].moving = 0;
				players[idx].kickFlag = 0;
				players[idx].passTimer = 0;
				if (direction == 1) {
					players[idx].facing = 4;
					players[idx].rowOffset = 1;
				} else {
					players[idx].facing = 0;
					players[idx].rowOffset = 0;
				}
				players[idx].actionDelay = 0;
				idx++;
			}
			players[ballIndex].posX = x - 32;
		} else {
			for (int i = 0; i < 13; i++) {
				if (i == 0) {
					selectedPlayer = (byte) idx;
				}
				players[idx].posX = x + formationOffsets[1][i][0] * tileSize;
				players[idx].posY = y - formationOffsets[1][i][1] * tileSize * direction;
				players[idx].targetX = players[idx].baseX = players[idx].posX;
				players[idx].targetOffsetY = -(formationOffsets[1][i][1] * tileSize * direction);
				players[idx].inScrum = (byte) formationOffsets[1][i][2];
				players[idx].velX = 0;
				players[idx].velY = 0;
				players[idx].velZ = 0;
				players[idx].moving = 0;
				players[idx].kickFlag = 0;
				players[idx].passTimer = 0;
				if (direction == 1) {
					players[idx].facing = 0;
					players[idx].rowOffset = 0;
				} else {
					players[idx].facing = 4;
					players[idx].rowOffset = 1;
				}
				players[idx].actionDelay = 0;
				idx++;
			}
			for (int i = 0; i < 13; i++) {
				players[idx].posX = x + formationOffsets[2][i][0] * tileSize;
				players[idx].posY = y + formationOffsets[2][i][1] * tileSize * direction;
				players[idx].targetX = players[idx].baseX = players[idx].posX;
				players[idx].targetOffsetY = formationOffsets[2][i][1] * tileSize * direction;
				players[idx].inScrum = (byte) formationOffsets[2][i][2];
				players[idx].velX = 0;
				players[idx].velY = 0;
				players[idx].velZ = 0;
				players[idx].moving = 0;
				players[idx].kickFlag = 0;
				players[idx].passTimer = 0;
				if (direction == 1) {
					players[idx].facing = 4;
					players[idx].rowOffset = 1;
				} else {
					players[idx].facing = 0;
					players[idx].rowOffset = 0;
				}
				players[idx].actionDelay = 0;
				idx++;
			}
			players[ballIndex].posX = x + 32;
		}
		return 1;
	}

	/**
	 * Takes the first free player slot and initialises it for the given kind
	 * (team index below 15, 15 ball, 17/18 goal posts, 19 referee).
	 *
	 * @return the slot, or maxPlayers if none is free
	 */
	final byte spawnPlayer(byte spriteKind, int team) {
		byte slot;
		// A linear scan finds the first slot with lifeTicks 0, so after a full reset the slots
		// follow the order of the calls.
		for (slot = 0; slot < maxPlayers && players[slot].lifeTicks != 0; slot++) {}
		if (slot == maxPlayers) {
			return slot;
		}
		// Starts at (160, 160) before the caller places it.
		players[slot].posX = 10;
		players[slot].posY = 10;
		players[slot].posX *= tileSize;
		players[slot].posY *= tileSize;
		players[slot].boxWidth = 21;
		players[slot].boxHeight = 22;
		players[slot].height = 0;
		players[slot].velX = 0;
		players[slot].velY = 0;
		players[slot].moving = 0;
		players[slot].animFrame = 0;
		players[slot].kind = spriteKind;
		players[slot].team = (byte) team;
		players[slot].trailLength = 0;
		// By kind: 19 gets speed 6 with friction 1; 15, the ball, gets a 12 by 12 box, friction 1
		// and accelY -1; team kinds get friction 2 and acceleration 3; 17 and 18 get only a narrow
		// 8 by 22 box and no speed.
		if (spriteKind == 19) {
			players[slot].animFrames = 2;
			players[slot].animDelay = 2;
			players[slot].lifeTicks = 100;
			players[slot].friction = 1;
			players[slot].accel = 3;
			players[slot].maxSpeed = 6;
		} else if (spriteKind == 15) {
			players[slot].animFrames = 2;
			players[slot].animDelay = 1;
			players[slot].accelY = -1;
			players[slot].lifeTicks = 100;
			players[slot].boxWidth = 12;
			players[slot].boxHeight = 12;
			players[slot].friction = 1;
			players[slot].maxSpeed = 6;
		} else if (spriteKind < 15) {
			players[slot].animFrames = 2;
			players[slot].animDelay = 2;
			players[slot].lifeTicks = 100;
			players[slot].friction = 2;
			players[slot].accel = 3;
			if (spriteKind == homeTeam) {
				players[slot].maxSpeed = 6;
			} else {
				// Away player speed is 3 + aiLevel, plus one from round 3, capped at 6, and 7 at
				// level 3 from round 4. Example: aiLevel 2 in round 3 gives 6.
				players[slot].maxSpeed = (byte) (3 + aiLevel);
				if (roundsPlayed >= 3) {
					players[slot].maxSpeed++;
				}
				if (players[slot].maxSpeed > 6) {
					players[slot].maxSpeed = 6;
				}
				if (roundsPlayed >= 4 && aiLevel == 3) {
					players[slot].maxSpeed = 7;
				}
			}
		} else if (spriteKind == 18 || spriteKind == 17) {
			players[slot].lifeTicks = 100;
			players[slot].boxWidth = 8;
			players[slot].boxHeight = 22;
		}
		// Every kind gets a random facing from 0 to 7, and accelY is then set to 0.
		players[slot].facing = (byte) (nextRandomValue() % 8);
		players[slot].accelY = 0;
		// Resets the shared scratchIndex.
		scratchIndex = 0;
		return slot;
	}

	/**
	 * Converts a world x to a screen x relative to the camera.
	 */
	final int worldToScreenX(int x) {
		return x - cameraX;
	}

	final int worldToScreenY(int y) {
		return y - cameraY;
	}

	/**
	 * Centres the camera on the ball, clamped to the pitch.
	 */
	final void centerCameraOnBall(int unused) {
		// Example with a 176 by 208 screen and the ball at (384, 120): cameraX is 296 and cameraY
		// 16. cameraX is clamped to at most 768 - 176 = 592.
		cameraX = players[ballIndex].posX - centerX;
		cameraY = players[ballIndex].posY - centerY;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > pitchCols * tileSize - screenWidth) {
			cameraX = pitchCols * tileSize - screenWidth;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY > pitchRows * tileSize - screenHeight + 0 * tileSize) {
			cameraY = pitchRows * tileSize - screenHeight + 0 * tileSize;
		}
	}

	/**
	 * Draws the visible pitch tiles and the field lines.
	 */
	final void drawPitch(Graphics graphics) {
		// With textures off, the screen is cleared to one colour and only the lines are drawn.
		if (pitchTextures == 0) {
			graphics.setColor(1733401);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		// Visible tile range from the camera: cameraX 37 gives firstCol 2 and offsetX 5. With a
		// 176-pixel-wide screen, lastCol = 2 + 11 + 1 = 14, plus one more when the width is not a
		// multiple of 16, clamped to 48.
		int firstCol = cameraX >> tileShift;
		int firstRow = cameraY >> tileShift;
		int lastCol = firstCol + (screenWidth >> tileShift) + 1;
		int lastRow = firstRow + (screenHeight >> tileShift) + 1;
		if (screenWidth % tileSize != 0) {
			lastCol++;
		}
		if (screenHeight % tileSize != 0) {
			lastRow++;
		}
		int offsetX = cameraX - firstCol * tileSize;
		int offsetY = cameraY - firstRow * tileSize;
		if (lastCol > pitchCols) {
			lastCol = pitchCols;
		}
		if (lastRow > pitchRows) {
			lastRow = pitchRows;
		}
		if (pitchTextures == 1) {
			for (int row = firstRow; row < lastRow; row++) {
				for (int col = firstCol; col < lastCol; col++) {
					// Cell values of 20 and above are not drawn.
					if (tileGrid[col][row] < 20) {
						drawImage(graphics, tileImages[tileGrid[col][row]], (col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, 20);
					}
				}
			}
		}
		// origin is the screen position of world (0, 0), so every line below is drawn at its world
		// coordinate shifted by it.
		int originX = -firstCol * tileSize - offsetX;
		int originY = -firstRow * tileSize - offsetY;
		int fieldWidth = pitchCols * tileSize;
		int fieldLength = pitchRows * tileSize;
		int playLength = fieldLength - 14 * tileSize;
		int tenth = playLength / 10;
		int fifth = playLength / 5;
		int tenthFifth = tenth / 5;
		graphics.setColor(16777215);
		// The outer rectangle spans x 176 to 592 and y 48 to 720, the bounds isBallOutOfPlay uses.
		// Then come the halfway line, the try lines at 112 and 656, and the kick-off lines at 230
		// and 538.
		graphics.drawRect(originX + 11 * tileSize, originY + 7 * tileSize - 4 * tileSize, fieldWidth - 22 * tileSize, fieldLength - 14 * tileSize + 8 * tileSize);
		graphics.drawLine(originX + 11 * tileSize, originY + fieldLength / 2, originX + fieldWidth - 11 * tileSize, originY + fieldLength / 2);
		graphics.drawLine(originX + 11 * tileSize, originY + 7 * tileSize, originX + fieldWidth - 11 * tileSize, originY + 7 * tileSize);
		graphics.drawLine(originX + 11 * tileSize, originY + fieldLength - 7 * tileSize, originX + fieldWidth - 11 * tileSize, originY + fieldLength - 7 * tileSize);
		graphics.drawLine(originX + 11 * tileSize, originY + 7 * tileSize + fifth + tenthFifth, originX + fieldWidth - 11 * tileSize, originY + 7 * tileSize + fifth + tenthFifth);
		graphics.drawLine(originX + 11 * tileSize, originY + fieldLength - 7 * tileSize - fifth - tenthFifth, originX + fieldWidth - 11 * tileSize,
				originY + fieldLength - 7 * tileSize - fifth - tenthFifth);
		graphics.setStrokeStyle(Graphics.DOTTED);
		// Dotted lines a tenth of the play area (54 px) either side of halfway.
		graphics.drawLine(originX + 11 * tileSize, originY + fieldLength / 2 - tenth, originX + fieldWidth - 11 * tileSize, originY + fieldLength / 2 - tenth);
		graphics.drawLine(originX + 11 * tileSize, originY + fieldLength / 2 + tenth, originX + fieldWidth - 11 * tileSize, originY + fieldLength / 2 + tenth);
		graphics.setStrokeStyle(Graphics.SOLID);
	}

	public final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Applies the pressed keys to the selected player.
	 */
	protected final void handlePlayerInput(Graphics g) {
		// moving is cleared first, so the player accelerates only on frames where a direction is
		// held or just pressed.
		players[selectedPlayer].moving = 0;
		// Arrow keys and 2, 4, 6, 8 give the four straight facings. Later checks override earlier
		// ones: holding up and right ends on facing 2, and the diagonal check below then turns it
		// into 1.
		if (upPressed || key2Pressed || upJustPressed || key2JustPressed) {
			players[selectedPlayer].facing = 0;
			players[selectedPlayer].moving = 1;
		}
		if (rightPressed || key6Pressed || rightJustPressed || key6JustPressed) {
			players[selectedPlayer].facing = 2;
			players[selectedPlayer].moving = 1;
		}
		if (downPressed || key8Pressed || downJustPressed || key8JustPressed) {
			players[selectedPlayer].facing = 4;
			players[selectedPlayer].moving = 1;
		}
		if (leftPressed || key4Pressed || leftJustPressed || key4JustPressed) {
			players[selectedPlayer].facing = 6;
			players[selectedPlayer].moving = 1;
		}
		// Diagonals come from keys 1, 3, 7 and 9 or from two directions together; key 0 also
		// counts as down here.
		if (players[selectedPlayer].kind == homeTeam || players[selectedPlayer].kind == awayTeam) {
			if (key3Pressed || key2Pressed && key6Pressed || upPressed && rightPressed || key3JustPressed || key2JustPressed && key6JustPressed || upJustPressed && rightJustPressed) {
				players[selectedPlayer].facing = 1;
				players[selectedPlayer].moving = 1;
			}
			if (key9Pressed || (key8Pressed || key0Pressed) && key6Pressed || downPressed && rightPressed || key9JustPressed || (key8JustPressed || key0JustPressed) && key6JustPressed || downJustPressed && rightJustPressed) {
				players[selectedPlayer].facing = 3;
				players[selectedPlayer].moving = 1;
			}
			if (key7Pressed || (key8Pressed || key0Pressed) && key4Pressed || downPressed && leftPressed || key7JustPressed || (key8JustPressed || key0JustPressed) && key4JustPressed || downJustPressed && leftJustPressed) {
				players[selectedPlayer].facing = 5;
				players[selectedPlayer].moving = 1;
			}
			if (key1Pressed || key2Pressed && key4Pressed || upPressed && leftPressed || key1JustPressed || key2JustPressed && key4JustPressed || upJustPressed && leftJustPressed) {
				players[selectedPlayer].facing = 7;
				players[selectedPlayer].moving = 1;
			}
		}
		// Key 5, fire or star acts. With the ball it starts a pass, and star also sets kickFlag so
		// releaseBall kicks instead. Without the ball it starts a tackle. animFrame restarts only
		// when that action was not already running.
		if (key5Pressed || fireJustPressed || firePressed || starPressed || starJustPressed) {
			if (starPressed || starJustPressed) {
				players[selectedPlayer].kickFlag = 1;
			}
			if (ballCarrier == selectedPlayer) {
				if (players[selectedPlayer].passTimer == 0) {
					players[selectedPlayer].animFrame = 0;
				}
				players[selectedPlayer].passTimer = 1;
			} else {
				if (players[selectedPlayer].tackling == 0) {
					players[selectedPlayer].animFrame = 0;
				}
				players[selectedPlayer].tackling = 1;
			}
		}
		// Just-pressed flags last one frame of play.
		starJustPressed = false;
		fireJustPressed = false;
		key9JustPressed = false;
		key8JustPressed = false;
		key7JustPressed = false;
		key6JustPressed = false;
		key0JustPressed = false;
		key4JustPressed = false;
		key3JustPressed = false;
		key2JustPressed = false;
		key1JustPressed = false;
		rightJustPressed = false;
		leftJustPressed = false;
		downJustPressed = false;
		upJustPressed = false;
		// While the canvas is not shown, the held flags are cleared too.
		if (!GameCanvas.display.isShown()) {
			backRequested = false;
			firePressed = false;
			starPressed = false;
			key5Pressed = false;
			key9Pressed = false;
			key8Pressed = false;
			key7Pressed = false;
			key6Pressed = false;
			key0Pressed = false;
			key4Pressed = false;
			key3Pressed = false;
			key2Pressed = false;
			key1Pressed = false;
			rightPressed = false;
			leftPressed = false;
			downPressed = false;
			upPressed = false;
		}
		// Picks the sprite row from the facing the keys produced.
		updateRow(players[selectedPlayer]);
	}

	/**
	 * Returns the start speed that carries the ball about the given distance.
	 */
	final int speedForDistance(int distance) {
		// Simulates a throw whose speed grows by one every fourth tick, counting from frameCount,
		// until the summed speed covers the distance, capped at 92 px (12% of 768). Example with
		// frameCount a multiple of 4: 80 px needs speed 6 (travel 84), and the cap gives 7. The
		// result depends on frameCount's phase. A distance of 0 returns 0.
		int travelled = 0;
		int tick = this.frameCount;
		int speed = 0;
		while (travelled < Math.min(Math.abs(distance), pitchRows * tileSize * 12 / 100)) {
			if (tick % 4 == 0) {
				speed++;
			}
			travelled += speed;
			tick++;
		}
		if (distance < 0) {
			return -speed;
		}
		return speed;
	}

	/**
	 * Accelerates, slows down and moves one entity, keeping it on the pitch.
	 */
	protected final void applyMovement(Player player, byte allowX, byte allowY, int index) {
		// An entity with actionDelay above 0 skips everything here, including friction and
		// gravity.
		if (player.actionDelay > 0) {
			return;
		}
		// Acceleration applies only on the ground (height 0): (accel + 2) * moving per frame along
		// the facing. A player with accel 3 gains 5 per frame and reaches maxSpeed 6 on the second
		// frame.
		if (player.moving != 0 && player.height == 0) {
			switch (player.facing) {
				case 0:
					if (allowY == 1) {
						player.velY -= (player.accel + 2) * player.moving;
					}
					break;
				case 1:
					if (allowX == 1) {
						player.velX += (player.accel + 2) * player.moving;
					}
					if (allowY == 1) {
						player.velY -= (player.accel + 2) * player.moving;
					}
					break;
				case 2:
					if (allowX == 1) {
						player.velX += (player.accel + 2) * player.moving;
					}
					break;
				case 3:
					if (allowX == 1) {
						player.velX += (player.accel + 2) * player.moving;
					}
					if (allowY == 1) {
						player.velY += (player.accel + 2) * player.moving;
					}
					break;
				case 4:
					if (allowY == 1) {
						player.velY += (player.accel + 2) * player.moving;
					}
					break;
				case 5:
					if (allowX == 1) {
						player.velX -= (player.accel + 2) * player.moving;
					}
					if (allowY == 1) {
						player.velY += (player.accel + 2) * player.moving;
					}
					break;
				case 6:
					if (allowX == 1) {
						player.velX -= (player.accel + 2) * player.moving;
					}
					break;
				case 7:
					if (allowX == 1) {
						player.velX -= (player.accel + 2) * player.moving;
					}
					if (allowY == 1) {
						player.velY -= (player.accel + 2) * player.moving;
					}
					break;
				default:
					break;
			}
			// the ball carrier runs one step slower
			byte limit;
			if (index == ballCarrier) {
				limit = (byte) (player.maxSpeed - 1);
			} else {
				limit = player.maxSpeed;
			}
			// velX, velY and velZ are each clamped to plus or minus limit, but only on frames when
			// the entity is driven.
			if (player.velX > limit) {
				player.velX = limit;
			}
			if (player.velY > limit) {
				player.velY = limit;
			}
			if (player.velZ > limit) {
				player.velZ = limit;
			}
			if (player.velX < -limit) {
				player.velX = (byte) -limit;
			}
			if (player.velY < -limit) {
				player.velY = (byte) -limit;
			}
			if (player.velZ < -limit) {
				player.velZ = (byte) -limit;
			}
			player.animFrame++;
		}
		// Friction: the ball slows by its friction every fourth frame, everything else every
		// second frame, and speed never crosses zero.
		if (player.kind == 15) {
			if (frameCount % 4 == 0) {
				if (player.velX > 0 && (player.velX -= player.friction) < 0) {
					player.velX = 0;
				}
				if (player.velX < 0 && (player.velX += player.friction) > 0) {
					player.velX = 0;
				}
				if (player.velY > 0 && (player.velY -= player.friction) < 0) {
					player.velY = 0;
				}
				if (player.velY < 0 && (player.velY += player.friction) > 0) {
					player.velY = 0;
				}
			}
		} else if (frameCount % 2 == 0) {
			if (player.velX > 0 && (player.velX -= player.friction) < 0) {
				player.velX = 0;
			}
			if (player.velX < 0 && (player.velX += player.friction) > 0) {
				player.velX = 0;
			}
			if (player.velY > 0 && (player.velY -= player.friction) < 0) {
				player.velY = 0;
			}
			if (player.velY < 0 && (player.velY += player.friction) > 0) {
				player.velY = 0;
			}
		}
		// velZ drops by one on every call and acts as gravity on height.
		player.velY += player.accelY;
		player.velZ--;
		player.posX += player.velX;
		player.posY += player.velY;
		player.height += player.velZ;
		// Positions are clamped to x 1 to 752 and y 16 to 752, and the speed on a blocked axis is
		// zeroed.
		if (player.posX > (pitchCols - 1) * tileSize) {
			player.posX = (pitchCols - 1) * tileSize;
			player.velX = 0;
		} else if (player.posX <= 1) {
			player.posX = 1;
			player.velX = 0;
		}
		if (player.posY > (pitchRows - 1) * tileSize) {
			player.posY = (pitchRows - 1) * tileSize;
			player.velY = 0;
		} else if (player.posY <= tileSize) {
			player.posY = tileSize;
			player.velY = 0;
		}
		if (player.kind == 15) {
			int rolling = 0;
			// A free ball that is moving keeps its spin animation running.
			if (ballCarrier == maxPlayers && (player.velX != 0 || player.velY != 0)) {
				rolling = 1;
			}
			if (rolling == 1) {
				player.animFrame++;
			}
		}
		// During a conversion this runs on every ball movement, including movePlayer's trial move.
		if (player.kind == 15 && conversionActive == 1) {
			checkGoalKick();
		}
		if (player.animFrame >= player.animFrames * player.animDelay) {
			player.animFrame = 0;
		}
		if (player.height < 0) {
			// the ball bounces; everything else lands
			if (player.kind == 15 && players[index].velZ < 0) {
				// Bounce: velZ -9 comes back as 4, while -4 comes back as 0 and the ball settles.
				// Impacts faster than 1 also scatter the ball by -2 to 2 in x and -1 to 1 in y.
				if (Math.abs(players[index].velZ) > 1) {
					players[index].velX += (byte) (nextRandomValue() % 5) - 2;
					players[index].velY += (byte) (nextRandomValue() % 3) - 1;
				}
				players[index].velZ = (byte) Math.max(-players[index].velZ - 5, 0);
			} else {
				player.velZ = 0;
			}
			player.height = 0;
		}
	}

	/**
	 * Picks the sprite row (facing up or down) from the facing direction.
	 */
	final void updateRow(Player player) {
		byte facing = player.facing;
		// Facings 7, 0 and 1 use the up row (0), and 3, 4 and 5 the down row (1). Facings 2 and 6
		// keep the previous row, so a sideways runner keeps its last sprite row.
		if (facing != 7 && facing != 0 && facing != 1) {
			if (facing == 3 || facing == 4 || facing == 5) {
				player.rowOffset = 1;
			}
			return;
		}
		player.rowOffset = 0;
	}

	/**
	 * Out means beyond x 176 or 592, or above y 48 or below y 720: the rectangle drawPitch
	 * outlines.
	 */
	final boolean isBallOutOfPlay() {
		int fieldWidth = pitchCols * tileSize;
		int fieldLength = pitchRows * tileSize;
		int topEdge = 3 * tileSize;
		int leftEdge = 11 * tileSize;
		int rightEdge = fieldWidth - leftEdge;
		int bottomEdge = fieldLength - topEdge;
		if (players[ballIndex].posX > rightEdge) {
			return true;
		}
		if (players[ballIndex].posX < leftEdge) {
			return true;
		}
		if (players[ballIndex].posY > bottomEdge) {
			return true;
		}
		if (players[ballIndex].posY < topEdge) {
			return true;
		}
		return false;
	}

	/**
	 * Finishes a kick, try or pass by the given player.
	 */
	final void releaseBall(byte index) {
		// animFrame advances here only for a standing player, because applyMovement advances it
		// while running.
		if (players[index].moving == 0) {
			players[index].animFrame++;
		}
		if (index == ballCarrier) {
			// A kick sends the ball toward the kicker's attacking end. speedForDistance(plus or
			// minus 160) is capped by its 92 px limit, then 3 more is added, with velZ 7.
			// ballOwnerIndex records the kicker.
			if (players[index].kickFlag == 1) {
				if (players[index].team == homeTeam && direction == 1 || players[index].team == awayTeam && direction == -1) {
					players[ballIndex].velX = (byte) (nextRandomValue() % 5 - 2);
					players[ballIndex].velY = (byte) (speedForDistance(-160) - 3);
				} else {
					players[ballIndex].velX = (byte) (nextRandomValue() % 5 - 2);
					players[ballIndex].velY = (byte) (speedForDistance(160) + 3);
				}
				players[ballIndex].velZ = 7;
				ballOwnerIndex = ballCarrier;
			} else {
				int topTryLine = 7 * tileSize;
				int bottomTryLine = pitchRows * tileSize - topTryLine;
				// Releasing beyond a try line ends the run. Past the end the team attacks it is a
				// try worth 4 points; past its own end it is a touch in goal. drawMessage then
				// sets up the conversion (tryResult 1) or a kick-off (tryResult 2) once the
				// caption has run.
				if (players[index].posY < topTryLine || players[index].posY > bottomTryLine) {
					if (players[ballCarrier].team == homeTeam) {
						if (direction == 1 && players[index].posY < topTryLine || direction == -1 && players[index].posY > bottomTryLine) {
							tryResult = 1;
							statusPhase = 0;
							statusTimer = 0;
							statusText = "Try..";
							players[ballCarrier].actionDelay = 10;
							homeTries++;
							homeScore += 4;
						} else {
							tryResult = 2;
							players[ballCarrier].actionDelay = 10;
							statusPhase = 0;
							statusTimer = 0;
							statusText = "Touch in Goal";
						}
					} else if (direction == -1 && players[index].posY < topTryLine || direction == 1 && players[index].posY > bottomTryLine) {
						tryResult = 1;
						statusPhase = 0;
						statusTimer = 0;
						statusText = "Try..";
						awayTries++;
						awayScore += 4;
						players[ballCarrier].actionDelay = 10;
					} else {
						tryResult = 2;
						statusPhase = 0;
						statusTimer = 0;
						statusText = "Touch in Goal";
						players[ballCarrier].actionDelay = 10;
					}
					scoreBoxTimer = 15;
					ballOwnerIndex = ballCarrier;
					ballCarrier = maxPlayers;
					// The ball is nudged 6 px up the screen.
					players[ballIndex].posY -= 6;
					players[index].passTimer = 0;
					players[index].kickFlag = 0;
					players[index].animFrame = 0;
					return;
				}
				if (index == ballCarrier) {
					sound.playSound(3);
				}
				Probe target;
				// Pass: findPassTarget's receiver becomes passTarget, and a home receiver becomes
				// the controlled player at once.
				if ((target = findPassTarget(players[index].team, players[index].posX, players[index].posY, players[index].facing, 2)).index != maxPlayers) {
					passTarget = target.index;
					if (players[passTarget].team == homeTeam) {
						selectedPlayer = (byte) passTarget;
					}
					// Axis distances over 5 px are lengthened by 32 px, which raises the pass
					// speed. Example: dx 40 becomes 72, while dy 3 stays 3.
					int dx = target.x - players[index].posX;
					int dy = target.y - players[index].posY;
					if (dx > 5) {
						dx += 32;
					} else if (dx < -5) {
						dx -= 32;
					}
					if (dy > 5) {
						dy += 32;
					} else if (dy < -5) {
						dy -= 32;
					}
					players[ballIndex].velX = (byte) speedForDistance(dx);
					players[ballIndex].velY = (byte) speedForDistance(dy);
					// The lob height is half the larger axis speed: speeds 6 and 2 give velZ 3.
					if (Math.abs(players[ballIndex].velX) > Math.abs(players[ballIndex].velY)) {
						players[ballIndex].velZ = (byte) (Math.abs(players[ballIndex].velX) * 5 / 10);
					} else {
						players[ballIndex].velZ = (byte) (Math.abs(players[ballIndex].velY) * 5 / 10);
					}
					// The passer stops and pauses for 3 frames.
					players[index].actionDelay = 3;
					players[index].velX = 0;
					players[index].velY = 0;
					ballOwnerIndex = ballCarrier;
				}
			}
			// From here the ball is free, even when no receiver was found.
			ballCarrier = maxPlayers;
		}
		players[index].passTimer = 0;
		players[index].kickFlag = 0;
		players[index].animFrame = 0;
	}

	/**
	 * Scores or misses a conversion once the ball crosses a try line.
	 */
	final void checkGoalKick() {
		// The posts span x 349 to 419 (384 plus or minus 35). Crossing either try line inside them
		// scores 2 for the team of ballOwnerIndex, the kicker; crossing outside them is a miss.
		// Either way conversionActive ends, and goalPending makes drawMessage set up a kick-off.
		int topTryLine = 7 * tileSize;
		int bottomTryLine = pitchRows * tileSize - topTryLine;
		int leftPost = pitchCols * tileSize / 2 - 35;
		int rightPost = pitchCols * tileSize / 2 + 35;
		if (players[ballIndex].posY < topTryLine && players[ballIndex].posX > leftPost && players[ballIndex].posX < rightPost) {
			statusText = "Goal";
			scoreBoxTimer = 15;
			statusPhase = 0;
			statusTimer = 0;
			if (players[ballOwnerIndex].team == homeTeam) {
				homeGoals++;
				homeScore += 2;
			} else {
				awayGoals++;
				awayScore += 2;
			}
			conversionActive = 0;
			goalPending = 1;
			return;
		}
		if (players[ballIndex].posY > bottomTryLine && players[ballIndex].posX > leftPost && players[ballIndex].posX < rightPost) {
			statusText = "Goal";
			scoreBoxTimer = 15;
			statusPhase = 0;
			statusTimer = 0;
			if (players[ballOwnerIndex].team == homeTeam) {
				homeGoals++;
				homeScore += 2;
			} else {
				awayGoals++;
				awayScore += 2;
			}
			conversionActive = 0;
			goalPending = 1;
			return;
		}
		if (players[ballIndex].posY > bottomTryLine || players[ballIndex].posY < topTryLine) {
			statusText = "Miss";
			scoreBoxTimer = 15;
			statusPhase = 0;
			statusTimer = 0;
			conversionActive = 0;
			goalPending = 1;
		}
	}

	/**
	 * Finds the closest team mate to pass to in the given facing direction.
	 */
	final Probe findPassTarget(int team, int fromX, int fromY, int facing, int mode) {
		// Only team mates within 64 px qualify (squared distance below 4096), and anyone closer
		// than boxHeight * 5 squared pixels (110 for a 22-pixel box, about 10 px) is skipped. The
		// slot held in selectedPlayer is never chosen.
		int bestDistance = 4096;
		byte best = maxPlayers;
		Probe result = new Probe();
		if (mode == 2) {
			for (byte i = 0; i < maxPlayers; i++) {
				if (i != selectedPlayer) {
					int dx = Math.abs(fromX - players[i].posX);
					int dy = Math.abs(fromY - players[i].posY);
					int distance;
					if ((distance = dx * dx + dy * dy) >= players[i].boxHeight * 5) {
						int reversed = 0;
						if (ballCarrier != maxPlayers) {
							if (direction == 1 && players[ballCarrier].team == homeTeam || direction == -1 && players[ballCarrier].team == awayTeam) {
								reversed = 0;
							} else if (direction == -1 && players[ballCarrier].team == homeTeam || direction == 1 && players[ballCarrier].team == awayTeam) {
								reversed = 1;
							}
						} else {
							System.out.println("Heya playerwith ball was MAX_PLAYERS");
						}
						if (players[i].team == team && players[i].lifeTicks > 0) {
							if (reversed == 0) {
								// Facing right (2) or left (6) needs a receiver on that side more
								// than 60 px away horizontally, which the 64 px limit narrows to a
								// thin band. Any other facing takes the nearest team mate.
								switch (facing) {
									case 0:
									case 1:
									case 7:
										if (distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									case 2:
										if (players[i].posX > fromX && dx > 60 && distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									case 3:
									case 4:
									case 5:
										if (distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									case 6:
										if (players[i].posX < fromX && dx > 60 && distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									default:
										break;
								}
							} else {
								switch (facing) {
									case 0:
									case 1:
									case 7:
										if (distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									case 2:
										if (players[i].posX > fromX && dx > 60 && distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									case 3:
									case 4:
									case 5:
										if (distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									case 6:
										if (players[i].posX < fromX && dx > 60 && distance < bestDistance) {
											bestDistance = distance;
											best = i;
										}
										break;
									default:
										break;
								}
							}
						}
					}
				}
			}
		}
		// When nobody qualifies, result.index is maxPlayers and the distance is 4096.
		if (best != maxPlayers) {
			result.x = players[best].posX;
			result.y = players[best].posY;
		} else {
			System.out.println("Heya i cant find anyone to pass to");
		}
		result.index = best;
		result.distance = bestDistance;
		return result;
	}

	/**
	 * Advances a tackle animation and stuns the tackler when it ends.
	 */
	final void updateTackle(byte index) {
		if (players[index].moving == 0) {
			players[index].animFrame++;
		}
		// With 2 frames and delay 2, a tackle ends once animFrame reaches 3. Outside conversions
		// the tackler is then stunned for 15 frames, and a stunned selected player hands control
		// to the nearest home player.
		if (players[index].animFrame >= players[index].animFrames * players[index].animDelay - 1) {
			players[index].tackling = 0;
			players[index].animFrame = 0;
			if (conversionActive == 0) {
				players[index].actionDelay = 15;
				if (index == selectedPlayer) {
					findNearestPlayers(1);
				}
			}
		}
	}

	final boolean isNearBase(byte index, int range) {
		// A player's spot is (targetX, ball y + targetOffsetY), so line-ups move up and down with
		// the ball. Example: targetOffsetY -32 with the ball at y 300 puts the spot at y 268.
		// updateAi uses range 30 for chasing decisions and 5 for stopping.
		if (Math.abs(players[index].posX - players[index].targetX) < range && Math.abs(players[index].posY - (players[ballIndex].posY + players[index].targetOffsetY)) < range) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the opponent nearest to the ball and, if asked, selects the nearest home player.
	 */
	final void findNearestPlayers(int selectHome) {
		// 262144 is 512 squared, so only players within 512 px of the ball count. To be eligible a
		// player must be alive, out of the scrum and not stunned.
		int bestAway = 262144;
		int bestHome = 262144;
		nearestOpponent = 0;
		for (byte i = 0; i < maxPlayers; i++) {
			if (players[i].lifeTicks > 0 && players[i].inScrum == 0 && players[i].actionDelay == 0) {
				int dx = Math.abs(players[ballIndex].posX - players[i].posX);
				int dy = Math.abs(players[ballIndex].posY - players[i].posY);
				int distance = dx * dx + dy * dy;
				if (players[i].team == homeTeam) {
					// The home selection moves only when asked and only while the selected player
					// does not hold the ball, so a controlled carrier keeps control.
					if (selectedPlayer != ballCarrier && distance < bestHome && selectHome == 1) {
						selectedPlayer = i;
						bestHome = distance;
					}
				} else if (players[i].team == awayTeam && distance < bestAway) {
					// nearestOpponent stays 0, the ball's slot, when no away player qualifies.
					nearestOpponent = i;
					bestAway = distance;
				}
			}
		}
	}

	/**
	 * Turns the player towards (x, y).
	 */
	final void faceTowards(byte index, int x, int y) {
		// Example: a target to the right and above (larger x, smaller y) gives facing 1. Equal x
		// with the target below gives 4, and the same point gives 0.
		players[index].facing = 0;
		if (players[index].posX < x && players[index].posY < y) {
			players[index].facing = 3;
		}
		if (players[index].posX > x && players[index].posY < y) {
			players[index].facing = 5;
		}
		if (players[index].posX < x && players[index].posY > y) {
			players[index].facing = 1;
		}
		if (players[index].posX > x && players[index].posY > y) {
			players[index].facing = 7;
		}
		if (players[index].facing == 0) {
			if (players[index].posX < x) {
				players[index].facing = 2;
			} else if (players[index].posX > x) {
				players[index].facing = 6;
			}
			if (players[index].posY < y) {
				players[index].facing = 4;
				return;
			}
			if (players[index].posY > y) {
				players[index].facing = 0;
			}
		}
	}

	/**
	 * Computer control for a player or the referee.
	 */
	final void updateAi(byte index) {
		// Scrum forwards only jitter by -1 to 1 px on each axis and stand still until
		// resetPlayerBases clears inScrum.
		if (players[index].inScrum != 0) {
			players[index].posX += -1 + nextRandomValue() % 3;
			players[index].posY += -1 + nextRandomValue() % 3;
			players[index].moving = 0;
			return;
		}
		if (players[index].lifeTicks > 0) {
			// chaseChance is the percent chance of heading for the ball (for the carrier, the goal
			// line) instead of the formation spot. Carrier and pass target get 105, which stays
			// above any value % 100 even after 4 is taken off, so they always go.
			if (players[index].kind == 19) {
				players[index].chaseChance = 75;
			} else if (ballCarrier == maxPlayers) {
				if (players[index].team != homeTeam && isNearBase(index, 30) || index == passTarget) {
					players[index].chaseChance = 100;
				} else {
					players[index].chaseChance = 25;
				}
			} else if (index != ballCarrier && index != passTarget) {
				if (players[index].team != homeTeam && isNearBase(index, 30) || nearestOpponent == index) {
					if (players[ballCarrier].team == players[index].team) {
						players[index].chaseChance = 25;
					} else {
						players[index].chaseChance = 100;
					}
				} else {
					players[index].chaseChance = 25;
				}
			} else {
				players[index].chaseChance = 105;
			}
			// 4 is taken off whenever chaseChance exceeds roundsPlayed. Example: 100 becomes 96 in
			// round 3.
			if (players[index].chaseChance > roundsPlayed) {
				players[index].chaseChance -= 4;
			}
			// A new goal is chosen only while no pass is pending.
			if (players[index].passTimer == 0) {
				int goalX;
				int goalY;
				if (nextRandomValue() % 100 < players[index].chaseChance) {
					if (index == ballCarrier) {
						// The carrier runs toward y 0 or y 768, whichever end its team attacks,
						// with a random x drift of -80 to 79 px.
						goalX = players[index].posX + nextRandomValue() % 160 - 80;
						if (direction > 0 && players[index].team == homeTeam || direction < 0 && players[index].team == awayTeam) {
							goalY = 0;
						} else {
							goalY = pitchRows * tileSize;
						}
					} else {
						goalX = players[ballIndex].posX;
						goalY = players[ballIndex].posY;
					}
				} else {
					goalX = players[index].targetX;
					goalY = players[ballIndex].posY + players[index].targetOffsetY;
				}
				// The referee replaces the goal with a point 24 to 39 px above and 17 to 32 px
				// left of the ball.
				if (players[index].kind == 19) {
					goalY = players[ballIndex].posY - 24 - nextRandomValue() % 16;
					goalX = players[ballIndex].posX - 32 + nextRandomValue() % 16;
				}
				faceTowards(index, goalX, goalY);
			}
			if (players[index].kind != 19) {
				// AI tackle: within 16 px of an opposing carrier (squared distance below 256),
				// with a one in (20 - (2 * aiLevel + roundsPlayed / 2)) chance each frame.
				// Example: aiLevel 2 in round 6 gives one in 13. This branch never starts a tackle
				// for the home team.
				if (ballCarrier != maxPlayers && ballCarrier != index && players[index].team != players[ballCarrier].team && nextRandomValue() % (20 - (aiLevel * 2 + roundsPlayed / 2)) == 0
						&& Math.abs(players[ballCarrier].posX - players[index].posX) * Math.abs(players[ballCarrier].posX - players[index].posX)
						+ Math.abs(players[ballCarrier].posY - players[index].posY) * Math.abs(players[ballCarrier].posY - players[index].posY) < 256 && players[index].team != homeTeam) {
					players[index].tackling = 1;
				}
				updateRow(players[index]);
				// A carrier that faces its attacking direction with no pass pending decides
				// whether to let go. Past the opponent's try line it releases, and releaseBall
				// scores the try. When isCrowded finds two other-team slots within 36 px (1296 =
				// 36 squared), it passes.
				if (index == ballCarrier && players[index].passTimer == 0 && (players[index].rowOffset == 0 && direction > 0 && players[index].team == homeTeam
						|| players[index].rowOffset == 1 && direction > 0 && players[index].team == awayTeam || players[index].rowOffset == 1 && direction < 0 && players[index].team == homeTeam
						|| players[index].rowOffset == 0 && direction < 0 && players[index].team == awayTeam)) {
					int release = 0;
					int topTryLine = 7 * tileSize;
					int bottomTryLine = pitchRows * tileSize - topTryLine;
					if ((direction > 0 && players[index].team == homeTeam || direction < 0 && players[index].team == awayTeam) && players[index].posY < topTryLine) {
						release = 1;
					}
					if ((direction < 0 && players[index].team == homeTeam || direction > 0 && players[index].team == awayTeam) && players[index].posY > bottomTryLine) {
						release = 1;
					}
					if (release != 0 || isCrowded(1296, index)) {
						players[index].passTimer = 1;
					}
				}
			}
			// moving depends on the formation spot, not on the goal chosen above: a player within
			// 5 px of its spot stops.
			if (!isNearBase(index, 5)) {
				players[index].moving = 1;
			} else {
				players[index].moving = 0;
			}
		}
		updateRow(players[index]);
	}

	/**
	 * True when at least two opponents are within the squared range of the player.
	 */
	final boolean isCrowded(int rangeSquared, byte index) {
		// Counts every other slot whose team value differs, dead or alive and including the posts,
		// with only the ball excluded. Two within range are enough.
		int count = 0;
		for (byte other = 0; other < maxPlayers; other++) {
			if (other != index && players[index].team != players[other].team && other != ballIndex) {
				int dx = Math.abs(players[index].posX - players[other].posX);
				int dy = Math.abs(players[index].posY - players[other].posY);
				int distance;
				if ((distance = dx * dx + dy * dy) < rangeSquared) {
					count++;
				}
			}
		}
		if (count >= 2) {
			return true;
		}
		return false;
	}

	/**
	 * Moves one entity with tile and player collision.
	 */
	final void movePlayer(byte index) {
		// the box keeps the width in index and the height in distance
		Probe box = new Probe();
		// A trial move with both axes free fills the box. Afterwards position, velX, velY and
		// animFrame are restored, but height and velZ keep the trial's change.
		int startHeight = players[index].height;
		int startX = players[index].posX;
		int startY = players[index].posY;
		byte startVelX = players[index].velX;
		byte startVelY = players[index].velY;
		int startFrame = players[index].animFrame;
		players[index].freeX = 1;
		players[index].freeY = 1;
		applyMovement(players[index], (byte) 1, (byte) 1, index);
		byte movedVelX = players[index].velX;
		byte movedVelY = players[index].velY;
		box.index = players[index].boxWidth;
		box.distance = players[index].boxHeight;
		box.x = players[index].posX;
		box.y = players[index].posY;
		byte hit;
		if ((hit = checkTileCollision(box, index, 0)) != 0) {
			// A scrum was set up during the check, so the entity keeps the position setupScrum
			// gave it and nothing is restored.
			if (hit == scrumCode) {
				return;
			}
			players[index].freeX = 0;
			players[index].freeY = 0;
		}
		players[index].posX = startX;
		players[index].posY = startY;
		players[index].velX = startVelX;
		players[index].velY = startVelY;
		players[index].animFrame = startFrame;
		// A blocked axis stops that speed and, on the ground, pops the entity up with velZ = (2 +
		// |moved speed|) >> 2. Example: a speed of 6 gives 2.
		if (players[index].freeX == 0) {
			players[index].velX = 0;
			if (players[index].height == 0) {
				if (Math.abs(startVelX) > Math.abs(startVelY)) {
					players[index].velZ = (byte) (2 + Math.abs(movedVelX) >> 2);
				} else {
					players[index].velZ = (byte) (2 + Math.abs(movedVelY) >> 2);
				}
			}
		}
		if (players[index].freeY == 0) {
			players[index].velY = 0;
			if (players[index].height == 0) {
				if (Math.abs(startVelX) > Math.abs(startVelY)) {
					players[index].velZ = (byte) (2 + Math.abs(movedVelX) >> 2);
				} else {
					players[index].velZ = (byte) (2 + Math.abs(movedVelY) >> 2);
				}
			}
		}
		// Second, real move, accelerating only the free axes. Collision then uses the box from the
		// trial move.
		applyMovement(players[index], players[index].freeX, players[index].freeY, index);
		checkPlayerCollision(box, index);
		// A carried ball is pinned to its carrier after every move.
		if (players[index].kind == 15 && ballCarrier != maxPlayers) {
			players[index].posX = players[ballCarrier].posX;
			players[index].posY = players[ballCarrier].posY;
		}
		// Landing after being airborne spawns a short dust effect at the feet, for kinds up to 9.
		if (showEffects == 1 && startHeight > 0 && players[index].height == 0 && players[index].kind <= 9) {
			spawnEffect(2, players[index].posX - 2 + nextRandomValue() % 5, players[index].posY + 10, nextRandomValue() % 5 - 2, nextRandomValue() % 5 - 2, 0, 6, 0, 5, 3, 1);
		}
	}

	final void updateEffects(Graphics g) {
		// Effects only age and move. When lifeTicks reaches 0 the slot becomes free for
		// allocEffect again.
		for (byte i = 0; i < maxEffects; i++) {
			if (effects[i].lifeTicks != 0) {
				effects[i].lifeTicks--;
				applyMovement(effects[i], (byte) 1, (byte) 1, i);
				if (effects[i].animFrame >= effects[i].animFrames * effects[i].animDelay) {
					effects[i].animFrame = 0;
				}
			}
		}
	}

	/**
	 * Takes a free effect slot and initialises it.
	 *
	 * @return the slot, or maxEffects if none is free
	 */
	final int allocEffect(int x, int y, int facing, byte effectKind, byte accel) {
		// The first free slot wins. The defaults give a life of 5 to 9 frames and moving 1, so
		// applyMovement pushes the effect along its facing by (accel + 2) per frame.
		int slot;
		for (slot = 0; slot < maxEffects; slot++) {
			if (effects[slot].lifeTicks == 0) {
				effects[slot].lifeTicks = 5 + nextRandomValue() % 5;
				effects[slot].boxWidth = 8;
				effects[slot].boxHeight = 8;
				effects[slot].posX = x;
				effects[slot].posY = y;
				effects[slot].animFrame = 0;
				effects[slot].velX = 0;
				effects[slot].velY = 0;
				effects[slot].kind = effectKind;
				effects[slot].facing = (byte) facing;
				effects[slot].maxSpeed = effects[slot].accel = accel;
				effects[slot].moving = 1;
				effects[slot].friction = 0;
				effects[slot].accelY = 0;
				effects[slot].animFrames = 0;
				effects[slot].animDelay = 1;
				effects[slot].passTimer = 0;
				effects[slot].tackling = 0;
				return slot;
			}
		}
		return slot;
	}

	final int spawnEffect(int effectKind, int x, int y, int velX, int velY, int accelY, int life, int accel, int maxSpeed, int frames, int delay) {
		int slot;
		// Overrides allocEffect's defaults when a slot was found. For movePlayer's dust (kind 2,
		// accel 0, facing 0, frames 3, delay 1), velY drops by 2 each frame, limited by maxSpeed
		// 5, while frames 0 to 2 of hudImages[2] cycle.
		if ((slot = allocEffect(x, y, 0, (byte) effectKind, (byte) accel)) < maxEffects) {
			effects[slot].kind = (byte) effectKind;
			effects[slot].velX = (byte) velX;
			effects[slot].velY = (byte) velY;
			effects[slot].accelY = (byte) accelY;
			effects[slot].lifeTicks = life;
			effects[slot].accel = (byte) accel;
			effects[slot].maxSpeed = (byte) maxSpeed;
			effects[slot].animFrames = (byte) frames;
			effects[slot].animDelay = (byte) delay;
		}
		return slot;
	}

	final void updateAllPlayers(Graphics g) {
		// User input is applied before anyone moves.
		handlePlayerInput(g);
		for (byte i = 0; i < maxPlayers; i++) {
			// While a scrum pause runs, the selected player is skipped entirely.
			if ((i != selectedPlayer || pauseTicks <= 0) && players[i].lifeTicks > 0) {
				if (players[i].actionDelay > 0) {
					players[i].actionDelay--;
				}
				// passTimer 1 becomes 2 in the same loop pass and the ball leaves on the next
				// frame. A user press therefore releases one frame later. updateAi sets passTimer
				// after this increment, so an AI pass leaves two frames later.
				if (players[i].passTimer > 1) {
					releaseBall(i);
				}
				if (players[i].passTimer > 0) {
					players[i].passTimer++;
				}
				if (players[i].tackling > 0) {
					updateTackle(i);
				}
				// AI runs for every non-selected team player and for the referee; the ball and the
				// posts are only moved.
				if ((i != selectedPlayer && players[i].kind < 15 || players[i].kind == 19) && players[i].actionDelay == 0) {
					updateAi(i);
				}
				if (players[i].actionDelay == 0) {
					movePlayer(i);
				}
			}
		}
	}

	/**
	 * Sorts the players by depth and draws them with their shadows.
	 */
	final void drawPlayers(Graphics g) {
		// playerOrder is kept between frames, so the list is mostly in order and few swaps are
		// needed. Nothing before a pass's first swap moves, so the next pass starts one before
		// it. The depth key is posY - height, so a player in the air draws behind those
		// standing just below it.
		int swapped = 1;
		byte start = 0;
		while (swapped == 1) {
			swapped = 0;
			for (byte i = start; i < maxPlayers - 1; i++) {
				if (players[playerOrder[i]].posY - players[playerOrder[i]].height > players[playerOrder[i + 1]].posY - players[playerOrder[i + 1]].height) {
					byte tmp = playerOrder[i];
					playerOrder[i] = playerOrder[i + 1];
					playerOrder[i + 1] = tmp;
					if (swapped == 0 && i > 0) start = (byte) (i - 1);
					swapped = 1;
				}
			}
		}
		for (byte i = 0; i < maxPlayers; i++) {
			if (players[playerOrder[i]].lifeTicks > 0) {
				int worldX = players[playerOrder[i]].posX;
				int worldY = players[playerOrder[i]].posY;
				int screenX = worldToScreenX(worldX);
				int screenY = worldToScreenY(worldY);
				int left = screenX - (players[playerOrder[i]].boxWidth >> 1);
				int top = screenY - players[playerOrder[i]].boxHeight;
				// Skipped unless the box lies within 80 px of the screen.
				if (left > -80 && top > -80 && left < screenWidth + 80 && top < screenHeight + 80) {
					if (players[playerOrder[i]].kind == 19) {
						// Anchor 20 is TOP | LEFT and 36 is BOTTOM | LEFT.
						drawImage(g, hudImages[1][0], left - 3, top + 12, 20);
						drawImage(g, sprites[19][players[playerOrder[i]].animFrame / players[playerOrder[i]].animDelay], left, top - players[playerOrder[i]].height, 20);
					} else if (players[playerOrder[i]].kind > 15) {
						if (players[playerOrder[i]].kind == 18) {
							drawImage(g, sprites[players[playerOrder[i]].kind][0], left, top - players[playerOrder[i]].height, 36);
						} else if (players[playerOrder[i]].kind == 17) {
							drawImage(g, sprites[players[playerOrder[i]].kind][0], left, top - players[playerOrder[i]].height - 12, 36);
						} else {
							drawImage(g, sprites[players[playerOrder[i]].kind][0], left, top - players[playerOrder[i]].height, 36);
						}
					} else if (players[playerOrder[i]].kind == 15) {
						// A loose ball is drawn with its ground image below and the ball raised by
						// height. A carried ball, or one under a scrum pause, is not drawn here.
						if (ballCarrier == maxPlayers && pauseTicks == 0) {
							drawImage(g, sprites[15][4], left, top + 2, 20);
							drawImage(g, sprites[15][players[playerOrder[i]].animFrame / players[playerOrder[i]].animDelay], left, top - players[playerOrder[i]].height, 20);
						}
					} else if (players[playerOrder[i]].kind != homeTeam && players[playerOrder[i]].kind != awayTeam) {
						drawImage(g, sprites[players[playerOrder[i]].kind][players[playerOrder[i]].facing], left, top - players[playerOrder[i]].height, 20);
					} else {
						// A carrier facing up (row 0) gets the ball drawn first, behind the body;
						// facing down it is drawn afterwards, in front.
						if (playerOrder[i] == ballCarrier && players[playerOrder[i]].rowOffset == 0) {
							drawImage(g, sprites[15][0], left + 11, top + 3, 20);
						}
						// The selected player gets its own marker. Others get hudImages[1][0],
						// raised 8 px for a stunned player facing up.
						if (playerOrder[i] == selectedPlayer) {
							drawImage(g, hudImages[0][0], left + 1, top + 16, 20);
						} else if (players[playerOrder[i]].actionDelay > 0 && players[playerOrder[i]].rowOffset == 0) {
							drawImage(g, hudImages[1][0], left + 1, top + 8, 20);
						} else {
							drawImage(g, hudImages[1][0], left + 1, top + 16, 20);
						}
						// Sheet frames 0 and 1 show running up and 2 and 3 running down, with
						// animFrame / animDelay picking the step.
						int frame = players[playerOrder[i]].rowOffset * 2 + players[playerOrder[i]].animFrame / players[playerOrder[i]].animDelay;
						// Tackling or stunned players show frame 4 (up) or 5 (down). The exception
						// is a ball owner that has let go of the ball, unless that owner scored a
						// try.
						if ((players[playerOrder[i]].tackling > 0 || players[playerOrder[i]].actionDelay > 0)
								&& (playerOrder[i] != ballOwnerIndex || playerOrder[i] == ballOwnerIndex && ballOwnerIndex == ballCarrier || playerOrder[i] == ballOwnerIndex && tryResult == 1)) {
							if (players[playerOrder[i]].rowOffset == 0) {
								frame = 4;
							} else {
								frame = 5;
							}
						}
						// Scrum forwards show frame 6 facing up only every fifth frame, and frame
						// 7 facing down all the time.
						if (players[playerOrder[i]].inScrum == 1 && frameCount % 5 == 0 && players[playerOrder[i]].rowOffset == 0 || players[playerOrder[i]].inScrum == 1 && players[playerOrder[i]].rowOffset == 1) {
							if (players[playerOrder[i]].rowOffset == 0) {
								frame = 6;
							} else {
								frame = 7;
							}
						}
						// team sheets hold 18-pixel wide frames side by side
						g.setClip(left, top - players[playerOrder[i]].height, 18, 23);
						if (players[playerOrder[i]].team == homeTeam) {
							// Example: frame 3 draws the sheet 54 px to the left, so its fourth
							// frame falls inside the 18 by 23 clip.
							g.drawImage(homeTeamImage, left - frame * 18, top - players[playerOrder[i]].height, 20);
						} else {
							g.drawImage(awayTeamImage, left - frame * 18, top - players[playerOrder[i]].height, 20);
						}
						// The clip is restored to the full screen before anything else is drawn.
						g.setClip(0, 0, screenWidth, screenHeight);
						if (playerOrder[i] == ballCarrier && players[playerOrder[i]].rowOffset == 1) {
							drawImage(g, sprites[15][0], left + 5, top + 8, 20);
						}
					}
					// Draws trailLength / 2 copies of the first effect image, stacked 2 px apart.
					for (int t = 0; t < players[playerOrder[i]].trailLength / 2; t++) {
						drawImage(g, hudImages[2][0], left, top - players[playerOrder[i]].height + t * 2, 20);
					}
				}
			}
		}
	}

	final void drawEffects(Graphics graphics) {
		for (byte i = 0; i < maxEffects; i++) {
			if (effects[i].lifeTicks > 0) {
				int screenX = worldToScreenX(effects[i].posX);
				int screenY = worldToScreenY(effects[i].posY);
				int left = screenX - (effects[i].boxWidth >> 1);
				int top = screenY - effects[i].boxHeight;
				// Anchor 3 (HCENTER | VCENTER) centres each image on (left, top). The effect kind
				// selects the hudImages row.
				drawImage(graphics, hudImages[effects[i].kind][effects[i].animFrame / effects[i].animDelay], left, top, 3);
			}
		}
	}

	/**
	 * Handles the ball being caught and tackles between players.
	 *
	 * @return 2 when the player ran into an opponent, else 0
	 */
	final byte checkPlayerCollision(Probe box, byte index) {
		// Checks run on odd frames only.
		if (frameCount % 2 == 0) {
			return 0;
		}
		// The box is movePlayer's trial position. Its centre must lie inside the other entity's
		// rectangle, posX to posX + boxWidth by posY to posY + boxHeight.
		int centreX = box.x + (box.index >> 1);
		int centreY = box.y + (box.distance >> 1);
		// A falling or grounded ball can be caught. Other movers ignore the current carrier. Only
		// entities whose team value differs count, and for the ball (team 15) that means every
		// player.
		int looseBall = players[index].kind == 15 && players[index].velZ <= 0 ? 1 : 0;
		for (int other = 0; other < maxPlayers; other++) {
			if ((looseBall != 0 || other != ballCarrier) && other != index && players[other].lifeTicks > 0 && players[other].team != players[index].team && centreX < players[other].posX + players[other].boxWidth
					&& centreY < players[other].posY + players[other].boxHeight && centreY > players[other].posY && centreX > players[other].posX) {
				// Catch: there must be no scrum pause, the ball must be free, the catcher must not
				// be mid-pass, and the ball must be lower than the catcher's height + boxHeight.
				// The other team's tackle count restarts, and a home catcher becomes the
				// controlled player. The loop ends at the first player whose box holds the centre.
				if (looseBall != 0 && players[other].actionDelay == 0 && players[other].kind < 15) {
					if (pauseTicks == 0 && ballCarrier == maxPlayers && players[other].passTimer == 0 && players[ballIndex].height < players[other].height + players[other].boxHeight) {
						ballCarrier = other;
						ballOwnerIndex = ballCarrier;
						passTarget = maxPlayers;
						if (players[ballCarrier].team == homeTeam) {
							awayTackles = 0;
							selectedPlayer = (byte) ballCarrier;
						} else {
							homeTackles = 0;
						}
					}
					return 0;
				}
				if (players[other].kind < 15) {
					// Tackle: the mover is the carrier and runs into a tackling, unstunned
					// opponent outside a conversion. Both players are stunned for 15 frames, and
					// tackleFlag makes drawMessage call restartAfterTackle once the caption has
					// run.
					if (players[other].tackling > 0 && players[other].actionDelay == 0 && index == ballCarrier && conversionActive == 0) {
						players[other].tackling = 0;
						players[other].actionDelay = 15;
						players[index].actionDelay = 15;
						if (ballCarrier != maxPlayers) {
							statusTimer = 0;
							statusPhase = 0;
							statusText = "Tackle";
							tackleFlag = 1;
						}
					}
					// Returns 2 for any contact with an opposing player; movePlayer ignores the
					// result.
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Restarts play after a tackle; after six tackles the ball goes to the other team.
	 */
	final void restartAfterTackle() {
		// Each tackle resets the other team's count.
		if (players[ballCarrier].team == homeTeam) {
			homeTackles++;
			awayTackles = 0;
		} else {
			awayTackles++;
			homeTackles = 0;
		}
		int receiver;
		// A count reaching 6 hands the ball over. Example: the home team's sixth tackle makes
		// homeTackles 6, and the away team restarts at the mark. Otherwise the tackled team
		// restarts under a caption with no event pending, so play resumes after it.
		if (homeTackles <= 5 && awayTackles <= 5) {
			setupPlayTheBall(players[ballIndex].posX, players[ballIndex].posY, players[ballCarrier].team);
			statusText = "Restarting play";
			receiver = findNearestTeammate(players[ballCarrier].team, players[ballIndex].posX, players[ballIndex].posY);
		} else {
			if (players[ballCarrier].team == homeTeam) {
				setupPlayTheBall(players[ballIndex].posX, players[ballIndex].posY, awayTeam);
				receiver = findNearestTeammate(awayTeam, players[ballIndex].posX, players[ballIndex].posY);
			} else {
				setupPlayTheBall(players[ballIndex].posX, players[ballIndex].posY, homeTeam);
				receiver = findNearestTeammate(homeTeam, players[ballIndex].posX, players[ballIndex].posY);
			}
			statusText = "Handover";
			homeTackles = 0;
			awayTackles = 0;
		}
		// If nobody is close enough, ballCarrier keeps its previous value.
		if (receiver != maxPlayers) {
			ballCarrier = receiver;
			players[ballIndex].posX = players[ballCarrier].posX;
			players[ballIndex].posY = players[ballCarrier].posY;
		}
	}

	/**
	 * Returns the player of the team closest to (x, y), or maxPlayers.
	 */
	final int findNearestTeammate(int team, int x, int y) {
		// The score is dx squared plus 2 * |dy| and must be below 512. Someone standing on the
		// mark scores 0, and the lowest such slot wins because only a strictly smaller score
		// replaces the best. Each better home candidate also becomes selectedPlayer, and
		// nearestOpponent is reset to 0.
		byte best = maxPlayers;
		int bestDistance = 512;
		nearestOpponent = 0;
		for (byte i = 0; i < maxPlayers; i++) {
			if (players[i].lifeTicks > 0) {
				int distance = Math.abs(x - players[i].posX) * Math.abs(x - players[i].posX)
						+ (Math.abs(y - players[i].posY) + Math.abs(y - players[i].posY));
				if (players[i].team == team && distance < bestDistance) {
					if (team == homeTeam) {
						selectedPlayer = i;
					}
					best = i;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	/**
	 * Sets up a scrum when the ball went out; otherwise returns the tile at the box edge.
	 */
	final byte checkTileCollision(Probe box, byte index, int flags) {
		int tileX = 0;
		int tileY = 0;
		// Ball out: the scrum goes 9 tiles in from an end (y 144 or 624) when the ball is within
		// 11 tiles of that end. Otherwise it goes 13 tiles in from the touchline (x 208 or 560).
		if (players[index].kind == 15 && isBallOutOfPlay()) {
			if (players[index].posY < 11 * tileSize) {
				setupScrum(players[index].posX, 9 * tileSize);
			} else if (players[index].posY > pitchRows * tileSize - 11 * tileSize) {
				setupScrum(players[index].posX, pitchRows * tileSize - 9 * tileSize);
			} else if (players[index].posX < 11 * tileSize) {
				setupScrum(13 * tileSize, players[index].posY);
			} else if (players[index].posX > pitchCols * tileSize - 11 * tileSize) {
				setupScrum(pitchCols * tileSize - 13 * tileSize, players[index].posY);
			}
			// Tackle counts reset and the ball becomes free. scrumCode tells movePlayer to keep
			// the new positions.
			statusTimer = 0;
			statusPhase = 0;
			homeTackles = 0;
			awayTackles = 0;
			statusText = "Scrum";
			ballCarrier = maxPlayers;
			return scrumCode;
		}
		// Otherwise only a box edge at or past the pitch border yields a tile value. Inside the
		// pitch the result is 0, meaning free.
		if (box.x <= 0) {
			tileX = box.x;
		}
		if (box.y <= 0) {
			tileY = box.y;
		}
		if (box.y >= pitchRows * tileSize) {
			tileY = box.y;
		}
		if (box.x >= pitchCols * tileSize) {
			tileX = box.x;
		}
		if (tileX == 0 && tileY == 0) {
			return 0;
		}
		return tileGrid[tileX / tileSize][tileY / tileSize];
	}

	/**
	 * Draws the clock or the score box, the ball carrier's name, and ends a half when time is up.
	 */
	final void drawScoreboard(Graphics graphics) {
		// After a score or a kick-off, the two-line score box shows while scoreBoxTimer counts
		// down; after that the clock box is shown.
		if (scoreBoxTimer <= 0) {
			graphics.setColor(0);
			graphics.fillRect(2, 2, 43, GameCanvas.fontHeight + 8);
			graphics.setColor(16700444);
			graphics.drawRect(2, 2, 43, GameCanvas.fontHeight + 8);
			graphics.setColor(0);
			graphics.fillRect(4, 4, 39, GameCanvas.fontHeight + 4);
			// GameCanvas.font becomes a small bold system font here, which also changes what the
			// other stringWidth calls measure.
			GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			graphics.setFont(GameCanvas.font);
			graphics.setColor(16777215);
			// 600 ticks per minute and 10 per second: 1234 ticks reads 2:03.
			int minutes = clockTicks / 600;
			int seconds;
			String clock;
			if ((seconds = (clockTicks - minutes * 600) / 10) < 10) {
				clock = "" + minutes + ":0" + seconds;
			} else {
				clock = "" + minutes + ":" + seconds;
			}
			app.drawText(graphics, clock, 6, 6, 20, 1, 0, 16777215);
		} else {
			scoreBoxTimer--;
			GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			graphics.setFont(GameCanvas.font);
			graphics.setColor(0);
			graphics.fillRect(2, 2, 65, GameCanvas.fontHeight * 2 + 14);
			graphics.setColor(16700444);
			graphics.drawRect(2, 2, 65, GameCanvas.fontHeight * 2 + 14);
			graphics.setColor(0);
			graphics.fillRect(4, 4, 38, GameCanvas.fontHeight + 4);
			graphics.setColor(0);
			graphics.fillRect(44, 4, 21, GameCanvas.fontHeight + 4);
			app.drawText(graphics, teamName(homeTeam, true), 6, 6, 20, 1, 0, 16777215);
			app.drawText(graphics, "" + homeScore, 46, 6, 20, 1, 0, 16777215);
			graphics.setColor(0);
			graphics.fillRect(4, 2 + GameCanvas.fontHeight + 8, 38, GameCanvas.fontHeight + 4);
			graphics.setColor(0);
			graphics.fillRect(44, 2 + GameCanvas.fontHeight + 8, 21, GameCanvas.fontHeight + 4);
			app.drawText(graphics, teamName(awayTeam, true), 6, 2 + GameCanvas.fontHeight + 10, 20, 1, 0, 16777215);
			app.drawText(graphics, "" + awayScore, 46, 2 + GameCanvas.fontHeight + 10, 20, 1, 0, 16777215);
		}
		if (ballCarrier != maxPlayers) {
			graphics.setColor(0);
			graphics.fillRect(2, screenHeight - 2 - GameCanvas.fontHeight - 8, screenWidth - 4, GameCanvas.fontHeight + 8);
			graphics.setColor(16700444);
			graphics.drawRect(2, screenHeight - 2 - GameCanvas.fontHeight - 8, screenWidth - 4, GameCanvas.fontHeight + 8);
			graphics.setColor(0);
			graphics.fillRect(4, screenHeight - 2 - GameCanvas.fontHeight - 6, screenWidth - 4 - 4, GameCanvas.fontHeight + 4);
			graphics.setColor(98888);
			graphics.drawRect(4, screenHeight - 2 - GameCanvas.fontHeight - 6, screenWidth - 4 - 4, GameCanvas.fontHeight + 4);
			// The carrier's label uses its kind (the team index) and slot % 12. For example, slot
			// 16 shows positionLabels[team][4], the label numbered 5.
			app.drawText(graphics, positionLabels[players[ballCarrier].kind][ballCarrier % 12], 6, screenHeight - 2 - GameCanvas.fontHeight - 4, 20, 1, 0, 16777215);
		}
		// A half lasts until clockTicks passes 21000, which takes 876 frames. It ends at once
		// unless it is the second half (halvesPlayed 1) with level scores. In that case caption
		// texts[56] is shown once and play continues until the scores differ.
		if (clockTicks > 21000 && conversionActive == 0) {
			if (halvesPlayed == 1 && homeScore != awayScore || halvesPlayed != 1) {
				clockTicks = 0;
				// direction flips for the next half, halvesPlayed counts the finished half, and
				// the score screen (7) follows.
				switch (halvesPlayed) {
					case 0:
						direction = -1;
						break;
					case 1:
						direction = 1;
						break;
					case 2:
						direction = -1;
						break;
					case 3:
						direction = 1;
						break;
					default:
						break;
				}
				goalPending = 0;
				sound.playSound(0);
				halvesPlayed++;
				clockExpired = 0;
				statusTimer = 0;
				setScreenMode(7);
				return;
			}
			if (clockExpired == 0) {
				clockExpired = 1;
				statusTimer = 0;
				statusPhase = 0;
				statusText = texts[56];
			}
		}
	}

	/**
	 * Builds the player labels of every team from the text pool.
	 */
	final void buildPositionLabels() {
		positionLabels = new String[15][13];
		// Texts 60 to 254 hold 13 names per team, in team order. Example: team 2, position 4 uses
		// texts[60 + 26 + 4] = texts[90], shown as "5 " followed by that name.
		int textIndex = 60;
		for (int team = 0; team < 15; team++) {
			for (int position = 0; position < 13; position++) {
				positionLabels[team][position] = "" + (position + 1) + " " + texts[textIndex];
				textIndex++;
			}
		}
	}

	final String teamName(int team, boolean abbreviated) {
		// Full names are texts[255 + team] and short names texts[270 + team]. An index outside 0
		// to 14 gives a placeholder.
		switch (team) {
			case 0:
				if (abbreviated) {
					return texts[270];
				}
				return texts[255];
			case 1:
				if (abbreviated) {
					return texts[271];
				}
				return texts[256];
			case 2:
				if (abbreviated) {
					return texts[272];
				}
				return texts[257];
			case 3:
				if (abbreviated) {
					return texts[273];
				}
				return texts[258];
			case 4:
				if (abbreviated) {
					return texts[274];
				}
				return texts[259];
			case 5:
				if (abbreviated) {
					return texts[275];
				}
				return texts[260];
			case 6:
				if (abbreviated) {
					return texts[276];
				}
				return texts[261];
			case 7:
				if (abbreviated) {
					return texts[277];
				}
				return texts[262];
			case 8:
				if (abbreviated) {
					return texts[278];
				}
				return texts[263];
			case 9:
				if (abbreviated) {
					return texts[279];
				}
				return texts[264];
			case 10:
				if (abbreviated) {
					return texts[280];
				}
				return texts[265];
			case 11:
				if (abbreviated) {
					return texts[281];
				}
				return texts[266];
			case 12:
				if (abbreviated) {
					return texts[282];
				}
				return texts[267];
			case 13:
				if (abbreviated) {
					return texts[283];
				}
				return texts[268];
			case 14:
				if (abbreviated) {
					return texts[284];
				}
				return texts[269];
			default:
				return "XXXXXXXXX";
		}
	}

	/**
	 * High score table.
	 */
	final void drawHighScores(Graphics graphics) {
		currentText = texts[1];
		textWidth = GameCanvas.font.stringWidth(currentText);
		// Each entry shows the team logo from sprites[team][13], with its points and round to the
		// right. The third entry is drawn only if it fits above the bottom edge.
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 4, 24, 1, 0, 16777215);
		if (firstTeamIndex != -1) {
			graphics.drawImage(sprites[firstTeamIndex][13], 20, centerY - GameCanvas.fontHeight * 2, 17);
			currentText = firstTeamPoints + texts[58];
			app.drawText(graphics, currentText, screenWidth - 20, centerY - GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
			currentText = firstTeamRounds + texts[59];
			app.drawText(graphics, currentText, screenWidth - 20, centerY - GameCanvas.fontHeight * 1, 24, 1, 0, 16777215);
		}
		if (secondTeamIndex != -1) {
			graphics.drawImage(sprites[secondTeamIndex][13], 20, centerY + GameCanvas.fontHeight * 1, 17);
			currentText = secondTeamPoints + texts[58];
			app.drawText(graphics, currentText, screenWidth - 20, centerY + GameCanvas.fontHeight * 1, 24, 1, 0, 16777215);
			currentText = secondTeamRounds + texts[59];
			app.drawText(graphics, currentText, screenWidth - 20, centerY + GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
		}
		if (centerY + GameCanvas.fontHeight * 6 < screenHeight && thirdTeamIndex != -1) {
			graphics.drawImage(sprites[thirdTeamIndex][13], 20, centerY + GameCanvas.fontHeight * 4, 17);
			currentText = thirdTeamPoints + texts[58];
			app.drawText(graphics, currentText, screenWidth - 20, centerY + GameCanvas.fontHeight * 4, 24, 1, 0, 16777215);
			currentText = thirdTeamRounds + texts[59];
			app.drawText(graphics, currentText, screenWidth - 20, centerY + GameCanvas.fontHeight * 5, 24, 1, 0, 16777215);
		}
	}

	final void drawControlsHelp(Graphics graphics) {
		currentText = texts[2];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
		// Texts 3 to 10 are drawn in pairs, left-aligned (anchor 20) and right-aligned (anchor
		// 24), on four rows.
		app.drawText(graphics, texts[3], 6, centerY - GameCanvas.fontHeight * 1, 20, 1, 0, 16777215);
		app.drawText(graphics, texts[4], screenWidth - 6, centerY - GameCanvas.fontHeight * 1, 24, 1, 0, 16777215);
		app.drawText(graphics, texts[5], 6, centerY, 20, 1, 0, 16777215);
		app.drawText(graphics, texts[6], screenWidth - 6, centerY, 24, 1, 0, 16777215);
		app.drawText(graphics, texts[7], 6, centerY + GameCanvas.fontHeight * 1, 20, 1, 0, 16777215);
		app.drawText(graphics, texts[8], screenWidth - 6, centerY + GameCanvas.fontHeight * 1, 24, 1, 0, 16777215);
		app.drawText(graphics, texts[9], 6, centerY + GameCanvas.fontHeight * 2, 20, 1, 0, 16777215);
		app.drawText(graphics, texts[10], screenWidth - 6, centerY + GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
	}

	/**
	 * Options screen: difficulty, sound, effects, pitch textures and back.
	 */
	final void drawOptions(Graphics graphics) {
		String levelName;
		if (aiLevel == 1) {
			levelName = texts[11];
		} else if (aiLevel == 2) {
			levelName = texts[12];
		} else {
			levelName = texts[13];
		}
		currentText = texts[14] + levelName;
		// Entries 1 to 5 sit one font height apart, and the highlighted one drops by 1 px. Options
		// opened from the in-game menu (menuMode 1) draw the difficulty entry in grey, and
		// navigateMenu skips it.
		if (menuMode != 1) {
			if (menuCursor == 1) {
				app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 2 + 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
			} else {
				app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 2 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
			}
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 2 + GameCanvas.fontHeight / 2, 20, 1, 0, 14540253);
		}
		String soundState;
		if (soundOn == 1) {
			soundState = texts[15];
		} else {
			soundState = texts[16];
		}
		currentText = texts[17] + soundState;
		if (menuCursor == 2) {
			app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 1 + 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		}
		String effectsState;
		if (showEffects == 1) {
			effectsState = texts[15];
		} else {
			effectsState = texts[16];
		}
		currentText = texts[18] + effectsState;
		if (menuCursor == 3) {
			app.drawText(graphics, currentText, centerX - 30, centerY + 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		}
		String texturesState;
		if (pitchTextures == 1) {
			texturesState = texts[15];
		} else {
			texturesState = texts[16];
		}
		currentText = texts[19] + texturesState;
		if (menuCursor == 4) {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 1 + 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		}
		currentText = texts[20];
		if (menuCursor == 5) {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 2 + 1 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 2 + GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
		}
		// The cursor is the animated ball, alternating frames every two paints and placed at
		// menuCursor's row.
		graphics.drawImage(sprites[15][frameCount / 2 % 2], centerX - 38, centerY - GameCanvas.fontHeight * 3 + menuCursor * GameCanvas.fontHeight + GameCanvas.fontHeight, 3);
	}

	/**
	 * Main menu with six entries; the second is greyed out without a saved round.
	 */
	final void drawMainMenu(Graphics graphics) {
		currentText = texts[21];
		if (menuCursor == 1) {
			app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 2 + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 2, 20, 1, 0, 16777215);
		}
		// Entry 2 shows texts[22] with round currentRound + 1 and is drawn grey while currentRound
		// is 0, matching navigateMenu's skip.
		if (currentRound > 0) {
			currentText = texts[22] + (currentRound + 1);
			graphics.setColor(16700444);
			if (menuCursor == 2) {
				app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 1 + 1, 20, 1, 0, 16777215);
			} else {
				app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 1, 20, 1, 0, 16777215);
			}
		} else {
			currentText = texts[22] + (currentRound + 1);
			app.drawText(graphics, currentText, centerX - 30, centerY - GameCanvas.fontHeight * 1, 20, 1, 0, 12303291);
		}
		currentText = texts[23];
		if (menuCursor == 3) {
			app.drawText(graphics, currentText, centerX - 30, centerY + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY, 20, 1, 0, 16777215);
		}
		currentText = texts[24];
		if (menuCursor == 4) {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 1 + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 1, 20, 1, 0, 16777215);
		}
		currentText = texts[25];
		if (menuCursor == 5) {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 2 + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 2, 20, 1, 0, 16777215);
		}
		currentText = texts[26];
		if (menuCursor == 6) {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 3 + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 30, centerY + GameCanvas.fontHeight * 3, 20, 1, 0, 16777215);
		}
		graphics.drawImage(sprites[15][frameCount / 2 % 2], centerX - 38, centerY - GameCanvas.fontHeight * 3 + menuCursor * GameCanvas.fontHeight + GameCanvas.fontHeight / 2, 3);
	}

	/**
	 * Team selection with the player list of the highlighted team.
	 */
	final void drawTeamSelect(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(2, 3, screenWidth - 4, 40);
		graphics.setColor(16700444);
		graphics.drawRect(2, 3, screenWidth - 4, 40);
		currentText = teamName(homeTeam, false);
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, 50, 3 + (40 - GameCanvas.fontHeight) / 2, 20, 1, 0, 16777215);
		// Lists up to 8 rows of the highlighted team's labels, starting at row subCursor - 1 and
		// stopping above the prompt or after row 12.
		int row = subCursor - 1;
		int slot = 0;
		for (; slot < 8 && 52 + (GameCanvas.fontHeight + 4) * slot < screenHeight - 3 - GameCanvas.fontHeight * 2 && row < 13; row++, slot++) {
			graphics.setColor(0);
			graphics.fillRect(2, 52 + (GameCanvas.fontHeight + 4) * slot, screenWidth - 4, GameCanvas.fontHeight + 2);
			graphics.setColor(16700444);
			graphics.drawRect(2, 52 + (GameCanvas.fontHeight + 4) * slot, screenWidth - 4, GameCanvas.fontHeight + 2);
			currentText = positionLabels[homeTeam][row];
			app.drawText(graphics, currentText, 4, 52 + (GameCanvas.fontHeight + 4) * slot + 2, 20, 1, 0, 16777215);
		}
		currentText = texts[27];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX - textWidth / 2, screenHeight - 2 - GameCanvas.fontHeight * 1, 20, 1, 0, 16777215);
		graphics.drawImage(arrowLeft, centerX - 48, screenHeight - 2 - GameCanvas.fontHeight / 2, 3);
		graphics.drawImage(arrowRight, centerX + 48, screenHeight - 2 - GameCanvas.fontHeight / 2, 3);
		graphics.drawImage(sprites[homeTeam][13], 25, 23, 3);
	}

	/**
	 * Home versus away screen shown before a match.
	 */
	final void drawMatchIntro(Graphics graphics) {
		// The home box sits in the upper half with its name right-aligned and logo on the left.
		// The away box, one half-screen lower, is mirrored.
		int homeBoxY = (screenHeight / 2 - 46) / 2 + GameCanvas.fontHeight;
		graphics.setColor(0);
		graphics.fillRect(3, homeBoxY, screenWidth - 6, 46);
		graphics.setColor(16700444);
		graphics.drawRect(3, homeBoxY, screenWidth - 6, 46);
		currentText = teamName(homeTeam, false);
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, screenWidth - 11, homeBoxY + (46 - GameCanvas.fontHeight) / 2, 24, 1, 0, 16777215);
		graphics.drawImage(sprites[homeTeam][13], 11, homeBoxY + 23, 6);
		int awayBoxY = homeBoxY + (centerY - GameCanvas.fontHeight);
		graphics.setColor(0);
		graphics.fillRect(3, awayBoxY, screenWidth - 6, 46);
		graphics.setColor(16700444);
		graphics.drawRect(3, awayBoxY, screenWidth - 6, 46);
		currentText = teamName(awayTeam, false);
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, 11, awayBoxY + (46 - GameCanvas.fontHeight) / 2, 20, 1, 0, 16777215);
		graphics.drawImage(sprites[awayTeam][13], screenWidth - 11, awayBoxY + 23, 10);
		currentText = texts[28];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY, 24, 1, 0, 16777215);
		// The top line shows the rounds left (10 - roundsPlayed), replaced by texts[30..33] for
		// rounds 10 to 13.
		currentText = "" + (10 - roundsPlayed) + texts[29];
		if (roundsPlayed == 10) {
			currentText = texts[30];
		} else if (roundsPlayed == 11) {
			currentText = texts[31];
		} else if (roundsPlayed == 12) {
			currentText = texts[32];
		} else if (roundsPlayed == 13) {
			currentText = texts[33];
		}
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX - textWidth / 2, GameCanvas.fontHeight / 2, 20, 1, 0, 16777215);
	}

	/**
	 * Half-time / full-time score screen; the leading team is drawn on top.
	 */
	final void drawScoreScreen(Graphics graphics) {
		// gap splits the 46-pixel box into a name row and a score row.
		int gap = (46 - GameCanvas.fontHeight * 2) / 3;
		int upperY;
		int lowerY = (upperY = (screenHeight / 2 - 46) / 2 + GameCanvas.fontHeight) + (centerY - GameCanvas.fontHeight);
		int homeY;
		// The leader goes on top; a draw keeps home on top.
		if (homeScore < awayScore) {
			homeY = lowerY;
		} else {
			homeY = upperY;
		}
		graphics.setColor(0);
		graphics.fillRect(3, homeY, screenWidth - 6, 46);
		graphics.setColor(16700444);
		graphics.drawRect(3, homeY, screenWidth - 6, 46);
		currentText = teamName(homeTeam, false);
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, screenWidth - 11, homeY + gap, 24, 1, 0, 16777215);
		currentText = "     " + homeScore;
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, screenWidth - 11, homeY + gap * 2 + GameCanvas.fontHeight, 24, 1, 0, 16777215);
		graphics.drawImage(sprites[homeTeam][13], 11, homeY + 23, 6);
		int awayY;
		if (homeScore < awayScore) {
			awayY = upperY;
		} else {
			awayY = lowerY;
		}
		graphics.setColor(0);
		graphics.fillRect(3, awayY, screenWidth - 6, 46);
		graphics.setColor(16700444);
		graphics.drawRect(3, awayY, screenWidth - 6, 46);
		currentText = teamName(awayTeam, false);
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, screenWidth - 11, awayY + gap, 24, 1, 0, 16777215);
		currentText = "     " + awayScore;
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, screenWidth - 11, awayY + gap * 2 + GameCanvas.fontHeight, 24, 1, 0, 16777215);
		graphics.drawImage(sprites[awayTeam][13], 11, awayY + 23, 6);
		// Before halvesPlayed reaches 2, texts 28 and 36 are shown. Afterwards it shows texts 34
		// for a decided match or 35 for a draw, plus text 37.
		if (halvesPlayed < 2) {
			currentText = texts[28];
		} else if (homeScore != awayScore) {
			currentText = texts[34];
		} else {
			currentText = texts[35];
		}
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY, 24, 1, 0, 16777215);
		if (halvesPlayed < 2) {
			currentText = texts[36];
		} else {
			currentText = texts[37];
		}
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, GameCanvas.fontHeight / 2, 24, 1, 0, 16777215);
	}

	/**
	 * In-game menu with three entries.
	 */
	final void drawInGameMenu(Graphics graphics) {
		currentText = texts[38];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 2 + GameCanvas.fontHeight / 2, 24, 1, 0, 16777215);
		currentText = texts[39];
		textWidth = GameCanvas.font.stringWidth(currentText);
		if (menuCursor == 1) {
			app.drawText(graphics, currentText, centerX - 20, centerY + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 20, centerY, 20, 1, 0, 16777215);
		}
		currentText = texts[40];
		textWidth = GameCanvas.font.stringWidth(currentText);
		if (menuCursor == 2) {
			app.drawText(graphics, currentText, centerX - 20, centerY + GameCanvas.fontHeight * 1 + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 20, centerY + GameCanvas.fontHeight * 1, 20, 1, 0, 16777215);
		}
		currentText = texts[41];
		textWidth = GameCanvas.font.stringWidth(currentText);
		if (menuCursor == 3) {
			app.drawText(graphics, currentText, centerX - 20, centerY + GameCanvas.fontHeight * 2 + 1, 20, 1, 0, 16777215);
		} else {
			app.drawText(graphics, currentText, centerX - 20, centerY + GameCanvas.fontHeight * 2, 20, 1, 0, 16777215);
		}
		// Ball cursor for the three entries, which sit one font height apart from centerY.
		graphics.drawImage(sprites[15][frameCount / 2 % 2], centerX - 28, centerY - GameCanvas.fontHeight + menuCursor * GameCanvas.fontHeight + GameCanvas.fontHeight / 2, 3);
	}

	/**
	 * End-of-season screen: completed or lost.
	 */
	final void drawSeasonEnd(Graphics graphics) {
		// roundsPlayed above 13 means all 14 rounds were won: texts 42 to 44 are shown and
		// currentRound is cleared. Otherwise texts 45 to 47 are shown.
		if (roundsPlayed > 13) {
			currentRound = 0;
			currentText = texts[42];
			textWidth = GameCanvas.font.stringWidth(currentText);
			app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
			currentText = texts[43];
			textWidth = GameCanvas.font.stringWidth(currentText);
			app.drawText(graphics, currentText, centerX + textWidth / 2, centerY, 24, 1, 0, 16777215);
			currentText = texts[44];
			textWidth = GameCanvas.font.stringWidth(currentText);
			app.drawText(graphics, currentText, centerX + textWidth / 2, centerY + GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
			return;
		}
		currentText = texts[45];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
		currentText = texts[46];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY, 24, 1, 0, 16777215);
		currentText = texts[47];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY + GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
	}

	final void drawLegalLogo(Graphics graphics) {
		if (titleImage != null) {
			graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
		}
	}

	final void drawCredits(Graphics graphics) {
		currentText = texts[48];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 4, 24, 1, 0, 16777215);
		currentText = texts[49];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 3, 24, 1, 0, 16777215);
		currentText = texts[50];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
		currentText = texts[51];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY - GameCanvas.fontHeight * 0, 24, 1, 0, 16777215);
		currentText = texts[52];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY + GameCanvas.fontHeight * 1, 24, 1, 0, 16777215);
		currentText = texts[53];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY + GameCanvas.fontHeight * 2, 24, 1, 0, 16777215);
		currentText = texts[54];
		textWidth = GameCanvas.font.stringWidth(currentText);
		app.drawText(graphics, currentText, centerX + textWidth / 2, centerY + GameCanvas.fontHeight * 3, 24, 1, 0, 16777215);
	}

	protected final void saveSettings() {
		// Writes records 5 to 11 in the order loadSettings reads them, with each value written by
		// beginWrite followed by writeValue.
		settingsStore.beginWrite(5);
		settingsStore.writeValue(soundOn, 0);
		settingsStore.beginWrite(6);
		settingsStore.writeValue(homeTeam, 0);
		settingsStore.beginWrite(7);
		settingsStore.writeValue(aiLevel, 0);
		settingsStore.beginWrite(8);
		settingsStore.writeValue(roundsPlayed, 0);
		settingsStore.beginWrite(9);
		settingsStore.writeValue(showEffects, 0);
		settingsStore.beginWrite(10);
		settingsStore.writeValue(pitchTextures, 0);
		settingsStore.beginWrite(11);
		settingsStore.writeValue(seasonPoints, 0);
	}

	/**
	 * High scores use records 12..20, three per entry: team, points, round.
	 */
	protected final void loadHighScores() {
		settingsStore.beginRead(12);
		firstTeamIndex = settingsStore.readValue();
		settingsStore.beginRead(13);
		firstTeamPoints = settingsStore.readValue();
		settingsStore.beginRead(14);
		firstTeamRounds = settingsStore.readValue();
		settingsStore.beginRead(15);
		secondTeamIndex = settingsStore.readValue();
		settingsStore.beginRead(16);
		secondTeamPoints = settingsStore.readValue();
		settingsStore.beginRead(17);
		secondTeamRounds = settingsStore.readValue();
		settingsStore.beginRead(18);
		thirdTeamIndex = settingsStore.readValue();
		settingsStore.beginRead(19);
		thirdTeamPoints = settingsStore.readValue();
		settingsStore.beginRead(20);
		thirdTeamRounds = settingsStore.readValue();
	}

	/**
	 * Inserts the season points into the three-entry high score table.
	 */
	protected final void saveHighScore() {
		// The table is shifted using the in-memory fields. These must have been read by
		// loadHighScores beforehand, which the constructor does and updateMenus repeats after each
		// save.
		settingsStore.beginRead(13);
		int firstPoints;
		// Compares with the stored points. A season score at or below a non-zero first entry goes
		// on to the second, then the third. Example: with a table of 50, 30, 20 and 35 points, 50
		// >= 35 but 30 < 35, so the old second moves to third and 35 takes second.
		if ((firstPoints = settingsStore.readValue()) >= seasonPoints && firstPoints != 0) {
			settingsStore.beginRead(16);
			int secondPoints;
			if ((secondPoints = settingsStore.readValue()) >= seasonPoints && secondPoints != 0) {
				settingsStore.beginRead(19);
				int thirdPoints;
				// Only the third entry is replaced here, and only when the season beats it or it
				// is empty (0).
				if ((thirdPoints = settingsStore.readValue()) < seasonPoints || thirdPoints == 0) {
					settingsStore.beginWrite(18);
					settingsStore.writeValue(homeTeam, 0);
					settingsStore.beginWrite(19);
					settingsStore.writeValue(seasonPoints, 0);
					settingsStore.beginWrite(20);
					settingsStore.writeValue(roundsPlayed, 0);
				}
				return;
			}
			settingsStore.beginWrite(18);
			settingsStore.writeValue(secondTeamIndex, 0);
			settingsStore.beginWrite(19);
			settingsStore.writeValue(secondTeamPoints, 0);
			settingsStore.beginWrite(20);
			settingsStore.writeValue(secondTeamRounds, 0);
			settingsStore.beginWrite(15);
			settingsStore.writeValue(homeTeam, 0);
			settingsStore.beginWrite(16);
			settingsStore.writeValue(seasonPoints, 0);
			settingsStore.beginWrite(17);
			settingsStore.writeValue(roundsPlayed, 0);
			return;
		}
		// New best: the first and second entries shift down one place and the old third is
		// dropped.
		settingsStore.beginWrite(15);
		settingsStore.writeValue(firstTeamIndex, 0);
		settingsStore.beginWrite(16);
		settingsStore.writeValue(firstTeamPoints, 0);
		settingsStore.beginWrite(17);
		settingsStore.writeValue(firstTeamRounds, 0);
		settingsStore.beginWrite(18);
		settingsStore.writeValue(secondTeamIndex, 0);
		settingsStore.beginWrite(19);
		settingsStore.writeValue(secondTeamPoints, 0);
		settingsStore.beginWrite(20);
		settingsStore.writeValue(secondTeamRounds, 0);
		settingsStore.beginWrite(12);
		settingsStore.writeValue(homeTeam, 0);
		settingsStore.beginWrite(13);
		settingsStore.writeValue(seasonPoints, 0);
		settingsStore.beginWrite(14);
		settingsStore.writeValue(roundsPlayed, 0);
	}

	protected final void loadSettings() {
		settingsStore.beginRead(5);
		soundOn = settingsStore.readValue();
		settingsStore.beginRead(6);
		homeTeam = (byte) settingsStore.readValue();
		settingsStore.beginRead(7);
		aiLevel = settingsStore.readValue();
		settingsStore.beginRead(8);
		roundsPlayed = settingsStore.readValue();
		settingsStore.beginRead(9);
		showEffects = settingsStore.readValue();
		settingsStore.beginRead(10);
		pitchTextures = settingsStore.readValue();
		settingsStore.beginRead(11);
		seasonPoints = settingsStore.readValue();
		// The opponent follows from home team and round: home 3 in round 2 meets team 6.
		awayTeam = (byte) ((homeTeam + 1 + roundsPlayed) % 15);
	}

	/**
	 * Draws the rising caption and, once it has finished, continues play.
	 */
	final void drawMessage(Graphics g) {
		int stringWidth = GameCanvas.font.stringWidth(statusText);
		app.drawText(g, statusText, centerX + stringWidth / 2, centerY - statusTimer, 24, 1, 0, 16777215);
		// statusTimer rises by 2 a frame, so the caption climbs for 12 frames. Nothing is
		// continued while the score box is still up (scoreBoxTimer counts down 15 frames).
		if (statusTimer > 23 && scoreBoxTimer <= 0) {
			// One pending event is handled per finished caption, in the order tackle, conversion
			// result, try, touch in goal. Each starts a new caption, so play resumes (statusPhase
			// 1) only after a caption with no event pending.
			if (tackleFlag == 1) {
				restartAfterTackle();
				tackleFlag = 0;
				statusTimer = 0;
				statusPhase = 0;
				return;
			}
			if (goalPending == 1) {
				// After a conversion, hit or missed, the kicker's team kicks off.
				setupKickoff(players[ballOwnerIndex].team);
				goalPending = 0;
				statusText = "Kick Off";
				statusTimer = 0;
				statusPhase = 0;
				homeTackles = 0;
				awayTackles = 0;
				return;
			}
			if (tryResult == 1) {
				// The conversion is taken from where the scorer stands, which releaseBall left
				// past the try line.
				setupConversion(players[ballOwnerIndex].posX, players[ballOwnerIndex].posY, players[ballOwnerIndex].team);
				tryResult = 0;
				statusPhase = 0;
				statusTimer = 0;
				statusText = "Converting a Try..";
				conversionActive = 1;
				homeTackles = 0;
				awayTackles = 0;
				return;
			}
			if (tryResult == 2) {
				// After a touch in goal, the team that carried the ball over kicks off.
				setupKickoff(players[ballOwnerIndex].team);
				tryResult = 0;
				statusPhase = 0;
				statusTimer = 0;
				statusText = "Kick ";
				homeTackles = 0;
				awayTackles = 0;
				return;
			}
			statusPhase = 1;
			statusTimer = 0;
		}
	}

	/**
	 * Enters play when the play screen is active and opens the in-game menu when the canvas is hidden.
	 */
	public final void syncScreenState() {
		// Entering play is left to this method so that setting screenMode to MODE_PLAY is enough
		// to resume.
		if (screenState != ww_Main.STATE_PLAYING && screenMode == ww_Main.MODE_PLAY) {
			screenState = ww_Main.STATE_PLAYING;
		}
		if (screenState == ww_Main.STATE_PLAYING && !GameCanvas.display.isShown()) {
			setScreenMode(1);
			menuCursor = 1;
		}
	}

	/**
	 * Moves the menu cursor.
	 *
	 * @return true when an entry was confirmed
	 */
	public final boolean navigateMenu(int optionCount) {
		// Key 5, star, back or fire confirms and leaves the cursors alone; the caller then acts on
		// menuCursor.
		if (!key5Pressed && !starPressed && !backRequested && !firePressed) {
			// On team select (screen 5), up and down scroll the player list (subCursor 1 to 12),
			// while left and right change the team.
			if (upPressed && screenMode == 5) {
				subCursor--;
				if (subCursor < 1) {
					subCursor = 1;
				}
			} else if (downPressed && screenMode == 5) {
				subCursor++;
				if (subCursor > 12) {
					subCursor = 12;
				}
			}
			if (screenMode != 5 && upPressed || screenMode == 5 && leftPressed) {
				this.menuCursor--;
				// Options opened in game (menuMode 1) skip entry 1, and the main menu skips entry
				// 2 while currentRound is 0. Example: down from 1 on the main menu with no saved
				// round lands on 3.
				if (this.menuCursor == 1 && screenMode == 10 && menuMode == 1) {
					this.menuCursor--;
				}
				if (this.menuCursor == 2 && screenMode == 3 && currentRound <= 0) {
					this.menuCursor--;
				}
				// Wrap-around: up past 1 goes to optionCount, so in-game options go from 2 via the
				// skipped 1 to 5. Down past the end goes to 1, or to 2 for in-game options.
				if (this.menuCursor < 1) {
					this.menuCursor = optionCount;
				}
				subCursor = 1;
			} else if (screenMode != 5 && downPressed || screenMode == 5 && rightPressed) {
				this.menuCursor++;
				if (this.menuCursor == 1 && screenMode == 10 && menuMode == 1) {
					this.menuCursor++;
				}
				if (this.menuCursor == 2 && screenMode == 3 && currentRound <= 0) {
					this.menuCursor++;
				}
				if (this.menuCursor > optionCount) {
					if (screenMode == 10) {
						if (menuMode == 1) {
							this.menuCursor = 2;
						} else {
							this.menuCursor = 1;
						}
					} else {
						this.menuCursor = 1;
					}
				}
				subCursor = 1;
			}
			return false;
		}
		return true;
	}

	/**
	 * Handles menu selections and screen timers.
	 */
	protected final void updateMenus() {
		if (screenState == ww_Main.STATE_PLAYING) {
			// During play only the back request matters; it opens the in-game menu.
			if (backRequested) {
				setScreenMode(1);
				menuCursor = 1;
				return;
			}
		} else {
			switch (screenMode) {
				case 0:
					// Screen 0 waits until statusTimer passes 20, loads the second title image and
					// the background, then opens the pak archive and loads all its images before
					// the main menu appears.
					if (statusTimer > 20) {
						System.gc();
						try {
							titleImage = Image.createImage("/titlechar2.png");
							backgroundImage = Image.createImage("/titlechar3.png");
						} catch (Exception e) {
							backgroundImage = null;
						}
						loadPakIndex();
						System.gc();
						loadPakImages();
						screenMode = 3;
						return;
					}
					break;
				case 1:
					// In-game menu: resume, options (menuMode 1 makes options return here, with
					// the cursor starting on entry 2), or the main menu.
					if (navigateMenu(3)) {
						switch (menuCursor) {
							case 1:
								sound.playSound(0);
								screenMode = ww_Main.MODE_PLAY;
								if (!GameCanvas.commandsDisabled) {
									GameCanvas.display.addCommand(ww_Main.BACK_COMMAND);
								}
								break;
							case 2:
								menuMode = 1;
								screenMode = 10;
								menuCursor = 2;
								break;
							case 3:
								screenMode = 3;
								menuCursor = 1;
								break;
							default:
								break;
						}
						return;
					}
					break;
				case 2:
					screenMode = 3;
					menuCursor = 1;
					return;
				case 3:
					if (navigateMenu(6)) {
						switch (menuCursor) {
							case 1:
								sound.playSound(0);
								// menuCursor is 1 here, so homeTeam starts at 0 and team select
								// opens on team 0 with a fresh season.
								homeTeam = (byte) (menuCursor - 1);
								screenMode = 5;
								subCursor = 1;
								System.gc();
								roundsPlayed = 0;
								seasonPoints = 0;
								resetMatchState();
								clockTicks = 0;
								break;
							case 2:
								sound.playSound(2);
								screenMode = 4;
								// Continue: loadSettings restores the stored team and options,
								// then roundsPlayed is set from currentRound.
								loadSettings();
								roundsPlayed = currentRound;
								resetMatchState();
								clockTicks = 0;
								break;
							case 3:
								sound.playSound(2);
								screenMode = 6;
								break;
							case 4:
								sound.playSound(2);
								screenMode = 11;
								break;
							case 5:
								sound.playSound(2);
								menuMode = 3;
								screenMode = 10;
								menuCursor = 1;
								break;
							case 6:
								saveSettings();
								// The settings are saved before the midlet is destroyed.
								app.midlet.destroyApp(false);
								break;
							default:
								break;
						}
						return;
					}
					break;
				case 4:
					// Starts paintScreen's countdown to the match.
					if (statusTimer > 20 && transitionTimer == 0) {
						transitionTimer = 2;
						return;
					}
					break;
				case 5:
					// Team select: the highlighted team becomes homeTeam on every call, and
					// confirming picks the round's opponent. The fallback keeps the two apart; for
					// example, home 0 in round 14 would otherwise meet itself.
					if (navigateMenu(15)) {
						homeTeam = (byte) (menuCursor - 1);
						screenMode = 4;
						sound.playSound(2);
						awayTeam = (byte) ((homeTeam + 1 + roundsPlayed) % 15);
						if (awayTeam == homeTeam) {
							awayTeam = (byte) ((homeTeam + 1) % 15);
						}
						resetMatchState();
						return;
					}
					homeTeam = (byte) (menuCursor - 1);
					return;
				case 6:
					screenMode = 3;
					break;
				case 7:
					// After the score screen, a second half follows while halvesPlayed is below 2.
					// Otherwise a win counts the round, and a draw or loss ends the season.
					if (statusTimer > 20) {
						if (halvesPlayed < 2) {
							statusPhase = 0;
							tackleFlag = 0;
							goalPending = 0;
							tryResult = 0;
							statusTimer = 0;
							if (halvesPlayed == 0) {
								statusText = texts[55];
							} else if (halvesPlayed == 1) {
								statusText = texts[57];
							}
							setupFormations();
							sound.playSound(0);
							if (!GameCanvas.commandsDisabled) {
								GameCanvas.display.addCommand(ww_Main.BACK_COMMAND);
							}
							screenMode = ww_Main.MODE_PLAY;
							return;
						}
						// Draws count as losses here: seasonPoints grows by homeScore, then the
						// high score table is written and read back, so the in-memory copy matches
						// the store.
						if (homeScore <= awayScore) {
							seasonPoints += homeScore;
							saveHighScore();
							loadHighScores();
							menuCursor = 1;
							screenMode = 2;
							return;
						}
						// A win advances the round; after the 14th win (roundsPlayed 14) the
						// season is complete.
						roundsPlayed++;
						currentRound = roundsPlayed;
						if (roundsPlayed > 13) {
							screenMode = 2;
							seasonPoints += homeScore;
							saveHighScore();
							loadHighScores();
							currentRound = 0;
							menuCursor = 1;
							return;
						}
						// Otherwise the next opponent is picked, the match intro shown and
						// progress saved.
						awayTeam = (byte) ((homeTeam + 1 + roundsPlayed) % 15);
						seasonPoints += homeScore;
						screenMode = 4;
						resetMatchState();
						saveSettings();
						return;
					}
					break;
				case 8:
					// Credits: starts the loading transition and drops the legal image reference.
					if (statusTimer > 20 && transitionTimer == 0) {
						transitionTimer = 2;
						titleImage = null;
						return;
					}
					break;
				case 9:
					// The legal logo stays until statusTimer passes 20, then the credits follow.
					if (statusTimer > 20) {
						statusTimer = 0;
						screenMode = 8;
						sound.playSound(0);
						return;
					}
					break;
				case 10:
					if (navigateMenu(5)) {
						switch (menuCursor) {
							case 1:
								// Changing difficulty clears the season's progress. The level
								// cycles 1, 2, 3, then back to 1.
								roundsPlayed = 0;
								currentRound = 0;
								aiLevel++;
								if (aiLevel > 3) {
									aiLevel = 1;
								}
								break;
							case 2:
								if (soundOn == 0) {
									soundOn = 1;
									break;
								}
								soundOn = 0;
								// Turning sound off also stops anything currently playing.
								sound.stopSound();
								break;
							case 3:
								if (showEffects == 0) {
									showEffects = 1;
									break;
								}
								showEffects = 0;
								break;
							case 4:
								if (pitchTextures == 0) {
									pitchTextures = 1;
									break;
								}
								pitchTextures = 0;
								break;
							case 5:
								saveSettings();
								sound.playSound(2);
								// Back returns to menuMode, the screen that opened options (1 or
								// 3).
								screenMode = menuMode;
								menuCursor = 1;
								break;
							default:
								break;
						}
						return;
					}
					break;
				case 11:
					// High scores close on the next call and return straight to the main menu, as
					// the controls screen does in case 6.
					screenMode = 3;
					return;
				default:
					break;
			}
		}
	}

}
