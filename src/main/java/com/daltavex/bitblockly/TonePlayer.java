/*
 * Sound player that plays each tone on its own ToneThread, matched by name. play either refreshes
 * a same-named tone that is still sounding or configures and starts a new thread, and
 * findOrCreateTone reuses list slots of finished threads. play, stopAll and stopTone are
 * synchronized on this player.
 */
package com.daltavex.bitblockly;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.control.button.CameraController;
import app.util.AppUtils;

public class TonePlayer implements SoundPlayer{
	private static final String logTag = "o0";
	private final List<ToneThread> tonePlayers = new ArrayList<ToneThread>();
	
	public TonePlayer(CameraController theEngine) {

	}
	/**
	 * Returns a live, playing thread with this name, else a new unstarted thread placed in the
	 * list. When nothing is playing the list is emptied first; otherwise the new thread takes the
	 * first idle slot or is appended. A null name never matches, so each unnamed call gets a new
	 * thread.
	 */
	private ToneThread findOrCreateTone(String name) {
		ToneThread t = null;
		boolean canReplaceAll = true;
		int replaceableIndex = -1;
		for(int i = 0;i < tonePlayers.size(); i++) {
			t = tonePlayers.get(i);
			// 寻找播放中的
			if(t.isAlive() && t.isPlaying()) {				
				if(t.getName().equals(name)) {
					return t; // 找到一模一样的
				}
				canReplaceAll = false;
			}else if(replaceableIndex < 0){
				replaceableIndex = i;
			}
		}
		t = new ToneThread();
		if(canReplaceAll) {
			tonePlayers.clear();
			tonePlayers.add(t);
		}else if(replaceableIndex < 0) {
			tonePlayers.add(t);
		}else {
			tonePlayers.set(replaceableIndex, t);
		}
		return t;
	}
	@Override
	public synchronized Object play(String name, int frequency, int durationMs, int volume) {
		if(AppUtils.debuggable) {
			Log.i(logTag, "Tone: "+frequency+", Hz " + durationMs + "ms, vol=" + volume);
		}
		ToneThread t = findOrCreateTone(name);
		// Only an existing thread can be playing here, so start() is called only on newly created
		// threads.
		if(t.isPlaying()) {
			// 如果内容完全相同，则只更新声音大小和播放时长
			t.updateTone(durationMs, volume);
			return t;
		}
		if(name == null) {
			t.setName("tone");
		}else {
			t.setName(name);
		}
		t.configure(frequency, durationMs, volume);
		t.start();
		return t;
	}
	
	@Override
	public boolean isPlaying(Object handleObj) {
		if(handleObj != null) {
			ToneThread t = (ToneThread) handleObj;
			// Only tones started without a name, which play names "tone", count as playing.
			return t.isAlive() && t.isPlaying() && t.getName().equals("tone");
		}
		return false;
	}

	public synchronized void stopAll() {
		ToneThread t = null;
		for(int i = 0;i < tonePlayers.size(); i++) {
			t = tonePlayers.get(i);
			if(t.isPlaying()) {
				t.stopPlaying();
			}
		}
		tonePlayers.clear();
	}
	public synchronized void stopTone(String name) {
		ToneThread t = null;
		for(int i = 0;i < tonePlayers.size(); i++) {
			t = tonePlayers.get(i);
			if(t.getName().equals(name)) {
				t.stopPlaying();
			}
		}
	}
}
