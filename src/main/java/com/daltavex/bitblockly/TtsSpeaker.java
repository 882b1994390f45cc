/*
 * Sound player that posts text to the camera controller as message 11. It reports progress through
 * an optional speech task set from outside, and release detaches both, after which play does
 * nothing.
 */
package com.daltavex.bitblockly;

import android.util.Log;

import app.control.button.CameraController;
import speech.BaiduSpeaker;
import app.util.AppUtils;

public class TtsSpeaker implements SoundPlayer {
	private static final String logTag = "n0";
	private CameraController engine;
	private BaiduSpeaker speechTask;
	
	public TtsSpeaker(CameraController theEngine) {
		speechTask = null;
		engine = theEngine;
	}

	@Override
	public synchronized Object play(String text, int freq, int duration, int intensity) {
		if(text == null || text.length() == 0) {
			return null;
		}
		if(engine == null) {
			return null;
		}
		if(AppUtils.debuggable) {
			Log.i(logTag, "Speaking '" + text + "'");
		}
		// The task is marked speaking before the message is posted, so isPlaying already returns
		// true when play returns.
		if(speechTask != null) {
			speechTask.setSpeaking(true);
		}
		engine.postMessageObj(11, text);
		return null;
	}

	@Override
	public boolean isPlaying(Object handleObj) {
		if(speechTask != null) {
			return speechTask.isSpeaking();
		}else {
			return false;
		}
	}
	public void release() {
		engine = null;
		if(speechTask != null) {
			speechTask.stop();
			speechTask = null;
		}
	}
	public void setSpeechTask(BaiduSpeaker theSpeechTask) {
		speechTask = theSpeechTask;
	}
	public synchronized void stopEngine() {
		// 通知引擎停止
		if(engine != null) {
			// Message 12 goes to the engine; the speech task's flag is left unchanged.
			engine.postEmptyMessage(12);
		}
	}
}
