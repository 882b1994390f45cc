/*
 * Empty callback hooks for launch, messages and events: the constructor and every method ignore
 * their arguments and do nothing.
 */
package imake.project;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ProjectCallbacks {
	public ProjectCallbacks(Context context)
	{
		
	}
	
	public void onLaunch(Activity activity, String handText, String sensorMapText)
	{
		
	}
	
	public void onMessage(String senderId, String msg)
	{
		
	}
	
	public void onEvent(String senderId, Bundle arg)
	{
		
	}
}
