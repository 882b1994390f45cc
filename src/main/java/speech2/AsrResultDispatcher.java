/*
 * Stores a source, a Field2 channel and a callback at construction, then forwards each result to
 * the callback together with the stored source and channel.
 */
package speech2;

import view.Field2;

public class AsrResultDispatcher {
	private static AsrResultDispatcher instance;

	/**
	 * The lazily created shared instance has no source, channel or callback, so calling fire or
	 * dispatch on it does nothing.
	 */
	public static AsrResultDispatcher getInstance() {
		if(instance == null)
			instance = new AsrResultDispatcher(null, null, null);
		return instance;
	}
	
    public interface AsrResultCallback {
        void onDispatch(Object source, Object result, Field2 channel);
    }
	
	private Object source;
	private AsrResultCallback callback;
	private Field2 channel;

	public AsrResultDispatcher(Object source, Field2 channel, AsrResultCallback callback) {
		this.callback = callback;
		this.source = source;
		this.channel = channel;
	}
	
	/**
	 * fire is dispatch with a null result.
	 */
	public void fire() {
		dispatch(null);
	}
	
	public void dispatch(Object result) {
		if(callback != null)
			callback.onDispatch(source, result, channel);
	}

	public Object getSource() {
		return source;
	}
}
