package lordanex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: runs the frame loop and turns keys and commands into MatchScreen's flags.
 */
final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/** The canvas itself; MatchScreen adds and removes the Back command on it. */
	static GameCanvas display;

	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static int fontHeight = font.getHeight();

	/** False: the Back command is used. */
	static boolean commandsDisabled = false;

	ww_Main midlet;

	MatchScreen screen;

	GameCanvas(ww_Main parent) {
		midlet = parent;
		display = this;
		screen = new MatchScreen(this);
		setCommandListener(this);
	}

	int screenWidth() {
		return getWidth();
	}

	int screenHeight() {
		return getHeight();
	}

	/**
	 * Draws text, with outline 1 first in outlineColour one pixel to each side.
	 */
	void drawText(Graphics g, String text, int x, int y, int anchor, int outline, int outlineColour, int colour) {
		g.setFont(font);
		if (outline == 1) {
			g.setColor(outlineColour);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	public void run() {
		while (!midlet.destroyed) {
			screen.syncScreenState();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		screen.paintGame(g);
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
		screen.updateMenus();
	}

	/** Only the held flag is cleared; the one-shot flag waits for handlePlayerInput. */
	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == ww_Main.BACK_COMMAND) {
			MatchScreen.backRequested = true;
			screen.updateMenus();
			// A command has no release; left set it would confirm the next menu entry.
			MatchScreen.backRequested = false;
		}
	}

	/**
	 * Sets the held flag of a key to down and, on a press, its one-shot flag. Digits and * go by
	 * key code, the rest by game action.
	 */
	private void setKey(int keyCode, boolean down) {
		switch (keyCode) {
		case KEY_NUM1: MatchScreen.key1Pressed = down; if (down) MatchScreen.key1JustPressed = true; return;
		case KEY_NUM2: MatchScreen.key2Pressed = down; if (down) MatchScreen.key2JustPressed = true; return;
		case KEY_NUM3: MatchScreen.key3Pressed = down; if (down) MatchScreen.key3JustPressed = true; return;
		case KEY_NUM4: MatchScreen.key4Pressed = down; if (down) MatchScreen.key4JustPressed = true; return;
		case KEY_NUM5: MatchScreen.key5Pressed = down; return;
		case KEY_NUM6: MatchScreen.key6Pressed = down; if (down) MatchScreen.key6JustPressed = true; return;
		case KEY_NUM7: MatchScreen.key7Pressed = down; if (down) MatchScreen.key7JustPressed = true; return;
		case KEY_NUM8: MatchScreen.key8Pressed = down; if (down) MatchScreen.key8JustPressed = true; return;
		case KEY_NUM9: MatchScreen.key9Pressed = down; if (down) MatchScreen.key9JustPressed = true; return;
		case KEY_NUM0: MatchScreen.key0Pressed = down; if (down) MatchScreen.key0JustPressed = true; return;
		case KEY_STAR: MatchScreen.starPressed = down; if (down) MatchScreen.starJustPressed = true; return;
		default: break;
		}
		switch (getGameAction(keyCode)) {
		case UP: MatchScreen.upPressed = down; if (down) MatchScreen.upJustPressed = true; break;
		case RIGHT: MatchScreen.rightPressed = down; if (down) MatchScreen.rightJustPressed = true; break;
		case DOWN: MatchScreen.downPressed = down; if (down) MatchScreen.downJustPressed = true; break;
		case LEFT: MatchScreen.leftPressed = down; if (down) MatchScreen.leftJustPressed = true; break;
		case FIRE: MatchScreen.firePressed = down; if (down) MatchScreen.fireJustPressed = true; break;
		default: break;
		}
	}
}
