/*
 * Static Android helpers for sharing files and text through chooser intents, opening URLs or a
 * store app, showing and hiding the soft keyboard, converting and comparing colors, converting dp
 * and px, and making and reading QR codes with ZXing. Most methods stand alone, but some hand off
 * to others. sharePath and shareFileViaBluetooth turn a path into a Uri and pass it to shareUri
 * and shareViaBluetooth. createQrCodeWithText sizes its caption with textHeight and draws it with
 * drawTextBanner. decodeQrCodeFile downsamples an image file before calling decodeQrCode. The only
 * mutable state is lastClickTime, which isDoubleClick reads and overwrites.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.daltavex.bitmaker.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import androidx.core.content.res.ResourcesCompat;

public class AppUtils2 {
    /**
     * Time in milliseconds of the previous isDoubleClick call. It starts at 0, so the first call
     * sees a huge gap and reports false.
     */
    private static long lastClickTime = 0;

    /**
     * 显示标题栏溢出菜单的图标
     */
    public static void showOverflowIcons(Menu menu) {
        // The check is on the simple class name, so only a menu whose runtime class is called
        // MenuBuilder is touched. Any other menu, or null, is left alone.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                // The method is looked up by reflection with a boolean parameter. If it is missing
                // or inaccessible, the exception is only logged and the menu keeps its default
                // icon visibility.
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                Log.d("OverflowIconVisible", e.toString());
            }
        }
    }

    public static void shareUri(Context context, String msg, String subject, CharSequence text, Uri uri) {
        String path = uri.getPath();

        // A Uri with no path cannot be matched to a type below, so nothing is shared.
        if (path == null) return;

        Intent i = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets the chooser be started from a non-Activity context such as the application
        // context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open a content Uri from FileProvider, which it
        // could not read without this flag.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (path.endsWith(".bitapp")) {
            i.setType("application/bitapp");
        } else if (path.endsWith(".bitmaker")) {
            i.setType("application/bitmaker");
        } else if (path.endsWith(".imake")) {
            i.setType("application/imake");
        } else if (path.endsWith(".png") || path.endsWith(".jpg") ||
                path.endsWith(".bmp") || path.endsWith(".jpeg") ||
                path.endsWith(".gif")) {
            i.setType("image/*");
        } else if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".mov")) {
            i.setType("video/*");
        } else if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".m4a")) {
            i.setType("audio/*");
        } else {
            i.setType("*/*");
        }

        Intent chooser = Intent.createChooser(i, msg);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void sharePath(Context context, String msg, String subject, CharSequence text, String path) {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileProvider", new File(path)) :
                Uri.fromFile(new File(path));
        shareUri(context, msg, subject, text, uri);
    }

    public static void shareViaBluetooth(Context context,
                                         String mtype, String shareText, String title,
                                         Uri uri) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType(mtype);
        // Setting the package sends the intent only to the system Bluetooth app. If it is absent,
        // the chooser has nothing to offer.
        sharingIntent.setPackage("com.android.bluetooth");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        Intent x = Intent.createChooser(sharingIntent,
                shareText);

        x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(x);
    }

    public static void shareFileViaBluetooth(Context context,
                                             String mtype, String shareText, String title,
                                             String fpath) {

        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileProvider", new File(fpath)) :
                Uri.fromFile(new File(fpath));
        shareViaBluetooth(context, mtype, shareText, title, uri);
    }

    /**
     * Attaches the file at sharePath when it names an existing regular file. Otherwise it sends
     * shareText as plain text when sharePath is null or empty. The subject and text extras are
     * added in every case.
     */
    public static void shareText(Context context, String title, String subject, String shareText, String sharePath) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        File f;

        if (sharePath != null && !sharePath.equals("")) {
            f = new File(sharePath);
            if (f.exists() && f.isFile()) {
                if (sharePath.endsWith(".jpg") || sharePath.endsWith(".jpeg")) {
                    sendIntent.setType("image/jpg");
                } else if (sharePath.endsWith(".png")) {
                    sendIntent.setType("image/png");
                } else {
                    sendIntent.setType("image/*");
                }

                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(context,
                                context.getApplicationContext().getPackageName() +
                                        ".fileProvider", f) : Uri.fromFile(f);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            sendIntent.setType("text/plain");
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(sendIntent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void showKeyboard(EditText editText) {
        if (editText == null) return;

        InputMethodManager imm = (InputMethodManager)
                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    public static void toggleKeyboard(EditText editText) {
        if (editText == null) return;

        InputMethodManager imm = (InputMethodManager)
                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Showing or hiding depends on the keyboard's current state. The window token ties the
            // request to the window holding editText.
            imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
        }
    }

    /**
     * x and y must be absolute screen coordinates, such as MotionEvent raw values, because the
     * view's origin comes from getLocationOnScreen. The edges count as inside. Measured sizes are
     * used, so a view not yet measured has zero size.
     */
    public static boolean isPointInView(View v, float x, float y) {
        if (v == null) return false;

        int location[] = new int[2];
        v.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return ((y >= viewY) && (y <= (viewY + v.getMeasuredHeight()))) &&
                (x >= viewX) && (x <= (viewX + v.getMeasuredWidth()));
    }

    public static String colorToHex(int color) {
        // Alpha is dropped and each channel becomes two uppercase hex digits. For example,
        // 0x80FF8000 gives "#FF8000".
        return String.format("#%02X%02X%02X", (color >> 16) & 0XFF, (color >> 8) & 0XFF,
                color & 0XFF);
    }

    public static int rgb555ToColor(int color) {
        // Reads red from bits 0–4, green from bits 5–9 and blue from bits 10–14. Each channel is
        // moved into the top five bits of a byte, leaving the low three bits zero. For example,
        // 0x001F gives rgb(0xF8, 0, 0).
        return Color.rgb((color << 3) & 0xF8, (color >> 2) & 0xF8,
                (color >> 7) & 0xF8);
    }

    public static int colorToRgb555(int color) {
        // The inverse of rgb555ToColor: the top five bits of blue go to bits 10–14, green to 5–9
        // and red to 0–4. For example, 0xFFFF0000 gives 0x001F, which maps back to rgb(0xF8, 0,
        // 0). The low three bits of each channel are lost.
        return ((color << 7) & 0x7C00) | ((color >> 6) & 0x03E0) |
                ((color >> 19) & 0x001F);
    }

    public static void openUrl(Context context, String url) {
        // A null or empty URL is reported and never launched. Inside an Activity this is a message
        // dialog; elsewhere it is a toast.
        if (url == null || url.length() == 0) {
            if (context instanceof Activity) {
                DialogHelper.showTextMessage((Activity) context,
                        context.getString(R.string.url_empty_not_open));
            } else {
                DialogHelper.showToastText(context.getString(R.string.url_empty_not_open));
            }
            return;
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            i.setData(content_url);
            context.startActivity(i);
        } catch (Exception e) {
            if (context instanceof Activity) {
                DialogHelper.showTextMessage((Activity) context,
                        context.getString(R.string.could_not_open_url) + url);
            } else {
                DialogHelper.showToastText(context.getString(R.string.could_not_open_url) + url);
            }
        }
    }

    /**
     * Weighted RGB distance in which the mean red level shifts weight between red and blue, and
     * green counts four times. For black against white, rmean = 255/2 = 127. That gives
     * 41550975>>8 = 162308, plus 260100, plus 41616000>>8 = 162562, for 584970 in total, whose
     * square root is about 764.8.
     */
    public static double colorDistance(int c1, int c2) {
        int red1 = (c1 >> 16) & 0xFF;
        int red2 = (c2 >> 16) & 0xFF;
        long rmean = (red1 + red2) / 2;
        int r = red1 - red2;
        int g = ((c1 >> 8) & 0xFF) - ((c2 >> 8) & 0xFF);
        int b = (c1 & 0xFF) - (c2 & 0xFF);
        return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g
                + (((767 - rmean) * b * b) >> 8));
    }

    public static double colorSimilarity(int c1, int c2) {
        double distance = colorDistance(c1, c2);
        // Distances of 721 or more clamp to 0. Black against white (about 764.8) therefore scores
        // 0, while identical colors score 1.
        if (distance >= 721) return 0;
        return 1 - distance / 721.0;
    }

    public static Bitmap createQrCode(String text, int qrCodeWidth, int qrCodeHeight) {
        return (createQrCodeWithText(text, qrCodeWidth, qrCodeHeight, null, 0));
    }

    public static Bitmap createQrCodeWithText(String text, int reqWidth, int reqHeight, String shareText, float shareTextSize) {
        // Empty or null text yields null instead of a bitmap.
        if (text == null || text.length() == 0) return null;

        Bitmap bitmap;
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();

        hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 字符编码
        // The margin is the quiet-zone width in modules, passed as a string hint to the writer.
        hints.put(EncodeHintType.MARGIN, "2");
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, reqWidth, reqHeight, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // Sizes are read back from the matrix, not taken from the request, because the encoder may
        // return a matrix of a different size than requested.
        int qrCodeWidth = bitMatrix.getWidth();
        int qrCodeHeight = bitMatrix.getHeight();
        int[] pixels = new int[qrCodeWidth * qrCodeHeight];
        for (int y = 0; y < qrCodeHeight; y++) {
            for (int x = 0; x < qrCodeWidth; x++) {
                if (bitMatrix.get(x, y)) {
                    // Set modules become opaque black and all other pixels opaque white, so the
                    // result has no transparency.
                    pixels[y * qrCodeWidth + x] = 0xff000000;
                } else {
                    pixels[y * qrCodeWidth + x] = 0xffffffff;
                }
            }
        }

        boolean hasShareText = (shareText != null && shareText.length() > 0 && shareTextSize > 0);
        int nOutHeight;
        if (hasShareText) {
            int textLineHeight = textHeight(shareTextSize);
            // The banner height allows one text line per newline-separated piece. For example,
            // "a\nb" at size 30 reserves 2 * textHeight(30) pixels below the code. Trailing empty
            // lines are dropped by split, so "a\n" counts as one line.
            int nLen = shareText.split("\n").length;
            nOutHeight = nLen * textLineHeight + qrCodeHeight;
        } else {
            nOutHeight = qrCodeHeight;
        }

        bitmap = Bitmap.createBitmap(qrCodeWidth, nOutHeight, Bitmap.Config.ARGB_8888);
        // Only the top qrCodeHeight rows are filled here. The extra rows stay transparent until
        // drawTextBanner paints them.
        bitmap.setPixels(pixels, 0, qrCodeWidth, 0, 0, qrCodeWidth, qrCodeHeight);

        if (hasShareText) {
            drawTextBanner(bitmap, shareText, shareTextSize, qrCodeHeight);
        }

        return bitmap;
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values. For
        // example, 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    public static void drawTextBanner(Bitmap bitmap, String shareText, float shareTextSize, int qrCodeHeight) {
        //画布和画笔
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        //画底色
        paint.setStyle(Paint.Style.FILL);
        // The color constant has no alpha byte, so setAlpha(255) on the next line is what makes
        // the background opaque instead of invisible.
        paint.setColor(0xFDE8AB);
        paint.setAlpha(255);
        // Fills everything from qrCodeHeight to the bottom, so the caller must already have made
        // the bitmap taller than the code.
        canvas.drawRect(0, qrCodeHeight, bitmap.getWidth(),
                bitmap.getHeight(), paint);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(shareTextSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.BLACK);
        // The text is wrapped to the bitmap width minus 8 pixels and centred. The translate below
        // moves it to start 5 pixels under the code.
        StaticLayout layout = new StaticLayout(shareText, textPaint, bitmap.getWidth() - 8, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        canvas.translate(0, qrCodeHeight + 5);
        layout.draw(canvas);
        canvas.save();
        canvas.restore();
    }

    public static View findToolbarMenuItem(Toolbar tb, int id) {
        // Looks only one level deep, into direct ActionMenuView children of the toolbar. Items in
        // the overflow popup, or a toolbar not yet inflated, give null.
        for (int i = 0; i < tb.getChildCount(); i++) {
            View view = tb.getChildAt(i);
            if (view instanceof ActionMenuView) {
                ActionMenuView amv = (ActionMenuView) view;
                int size = amv.getChildCount();
                for (int j = 0; j < size; j++) {
                    final View innerView = amv.getChildAt(j);
                    if (innerView.getId() == id) {
                        return innerView;
                    }
                }
            }
        }
        return null;
    }

    public static void disablePermanentMenuKey(Context mContext) {
        try {
            ViewConfiguration config = ViewConfiguration.get(mContext);
            // Overwrites the private ViewConfiguration flag with false by reflection. If the field
            // does not exist, the exception is printed and the configuration is unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Drawable getDrawableSafe(Context context, int resId) {
        try {
            // Any exception, such as an unknown resource id, becomes a null return, so callers
            // must handle null.
            return ResourcesCompat.getDrawable(context.getResources(), resId, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = null;
        try {
            drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
            // Tinting happens only on Lollipop and later; on older versions the drawable comes
            // back untinted. A lookup failure returns null.
            if (drawable != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                drawable.setTint(color);
            }
        } catch (Exception ignored) {
        }

        return drawable;
    }

    public static int textHeight(float textsize) {
        Paint p = new Paint();
        p.setTextSize(textsize);
        Paint.FontMetrics fm = p.getFontMetrics();
        // The height runs from the font's top to its descent, rounded up, plus 2 pixels of
        // padding. createQrCodeWithText uses it per caption line.
        return ((int) Math.ceil(fm.descent - fm.top)) + 2;
    }

    public static int getColorSafe(Context context, int id) {
        try {
            return ResourcesCompat.getColor(context.getResources(), id, null);
        } catch (Exception e) {
            // Missing or unreadable color resources fall back to opaque black.
            return Color.BLACK;
        }
    }

    public static void hideKeyboardFor(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {    // 隐藏键盘
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboardForView(TextView tv) {
        if (tv == null) return;

        InputMethodManager imm = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {  // 隐藏键盘
            imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
        }
    }

    public static void enterImmersiveMode(Activity act) {
        // Hide the navigation bar in sticky immersive mode
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * True when less than 1000 ms have passed since the previous call by any caller. Every call
     * resets the stored time, so three taps 600 ms apart return false, true, true.
     */
    public static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        return timeD < 1000;
    }

    public static void openTaobaoGoods(ComponentCallbacks callback, String goodsId) {
        openTaobao(callback, null, goodsId);
    }

    public static void openTaobaoShop(ComponentCallbacks callback, String shopId) {
        openTaobao(callback, shopId, null);
    }

    /**
     * Goods take precedence over shop: a non-empty goodsId always builds a goods URL, and shopId
     * is used only otherwise. An empty shopId is replaced by a fixed fallback id.
     */
    private static void openTaobao(ComponentCallbacks callback, String shopId, String goodsId) {
        Context context = null;
        // The context comes from an Activity, an androidx Fragment or a platform Fragment. A
        // detached fragment or any other callback type gives null and the method returns.
        boolean bActivity = (callback instanceof Activity);
        if (bActivity) {
            context = (Activity) callback;
        } else if (callback instanceof Fragment) {
            context = ((Fragment) callback).getContext();
        } else if (callback instanceof android.app.Fragment) {
            context = ((android.app.Fragment) callback).getActivity();
        }
        if (context == null) return;

        // When the package named by R.string.taobao_package_name is installed, an app URL is
        // launched through the callback's own startActivity. Otherwise the web URL goes to
        // openUrl, which reports any failure.
        if (AppUtils.isPackageInstalled(context, context.getString(R.string.taobao_package_name))) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String taoBaoUrl;
            if (!TextUtils.isEmpty(goodsId)) {
                taoBaoUrl = context.getString(R.string.taobao_app_goods, goodsId);
            } else {
                if (TextUtils.isEmpty(shopId)) {
                    shopId = "123456789";
                }
                taoBaoUrl = context.getString(R.string.taobao_app_shop, shopId);
            }
            intent.setData(Uri.parse(taoBaoUrl));
            if (bActivity) {
                ((Activity) callback).startActivity(intent);
            } else if (callback instanceof Fragment) {
                ((Fragment) callback).startActivity(intent);
            } else {
                ((android.app.Fragment) callback).startActivity(intent);
            }
        } else {
            String taoBaoUrl;
            if (!TextUtils.isEmpty(goodsId)) {
                taoBaoUrl = context.getString(R.string.taobao_web_goods, goodsId);
            } else {
                if (TextUtils.isEmpty(shopId)) {
                    shopId = "123456789";
                }
                taoBaoUrl = context.getString(R.string.taobao_web_shop, shopId);
            }
            openUrl(context, taoBaoUrl);
        }
    }

    public static Result decodeQrCode(Bitmap src, String charset) {
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
        // Restricts the reader to the formats in BarcodeConfig.QR_CODE_FORMATS. The charset hint
        // defaults to UTF-8 when none is given.
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>(BarcodeConfig.QR_CODE_FORMATS);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.CHARACTER_SET, charset != null && !TextUtils.isEmpty(charset) ?
                charset : "UTF-8");
        int width = src.getWidth();
        int height = src.getHeight();
        // Copies every ARGB pixel into one int array, so memory grows with width times height.
        // This is why decodeQrCodeFile downsamples first.
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // The global histogram binarizer picks one black/white threshold for the whole image
        // before QRCodeReader looks for the code.
        BinaryBitmap bitmap1 = new BinaryBitmap(new GlobalHistogramBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Result result = null;
        try {
            result = reader.decode(bitmap1, hints);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String decodeQrCodeFile(String filePath, String charset) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size first, so the height is known for the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        // The sample size is the height divided by 500, truncated. For example, a 1600-pixel-high
        // image gives 3, while anything under 500 gives 0 and is raised to 1, meaning full size.
        int sampleSize = (int) (options.outHeight / (float) 500);
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;
        Bitmap srcImage = BitmapFactory.decodeFile(filePath, options);
        // A file that cannot be decoded as an image, or that holds no readable QR code, returns
        // null.
        if (srcImage != null) {
            Result r = decodeQrCode(srcImage, charset);
            if (r != null) {
                return r.getText();
            }
        }

        return null;
    }

    public static void setDialogShowing(DialogInterface dlg, boolean bShowing) {
        try {
            // The mShowing field is looked up on the direct superclass of the dialog's runtime
            // class only. If it is declared elsewhere, the lookup throws and is printed when
            // AppUtils.debuggable is set.
            Class superCls = dlg.getClass().getSuperclass();
            if (superCls == null) return;

            Field mShowing = superCls.getDeclaredField("mShowing"); //这里是获得父类的成员变量！
            mShowing.setAccessible(true);
            mShowing.set(dlg, bShowing);
        } catch (Exception ex) {
            if (AppUtils.debuggable) ex.printStackTrace();
        }
    }

    public static int colorToRgb555Unused() {
        return 0;
    }
}
