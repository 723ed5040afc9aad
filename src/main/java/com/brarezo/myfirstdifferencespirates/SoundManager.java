/*
 * Holds all audio state in static fields: init creates, or replaces, a pool of at most four
 * streams, and load, play and unload pass through to it, so init must come first. playMusic
 * releases any current music before creating the next. Muting skips effects and pauses the music,
 * and unmuting restarts whatever player is kept.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Short sounds through a SoundPool and one music at a time through a MediaPlayer. While muted no
 * sound plays and the music is paused.
 */
public final class SoundManager {

	static SoundPool sPool;
	static MediaPlayer sMusic;
	private static boolean sMuted;

	private SoundManager() {
	}

	public static void init(Context context) {
		if (sPool != null) {
			sPool.release();
		}
		sPool = new SoundPool.Builder()
				.setMaxStreams(4)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
				.build();
	}

	public static int load(Context context, int resId) {
		return sPool.load(context, resId, 1);
	}

	public static void play(int id) {
		if (!sMuted) {
			// Full volume on both channels, priority 1, no loop, normal rate.
			sPool.play(id, 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}

	public static void unload(int id) {
		sPool.unload(id);
	}

	public static void playMusic(Context context, int resId, boolean loop) {
		stopMusic();
		// create returns null when the resource cannot be prepared, and then there is simply no
		// music.
		sMusic = MediaPlayer.create(context, resId);
		if (sMusic != null) {
			sMusic.setLooping(loop);
			if (!sMuted) {
				sMusic.start();
			}
		}
	}

	public static void stopMusic() {
		if (sMusic != null) {
			sMusic.stop();
			sMusic.release();
			sMusic = null;
		}
	}

	public static void mute() {
		sMuted = true;
		if (sMusic != null && sMusic.isPlaying()) {
			sMusic.pause();
		}
	}

	public static void unmute() {
		sMuted = false;
		if (sMusic != null) {
			// Any kept player is started, including one created while muted that never started.
			sMusic.start();
		}
	}

	public static boolean isMuted() {
		return sMuted;
	}
}
