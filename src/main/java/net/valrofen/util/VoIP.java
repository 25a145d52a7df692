/*
 * Push-to-talk voice messages using libGDX audio at 8 kHz mono. update, called with the current
 * time, either starts a recorder thread when the user speaks or starts playback of queued
 * messages. The shared volatile state keeps recording and playback from overlapping, and the
 * worker threads set it back to WAITING when they finish.
 */
package net.valrofen.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;

import net.valrofen.Client;
import net.valrofen.SocialNetEventCtrller;

public class VoIP {
	public enum STATE{WAITING, RECORDING, PLAYING };
	private static final int samples = 8000;	// 8kHz (phone quality)
	public static final VoIP instance =new VoIP();
	
	public boolean available = false;
	public volatile STATE state = STATE.WAITING;
	boolean mono = true;
	/**
	 * The buffer holds 4 × 8000 samples, so each message is four seconds of audio, and a read
	 * blocks until the buffer is full.
	 */
	short[] data = new short[samples*4];
	AudioDevice player;
	AudioRecorder recorder; 
	private Recorder recorderT; 
	
	public VoIP() {
		try {
			player = Gdx.audio.newAudioDevice(samples, mono);
			recorder = Gdx.audio.newAudioRecorder(samples, mono);
			available =true;
		} catch (Exception e) {
			available =false;
		}
	}

	/**
	 * Returns true only when a new recording starts; speaking takes priority over queued playback.
	 */
	public boolean update(long now, boolean speaking, SocialNetEventCtrller.EventQ voiceMsgQ) {
		if (speaking && state == STATE.WAITING) {
			state = STATE.RECORDING; 
			recorderT = new Recorder(now);
			recorderT.start();
			return true;
		} else if (state == STATE.WAITING && voiceMsgQ.size()>0) { //new messages 
			state = STATE.PLAYING; 
			voiceMsgQ.process(now);
		}
		return false;
	}
	
	private class Recorder extends Thread {
		public Recorder(long l) { }

		@Override
		public void run() {
			recorder.read(data, 0, data.length);
			Client.instance.socialPlug.voip(data);
			state = STATE.WAITING;
		}
    };
    
    public class Player extends Thread {
    	short[] playData;
    	
    	/**
    	 * Decompresses the message up front. If that fails, playData stays null, and run plays
    	 * nothing but still sets the state back to WAITING.
    	 */
    	public Player(byte[] edata) {
    		try {
    			playData = CompressionUtils.uncompress(edata);
    		} catch (Exception e) { e.printStackTrace(); }
    	}	
    	
    	@Override
    	public void run() {
    		if (playData != null)
    			player.writeSamples(playData, 0, playData.length);	// this call only returns when everything is played back 
    		state = STATE.WAITING;
    	}
    }
}
