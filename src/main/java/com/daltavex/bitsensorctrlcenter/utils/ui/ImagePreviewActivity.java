/*
 * Shows one image or video full-screen and offers edits that write new or changed files beside the
 * source. onCreate reads the intent extras and hands the path to showMedia, which fills a
 * newest-first list of sibling media for the previous/next buttons and then calls openMedia;
 * openMedia picks showImage or showVideo, following a .bitlnk link file when given one. The edit
 * button opens a popup menu whose index chooses doodle, crop, compress, local grabCut matting or
 * server-side background removal. Matting runs through workHandler and posts its progress dialog
 * and result back through mainHandler; finished edits reopen through showMedia, so the sibling
 * list is rebuilt each time.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.dornevia.web.Downloader;
import app.scan.ServiceBoundActivity;
import app.ui.NumberInputDialog;
import app.util.AppUtils2;
import app.util.MediaLink;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.FileUtils;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitmaker.R.id;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.website.ImageDownloadTask;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import handler.ServiceHelper;
import handler.WorkHandler;

import cache.CacheSignature;

import httpcore.HttpClient;

import org.opencv.core.CvType;
import org.opencv.core.MatOfInt;

import httpclient.HttpCallback;
import httpclient.MultipartParams;
import httpclient.UploadCancelable;
import httpclient.UploadRequest;

import menu.PopupMenuItem;

import app.web.CookieHelper.RequestBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Extends ServiceBoundActivity and calls isLandscape, hideSystemUi and getWasLandscape, which come
 * from that base class.
 */
public class ImagePreviewActivity extends ServiceBoundActivity {

	private PhotoView photoView;

	/**
	 * Modification time of the last .bitlnk file opened; 0 means none has been opened, and then
	 * remote images load without a cache signature.
	 */
	private long lastModified = 0;

	private UniversalVideoView videoView;

	private UniversalMediaController mediaController;

	private TextView nameView;

	private View editButton;

	private TextView infoView;

	/**
	 * Both flags come from intent extras in onCreate: clickToClose makes a photo tap finish the
	 * activity, and showEditButton allows the edit button for png/jpg/jpeg files.
	 */
	private boolean clickToClose, showEditButton;

	/**
	 * Drawable resource id shown when there is no path; 0 means no resource is set and only the
	 * name label changes.
	 */
	private int imgResId;

	static
	{
		// The OpenCV native library must be loaded before any Mat is created. The served OpenCV
		// jar carries it and loads it itself; a missing library fails at class initialisation.
		nu.pattern.OpenCV.loadLocally();
	}

	private ServiceHelper mainHandler;

	private WorkHandler workHandler;

