/*
 * Receives content shared from other apps and routes it by intent action and MIME type. Text
 * holding a web link is offered for opening, and text starting with '#' is treated as code. Images
 * are shown so their QR code can be decoded, and .bitapp or .bitmaker files are offered for
 * import. The handle methods fill pendingContent or imagePath and reveal the form, whose buttons
 * call onSaveCode or onCancel. onSaveCode then opens the link, stores the code, or decodes the
 * image on a background thread and posts the result back through uiHandler. A missing login or an
 * unsupported share ends in a message that finishes the activity.
 */
package com.daltavex.bitsensorctrlcenter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.bitbasic.code.TempCodeStore;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.utils.ui.BitBaseActivity;
import com.daltavex.bitsensorctrlcenter.website.LoginSession;
import com.daltavex.bitsensorctrlcenter.website.WebsiteLauncher;
import com.daltavex.utils.DialogUtils;
import com.daltavex.utils.QrCodeUtils;
import com.daltavex.utils.UriUtils;
import com.google.zxing.Result;

import java.io.File;
import java.util.ArrayList;

public class ShareToMeActivity extends BitBaseActivity {

	/**
	 * Holds the text waiting for confirmation: a URL cut out of shared text, code beginning with
	 * '#', or text decoded from a QR image. onSaveCode checks it before imagePath, so text wins
	 * over an image.
	 */
	private String pendingContent = null;
	/**
	 * The background QR decoder is kept so that a second tap while it is still alive can be
	 * refused.
	 */
	private Thread decodeThread = null;
	/**
	 * File path of the displayed image; loadImageFromUri sets it and the decoder thread reads it.
	 */
	private String imagePath = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * decoder run where UI calls are allowed.
	 */
	private Handler uiHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_to_me);
		setupActionBar(false, 0);

		// 判断登录
		if (LoginSession.getInstance().getUserId().length() == 0) {
			// Reached when the user id is empty; dismissing the message finishes the activity, so
			// nothing shared is processed.
			DialogUtils.showMessage(this, "未登录无法处理分享内容！", "未登录",
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
			return;
		}

		// 有些Activity分享目标是有应用分享格式的，需要判断分享内容再显示.
		View rootView = findViewById(R.id.shareCodeLayout);
		// The form stays hidden until a handler accepts the content, so an unsupported share only
		// shows the failure message.
		rootView.setVisibility(View.GONE);

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// 单个内容分享
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				if (handleTextIntent(intent)) {
					rootView.setVisibility(View.VISIBLE);
					return;
				}
			} else if (type.startsWith("image/")) { // 处理分享过来的图片
				if (handleImageIntent(intent)) {
					rootView.setVisibility(View.VISIBLE);
					return;
				}
			}
			// 项目文件
			else if (type.startsWith("application/")) {
				// For both file types only the first clip item is used, turned into a file path by
				// UriUtils. Once a clip item exists the method returns, whether or not a path was
				// resolved.
				if (type.endsWith("/bitapp")) {
					ClipData cd = intent.getClipData();
					if (cd != null && cd.getItemCount() > 0) {
						String filePath = UriUtils.getPath(this, cd.getItemAt(0).getUri());
						if (filePath != null) {
							final File file = new File(filePath);
							DialogUtils.showConfirm(this, getString(R.string.query_extract_project_file) + "\n" + file.getName(),
									"收到分享的项目", new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											// The import result only decides which toast appears;
											// the activity finishes either way.
											if (ProjectBrowserActivity.importProject(ShareToMeActivity.this, file, AppConfig.projectDir)) {
												// 解压成功.
												DialogUtils.showToast(ShareToMeActivity.this,
														R.string.alert_extract_ok_goto_project_dir);
											} else {
												// 解压失败.
												DialogUtils.showToast(ShareToMeActivity.this,
														R.string.alert_extract_failed);
											}

											ShareToMeActivity.this.finish();

										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ShareToMeActivity.this.finish();
										}
									});
						}
						return;
					}
				} else if (type.endsWith("/bitmaker")) {
					ClipData cd = intent.getClipData();
					if (cd != null && cd.getItemCount() > 0) {
						String filePath = UriUtils.getPath(this, cd.getItemAt(0).getUri());
						if (filePath != null) {
							final File file = new File(filePath);
							DialogUtils.showConfirm(this, "要复制分享的比特创客程序文件吗？\n"+ file.getName(),
									"收到分享的程序文件", new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ProjectBrowserActivity.importProject(ShareToMeActivity.this, file,
													AppConfig.projectDir);
											DialogUtils.showToast(ShareToMeActivity.this, "程序文件已经复制到当前用户项目文件夹根目录");
											ShareToMeActivity.this.finish();
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ShareToMeActivity.this.finish();
										}
									});
						}
						return;
					}
				}
			}
		}

		// 多个图片的处理
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			// Mail (message/rfc822) shares take the same path as multiple images, and the first
			// attachment that resolves to an image file is displayed.
			if (type.startsWith("image/") || type.startsWith("message/rfc822")) {
				// 图片或邮件分享
				if (handleMultipleImages(intent)) {
					rootView.setVisibility(View.VISIBLE);
					return;
				}
			}
		}
		// Reached by every share not accepted above, including file shares with no clip data.
		DialogUtils.showMessage(this, "比特创客APP,不支持该分享格式", "分享失败", new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ShareToMeActivity.this.finish();
			}
		});
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private boolean handleMultipleImages(Intent intent) {
		// API 16 and later read the URIs from ClipData, older versions from the EXTRA_STREAM list.
		// Both loops return on the first URI that loads, so only one image is ever shown.
		if (Build.VERSION.SDK_INT >= 16) {
			// 4.1及以上版本
			ClipData cd = intent.getClipData();
			if (cd != null) {
				for (int i = 0; i < cd.getItemCount(); i++) {
					if (loadImageFromUri(cd.getItemAt(i).getUri())) {
						return true;
					}
				}
			}
		} else {
			ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			for (Uri uri : uriList) {
				if (loadImageFromUri(uri)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 从Uri加载图片文件到界面.
	 */
	private boolean loadImageFromUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		String path = UriUtils.getPath(ShareToMeActivity.this, uri);
		// Only the path's extension decides acceptance, and the match is case-sensitive:
		// "photo.JPG" is rejected.
		if (path != null && (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".bmp"))) {
			ImageView imageView = (ImageView) findViewById(R.id.imageViewContent);
			EditText et = (EditText) findViewById(R.id.editTextContent);
			assert imageView != null;
			// 显示图片给用户确认
			imageView.setImageURI(uri);
			assert et != null;
			et.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// Kept so that onSaveCode can decode the QR code later; the text editor is hidden
			// because an image is confirmed visually.
			imagePath = path;
			return true;
		}
		return false;
	}

	/**
	 * 处理图片分享
	 */
	@SuppressWarnings("deprecation")
	private boolean handleImageIntent(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		boolean ret = loadImageFromUri(imageUri);
		if (Build.VERSION.SDK_INT >= 16) {
			ClipData clipData = intent.getClipData();
			String str = "";
			for (int i = 0; i < clipData.getItemCount(); i++) {
				CharSequence cs = clipData.getItemAt(i).getText();
				if (cs != null && cs.length() > 0) {
					// Non-empty item texts are joined with single spaces, and the trailing space
					// is trimmed below.
					str += cs + " "; 
				}
			}
			str = str.trim();
			if (str.length() > 0) {
				// 说明文字
				return handleSharedText(str) || ret; 
			}
		}
		return ret;
	}

	private boolean handleTextIntent(Intent intent) {
		return handleSharedText(intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private boolean handleSharedText(String str) {
		if (str != null) {
			if (str.contains("http://") || str.contains("https://")) {
				int p = str.indexOf("http://");
				if ( p < 0 ){
					p = str.indexOf("https://");
				}
				int end = str.indexOf(" ", p + 7);
				if (end < 0) {
					end = str.length();
				}
				pendingContent = str.substring(p, end);
				// 解析为网地址, 要求确认并要求跳转.
				EditText et = (EditText) findViewById(R.id.editTextContent);
				assert et != null;
				et.setVisibility(View.VISIBLE);
				// The whole shared text is shown, not only the extracted link, while the prompt
				// and the button are relabelled for visiting it.
				et.setText(str);
				findViewById(R.id.textViewNotice).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.textViewQuery)).setText("确定要访问该网址吗？");
				((Button) findViewById(R.id.buttonSave)).setText("访问");
				return true;
			} else if (str.startsWith("#")) {
				// 可能是代码,处理代码提交
				EditText et = (EditText) findViewById(R.id.editTextContent);
				assert et != null;
				et.setVisibility(View.VISIBLE);
				et.setText(str);
				// Text starting with '#' is kept whole as code; the prompt and button keep their
				// layout defaults, so Save stores it.
				pendingContent = str;
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the content in the temporary code store under an empty name, then sets the share_code
	 * preference with apply, which writes asynchronously. It then asks whether to go to
	 * MainActivity; accepting starts it and finishes this activity.
	 */
	private void saveShareCode(String content) {
		// 保存到代码临时空间.
		TempCodeStore.saveCode("", content);
		SharedPreferences sp = AppConfig.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("share_code", true);
		editor.apply();
		DialogUtils.showConfirm(this, "代码已经保存到手机本地临时代码空间.\n\n请到相应的 BIT@MAKE 设备配置对话框点击\"编辑" +
				"临时空间的程序\"按钮, 然后在 BIT@MAKE 编程界面把程序保存到设备中.\n\n是否需要立即跳转到主界面？", "代码保存成功",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 转到主界面
						Intent intent = new Intent(ShareToMeActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				});
	}


	public void onSaveCode(View v) {
		if (pendingContent != null) {
			// A link cut from shared text always begins with its scheme, so it is opened in the
			// website launcher; any other pending text is saved as code.
			if (pendingContent.startsWith("http://") || pendingContent.startsWith("https://")) {
				WebsiteLauncher.open(this, pendingContent);
				finish();
			} else {
				saveShareCode(pendingContent);
			}
		} else if (imagePath != null) {
			// A new decode is refused while the previous thread is alive, so two decoders never
			// write pendingContent at the same time.
			if (decodeThread != null && decodeThread.isAlive()) {
				DialogUtils.showToast(this, "上次的操作未完成,请稍后再试", 3);
				return;
			}
			DialogUtils.showToast(this, "正在执行二维码图片转文字,请稍后");
			// 解析图片中的二维码。
			decodeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Result result = QrCodeUtils.decode(imagePath, "utf-8");
					if (result != null) {
						// The decoder thread writes pendingContent and the posted runnable reads
						// it on the UI thread. After a successful decode, a later tap takes the
						// text branch instead of decoding again.
						pendingContent = result.toString();
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								saveShareCode(pendingContent);
							}
						});
					} else {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showMessage(ShareToMeActivity.this, "该二维码无效，无法保存.\n有可能是图片较模糊, 有杂点.", "保存失败");
							}
						});
					}
				}
			});
			// As a daemon thread, a running decode does not keep the process alive.
			decodeThread.setDaemon(true);
			decodeThread.start();
		} else {
			DialogUtils.showToast(this, "代码无效,无法保存", 3);
		}
	}

	public void onCancel(View v) {
		finish();
	}


}
