package lordanex;

import javax.microedition.media.Manager;

/**
 * Plays the game's four sounds while MatchScreen.soundOn is 1.
 */
final class SoundManager {

	/** 0 whistle, 1 title, 2 menu choice, 3 pass. */
	private static final String[] SOUNDS = { "/whistle.wav", "/title.wav", "/menu.wav", "/pass.wav" };

	private javax.microedition.media.Player player;

	SoundManager(MatchScreen screen) {
	}

	void playSound(int sound) {
		stopSound();
		if (MatchScreen.soundOn != 1) {
			return;
		}
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(SOUNDS[sound]), "audio/x-wav");
			player.start();
		} catch (Exception e) {
			// No audio line on this phone or emulator: the game goes on silently.
		}
	}

	void stopSound() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
	}
}