	/**
	 * Created on first use by showProgress and reused afterwards, so it is null until the first
	 * matting run.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Uploads the image for background removal and saves the returned cut-out as a new png next to
	 * the original. The progress dialog stays open until the download is saved or the request
	 * fails.
	 */
	private void removeBackground(String imgPath)
	{
		final File file=new File(imgPath);
		mainHandler.post(()->showProgress());

		// 上传移除背景的图片
		MultipartParams req=new MultipartParams();
		// The same timestamp is sent as the time field and twice to Downloader.signParams, so the
		// signature belongs to this one request.
		final String now="" + System.currentTimeMillis();
		req.put("time", now);
		req.put("ms", Downloader.signParams(new String[] { now, now }));
		req.putFile("f_file[]", file);

		UploadRequest request=new UploadRequest();
		request.url= "https://www.imagetools.example/2/?m=Utils&a=removebg";
		request.method=1;

		// Server outcomes reach the user as a message dialog. Every path that does not go on to
		// download ends by posting a progress dismissal through mainHandler.
		HttpCallback httpCallback=new HttpCallback() {

			private void dismissLoading()
			{
				dismissProgress();
			}

			private void onSaved(File outputFile)
			{
				dismissProgress();
				DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图成功，已保存为：\n" + outputFile.getName());
				showMedia(outputFile.getAbsolutePath());
			}

			// Runs as the ImageDownloadTask callback with the downloaded file's path. It copies
			// that file into a unique png beside the source, deletes the download, and posts
			// onSaved.
			private void saveMatte(File sourceFile,String path)
			{
				File outputFile=FileUtils.createUniqueFile(sourceFile.getParentFile(), sourceFile.getName(), "抠图", "png");
				// 复制文件
				FileUtils.copyFile(path, outputFile.getAbsolutePath());
				File f = new File(path);
				f.delete();
				mainHandler.post(()->onSaved(outputFile));
			}

			private void hideLoadingDone()
			{
				dismissProgress();
			}

			@Override
			public void onFailure(int statusCode, String response)
			{
				DialogHelper.showTextMessage(ImagePreviewActivity.this, "上传失败, 检查网络是否通畅!");
				mainHandler.post(() -> dismissLoading());
			}

			// Reads the first '{' and everything after it as JSON. Example: a body of
			// xx{"result":true,"info":"out%2Fa.png"} is parsed from the brace, result is true, and
			// info decodes to out/a.png, which is appended to the service's base address and
			// downloaded.
			@Override
			public void onSuccess(String content)
			{

				final String img = content;
				final int level = img.indexOf('{');
				if (level >= 0)
				{
					final String json = img.substring(level);
					Gson gson = new Gson();
					try
					{
						HashMap<String, Object> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>()
						{}.getType());
						if (map != null)
						{
							Object obj = map.get("result");
							// A missing result counts as failure. A non-boolean result throws
							// ClassCastException, and the catch below reports it as a data error.
							boolean ok = obj != null ? (Boolean) obj : false;
							if (ok)
							{
								final String path = "https://www.imagetools.example/2/" + URLDecoder.decode((String) map.get("info"), "UTF-8");
								// 先下载抠图，下载完成后再关闭进度框
								ImageDownloadTask task = new ImageDownloadTask(ImagePreviewActivity.this, path,
										path, (path2) -> {
											saveMatte(file,path2);
										});
								task.execute();
								// Returns early so the progress dialog is not dismissed here;
								// onSaved closes it once the downloaded matte is stored.
								return;
							}
							else
								DialogHelper.showTextMessage(ImagePreviewActivity.this, URLDecoder.decode((String) map.get("info"), "UTF-8"));
						}
						else
							DialogHelper.showTextMessage(ImagePreviewActivity.this, "上传失败, 数据错误!");
					}
					catch (Exception e)
					{
						DialogHelper.showTextMessage(ImagePreviewActivity.this, "上传失败, 数据错误!");
						e.printStackTrace();
					}
				}
				else
					DialogHelper.showTextMessage(ImagePreviewActivity.this, "上传失败, 数据错误!");
				// Reached on every non-success branch, including a caught exception, so the dialog
				// always closes.
				mainHandler.post(() -> hideLoadingDone());
			}
		};

		RequestBuilder builder = new RequestBuilder(request, req, httpCallback);
		UploadCancelable cancelable = builder.getRequest();

