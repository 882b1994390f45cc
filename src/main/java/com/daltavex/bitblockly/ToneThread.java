/*
 * Thread that streams a repeating 8-bit sine tone to an AudioTrack. configure builds the track and
 * about one second of samples, and must be called before start. run loops that buffer until the
 * duration elapses or stopPlaying is called, then fades out and releases the track. updateTone can
 * extend and re-level a running tone.
 */
package com.daltavex.bitblockly;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneThread extends Thread{
	private AudioTrack audioTrack = null;
	private int sleepMs = 0;
	private long startTime = 0;
	private byte[] buffer;
	private boolean playing = false;
	private float volume; // 0.0f ~ 1.0f
	private int bufferLength;
	ToneThread() {
		
	}
	public void configure(int frequency, int sleep, int volume) {
		sleepMs = (sleep <= 0 ? 10 : sleep);		
		if(volume < 0) {
			this.volume = 0;
		}else if(volume >= 255){
			this.volume = 1;
		}else {
			this.volume = (volume / 255.0f);
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,  
	            44100, AudioFormat.CHANNEL_OUT_MONO,  
	            AudioFormat.ENCODING_PCM_8BIT, 44100, AudioTrack.MODE_STREAM);
		audioTrack.setVolume(0);
		if(frequency <= 0) {
			return;
		}
		playing = true;
		// Samples per cycle are an integer, so the pitch is rounded: 440 Hz gives 100 samples, a
		// 44000-byte buffer and a 441 Hz tone.
		int waveLength = 44100 / frequency; //波长
		int bufferSize = frequency * waveLength;
		bufferLength = bufferSize;
		buffer = new byte[bufferSize];
		fillSineWave(buffer, waveLength, bufferSize);
	}
	
	public boolean isPlaying() {
		return playing;
	}
	/**  
     * 生成正弦波  
     */  
    public void fillSineWave(byte[] wave, int waveLength, int bufferSize){  
        for(int i = 0; i < bufferSize; i++){  
            // 6.28318 approximates 2π. Samples span 0 to 254 around 127, the midpoint of unsigned
            // 8-bit PCM, and values above 127 become negative bytes that the track reads as
            // unsigned.
            double angle = (i % waveLength) * 1.0 / waveLength * 6.28318;  
            wave[i] = (byte) (int) ((1.0 - Math.sin(angle)) * 127.0);  
        }  
    }  
	public void stopPlaying() {
		playing = false;
	}
	public void updateTone(int durationMs, int volume) {
		if(volume < 0) {
			volume = 0;
		}else if(volume >= 255){
			volume = 255;
		}
		this.volume = (volume / 255.0f);
		if(audioTrack != null) {
			audioTrack.setVolume(this.volume);
		}
		if(durationMs <= 0) {
			durationMs = 10;
		}
		startTime = System.currentTimeMillis();
		sleepMs = durationMs;
	}
	
	@Override
	public void run() {
		int offset = 0;
		audioTrack.play();  
		audioTrack.setVolume(volume);  
		startTime = System.currentTimeMillis();
		while(true) {
			if(playing) {
				if(System.currentTimeMillis() - startTime >= sleepMs) {
					playing = false;
				}
			}
			if(!playing) {
				break;
			}
			// write to buffer
			if(offset + 2205 < bufferLength){
				audioTrack.write(buffer, offset, 2205);  
				offset = offset + 2205;
			}else if(bufferLength - offset > 0){
				audioTrack.write(buffer, offset, bufferLength - offset); 
				offset = 0;
			}
			
		}
		// Fade-out: full volume gives 41 steps from 0.8 down to 0, each writing one more chunk.
		int vol = (int)(volume * 40);
		while(vol >= 0) {
			audioTrack.setVolume(vol / 50.0f);
			vol -= 1;
			if(offset + 2205 < bufferLength){
				audioTrack.write(buffer, offset, 2205);  
				offset = offset + 2205;
			}else if(bufferLength - offset > 0){
				audioTrack.write(buffer, offset, bufferLength - offset); 
				offset = 0;
			}else{
				offset = 0;
			}
		}
		audioTrack.stop();
		audioTrack.release();
	}
};
