/*
 * Sound player that posts the text to the camera controller as message 0 and returns no handle, so
 * isPlaying always reports false.
 */
package com.daltavex.bitblockly;

import app.control.button.CameraController;

public class SpeechSink implements SoundPlayer {
	private final CameraController engine;

	public SpeechSink(CameraController theEngine) {
		engine = theEngine;
	}

	@Override
	public synchronized Object play(String text, int freq, int duration, int intensity) {
		engine.postMessageObj(0, text);
		return null;
	}

	@Override
	public boolean isPlaying(Object handleObj) {
		return false;
	}

}
