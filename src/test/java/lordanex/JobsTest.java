/*
 * Each test drives the running MIDlet through Phone's helpers and then checks MatchScreen's
 * fields. All tests share one emulator, the record store and MatchScreen's static fields, so each
 * test sets the statics it depends on. The exit test destroys the MIDlet, and Phone.screen
 * restarts it for whichever test runs next.
 */
package lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** One test for each job of the game, started and driven as its player does. */
public class JobsTest {

	/**
	 * restart brings the start-up screens back: mode 9 for the logo, 8 for the credits, 0 for the
	 * title and 3 for the main menu. Once the main menu is reached, the tile and sprite pictures
	 * must be loaded as well.
	 */
	@Test
	public void startUpRunsLogoCreditsTitleToMainMenu() {
		MatchScreen s = Phone.restart();
		assertEquals(9, s.screenMode);
		assertNotNull(s.titleImage);
		Phone.fireAfterWait("the logo's wait");
		assertEquals(8, s.screenMode);
		Phone.fireAfterWait("the credits' wait");
		Phone.waitFor("the title", () -> s.screenMode == 0 && s.transitionTimer == 0);
		assertEquals(160, s.titleImage.getWidth());
		Phone.fireAfterWait("the title's wait");
		assertEquals(3, s.screenMode);
		assertEquals(40, s.titleImage.getHeight());
		assertNotNull(s.tileImages[15]);
		assertNotNull(s.sprites[14][13]);
	}

	@Test
	public void mainMenuCursorSkipsContinueWithoutSavedRoundAndWraps() {
		MatchScreen s = Phone.mainMenu();
		MatchScreen.currentRound = 0;
		Phone.action(Canvas.DOWN);
		assertEquals(3, s.menuCursor);
		Phone.action(Canvas.UP);
		assertEquals(1, s.menuCursor);
		Phone.action(Canvas.UP);
		assertEquals(6, s.menuCursor);
		Phone.action(Canvas.DOWN);
		assertEquals(1, s.menuCursor);
		MatchScreen.currentRound = 2;
		Phone.action(Canvas.DOWN);
		assertEquals(2, s.menuCursor);
	}

	@Test
	public void newSeasonPicksTeamAndStartsMatchAgainstNextTeam() {
		MatchScreen s = Phone.mainMenu();
		Phone.action(Canvas.FIRE);
		assertEquals(5, s.screenMode);
		assertEquals(0, s.homeTeam);
		Phone.action(Canvas.LEFT);
		assertEquals(14, s.homeTeam);
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		assertEquals(1, s.homeTeam);
		Phone.action(Canvas.DOWN);
		assertEquals(2, s.subCursor);
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(4, s.screenMode);
		assertEquals(2, s.awayTeam);
		Phone.fireAfterWait("the intro's wait");
		Phone.waitFor("the match", () -> s.screenState == ww_Main.STATE_PLAYING);
		assertEquals(ww_Main.MODE_PLAY, s.screenMode);
		assertEquals(1, s.players[3].team);
		assertEquals(2, s.players[16].team);
	}

	@Test
	public void playerRunsWithTheBallAndPassesToTeamMateOnTheRight() {
		MatchScreen s = Phone.match(0, 1);
		Phone.waitFor("the kick-off", () -> s.statusPhase == 1);
		// Every other slot is held by actionDelay 40 so that nobody else moves or takes the ball
		// while slot 3 runs.
		Phone.setUp(() -> {
			for (int i = 1; i < MatchScreen.maxPlayers; i++) {
				s.players[i].actionDelay = 40;
			}
			s.players[3].actionDelay = 0;
			s.players[3].posX = 300;
			s.players[3].posY = 400;
			MatchScreen.selectedPlayer = 3;
			MatchScreen.ballCarrier = 3;
		});
		int right = GameCanvas.display.getKeyCode(Canvas.RIGHT);
		GameCanvas.display.keyPressed(right);
		Phone.waitFor("the run", () -> s.players[3].posX > 330);
		GameCanvas.display.keyReleased(right);
		// Facing 2 is the value seen after running right. The ball has moved along with its
		// carrier.
		assertEquals(2, s.players[3].facing);
		assertEquals(3, MatchScreen.ballCarrier);
		assertTrue(s.players[MatchScreen.ballIndex].posX > 320);
		// With slot 5 placed 62 pixels to the right on the same row, FIRE should pass to it.
		Phone.setUp(() -> {
			s.players[3].velX = 0;
			s.players[5].posX = s.players[3].posX + 62;
			s.players[5].posY = s.players[3].posY;
		});
		Phone.action(Canvas.FIRE);
		Phone.waitFor("the pass", () -> MatchScreen.passTarget == 5);
		// ballCarrier equal to maxPlayers means nobody holds the ball while it flies. Control
		// moves to the receiver.
		assertEquals(MatchScreen.maxPlayers, MatchScreen.ballCarrier);
		assertEquals(5, MatchScreen.selectedPlayer);
		assertTrue(s.players[MatchScreen.ballIndex].velX > 0);
	}

