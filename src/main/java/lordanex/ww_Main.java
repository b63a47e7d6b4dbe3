package lordanex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the game canvas and runs its loop thread.
 */
public final class ww_Main extends MIDlet {

	/** Values of MatchScreen.screenState. */
	static final int STATE_IDLE = 0;
	static final int STATE_PLAYING = 1;

	/** screenMode of a running match; the menu screens use 0..11. */
	static final int MODE_PLAY = 12;

	static final Command BACK_COMMAND = new Command("Back", Command.BACK, 1);

	GameCanvas canvas;

	/** Set by destroyApp; the canvas loop ends on it. */
	boolean destroyed = false;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		destroyed = true;
		notifyDestroyed();
	}
}
