/*
 * Bridges a Unity game to Android audio by tracking whether a wired headset is unplugged, turning
 * the volume keys into alarm-stream steps, and showing a three-button dialog, each reported to the
 * Unity object SoundEnvInterface through UnitySendMessage. onCreate gets the AudioManager,
 * registers a headset-plug receiver and reads the current headset state. onResume reads that state
 * again, and onDestroy unregisters the receiver. The receiver owns the isHeadPhonePluggedOut flag
 * and the oldTime stamp used by its 50 ms filter. State changes are also logged under the
 * AndroidInterface tag.
 */
package jp.co.cyroRia.FPTsukuren1418;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Each lifecycle and key override calls into UnityPlayerActivity, so the Unity player keeps its
 * own handling alongside the audio work added here.
 */
public class AndroidInterface1418 extends UnityPlayerActivity {
	
    private AudioManager mAudioManager;
    public BroadcastReceiver mReceiver;
	 /**
	  * True while no wired headset is detected. It is set from isWiredHeadsetOn in onCreate and
	  * onResume, and negated by the receiver on each accepted change.
	  */
	 private boolean isHeadPhonePluggedOut = false;

    private static AndroidInterface1418 mInstance = null;
    /**
     * Time of the last headset broadcast, whether accepted or dropped. It starts at construction,
     * so an event within 50 ms of the instance being created is discarded.
     */
    private long oldTime = System.currentTimeMillis();
    
