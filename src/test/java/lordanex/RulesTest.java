/*
 * Calls the match rules directly on a MatchScreen of the test's own, with no frame loop stepping
 * it, while the game waits in its main menu. That MatchScreen shares the running game's static
 * fields, such as ballCarrier, the scores and the key flags, and the record store, so each test
 * sets the statics it reads.
 */
package lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on, run on a MatchScreen of their own while the game waits in its main
 * menu.
 */
public class RulesTest {

	/**
	 * mainMenu first makes sure the emulator is up and the canvas exists.
	 */
	private static MatchScreen screen() {
		Phone.mainMenu();
		return new MatchScreen(GameCanvas.display);
	}

	/** A match of team 0 (slots 3..15) against team 1 (slots 16..28), home attacking the top. */
	private static MatchScreen match() {
		MatchScreen m = screen();
		m.homeTeam = 0;
		m.awayTeam = 1;
		m.resetMatchState();
		m.startMatch();
		return m;
	}

	private static void carry(MatchScreen m, int index, int x, int y) {
		MatchScreen.ballCarrier = index;
		m.players[index].posX = x;
		m.players[index].posY = y;
		// Clearing tryResult means the next releaseBall's result is not confused with an earlier
		// one.
		m.tryResult = 0;
	}

	private static void ballAt(MatchScreen m, int x, int y) {
		m.players[MatchScreen.ballIndex].posX = x;
		m.players[MatchScreen.ballIndex].posY = y;
	}

	@Test
	public void textDecodingDropsMarksAndZerosAndLineReadingSkipsEmptyLongAndUnendedLines() {
		MatchScreen m = screen();
		// Bytes in order: a byte-order mark, 'a', a zero, and the UTF-8 forms of é and €. The mark
		// and the zero are dropped.
		byte[] bytes = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 0, (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC };
		assertEquals("a\u00e9\u20ac", m.decodeUtf8(bytes));
		String[] lines = m.loadTextLines("/lines.txt", 285);
		assertEquals("one", lines[0]);
		assertEquals("two", lines[1]);
		assertNull(lines[2]);
		// A limit of 1 leaves slot 1 empty. From text.txt, exactly 285 non-empty lines are read,
		// and the slot after them stays null.
		assertNull(m.loadTextLines("/lines.txt", 1)[1]);
		lines = m.loadTextLines("/long.txt", 285);
		assertEquals("ok", lines[0]);
		assertNull(lines[1]);
		lines = m.loadTextLines("/text.txt", 285);
		for (int i = 0; i < 285; i++) {
			assertTrue("text " + i, lines[i].length() > 0);
		}
		assertNull(lines[285]);
	}

	@Test
	public void pakArchiveGivesEveryImageInOrderAndRefusesAnOversizedEntry() {
		MatchScreen m = screen();
		// All 41 entries are read in order, after which pakIndex is 41 and the stream is released.
		m.loadPakIndex();
		assertTrue(m.hasSpriteArchive);
		assertEquals(41, m.pakCount);
		assertNotNull(m.loadPakImages());
		assertEquals(41, m.pakIndex);
		assertNull(m.pakStream);
		assertEquals(16, m.tileImages[15].getWidth());
		assertEquals(8, m.arrowLeft.getWidth());
		assertEquals(40, m.sprites[17][0].getHeight());
		assertEquals(16, m.hudImages[0][0].getWidth());
		assertEquals(4, m.hudImages[2][3].getWidth());
		assertEquals(24, m.sprites[14][13].getWidth());
		// An entry claiming 2000 bytes is refused: the result is null and the index stays at 0.
		m.loadPakIndex();
		m.pakEntrySizes[0] = 2000;
		assertNull(m.loadPakImage(""));
		assertEquals(0, m.pakIndex);
	}

