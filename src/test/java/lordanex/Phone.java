package lordanex;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, once per test run, and drives it through the
 * canvas's own key and command handlers.
 */
final class Phone {

	private static boolean started;

	static synchronized MatchScreen screen() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "lordanex.ww_Main" });
			waitFor("the canvas is shown", () -> GameCanvas.display != null && GameCanvas.display.isShown());
		} else if (GameCanvas.display.midlet.destroyed) {
			return restart();
		}
		return GameCanvas.display.screen;
	}

	/** Ends the running MIDlet and starts ww_Main again, as the emulator does, on the same record store. */
	static MatchScreen restart() {
		if (!started) {
			return screen();
		}
		GameCanvas old = GameCanvas.display;
		if (!old.midlet.destroyed) {
			old.midlet.destroyApp(true);
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the new canvas is shown", () -> GameCanvas.display != old && GameCanvas.display.isShown());
		return GameCanvas.display.screen;
	}

	/** The main menu with the pictures loaded: the start-up screens on a fresh start, else a jump. */
	static MatchScreen mainMenu() {
		MatchScreen s = screen();
		while (s.hudImages[0][0] == null) {
			fireAfterWait("the screen's wait");
		}
		s.setScreenMode(3);
		s.transitionTimer = 0;
		s.menuCursor = 1;
		return s;
	}

	/** A new match between home and away, running. */
	static MatchScreen match(int home, int away) {
		MatchScreen s = mainMenu();
		s.homeTeam = (byte) home;
		s.awayTeam = (byte) away;
		MatchScreen.roundsPlayed = 0;
		s.resetMatchState();
		s.screenMode = 4;
		fireAfterWait("the intro's wait");
		waitFor("the match", () -> s.screenState == ww_Main.STATE_PLAYING);
		return s;
	}

	/** Pauses play into the in-game menu, makes the change on the frozen match, then resumes. */
	static void setUp(Runnable change) {
		MatchScreen s = GameCanvas.display.screen;
		back();
		int frame = s.frameCount;
		waitFor("a paused frame", () -> s.frameCount > frame + 1);
		change.run();
		// 5 has no one-shot flag, so nothing of the key reaches play.
		key(Canvas.KEY_NUM5);
		int resumed = s.frameCount;
		waitFor("frames in play", () -> s.frameCount > resumed + 1);
	}

	/** Presses Fire once the screen's short wait has passed, as a player moves a screen on. */
	static void fireAfterWait(String what) {
		MatchScreen s = GameCanvas.display.screen;
		waitFor(what, () -> s.statusTimer > 20 && s.transitionTimer == 0);
		action(Canvas.FIRE);
	}

	static void key(int keyCode) {
		GameCanvas.display.keyPressed(keyCode);
		GameCanvas.display.keyReleased(keyCode);
	}

	static void action(int gameAction) {
		key(GameCanvas.display.getKeyCode(gameAction));
	}

	static void back() {
		GameCanvas.display.commandAction(ww_Main.BACK_COMMAND, GameCanvas.display);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
