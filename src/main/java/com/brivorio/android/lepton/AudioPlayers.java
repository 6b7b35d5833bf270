package com.brivorio.android.lepton;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.Vector;

/**
 * The app's audio players. The activity pauses and resumes them with itself; each frame the
 * players that have finished are released.
 */
public class AudioPlayers {
	private static String TAG = "Lepton";

	static Vector<MediaPlayer> players = new Vector<MediaPlayer>();

	// players pauseAll stopped, to be started again by resumeAll
	private static Vector<MediaPlayer> paused = new Vector<MediaPlayer>();

	public static synchronized void pauseAll() {
		for (MediaPlayer player : players) {
			if (player.isPlaying()) {
				player.pause();
				paused.add(player);
			}
		}
		Log.w(TAG, "AudioPlayers paused " + paused.size());
	}

	public static synchronized void resumeAll() {
		for (MediaPlayer player : paused) {
			player.start();
		}
		paused.clear();
	}

	/**
	 * Runs each frame. It releases and drops players that have stopped on their own; players
	 * paused by pauseAll are kept for resumeAll.
	 */
	public static synchronized void timer() {
		LeptonTTS.checkForCompletion();
		// Walks backwards so that remove(i) only shifts players already visited.
		for (int i = players.size() - 1; i >= 0; i--) {
			MediaPlayer player = players.get(i);
			// A player paused by pauseAll is not playing either, so it must be kept for resumeAll
			// rather than released.
			if (!player.isPlaying() && !paused.contains(player)) {
				player.release();
				players.remove(i);
			}
		}
	}
}
