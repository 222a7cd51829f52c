/*
 * Manages a fixed set of sounds in parallel arrays indexed by sound number: the source path, mime
 * type index and enabled flag are given, and load creates one Player per sound. Calls for a
 * disabled sound do nothing. A sound must be loaded before play or stop act on it; otherwise the
 * failure is caught and logged. play remembers the last sound started and its loop count, so
 * replay can start it again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	// Definition for mime types for audio playback
	private static final String[] mimeTypes = { "audio/x-wav", "audio/midi" };

	private String[] sources;

	private int[] mimeTypeIndex;

	private boolean[] enabled;

	private int count;

	private Player[] players;

	private int playingIndex;

	private int loopCount;

	/**
	 * Contruct a new SoundPlayer and initialize it with the supplied values
	 * 
	 * @param sources
	 *            resource paths of the sounds
	 * @param mimeTypeIndex
	 *            id of mime type (index in mimeTypes)
	 * @param enabled
	 *            allow specific sound to play
	 */
	public SoundPlayer(String[] sources, int[] mimeTypeIndex, boolean[] enabled) {

		this.sources = sources;
		this.mimeTypeIndex = mimeTypeIndex;
		this.enabled = enabled;

		count = sources.length;
		players = new Player[count];

		playingIndex = -1;
		loopCount = 0;
	}

	public final boolean load(int index) {

		boolean ret = false;
		try {
			if (enabled[index]) {

				// Reloading closes the old player first.
				if (players[index] != null) {
					clear(index);
				}

				InputStream is = getClass().getResourceAsStream(sources[index]);
				players[index] = Manager.createPlayer(is, mimeTypes[mimeTypeIndex[index]]);
				// Realize and prefetch happen at load time, which leaves start in play less to do.
				players[index].realize();
				players[index].prefetch();

				ret = true;
			}
		} catch (Exception e) {
			Log.debug("Player::load(" + index + ") : " + e);
		}
		return ret;
	}

	public final void play(int index, int loopCount) {
		try {
			if (enabled[index]) {
				// A sound that is already playing is not restarted and keeps its loop settings.
				if (players[index].getState() != Player.STARTED) {
					// Player.setLoopCount rejects 0, so 0 is treated as playing once; -1 loops
					// without end.
					if (loopCount == 0) {
						loopCount = 1;
					}
					players[index].setLoopCount(loopCount);
					players[index].start();

					playingIndex = index;
					this.loopCount = loopCount;
				}
			}
		} catch (Exception e) {
			Log.debug("Player::play(" + index + ") : " + e);
		}
	}

	public final void stop(int index) {

		try {
			if (enabled[index]) {
				players[index].stop();
			}

		} catch (Exception e) {
			Log.debug("Player::stop(" + index + ") : " + e);
		}
	}

	public final void stopAll() {
		for (int i = 0; i < count; i++) {
			if (enabled[i] && players[i] != null) {
				stop(i);
			}
		}
	}

	public final void clear(int index) {

		try {
			if (enabled[index]) {
				stop(index);
				players[index].close();
				players[index] = null;
			}

		} catch (Exception e) {
			Log.debug("Player::clear(" + index + ") : " + e);
		}
	}

	public final void clearAll() {
		for (int i = 0; i < count; i++) {
			if (enabled[i] && players[i] != null) {
				clear(i);
			}
		}
	}

	/**
	 * Maps "wav" and "mid" to positions 0 and 1 of mimeTypes by reference comparison; anything
	 * else gives -1.
	 */
	public static final int extensionToIndex(String ext) {
		int mimeTypeId = -1;
		if (ext == "wav") {
			mimeTypeId = 0;
		} else if (ext == "mid") {
			mimeTypeId = 1;
		}

		return mimeTypeId;
	}
	
	/**
	 * Before any successful play, playingIndex is -1, and the resulting exception is caught and
	 * logged in play.
	 */
	public final void replay() {
		play(playingIndex, loopCount);
	}
}