	@Test
	public void groundingScoresTryOrTouchInGoalAndConversionScoresGoalOrMiss() {
		MatchScreen m = match();
		// Home grounds the ball at y 100, the top it attacks, for a try worth 4. At y 700, its own
		// end, the result is 2 and no points are scored. Away grounding at 700 scores its try.
		carry(m, 3, 300, 100);
		m.releaseBall((byte) 3);
		assertEquals(1, m.tryResult);
		assertEquals(4, MatchScreen.homeScore);
		assertEquals(MatchScreen.maxPlayers, MatchScreen.ballCarrier);
		carry(m, 3, 300, 700);
		m.releaseBall((byte) 3);
		assertEquals(2, m.tryResult);
		assertEquals(4, MatchScreen.homeScore);
		carry(m, 16, 300, 700);
		m.releaseBall((byte) 16);
		assertEquals(1, m.tryResult);
		assertEquals(4, MatchScreen.awayScore);

		// A conversion by home slot 4 with the ball at 384,100 scores 2, for 6. Away slot 17 with
		// the ball at 300,700 misses, and its 4 stands.
		m.conversionActive = 1;
		MatchScreen.ballOwnerIndex = 4;
		ballAt(m, 384, 100);
		m.checkGoalKick();
		assertEquals("Goal", m.statusText);
		assertEquals(6, MatchScreen.homeScore);
		assertEquals(0, m.conversionActive);
		assertEquals(1, m.goalPending);
		m.conversionActive = 1;
		MatchScreen.ballOwnerIndex = 17;
		ballAt(m, 300, 700);
		m.checkGoalKick();
		assertEquals("Miss", m.statusText);
		assertEquals(4, MatchScreen.awayScore);
		assertEquals(0, m.conversionActive);
	}

	@Test
	public void tackleRestartsWithTheSameTeamUntilTheSixthHandsOver() {
		MatchScreen m = match();
		// With 4 tackles, a fifth keeps the ball with slot 3. The sixth hands over to slot 16, the
		// first away slot, and resets both counts.
		MatchScreen.ballCarrier = 3;
		m.homeTackles = 4;
		m.restartAfterTackle();
		assertEquals("Restarting play", m.statusText);
		assertEquals(5, m.homeTackles);
		assertEquals(3, MatchScreen.ballCarrier);
		m.restartAfterTackle();
		assertEquals("Handover", m.statusText);
		assertEquals(16, MatchScreen.ballCarrier);
		assertEquals(0, m.homeTackles);
		assertEquals(0, m.awayTackles);
	}

	@Test
	public void ballOutOfPlaySetsScrumInsideTheLinesAndBallInPlayDoesNot() {
		MatchScreen m = match();
		Probe box = new Probe();
		byte ball = MatchScreen.ballIndex;
		// The ball at 300,400 is in play: the result is 0 and there is no pause.
		ballAt(m, 300, 400);
		box.x = 300;
		box.y = 400;
		assertEquals(0, m.checkTileCollision(box, ball, 0));
		assertEquals(0, m.pauseTicks);
		MatchScreen.ballCarrier = 3;
		// Out at x 100, the ball gives the scrum code, a 20-tick pause and no carrier. It is
		// placed at x 240 with y kept. Out at 400,30, it goes to 368,144.
		ballAt(m, 100, 400);
		assertEquals(MatchScreen.scrumCode, m.checkTileCollision(box, ball, 0));
		assertEquals("Scrum", m.statusText);
		assertEquals(20, m.pauseTicks);
		assertEquals(MatchScreen.maxPlayers, MatchScreen.ballCarrier);
		assertEquals(13 * 16 + 32, m.players[ball].posX);
		assertEquals(400, m.players[ball].posY);
		ballAt(m, 400, 30);
		m.checkTileCollision(box, ball, 0);
		assertEquals(400 - 32, m.players[ball].posX);
		assertEquals(9 * 16, m.players[ball].posY);
	}

	@Test
	public void passGoesToNearestMateOrOneFarToTheSideAndKickGoesToTheAttackedLine() {
		MatchScreen m = match();
		// All slots are moved far away to y 740 first, so only the slots placed below can be
		// chosen.
		for (int i = 1; i < MatchScreen.maxPlayers; i++) {
			m.players[i].posX = 20 * i;
			m.players[i].posY = 740;
		}
		MatchScreen.selectedPlayer = 3;
		carry(m, 3, 300, 400);
		m.players[4].posX = 362;
		m.players[4].posY = 400;
		m.players[5].posX = 300;
		m.players[5].posY = 440;
		m.players[6].posX = 305;
		m.players[6].posY = 402;
		m.players[16].posX = 300;
		m.players[16].posY = 410;
		// The third argument changes the choice: 0 picks slot 5, 2 picks slot 4, and 6 finds
		// nobody, which returns maxPlayers.
		assertEquals(5, m.findPassTarget(0, 300, 400, 0, 2).index);
		assertEquals(4, m.findPassTarget(0, 300, 400, 2, 2).index);
		assertEquals(MatchScreen.maxPlayers, m.findPassTarget(0, 300, 400, 6, 2).index);
		// kickFlag turns the release into a kick: the ball flies up the pitch toward the attacked
		// line with lift 7, and nobody carries it.
		m.players[3].kickFlag = 1;
		m.releaseBall((byte) 3);
		assertTrue(m.players[MatchScreen.ballIndex].velY < -7);
		assertEquals(7, m.players[MatchScreen.ballIndex].velZ);
		assertEquals(MatchScreen.maxPlayers, MatchScreen.ballCarrier);
	}

