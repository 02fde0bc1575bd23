/*
 * Loads the game's sound effects into one shared SoundPool and plays them by the IDs that load
 * returned. init must run before either play overload, because both use the static pool it
 * creates. Every effect plays once without looping; the moved sounds for each player are panned
 * fully to one side.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SFX {
	
	public static int P1_MOVED;
	public static int P2_MOVED;
	public static int P1_HIT;
	public static int P1_GENERATED;
	public static int P2_GENERATED;
	public static int ROW_DESTROYED;  
	public static int SIDE_TICK;
	public static int P1_ROTATE;
	public static int P2_ROTATE;
	public static int END;

	private static SoundPool pool;
	private static MediaPlayer player;
	
		
	public static void init(Context context) {
		
		// At most 8 streams play at once on the music stream. The public constants hold the sound
		// IDs that load returns, so they have no fixed values.
		pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        P1_MOVED = pool.load(context, R.raw.p1, 0);
        P2_MOVED =  pool.load(context, R.raw.p2, 0);
        P1_HIT = pool.load(context, R.raw.p1_hit, 0);
        P1_GENERATED = pool.load(context, R.raw.p1gen, 0);
        P2_GENERATED = pool.load(context, R.raw.p2_generated, 0);
        ROW_DESTROYED = pool.load(context, R.raw.destroyed, 0);
        SIDE_TICK = pool.load(context, R.raw.sidetick, 0);
        P1_ROTATE = pool.load(context, R.raw.rotate, 0);
        P2_ROTATE = pool.load(context, R.raw.rotate2, 0);
        P2_ROTATE = pool.load(context, R.raw.rotate2, 0);
        END = pool.load(context, R.raw.end, 0);
        
	}
	
	public static void play(int sound, float volume, int priority) {
		// The caller's volume is scaled down tenfold, so a volume of 5 gives 0.5 on each channel.
		float lVol = volume*0.1f;
		float rVol = volume*0.1f;
		// P1_MOVED plays only on the left channel and P2_MOVED only on the right.
		if(sound == P1_MOVED) {
			rVol = 0;
		}
		if(sound == P2_MOVED) {
			lVol = 0;
		}
		
		pool.play(sound, lVol, rVol, priority, 0, 1);
	}

	/**
	 * Same as the other overload, but passes the caller's playback rate to SoundPool instead of
	 * normal speed.
	 */
	public static void play(int sound, float volume, int priority, float rate) {
		float lVol = volume*0.1f;
		float rVol = volume*0.1f;
		if(sound == P1_MOVED) {
			rVol = 0;
		}
		if(sound == P2_MOVED) {
			lVol = 0;
		}
		
		pool.play(sound, lVol, rVol, priority, 0, rate);
	}

	
}