		new HttpClient.HttpClientBuilder().setRequest(cancelable).execute();
	}

	// 本地抠图：在给定矩形区域内用 grabCut 分割前景，近白色区域转为透明后另存为 png
	private void processMatte(String imgPath, Point pt1, Point pt2)
	{
		processMatte(imgPath, imgPath, pt1, pt2);
	}

	/**
	 * imgPath is the pixels to segment, which may be a compressed cache copy. sourcePath only
	 * decides the folder and base name of the output png. Both Point corners are pixel coordinates
	 * in imgPath's image.
	 */
	private void processMatte(String imgPath, String sourcePath, Point pt1, Point pt2)
	{
		mainHandler.post(()->showProgress());

		String path = imgPath;
		Mat mask, bgdModel, fgdModel;
		bgdModel = new Mat();
		fgdModel = new Mat();
		// imread gives a 3-channel BGR Mat. This same Mat is later overwritten by the 4-channel
		// merge result before it is written.
		Mat image = Imgcodecs.imread(path);
		mask = new Mat();

		// 定义初始矩形区域
		Rect rect = new Rect(pt1, pt2);

		// 使用grabCut进行分割
		Imgproc.grabCut(image, mask, rect, bgdModel, fgdModel, 5, 0);
		// 只保留掩码值为3（可能的前景）的区域
		Mat source = new Mat(1, 1, 0, new Scalar(3.0));
		// CMP_EQ (0) makes the mask 255 where grabCut marked probable foreground (3) and 0
		// everywhere else. Pixels marked as definite foreground do not pass this test.
		Core.compare(mask, source, mask, 0);

		// 创建一个与原始图像相同大小的白色背景彩色图像（3通道）
		Mat sourceColor = new Mat(image.size(), CvType.CV_8UC3, new Scalar(255, 255, 255));
		// 将原始图像中掩码为前景的区域复制到目标图像中（背景保持白色）
		image.copyTo(sourceColor, mask);

		// 生成 Alpha 通道（255表示不透明，0表示透明）
		Mat alpha = new Mat(sourceColor.size(), CvType.CV_8UC1, new Scalar(255));
		// cvtColor replaces the white-filled alpha Mat with a single-channel grey copy. The
		// threshold below then gives alpha 0 to pixels whose grey value is 255 (the white
		// background and any pure-white foreground) and 255 to all others.
		Imgproc.cvtColor(sourceColor, alpha, Imgproc.COLOR_BGR2GRAY);

		// 近白色像素设为透明，其余不透明（反向二值化）
		Imgproc.threshold(alpha, alpha, 254, 255, Imgproc.THRESH_BINARY_INV);

		// 创建4通道图像（包含Alpha通道）
		List<Mat> channels=new ArrayList<Mat>();
		Core.split(sourceColor, channels); // 将彩色图像分离为3个通道
		channels.add(alpha); // 添加Alpha通道
		// split yields B, G and R, and alpha is appended fourth, so the merged image is BGRA. The
		// png writer keeps that fourth channel as transparency.
		Core.merge(channels, image); // 合并为一个4通道图像
		
		File sourceFile = new File(sourcePath);
		// The output name comes from sourcePath, so a compressed temporary input still produces a
		// file next to the original.
		File outputFile = FileUtils.createUniqueFile(sourceFile.getParentFile(), sourceFile.getName(), "抠图", "png");
		MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION,5) ;
		Imgcodecs.imwrite(outputFile.getAbsolutePath(), image, params);
		params.release();

		// 释放 Mat 对象
		source.release();
		mask.release();
		bgdModel.release();
		fgdModel.release();
		image.release();

		// Posted through mainHandler because this method runs on workHandler when started from
		// runLocalMatte.
		mainHandler.post(()->onMatteSaved(outputFile));
	}

	/**
	 * Guarded because failure paths may call this before showProgress has ever created the dialog.
	 */
	private void dismissProgress()
	{
		if(progressDialog!=null)
			progressDialog.dismiss();
	}

	/**
	 * Accepts video files too, so the sibling list covers everything this screen can open. Names
	 * ending in .html are excluded even when AppConfig reports them as viewable.
	 */
	private static boolean isImageFile(File file, String fileName) {
		return AppConfig.isVideoFile(fileName) || (AppConfig.isViewableFile(fileName) && !fileName.endsWith(".html"));
	}

	/**
	 * Sibling media of the current local file, in the order set by scanSiblingImages. currentIndex
	 * points into this list.
	 */
	private final ArrayList<File> imageFiles=new ArrayList<>();

	/**
	 * Stays -1 until a scan finds the current file. When the name is not found in a new scan, the
	 * previous value is kept.
	 */
	private int currentIndex=-1;

	/**
	 * Lists the file's folder with isImageFile and sorts the result with
	 * FileBrowserActivity.ModifiedDescComparator. It then finds the current file's position and
	 * shows the previous/next buttons.
	 */
	private void scanSiblingImages(String absolutePath)
	{
		File file=new File(absolutePath);

		File parent=file.getParentFile();
		if(parent==null)
			return;

		FilenameFilter filter=(FilenameFilter) (parFile,fileName) -> isImageFile(parFile,fileName);

		File[] files=parent.listFiles(filter);
		// With no other media in the folder, the list, the index and the buttons keep their
		// earlier state.
		if(files==null || files.length<=1)
			return;

		// 对同目录下的图片文件排序
		imageFiles.clear();
		Collections.addAll(imageFiles,files);
		FileBrowserActivity.ModifiedDescComparator comparator=new FileBrowserActivity.ModifiedDescComparator();
		Collections.sort(imageFiles,comparator);

		String name=file.getName();
		// Matches by name only; every entry shares the parent folder, so a name is unique within
		// the list.
		for(int i=0;i<imageFiles.size();i++)
		{
			File item=imageFiles.get(i);
			if(item.getName().equals(name))
			{
				currentIndex=i;
				break;
			}
		}

		View textViewPrev=findViewById(id.textViewPrev);
		View textViewNext=findViewById(id.textViewNext);

		textViewPrev.setVisibility(View.VISIBLE);
		textViewPrev.setOnClickListener((v)->showPrevious(v));

		textViewNext.setVisibility(View.VISIBLE);
		textViewNext.setOnClickListener((v)->showNext(v));
	}

	/**
	 * Moves toward index 0 and plays the host app's error sound at the first entry. showNext does
	 * the same at the last entry: with 3 files and index 2, it only sounds.
	 */
	private void showPrevious(View view)
	{
		if(currentIndex>0)
		{
			--currentIndex;
			openMedia(imageFiles.get(currentIndex).getAbsolutePath());
		}
		else
			AppConfig.getHostApp().playErrorSound();
	}

	private void showNext(View view)
	{
		if(currentIndex<imageFiles.size()-1)
		{
			++currentIndex;
			openMedia(imageFiles.get(currentIndex).getAbsolutePath());
		}
		else
			AppConfig.getHostApp().playErrorSound();
	}

	private void onMatteSaved(File outputFile)
	{
		dismissProgress();
		DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图成功，已保存为：\n" + outputFile.getName());
		showMedia(outputFile.getAbsolutePath());
	}

	private void onCloseClick(View v)
	{
	    finish();
	}

	/**
	 * Overwrites the file at path with a scaled copy of the given width. The height is scaled by
	 * the original aspect ratio: a 4000x3000 image at width 800 gives 800*3000/4000 = 600. On
	 * success it reopens the file.
	 */
	private void compressImage(String path, Options options, int compressWidth)
	{
		// Multiplies before dividing so integer division does not drop the ratio's fraction.
		// outWidth must be non-zero here; showImage only offers the edit menu for png/jpg/jpeg
		// files.
		final int compressHeight=compressWidth*options.outHeight/options.outWidth;
		if(BitmapUtils.compressFileScaled(path,compressWidth,compressHeight,path))
		{
			DialogHelper.showToastTextWithDuration("压缩图片成功",Toast.LENGTH_LONG);
			showMedia(path);
		}
		else
			DialogHelper.showToastTextWithDuration("压缩图片失败",3);
	}

	/**
	 * Runs on workHandler. The grabCut rectangle covers almost the whole image, because no region
	 * is picked by hand.
	 */
	private void runLocalMatte(final Options options, String path)
	{
		// 本地抠图
		org.opencv.core.Point pt1, pt2;
		// Both sides under 1000 px count as small. Example: for 640x480 the rectangle runs from
		// (0,0) to (639,479).
		if(options.outWidth<1000 && options.outHeight<1000)
		{
			// 照片本身小直接抠图
			if(options.outWidth>0 && options.outHeight>0)
			{
				pt2=new org.opencv.core.Point(options.outWidth-1,options.outHeight-1);
				pt1  = new org.opencv.core.Point(0, 0); // 定义初始矩形区域的左上角和右下角坐标
				processMatte(path,pt1,pt2);
			}
			else
			{
				DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图失败！");
				return;
			}
		}
		else
		{
			// 照片本身较大，压缩后抠图
			String tmpPath=new File(getCacheDir(),new File(path).getName()).getAbsolutePath();
			// Larger images are compressed into a cache-directory copy so that grabCut runs on
			// fewer pixels. The original file is left unchanged.
			boolean ok=BitmapUtils.compressFile(path,BitmapUtils.Quality.high,tmpPath);
			if(ok)
			{
				Options options2=new Options();
				options2.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(tmpPath,options2);
				if(options2.outWidth>0 && options2.outHeight>0)
				{
					// Inset 3 px from each edge of the compressed copy: for 1200x900 the rectangle
					// runs from (3,3) to (1196,896).
					pt2=new org.opencv.core.Point(options2.outWidth-4,options2.outHeight-4);
					pt1  = new org.opencv.core.Point(3, 3); // 定义初始矩形区域的左上角和右下角坐标
					processMatte(tmpPath,path,pt1,pt2);
					// processMatte has already written its output by this point, so the temporary
					// copy can be deleted.
					new File(tmpPath).delete();
				}
				else
					DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图失败！");
			}
			else
				DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图失败！");
		}
	}

	private void confirmLocalMatte(final Options options, String path, View v)
	{
		workHandler.execute(() -> runLocalMatte(options,path));
	}

	/**
	 * Runs on workHandler. Images with a side of 1000 px or more are compressed in place at path,
	 * replacing the original file, before the upload.
	 */
	private void runAiMatte(final Options options, String path)
	{
		// 检查照片分辨率
		if(options.outWidth<1000 && options.outHeight<1000)
		{
			// 照片本身小直接抠图
			if(options.outWidth>0 && options.outHeight>0)
				removeBackground(path);
			else
				DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图失败！");
		}
		else
		{
			// 照片本身较大，压缩后抠图
			boolean ok=BitmapUtils.compressFile(path,BitmapUtils.Quality.high,path);
			if(ok)
				removeBackground(path);
			else
				DialogHelper.showTextMessage(ImagePreviewActivity.this, "抠图失败！");
		}
	}

	private void confirmAiMatte(final Options options, String path, View v)
	{
		workHandler.execute(() -> runAiMatte(options,path));
	}

	/**
	 * r is the position in the list built by showEditMenu: 0 doodle, 1 crop, 2 compress, 3 local
	 * matte, 4 AI matte. Returns true for every index.
	 */
	private boolean onEditMenuItem(String path, Options options, int r, PopupMenuItem item)
	{
		if (r == 0) {
		    // Doodle is not done here: the path goes back to the caller as the photoPath extra
		    // with RESULT_OK, and the activity closes.
		    Intent i = new Intent();
		    i.putExtra("photoPath", path);
		    setResult(RESULT_OK, i);
		    finish();
		} else if (r == 1) {
		    File primaryFile = new File(path);

		    // Keeps the source format for the crop output: png stays PNG, webp uses WEBP_LOSSY on
		    // API 30 and above and WEBP below it, and every other extension becomes JPEG.
		    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		    if (path.endsWith(".png"))
			format = Bitmap.CompressFormat.PNG;
		    else if (path.endsWith(".webp")) {
			if (Build.VERSION.SDK_INT >= 30) {
			    format = Bitmap.CompressFormat.WEBP_LOSSY;
			} else {
			    format = Bitmap.CompressFormat.WEBP;
			}
		    }

		    File outputFile = FileUtils.createUniqueFile(primaryFile.getParentFile(), primaryFile.getName(), "裁剪",
			    null);
		    // The cropper's result comes back through onActivityResult under
		    // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		    CropImage.activity(Uri.fromFile(primaryFile)).setOutputCompressFormat(format).setOutputUri(Uri.fromFile(outputFile))
			    .start(ImagePreviewActivity.this);
		} else if (r == 2) {
		    // The dialog starts from the image's current pixel width; the width chosen is passed
		    // to compressImage.
		    NumberInputDialog dlg = new NumberInputDialog(ImagePreviewActivity.this, "压缩图片宽度",
			    options.outWidth, options.outWidth, 1, (width) -> {
				compressImage(path, options, width);
			    });
		    dlg.show(true, false, false);
		} else if (r == 3) {
		    // 本地抠图，适用于任何前景和背景区分较大的图片
		    DialogHelper.showQueryDialog(ImagePreviewActivity.this, "本地抠图适用于任何前景和背景区分较大的图片，确定要抠图吗？",
			    (view) -> confirmLocalMatte(options, path, view));
		} else if (r == 4) {
		    // AI 抠图
		    DialogHelper.showQueryDialog(ImagePreviewActivity.this,
			    "AI抠图对于人物、动物等图片效果较好，需要用到网络，确定要抠图吗？", (view) -> confirmAiMatte(options, path, view));
		}
		return true;
	}

	/**
	 * The order of the items added here must match the r indices handled in onEditMenuItem. The
	 * same options object, with bounds-only decoded sizes, is passed to each action.
	 */
	private void showEditMenu(View anchor, final String path, final Options options)
	{
		me.kareluo.ui.PopupMenuView menu=new me.kareluo.ui.PopupMenuView(ImagePreviewActivity.this);
		menu.setOrientation(1);
		ArrayList<PopupMenuItem> items=new ArrayList<>();
		items.add(new PopupMenuItem("涂鸦").setIcon(AppUtils2.getDrawableSafe(ImagePreviewActivity.this,R.drawable.ic_image_white_24dp)));
		items.add(new PopupMenuItem("裁剪").setIcon(AppUtils2.getDrawableSafe(ImagePreviewActivity.this,R.drawable.ic_image_white_24dp)));
		items.add(new PopupMenuItem("压缩尺寸").setIcon(AppUtils2.getDrawableSafe(ImagePreviewActivity.this,R.drawable.ic_image_white_24dp)));
		items.add(new PopupMenuItem("本地抠图").setIcon(AppUtils2.getDrawableSafe(ImagePreviewActivity.this,R.drawable.ic_image_white_24dp)));
		items.add(new PopupMenuItem("AI 抠图").setIcon(AppUtils2.getDrawableSafe(ImagePreviewActivity.this,R.drawable.ic_image_white_24dp)));
		menu.setMenuItems(items);
		menu.setOnMenuClickListener((r, item) -> onEditMenuItem(path,options,r,item));
		menu.show(anchor);
	}

	private void onEditClick(final String path, final Options options, View v)
	{
		showEditMenu(v, path,options);
	}

	/**
	 * Only local paths rebuild the sibling list, so a newly saved crop or matte appears in
	 * previous/next navigation.
	 */
	private void showMedia(String path)
	{
		if(!path.startsWith("http"))
			scanSiblingImages(path);
		openMedia(path);
	}

	private void onPhotoTap(ImageView view, float x, float y)
	{
		finish();
	}


	/**
	 * Reuses one non-cancelable, indeterminate dialog, so the user cannot close it while a matte
	 * is being made.
	 */
	private void showProgress()
	{
		if(progressDialog==null)
			progressDialog=new ProgressDialog(ImagePreviewActivity.this);
		progressDialog.setMessage("正在抠图...");
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	// 核心功能是根据路径加载 图片 或者视频
	public void openMedia(String path)
	{
		// A .bitlnk file holds a MediaLink. Its type is stored without a dot, so a dot is added
		// before the video check; an unreadable link falls back to the built-in resource image.
		if (path.endsWith(".bitlnk") )
		{
			File file = new File(path);
			// Recorded before the link is read, so a changed link file gives remote images a new
			// cache signature.
			lastModified = file.lastModified();
			MediaLink info = MediaLink.read(file);
			if (info != null)
			{
				if (AppConfig.isVideoFile("." + info.getType()) )
				{
					showVideo(info.getPath());
				}
				else
				{
					showImage(info.getPath());
				}
			}
			else
				showImage(null);// 默认显示内部图片
		}
		else if ( AppConfig.isVideoFile(path) )
		{
			showVideo(path);
		}
		else
			showImage(path);
	}

	/**
	 * A null path shows imgResId, an http path loads remotely, and anything else loads as a local
	 * file with size, dimensions and modification time shown.
	 */
	public void showImage(String path)
	{
		infoView.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);

		videoView.setVisibility(View.GONE);
		mediaController.setVisibility(View.GONE);
		photoView.setVisibility(View.VISIBLE);

		if (clickToClose)
			photoView.setOnPhotoTapListener((v, x, y)->onPhotoTap(v,x,y));

		String name;
		if (path == null) {
		    if (imgResId != 0) {
			photoView.setImageResource(imgResId);
		    }
		    name = "内部图片";
		} else if (path.startsWith("http"))
		{
			// With a recorded link time, the signature makes Glide use a different cache key, so a
			// link rewritten later loads again instead of showing the cached copy.
			if (lastModified > 0) {
			    if (path.endsWith(".svg")) {
				// svg 直接设置为 Drawable
				Glide.with(ImagePreviewActivity.this).load(path).signature(new CacheSignature(lastModified))
					.into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
					    @Override
					    public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
						photoView.setImageDrawable(resource);
					    }
					});
			    } else {
				Glide.with(ImagePreviewActivity.this).load(path).signature(new CacheSignature(lastModified)) // 支持强制刷新，绕过缓存
					.into(photoView);
			    }
			} else {
			    if (path.endsWith(".svg")) { // svg 直接设置为 Drawable
				Glide.with(ImagePreviewActivity.this).load(path).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
				    @Override
				    public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
					photoView.setImageDrawable(resource);
				    }
				});
			    } else {
				Glide.with(ImagePreviewActivity.this).load(path).into(photoView);
			    }
			}
			name = path + " 网络图片";
		}
		else
		{
			File file = new File(path);

			// Local loads are keyed on the file's modification time, so a file compressed in place
			// shows its new pixels and not the cached ones.
			if (path.endsWith(".svg")) { // svg 直接设置为 Drawable
			    Glide.with(ImagePreviewActivity.this).load(new File(path))
				    .signature(new CacheSignature(file.lastModified())).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
					@Override
					public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
					    photoView.setImageDrawable(resource);
					}
				    });
			} else {
			    Glide.with(ImagePreviewActivity.this).load(new File(path))
				    .signature(new CacheSignature(file.lastModified())).into(photoView);
			}

			// inJustDecodeBounds fills only outWidth and outHeight without allocating a bitmap.
			// Files that cannot be decoded leave both at 0 or below, and the dimensions are then
			// left out of the info.
			Options options = new Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String when = sdf.format(file.lastModified());
			infoView.setVisibility(View.VISIBLE);
			String info;
			// Example: a 2048-byte 800x600 file shows as 2.0KB - 800x600, followed by its
			// modification time on the next line.
			if (options.outWidth > 0 && options.outHeight > 0) {
			    info = String.format(Locale.getDefault(), "%.1fKB - %sx%s\n%s", Float.valueOf(file.length()) / 1024,
				    options.outWidth, options.outHeight, when);
			} else {
			    info = String.format(Locale.getDefault(), "%.1fKB\n%s", Float.valueOf(file.length()) / 1024, when);
			}
			infoView.setText(info);

			name = file.getName();
			// The options decoded above go to the edit menu, so the crop, compress and matte
			// actions reuse these dimensions without decoding again.
			if (showEditButton && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
				editButton.setVisibility(View.VISIBLE);
				editButton.setOnClickListener((v) -> onEditClick(path, options, v));
			}
		}
		nameView.setText(name);
	}


	/**
	 * Starts playback at once. onPause pauses it and onStop stops it. Remote videos show no size
	 * or time line.
	 */
	public void showVideo(String path)
	{
		editButton.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		mediaController.setVisibility(View.VISIBLE);
		photoView.setVisibility(View.GONE);
		videoView.setVideoPath(path);
		videoView.start();

		if (path.startsWith("http"))
		{
			infoView.setVisibility(View.GONE);

			nameView.setText(path + " 网络视频");
		}
		else
		{
			File file = new File(path);
			String name = file.getName();
			nameView.setText(name);
			infoView.setVisibility(View.VISIBLE);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String when = sdf.format(file.lastModified());
			String info = String.format(Locale.getDefault(), "%.1fKB\n%s", Float.valueOf(file.length()) / 1024, when);
			infoView.setText(info);
		}
	}

	/**
	 * Checks on every finger-down, so in landscape the hideSystemUi call is made again after each
	 * touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (isLandscape())
				hideSystemUi();
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only crop results are handled here. A cancelled crop matches neither branch and does
		// nothing.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			CropImageView.CropResult res = CropImage.getActivityResult(data);
			if (res != null)
			{
				Uri uri = res.getUri();
				// A successful crop goes through showMedia, which adds the new file to the sibling
				// list and displays it.
				if (resultCode == RESULT_OK && uri != null && uri.getPath() != null)
				{
					DialogHelper.showTextMessage(ImagePreviewActivity.this, "裁剪成功");
					showMedia(uri.getPath());
				}
				else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
				{
					DialogHelper.showTextMessage(ImagePreviewActivity.this , "裁剪失败\n" + res.getError().getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * The views must be looked up before showMedia or showImage runs, because both set their
	 * visibility and text.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);

		mainHandler=new ServiceHelper();
		workHandler=new WorkHandler();

		// Allowed zoom steps for the photo view are half size, actual size and three times size.
		photoView = (PhotoView) findViewById(id.photoView);
		photoView.setScaleLevels(0.5f, 1, 3);

		videoView = (UniversalVideoView) findViewById(id.videoView);
		mediaController = (UniversalMediaController) findViewById(id.media_controller);
		videoView.setMediaController(mediaController);

		nameView = (TextView) findViewById(id.textViewName);
		editButton = findViewById(id.buttonEdit);

		infoView = (TextView) findViewById(id.textViewInfo);

		findViewById(id.buttonClose).setOnClickListener(v->onCloseClick(v));

		Intent intent = getIntent();

		String imgUrl = intent.getStringExtra("imgUrl");
		clickToClose = intent.getBooleanExtra("clickToClose", false);
		showEditButton = intent.getBooleanExtra("showEditButton", false);
		imgResId = intent.getIntExtra("imgResId", 0);

		// Without an imgUrl extra, only the imgResId resource is shown and the prev/next buttons
		// stay hidden.
		if (imgUrl != null)
			showMedia(imgUrl);
		else
			showImage(null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		videoView.pause();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onResume()
	{
		super.onResume();
		if (isLandscape())
			hideSystemUi();
		// Locks the orientation to the base class's recorded landscape state, so the screen does
		// not rotate while previewing.
		if (getWasLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStop()
	{
		// Releases the video player when the activity is no longer visible, after onPause has
		// paused it.
		super.onStop();
		videoView.stopPlayback();
	}
}
