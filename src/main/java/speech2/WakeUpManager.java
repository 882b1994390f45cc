/*
 * Wraps the Baidu speech SDK wake-word engine. It builds the start parameters once, registers an
 * event listener that passes recognised wake words to the caller, and controls start and stop
 * through a polling thread. activate and deactivate only set a volatile state; a daemon thread
 * checks that state every 500 ms and starts or stops the engine when it changes, so requests take
 * effect after up to about half a second. release clears the state, interrupts the thread, stops
 * the engine and unregisters the listener.
 */
package speech2;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import wakeup.WakeUpResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WakeUpManager {
    public interface WakeUpListener {
        void onWakeWord(String word);
    }
    
	// 成员变量
	private volatile int state = -1;
	private String params = null;
	/**
	 * Set each time the poll thread starts the engine. It allows exactly one automatic restart on
	 * a wp.error with code 3 and is cleared when that restart happens.
	 */
	private boolean needRestart = false;
	private final EventManager eventManager;
	private final EventListener listener;
	private final Thread pollThread;

	public WakeUpManager(Context context, WakeUpListener wakeUpListener) {		
        Map<String, Object> wpParams = new HashMap<String, Object>();
        wpParams.put("key", VoiceController.appKey);
        wpParams.put("secret", VoiceController.appSecret);
        wpParams.put("appid", "YOUR_APP_ID");
        // "assets:///"为固定前缀，其后为assets目录下的文件名
        wpParams.put("kws-file", "assets:///WakeUp.bin");
        
        JSONObject json = new JSONObject(wpParams);
        // The parameters are serialised once here and reused for every wp.start sent by
        // setWakeUpEnabled.
        this.params = json.toString();
        
        eventManager = EventManagerFactory.create(context, "wp");
        
        listener = (name, params, byte1, offset, length) -> onEvent(wakeUpListener, name, params, byte1, offset, length);
		
		eventManager.registerListener(listener); //  EventListener 中 onEvent方法
        
		// The engine starts as soon as the object is constructed. The poll thread stops it again
		// after its first 500 ms sleep, so wake-up is off until activate is called.
		setWakeUpEnabled(true);
		
	    this.pollThread = new Thread(new Runnable() {
            private int lastState = -1;
            
			@Override
			public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                
				// 默认开始时，是关闭的
				setWakeUpEnabled(false);
				while(true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop; release relies on this to stop the thread.
                        return;
                    }
	                    
                    // Only a change of state is acted on. lastState starts at -1, the same as the
                    // initial state, so nothing happens until activate or deactivate is called.
                    int state = WakeUpManager.this.state;      
	                if(lastState == state)
	                    continue;
	                
	                try {
                        if(state == 1) {
                            setWakeUpEnabled(true);
                            needRestart = true;
                        } else
                            setWakeUpEnabled(false);
	                }catch (Exception e) {
	                    e.printStackTrace();
	                }
                    
	                lastState = state;
				}
			}
		});
		
        pollThread.setDaemon(true);
        pollThread.start();
	}

	
    private void onEvent(WakeUpListener wakeUpListener, String name, String params, byte[] byte1, int offset, int length) {
        String logTxt = String.format(Locale.getDefault(), "event: name=%s, params=%s", name, params);
        Log.d("mWpEventManager", logTxt);
        
        if ("wp.data".equals(name)) {
            WakeUpResult result = WakeUpResult.parse(name, params);
            int errorCode = result.getErrorCode();
            if (result.isError()) {
                // A wake-data error is logged and dropped, and the caller's listener is not
                // called.
                Log.d("mWpEventManager", "wake error1:" + AsrErrorMessages.describeNetworkError(errorCode));
                return;
            }
            String word = result.getWord();
            Log.d("mWpEventManager", String.format(Locale.getDefault(), "wake up ok: word=%s", word));
            
            if(wakeUpListener != null)
                wakeUpListener.onWakeWord(word); 
        } 
        else if ("wp.error".equals(name)) {
            WakeUpResult result = WakeUpResult.parse(name, params);
            int errorCode = result.getErrorCode();
            if (result.isError()) {
                // Error code 3 after a start by the poll thread triggers one restart. needRestart
                // is cleared first, so a repeated code 3 error does not restart the engine again.
                if(errorCode == 3 && needRestart){
                    needRestart = false;
                    // 自动重新开启
                    setWakeUpEnabled(true);
                }
                Log.d("mWpEventManager", "wake error2:" + AsrErrorMessages.describeNetworkError(errorCode));
            }
        }
        else if ("wp.exit".equals(name)) {
            Log.d("mWpEventManager", "wake up exit");
        }
        else if ("wp.audio".equals(name)) {
            // 原始的音频数据，一般不关注
        }
    }

    /**
     * 停止唤醒，结束轮询线程并注销监听器
     */
    public void release() {
        // The state is cleared before the interrupt. A poll iteration that runs before the
        // interrupt arrives therefore sends a stop rather than a start.
        deactivate();

        try {
            pollThread.interrupt();
        } catch (Exception e) {
        }
        // The poll thread ends without applying the new state, so the engine is stopped here.
        setWakeUpEnabled(false);
        
        eventManager.unregisterListener(listener);
    }
    
    /**
     * Sends wp.start with the stored JSON parameters, or wp.stop with none. It is called from the
     * constructor, the poll thread, the event callback and release. Exceptions are printed and
     * swallowed, so callers get no signal that a call failed.
     */
    public void setWakeUpEnabled(boolean enabled) {
        try {
            if(enabled)
                eventManager.send("wp.start", params, null, 0, 0);
            else
                eventManager.send("wp.stop", null, null, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Takes effect at the poll thread's next 500 ms check, not immediately. Calling it again while
     * the state is already 1 does nothing.
     */
    public void activate() {
        state = 1;
    }
    
    public void deactivate() {
        state = 0;
    }
}