    //Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mInstance = this;
        super.onCreate(savedInstanceState);
        mAudioManager = (AudioManager)super.getSystemService(Context.AUDIO_SERVICE);
        // The receiver is registered before the flag is read, but onReceive runs on the main
        // thread after this method returns, so it sees the value read just below.
        initializeBroadCastReceiver();
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();
		if(isHeadPhonePluggedOut)
		{
			Log.d("AndroidInterface", "first true");
		}
		else
			Log.d("AndroidInterface", "first false");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
		Log.d("AndroidInterface", "Resume!!");
		// Re-reads the real headset state, because the receiver drops events that arrive within
		// 50 ms of the last one.
		initHeadPhonePluggedOut();
    }
    
    public void setAudioFocus()
    {
        // Requested with a null listener, so no callback reports focus loss; restoreAudioFocus
        // abandons with the same null listener, so the two calls pair up.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
    public void restoreAudioFocus()
    {
        mAudioManager.abandonAudioFocus(null);
    }
	
	public void initHeadPhonePluggedOut()
	{
		isHeadPhonePluggedOut = !(mAudioManager.isWiredHeadsetOn());

		if(isHeadPhonePluggedOut)
		{
			Log.d("AndroidInterface", "first true");
		}
		else
			Log.d("AndroidInterface", "first false");
	}
    
    private void initializeBroadCastReceiver()
    {
    	mReceiver = new BroadcastReceiver() 
        { 
            @Override 
            public void onReceive(Context context, Intent intent)  
            { 
				long nowTime = System.currentTimeMillis();
				// Each event, even a dropped one, resets the stamp, so a burst keeps being
				// dropped. With events at 0, 30 and 60 ms, the last two are both dropped because
				// each is 30 ms after the previous one.
				if(nowTime - oldTime < 50)
				{
					oldTime = nowTime;
					return;
				}
				
				oldTime = nowTime;
				
				if(isHeadPhonePluggedOut)
				{
					Log.d("AndroidInterface", "isHeadPhonePluggedOut true");
				}
				else
					Log.d("AndroidInterface", "isHeadPhonePluggedOut false");
				
                // An accepted event that changes the plug state flips the flag. Unity is told only
                // while the window has focus; otherwise the flip is silent.
                if (isHeadPhonePluggedOut == (intent.getIntExtra("state", 0) == 0))
                {
                    // Reached when the broadcast repeats the known state: state 0 (or no state
                    // extra at all) with the flag true, or a nonzero state with the flag false.
                    return;
                }
                // Past the check, the broadcast always differs from the flag, so every branch
                // below negates it; only the first two also notify Unity.
                if (UnityPlayer.currentActivity.hasWindowFocus() && !isHeadPhonePluggedOut)  
                {
                    isHeadPhonePluggedOut = true;
                    UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
                }
                else if (UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut)
                {
                    isHeadPhonePluggedOut = false;
                    UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
                }
				else
				{
					// Without focus the flag still follows the hardware, so a change made while
					// unfocused is never reported to Unity later.
					isHeadPhonePluggedOut = !isHeadPhonePluggedOut;
				}
            }
        }; 
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        super.registerReceiver(mReceiver, filter);
    }
    
    @Override
    protected void onDestroy()
    {
        // Undoes the registration made in onCreate before the superclass tears down the activity.
        super.unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    public void SetMuteOFF()
    {
        // Clears a mute on the music stream; nothing in this class mutes it.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		if(isHeadPhonePluggedOut)
		{
			Log.d("AndroidInterface", "Button isHeadPhonePluggedOut true");
		}
		else
			Log.d("AndroidInterface", "Button isHeadPhonePluggedOut false");
		
        // The initial true is always replaced by the superclass result in both branches.
        boolean eventReturn = true;
        
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // Works on the alarm stream, not the music stream used for focus and mute.
            int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int maxVolIndex = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_ALARM );
            int step = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1;
            // Steps the alarm stream one index in the key's direction, capped at the maximum. With
            // a max of 7, a current 7 writes 7 on volume up and a current 3 writes 2 on volume down.
            if(nowVolIndex + step > maxVolIndex)
            {
                nowVolIndex = maxVolIndex - 1;
            }
            // Flags of 0 ask for no volume panel or sound on the change.
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nowVolIndex + step , 0);

            UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
            // The key still reaches the superclass after Unity is told, and its result is what
            // this method returns.
            eventReturn = super.onKeyDown(keyCode, event);
        }
        else
        {
            eventReturn = super.onKeyDown(keyCode, event);
        }
        
        return eventReturn;
    }
	
	public void GeneratePop(final String title, final String mess, final String yes, final String no, final String nextNo) 
	{
		final Activity activity = UnityPlayer.currentActivity;
		// Builds the dialog on the UI thread of Unity's current activity, which owns the dialog;
		// runOnUiThread runs at once if the caller is already on that thread.
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
            {
                //ポジティブボタンが押下された際の処理を指定するリスナ 
                DialogInterface.OnClickListener posLis = new DialogInterface.OnClickListener() 
                { 
                    @Override 
                    public void onClick(DialogInterface dialog, int which) 
                    { 
                        UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");
                    } 
                }; 
                
                //ニュートラルボタンが押下された際の処理を指定するリスナ 
                DialogInterface.OnClickListener negLis = new DialogInterface.OnClickListener() 
                { 
                    @Override 
                    public void onClick(DialogInterface dialog, int which) 
                    { 
                        UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");
                    } 
                }; 

                //ネガティブボタンが押下された際の処理を指定するリスナ 
                DialogInterface.OnClickListener nextLis = new DialogInterface.OnClickListener() 
                { 
                    @Override 
                    public void onClick(DialogInterface dialog, int which) 
                    { 
                        UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");
                    } 
                }; 
                AlertDialog alertDialog = new AlertDialog.Builder(activity) 
                                            .setTitle(title) 
                                            .setMessage(mess) 
                                            .setPositiveButton(yes, posLis) 
                                            .setNeutralButton(no, negLis) 
                                            .setNegativeButton(nextNo, nextLis) 
                                            .show();
                // With both turned off, neither the back key nor a touch outside closes the
                // dialog, so it ends through one of the three buttons, each sending its SetResult
                // code "0", "1" or "2".
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
			}
		});
	}
}