	@Test
	public void backPausesIntoInGameMenuAndHidingTheCanvasDoesToo() {
		MatchScreen s = Phone.match(2, 3);
		Phone.back();
		assertEquals(1, s.screenMode);
		int clock = s.clockTicks;
		int frame = s.frameCount;
		Phone.waitFor("frames", () -> s.frameCount > frame + 3);
		assertEquals(clock, s.clockTicks);
		// DOWN then FIRE opens options, mode 10, at entry 2. UP wraps that cursor to 5, and FIRE
		// there returns to mode 1.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		assertEquals(10, s.screenMode);
		assertEquals(2, s.menuCursor);
		Phone.action(Canvas.UP);
		assertEquals(5, s.menuCursor);
		Phone.action(Canvas.FIRE);
		assertEquals(1, s.screenMode);
		Phone.action(Canvas.FIRE);
		Phone.waitFor("play", () -> s.screenState == ww_Main.STATE_PLAYING);
		// Showing a different displayable also puts the match into mode 1. UP then FIRE from that
		// menu leaves for the main menu.
		Display display = Display.getDisplay(GameCanvas.display.midlet);
		display.setCurrent(new Form("other"));
		Phone.waitFor("the pause", () -> s.screenMode == 1);
		display.setCurrent(GameCanvas.display);
		Phone.waitFor("the canvas", () -> GameCanvas.display.isShown());
		Phone.action(Canvas.UP);
		Phone.action(Canvas.FIRE);
		assertEquals(3, s.screenMode);
	}

	@Test
	public void halvesChangeEndsTieOverrunsAndWinSavesNextRound() {
		MatchScreen s = Phone.match(4, 5);
		Phone.setUp(() -> s.clockTicks = 20990);
		Phone.waitFor("half time", () -> s.screenMode == 7);
		assertEquals(1, MatchScreen.halvesPlayed);
		assertEquals(-1, s.direction);
		Phone.fireAfterWait("the score screen's wait");
		Phone.waitFor("the second half", () -> s.screenState == ww_Main.STATE_PLAYING);
		// A 4-4 tie at the end of the second half does not end the match: play continues with the
		// caption texts[56].
		Phone.setUp(() -> {
			MatchScreen.homeScore = 4;
			MatchScreen.awayScore = 4;
			s.clockTicks = 20990;
		});
		Phone.waitFor("the extra-time caption", () -> s.texts[56].equals(s.statusText));
		assertEquals(ww_Main.MODE_PLAY, s.screenMode);
		// Breaking the tie ends the match. The winner's season has 1 round played and 8 points,
		// which equals the home score. The next opponent is 6 = 4 + 1 + 1, and record 8 holds the
		// rounds played.
		Phone.setUp(() -> MatchScreen.homeScore = 8);
		Phone.waitFor("full time", () -> s.screenMode == 7);
		assertEquals(2, MatchScreen.halvesPlayed);
		Phone.fireAfterWait("the score screen's wait");
		assertEquals(4, s.screenMode);
		assertEquals(1, MatchScreen.roundsPlayed);
		assertEquals(8, s.seasonPoints);
		assertEquals(6, s.awayTeam);
		s.settingsStore.beginRead(8);
		assertEquals(1, s.settingsStore.readValue());
	}

	@Test
	public void continueResumesSavedRoundAfterRestart() {
		MatchScreen s = Phone.mainMenu();
		s.homeTeam = 6;
		MatchScreen.roundsPlayed = 3;
		s.saveSettings();
		Phone.restart();
		MatchScreen t = Phone.mainMenu();
		assertEquals(3, MatchScreen.currentRound);
		Phone.action(Canvas.DOWN);
		assertEquals(2, t.menuCursor);
		Phone.action(Canvas.FIRE);
		assertEquals(4, t.screenMode);
		assertEquals(3, MatchScreen.roundsPlayed);
		assertEquals(6, t.homeTeam);
		assertEquals(10, t.awayTeam);
	}

