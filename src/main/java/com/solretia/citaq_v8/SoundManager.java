/*
 * Plays short sound effects through one shared static SoundPool, keyed by the integer constants
 * declared here. initSounds must run before anything else: it stores the context, builds the pool
 * and loads five bundled sounds into a map from constant to pool sound id. playSound and loopSound
 * look up that id, start a stream and record the stream id, so stopSound can stop every stream
 * started since its last call. cleanup releases the pool, after which initSounds is needed again.
 */
package com.solretia.citaq_v8;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundManager 
{
	  /**
	   * Only set by getInstance and cleared by cleanup; all sound state lives in the static fields
	   * below.
	   */
	  private static SoundManager _instance;
	  private static SoundPool mSoundPool;
	  /**
	   * Maps the constants below, or any index passed to addSound, to the sound id that
	   * SoundPool.load returned.
	   */
	  private static HashMap<Integer, Integer> mSoundPoolMap;
	  private static AudioManager  mAudioManager;
	  private static Context mContext;
	  /**
	   * Stream ids from each play or loop since the last stopSound, which stops them all and
	   * empties the list.
	   */
	  private static List<Integer> streamIds;
	  private static int currentStreamId;

	/**
	 * Keys into mSoundPoolMap; loadSounds binds each one to a single raw resource.
	 */
	public static final int NETWORK_CONNECTION_ERROR = 0;
	public static final int ORDER_RECEIVED = 1;
	public static final int REQUIRED_FORM_FIELD = 2;
	public static final int SUCCESSFUL_LOGIN = 3;
	public static final int SUCCESSFUL_LOGOUT = 4;

	private SoundManager()
	{
	}
	
	public static synchronized SoundManager getInstance()
	{
		if(_instance == null)
		{
			_instance = new SoundManager();
		}
		
		return _instance;
	}
	
	// For Initializing Sounds the First Time.
	public static void initSounds(Context ctx)
	{
		mContext = ctx;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// On API 22 and later the builder allows up to 10 simultaneous streams; older devices use
		// the legacy constructor, whose first argument is the stream limit.
		if(Build.VERSION.SDK_INT > 21)
		{
			final AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
			mSoundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(10).build();
		}
		else
		{
			float cacheMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The stream limit becomes the music stream's number of volume steps, so a device with
			// 15 steps allows 15 streams.
			mSoundPool = new SoundPool((int)cacheMax, AudioManager.STREAM_MUSIC, 0);
		}

	    mSoundPoolMap = new HashMap<Integer, Integer>();
		streamIds = new ArrayList<>();

	    // Must come after the map is created, because loadSounds puts entries into it.
	    loadSounds();
	}

	// For registering additional sounds at runtime
	public static void addSound(int Index,int SoundID)
	{
		// Reusing an Index replaces its earlier mapping; SoundPool loads asynchronously, so
		// playing straight after this may produce no sound.
		int position = mSoundPool.load(mContext, SoundID, 1);
		mSoundPoolMap.put(Index, position);
	}

	public static void loadSounds() 
	{
		int position = mSoundPool.load(mContext, R.raw.networkconnection_error, 1);
		mSoundPoolMap.put(NETWORK_CONNECTION_ERROR, position);

		position = mSoundPool.load(mContext, R.raw.plasterbrain, 1);
		mSoundPoolMap.put(ORDER_RECEIVED, position);

		position = mSoundPool.load(mContext, R.raw.required_form_field_empty, 1);
		mSoundPoolMap.put(REQUIRED_FORM_FIELD, position);

		position = mSoundPool.load(mContext, R.raw.successful_log_in, 1);
		mSoundPoolMap.put(SUCCESSFUL_LOGIN, position);

		position = mSoundPool.load(mContext, R.raw.successful_log_out, 1);
		mSoundPoolMap.put(SUCCESSFUL_LOGOUT, position);
	}
		  
	public static void playSound(int index, float speed) 
	{
        float maxVolume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_SYSTEM);
        float currentVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_SYSTEM);
        // Volume is the system stream level as a fraction, so level 5 of 7 plays at about 0.71 on
        // both channels.
        float volume = currentVolume / maxVolume;

		if(Build.VERSION.SDK_INT > 21)
		{
			// Priority 1, loop 0 plays once, and rate 1 is normal speed.
			currentStreamId = mSoundPool.play(mSoundPoolMap.get(index), volume,volume, 1, 0, 1);
			Log.e("Test","Played sound");
		}
		else
		{
			currentStreamId = mSoundPool.play(mSoundPoolMap.get(index), volume,volume, 1, 0, 1f);
		}

		streamIds.add(currentStreamId);
	}

	public static void loopSound(int index)
	{
		if(Build.VERSION.SDK_INT > 21)
		{
			// Loop -1 repeats until the stream is stopped, which is why the id is recorded for
			// stopSound.
			currentStreamId = mSoundPool.play(mSoundPoolMap.get(index), 10, 10, 1, -1, 1);
		}
		else
		{
			currentStreamId = mSoundPool.play(mSoundPoolMap.get(index), 10, 10, 1, -1, 1f);
		}

		streamIds.add(currentStreamId);
	}

	public static void stopSound()
	{
		for(int id : streamIds)
		{
			mSoundPool.stop(id);
		}

		streamIds.clear();
	}

	public static void cleanup()
	{
		// Nulling the pool means any later call needs initSounds first.
		mSoundPool.release();
		mSoundPool = null;
		mSoundPoolMap.clear();
		mAudioManager.unloadSoundEffects();
		_instance = null;	

	}
}
