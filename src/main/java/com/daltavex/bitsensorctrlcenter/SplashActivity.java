/*
 * Splash screen that gates entry to the app. On Android M and later, checkPermissions must find
 * all six runtime permissions granted, or a confirm dialog offering the app's settings page is
 * shown and onCreate stops. Next, if storage is not ready, a dialog whose button exits the process
 * is shown. Otherwise openNextScreen starts MainActivity or SetupActivity and finishes the splash.
 * onRestart recreates the activity, so returning from settings reruns every check.
 */
package com.daltavex.bitsensorctrlcenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.utils.SetupActivity;
import com.daltavex.utils.DialogUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.c_2;

public class SplashActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
			// Returning here leaves the splash showing under the dialog, and no next screen opens
			// until the activity is recreated.
			if ( ! checkPermissions() ) return;
		}
		if (! AppConfig.isStorageReady()) {
			c_2 dialog = DialogUtils.createDialog(this, null, "APP运行失败", null, null, false);
			dialog.b(false).b("必须要开启本APP存储空间的读写权限");
			dialog.d("退出APP").b(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.exit(1);
				}
			});
			dialog.show();
		}else{
			// Posting runs openNextScreen on a later pass of this thread's message loop, after
			// onCreate has returned.
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					openNextScreen();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void openNextScreen() {
		 if ( SetupActivity.isSetupDone() ){
			 if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
		           // The activity wasn't brought to front,
		           // so start MainActivity and finish this activity.
		          AppConfig.launchActivity(this,MainActivity.class);
		          // The splash finishes one second after the launch rather than at once; the setup
		          // branch uses the same delay.
		          new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				},1000);
		      } else {
		          // Activity was brought to front and not created,
		          // so finish this activity.
		          finish();
		      }
		 }else{
			// When setup is not done, this branch runs regardless of the brought-to-front flag.
			final Intent intent = new Intent(this,SetupActivity.class);
			startActivity(intent);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			},1000);
		 }
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the permission settings: check again from the start.
		recreate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back means the splash can only be left through its dialogs, the next screen,
		// or Home.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//禁用返回按钮.
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private boolean isPermissionDenied(String permission){
		// Only an explicit PERMISSION_DENIED result counts as denied.
		boolean ret = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
		return ret;
	}
	
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void openAppSettings(){
		// The user grants permissions by hand on this package's system details page; no runtime
		// request dialog is used.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName() , null);
		intent.setData(uri);
		startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkPermissions(){
		// The checks stop at the first denied permission, and any one denial shows the same dialog
		// listing all six groups.
		if ( isPermissionDenied("android.permission.READ_CONTACTS") ||
			 isPermissionDenied("android.permission.CALL_PHONE") ||
			 isPermissionDenied("android.permission.CAMERA") ||
			 isPermissionDenied("android.permission.ACCESS_FINE_LOCATION") ||
			 isPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE") ||
			 isPermissionDenied("android.permission.RECORD_AUDIO")){
			
				DialogUtils.showConfirm(this, "本APP必须有用如下权限才能运行, "+
						"请到应用权限设置中开启:\n\n位置信息, 存储空间, 电话\n相机, 通讯录, 麦克风\n\n确定要修改权限吗?", 
						new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								openAppSettings();
							}
						});
			// False is returned whether or not the user confirms, so onCreate always stops here.
			return false;
		}
		return true;
	}
}