	@Test
	public void optionsAreSavedByBackAndHoldAfterRestart() {
		MatchScreen s = Phone.mainMenu();
		MatchScreen.aiLevel = 1;
		MatchScreen.soundOn = 1;
		MatchScreen.showEffects = 1;
		MatchScreen.pitchTextures = 1;
		MatchScreen.currentRound = 2;
		s.menuCursor = 5;
		Phone.action(Canvas.FIRE);
		assertEquals(10, s.screenMode);
		Phone.action(Canvas.FIRE);
		assertEquals(2, MatchScreen.aiLevel);
		assertEquals(0, MatchScreen.currentRound);
		for (int entry = 2; entry <= 5; entry++) {
			Phone.action(Canvas.DOWN);
			Phone.action(Canvas.FIRE);
		}
		assertEquals(3, s.screenMode);
		// These values change only memory and are never saved, so the restart must reload 2, 0, 0
		// and 0.
		MatchScreen.aiLevel = 3;
		MatchScreen.soundOn = 1;
		MatchScreen.showEffects = 1;
		MatchScreen.pitchTextures = 1;
		Phone.restart();
		assertEquals(2, MatchScreen.aiLevel);
		assertEquals(0, MatchScreen.soundOn);
		assertEquals(0, MatchScreen.showEffects);
		assertEquals(0, MatchScreen.pitchTextures);
	}

	@Test
	public void lostSeasonGoesIntoHighScoresKeptAfterRestart() {
		MatchScreen s = Phone.match(7, 8);
		// With halvesPlayed 1, the ending time is full time. A 0-4 loss leads to mode 2 instead of
		// the next intro.
		Phone.setUp(() -> {
			MatchScreen.halvesPlayed = 1;
			MatchScreen.homeScore = 0;
			MatchScreen.awayScore = 4;
			s.seasonPoints = 999;
			s.clockTicks = 20990;
		});
		Phone.waitFor("full time", () -> s.screenMode == 7);
		Phone.fireAfterWait("the score screen's wait");
		assertEquals(2, s.screenMode);
		Phone.restart();
		MatchScreen t = Phone.mainMenu();
		// Entry 4 shows the table, mode 11, where the lost season ranks first: team 7, 999 points,
		// 0 rounds.
		t.menuCursor = 4;
		Phone.action(Canvas.FIRE);
		assertEquals(11, t.screenMode);
		assertEquals(7, t.firstTeamIndex);
		assertEquals(999, t.firstTeamPoints);
		assertEquals(0, t.firstTeamRounds);
		Phone.action(Canvas.FIRE);
		assertEquals(3, t.screenMode);
	}

	@Test
	public void controlsScreenReturnsToMainMenuOnAKey() {
		MatchScreen s = Phone.mainMenu();
		MatchScreen.currentRound = 0;
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		assertEquals(6, s.screenMode);
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(3, s.screenMode);
	}

	@Test
	public void exitSavesSettingsAndEndsTheMidlet() {
		MatchScreen s = Phone.mainMenu();
		MatchScreen.aiLevel = 3;
		Phone.action(Canvas.UP);
		Phone.action(Canvas.FIRE);
		assertTrue(GameCanvas.display.midlet.destroyed);
		s.settingsStore.beginRead(7);
		assertEquals(3, s.settingsStore.readValue());
		Phone.waitFor("the loop to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				trace -> Arrays.stream(trace).anyMatch(call -> call.getClassName().equals(GameCanvas.class.getName()) && call.getMethodName().equals("run"))));
	}

	@Test
	public void soundsPlayWhileOnAndTurningOffStopsThem() {
		// This property makes FakeMixers the default Clip provider, so the emulator's audio plays
		// through the fake clips.
		System.setProperty("javax.sound.sampled.Clip", FakeMixers.class.getName());
		MatchScreen s = Phone.mainMenu();
		MatchScreen.soundOn = 1;
		// Stopping first keeps the close of an earlier clip out of the log.
		s.sound.stopSound();
		FakeMixers.events.clear();
		for (int n = 0; n < 4; n++) {
			s.sound.playSound(n);
		}
		// Each play closes the previous clip before starting its own, so the fourth clip stays
		// open.
		assertEquals(Arrays.asList("start 800", "close 800", "start 1600", "close 1600", "start 2400", "close 2400", "start 3200"), FakeMixers.events);
		s.menuCursor = 5;
		FakeMixers.events.clear();
		Phone.action(Canvas.FIRE);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		assertEquals(0, MatchScreen.soundOn);
		s.menuCursor = 5;
		Phone.action(Canvas.FIRE);
		// The pass clip closes, the menu-choice sound starts once, and it is closed when sound
		// turns off. The last FIRE plays nothing.
		assertEquals(Arrays.asList("close 3200", "start 2400", "close 2400"), FakeMixers.events);
	}
}
