/*
 * Provides a fake audio line for the tests: one mixer whose getLine hands out a new proxied Clip
 * each time, and every other mixer call returns a default. Each clip records the frame length of
 * the stream it is opened on and logs "start N" or "close N" into events, so a test can check the
 * order in which sounds start and stop.
 */
package lordanex;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A test audio line: one mixer whose clips record "start" and "close" with the length in frames of
 * the sound they were opened on. The tests make it the default line for clips.
 */
public class FakeMixers extends MixerProvider {

	/**
	 * Vector's methods are synchronized, so the audio code can add while a test thread reads.
	 */
	static final List<String> events = new Vector<String>();

	/**
	 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("test", "test", "test mixer", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "isLineSupported": return true;
			case "getMixerInfo": return INFO;
			case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
			case "getLine": return clip();
			default: return zero(method.getReturnType());
			}
		});
	}

	private static Clip clip() {
		// A one-slot array, because the lambda can only capture effectively final locals and must
		// still update the length.
		long[] frames = { 0 };
		return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("open") && args != null && args[0] instanceof AudioInputStream) {
				frames[0] = ((AudioInputStream) args[0]).getFrameLength();
			} else if (name.equals("start") || name.equals("close")) {
				events.add(name + " " + frames[0]);
			}
			return zero(method.getReturnType());
		});
	}

	/**
	 * Returns the default for boolean, int, long and float returns, and null for object and void
	 * returns.
	 */
	private static Object zero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		return null;
	}
}