	@Test
	public void menuCursorStopsAtListEndsAndWrapsToFirstChoosableOption() {
		MatchScreen m = screen();
		// In list mode 5 with 15 items, UP ends at 1 and 13 DOWNs end at 12.
		m.screenMode = 5;
		MatchScreen.upPressed = true;
		m.navigateMenu(15);
		assertEquals(1, m.subCursor);
		MatchScreen.upPressed = false;
		MatchScreen.downPressed = true;
		for (int i = 0; i < 13; i++) {
			m.navigateMenu(15);
		}
		assertEquals(12, m.subCursor);
		// Options, mode 10: with menuMode 3, DOWN from 5 wraps to 1, but with menuMode 1 it wraps
		// to 2. FIRE returns true and leaves the cursor where it is.
		m.screenMode = 10;
		m.menuMode = 3;
		m.menuCursor = 5;
		m.navigateMenu(5);
		assertEquals(1, m.menuCursor);
		m.menuMode = 1;
		m.menuCursor = 5;
		m.navigateMenu(5);
		assertEquals(2, m.menuCursor);
		MatchScreen.downPressed = false;
		MatchScreen.firePressed = true;
		assertTrue(m.navigateMenu(5));
		assertEquals(2, m.menuCursor);
		MatchScreen.firePressed = false;
	}

	/**
	 * Zeroes records 12 to 20 and reloads them, so scores from earlier runs do not rank against
	 * the test's own.
	 */
	private static void clearHighScores(MatchScreen m) {
		for (int record = 12; record <= 20; record++) {
			m.settingsStore.beginWrite(record);
			m.settingsStore.writeValue(0, 0);
		}
		m.loadHighScores();
	}

	@Test
	public void winningTheFourteenthRoundCompletesTheSeasonWithAllItsPoints() {
		// Winning round 14 ends the season, mode 2, and clears the saved round. The season's 500
		// points plus the home score of 10 give 510.
		MatchScreen m = screen();
		clearHighScores(m);
		m.screenMode = 7;
		m.statusTimer = 30;
		MatchScreen.halvesPlayed = 2;
		MatchScreen.homeScore = 10;
		MatchScreen.awayScore = 4;
		MatchScreen.roundsPlayed = 13;
		m.seasonPoints = 500;
		m.updateMenus();
		assertEquals(2, m.screenMode);
		assertEquals(14, MatchScreen.roundsPlayed);
		assertEquals(0, MatchScreen.currentRound);
		assertEquals(510, m.firstTeamPoints);
		assertEquals(14, m.firstTeamRounds);
	}

	@Test
	public void highScoreInsertsAtFirstSecondOrThirdPlaceOrNotAtAll() {
		MatchScreen m = screen();
		clearHighScores(m);
		// Seasons from teams 1 to 5, with rounds 0 to 4: 50, 40 and 35 take the three places in
		// order, while 30 and 20 are pushed out.
		int[] points = { 30, 50, 40, 35, 20 };
		for (int i = 0; i < points.length; i++) {
			m.homeTeam = (byte) (i + 1);
			m.seasonPoints = points[i];
			MatchScreen.roundsPlayed = i;
			m.saveHighScore();
			m.loadHighScores();
		}
		assertEquals(2, m.firstTeamIndex);
		assertEquals(50, m.firstTeamPoints);
		assertEquals(1, m.firstTeamRounds);
		assertEquals(3, m.secondTeamIndex);
		assertEquals(40, m.secondTeamPoints);
		assertEquals(4, m.thirdTeamIndex);
		assertEquals(35, m.thirdTeamPoints);
	}

	@Test
	public void recordStoreReadsZeroFromMissingAndEmptyRecordsAndAddsRecordsUpToANewOne() {
		SettingsStore store = new SettingsStore();
		store.open();
		// A record past the end reads 0. Writing record size + 3 adds every record up to it, and
		// size + 1 reads 0 because it is empty. Writing 9 at offset 4 grows the record and leaves
		// -7 at its start.
		int size = store.size();
		store.beginRead(size + 3);
		assertEquals(0, store.readValue());
		store.beginWrite(size + 3);
		store.writeValue(-7, 0);
		assertEquals(size + 3, store.size());
		store.beginRead(size + 1);
		assertEquals(0, store.readValue());
		store.beginWrite(size + 3);
		store.writeValue(9, 4);
		store.beginRead(size + 3);
		assertEquals(-7, store.readValue());
	}
}
