/*
 * Shows a brand's products as a carousel of cards in a ViewPager built from a BrandConfig, with
 * buttons for the menu, help, QR scanning and device connection. The launch intent, or else the
 * saved preference, picks the brand and may name a product. Without a usable brand config, or when
 * the brand changes, the activity restarts through SplashActivity and finishes. Card buttons, a
 * matching EventBus event or an intent product name open a ToyProjectsFragment over the pager
 * through switchFragment. While resumed, a broadcast receiver and a one-second timer watch the
 * device connection of the bound LocalService; much UI work is delayed through the main-thread
 * handler.
 */
package com.daltavex.bittoy;

import app.pager.ScalePageTransformer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;
import app.scan.ServiceBoundActivity;
import app.selection.BrandChooseFragment;
import app.ui.RoundedCornersTransform;
import app.ui.ViewAnimator2;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util2.QrCodeHandler;
import app.util2.UriPathResolver;
import app.web.CookieHelper;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitcore.ui.ViewPagerIndicator;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.ConnectionActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.zxing.ScanQRCodeActivity;
import com.bumptech.glide.Glide;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.kareluo.ui.PopupMenuView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dialogs.AppDialog;

import app.device2.DeviceConnector;

import menu.PopupMenuItem;

/**
 * Lifecycle order matters here: the adapter reads brandConfig for its count and cards, so it
 * reports zero products until handleLaunchIntent has loaded a config in onCreate.
 */
public class ToyProjectsActivity extends ServiceBoundActivity {

    /**
     * Root view of the layout; it is also the target of the brand background image and of the
     * immersive system UI flags.
     */
    private ViewGroup rootLayout;

    private ViewPager productPager = null;
    private ProductPagerAdapter productAdapter = null;
    private ViewPagerIndicator indicator;

    /**
     * Bound to the main looper in the constructor. Delayed UI steps, timer results and popup
     * display are posted through it, and onDestroy removes all of its pending callbacks and
     * messages.
     */
    private final Handler mainHandler;

    /**
     * Passing null for both values removes the saved brand id and clears the cached config, so the
     * splash screen starts with no brand chosen.
     */
    public static void restartToSplash(Activity activity) {
        switchBrand(activity,null, null);
    }

    /**
     * Starts a background Glide load of the avatar at 240x160 without waiting for it, then asks
     * Downloader to check the login. Depending on the callback, it shows a message and logs out on
     * dismiss, logs out directly, schedules the version check, or shows a network error toast.
     */
    private void checkAccountValidity() {
        UserSession session = UserSession.load(this);
        Glide.with(this).load(session.getAvatarUrl()).override(240, 160).submit();

        Downloader.checkLogin(this, new Downloader.LoginCallback() {
            @Override
            public void onLoginChecked(boolean valid) {
                // When the callback reports true, logout waits until the message dialog is
                // dismissed; when it reports false, logout happens at once with no dialog.
                if(valid)
                    DialogHelper.showMessageWithDismiss(ToyProjectsActivity.this, R.string.alert_login_info_invalid, R.string.message, dialog -> {
                        BitSensorApplication.logoutUser(ToyProjectsActivity.this);
                    });
                else
                    BitSensorApplication.logoutUser(ToyProjectsActivity.this);
            }

            @Override
            public void onLoggedIn() {
                SplashActivity.checkNewVersionDelayed(ToyProjectsActivity.this);
            }

            @Override
            public void onError() {
                ToastUtils.show(getString(R.string.failed_to_access_internet) );
            }
        });
    }

    /**
     * Stores or clears the brand id, then restarts through SplashActivity and finishes the caller.
     * For example, switchBrand(a, "x", "y") saves brandIdName "x" and the splash intent carries
     * productIdName "y". A null productIdName adds no extra.
     */
    public static void switchBrand(Activity activity,String brandIdName, String productIdName) {
        if (brandIdName != null)
            AppConfig.getSensorPrefsEditor().putString("brandIdName", brandIdName).apply();
        else {
            AppConfig.getSensorPrefsEditor().remove("brandIdName").apply();
            // The saved id and the in-memory cached brand config are cleared together.
            AppConfig.cachedBrandConfig=null;
        }

        Intent intent = new Intent(activity, SplashActivity.class);
        if(productIdName!=null)
            intent.putExtra("productIdName", productIdName);
        activity.startActivity(intent);
        activity.finish();
        // Called after finish so that no enter animation plays and the closing activity fades out.
        activity.overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Wires the header buttons and builds the pager, adapter and indicator. It runs before any
     * brand is loaded, so the pager starts empty and cards appear only after notifyDataSetChanged
     * in onCreate.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.layoutRoot);

        findViewById(R.id.imageViewMenu).setOnClickListener(this::onMenuClicked);
        findViewById(R.id.imageViewTeach).setOnClickListener(this::openHelp);
        scanQRCodeButton = findViewById(R.id.imageViewScanQRCode);
        scanQRCodeButton.setOnClickListener(this::onScanClicked);
        connectButton = findViewById(R.id.imageViewConnect);
        connectButton.setOnClickListener(this::openConnection);

        productPager = findViewById(R.id.viewPagerProducts);
        // true reverses the drawing order, so pages to the right draw beneath those to the left
        // while ScalePageTransformer scales the side pages.
        productPager.setPageTransformer(true, new ScalePageTransformer(productPager, 0.5f));
        productAdapter = new ProductPagerAdapter();
        productPager.setAdapter(productAdapter);

        productPager.setPageMargin(AppUtils2.dpToPx(this, 10f));
        indicator = findViewById(R.id.indicator_line);
        indicator.setSelectable(true);

        productPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0 to match the pager's initial item, so the first selection clears the
            // highlight of card 0.
            private int lastPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The slide sound plays only when the position really changed. The highlight
                // update below runs on every selection.
                if(lastPage!=position){
                    AppConfig.getHostApp().playSlideSound(0.5f);
                }
                updateActiveProduct(position, lastPage);
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

    }

    /**
     * Ignored when AppUtils2 reports a double click. It needs brandConfig to be loaded, because it
     * reads the help URL and id from the brand.
     */
    private void openHelp(View view) {
        if(AppUtils2.isDoubleClick())return;
        Brand brand = brandConfig.brand;
        WebViewDialog.showWebviewDialog(this, brand.helpUrl, false, brand.idName, null, false);
    }

    private void onScanClicked(View view) {
        startQRScan();
    }

    private void openConnection(View view) {
        if (AppUtils2.isDoubleClick()) return;
        Intent intent = new Intent(this, ConnectionActivity.class);
        intent.putExtra("autoClose", true);
        // The result code 22 has no case in onActivityResult below, so only the base class sees
        // that result.
        startActivityForResult(intent, 22);
    }

    public ViewGroup getRootLayout() {
        return rootLayout;
    }

    /**
     * Posted by onPause and removed by onResume, so a quick pause and resume keeps the connection
     * receiver registered.
     */
    private final Runnable unregisterReceiverTask = () -> unregisterConnReceiver();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down in landscape, the system bars are hidden again through the inherited
        // hideSystemUi, in case a swipe brought them back.
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
            if(isLandscape())
                hideSystemUi();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Time of the last onPause in milliseconds. It stays 0 until the first pause, so the first
     * onResume never returns early.
     */
    private long pauseTime=0;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, this does not reload the background or refresh the adapter. A new
        // intent can therefore change brandConfig without rebuilding the cards.
        handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        pauseTime = System.currentTimeMillis();
        // Schedules the unregister 550 ms (1000/2 + 50) after pausing. If onResume runs first, it
        // removes this task and the receiver stays registered.
        mainHandler.postDelayed(unregisterReceiverTask, 1000 / 2 + 50);
        super.onPause();
    }

    /**
     * unregisterReceiver throws when the receiver is not currently registered. The exception is
     * only logged.
     */
    private void unregisterConnReceiver() {
        try {
            unregisterReceiver(connStateReceiver);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume cancels any pending unregister. Within 450 ms (1000/2-50) of onPause it returns
        // early: the receiver is then still registered, so the registration, padding, system UI
        // and timer steps below are skipped.
        mainHandler.removeCallbacks(unregisterReceiverTask);
        if(System.currentTimeMillis()-pauseTime< (1000/2-50)){
            Log.i("blkrun","ignore pause resume: "+getLocalClassName());
            return;
        }

        // Only the "BITSENSOR_CONN_STATE" action reaches connStateReceiver.
        IntentFilter f = new IntentFilter("BITSENSOR_CONN_STATE");
        registerReceiver(connStateReceiver, f);

        Point screenSize=DisplayUtils.getScreenSize(this);
        // The longer side is used so the padding is the same in either orientation. For a 1920 px
        // side, 1920*17/48 = 680 px pads each edge, leaving 560 px for the centred card.
        int w = Math.max(screenSize.x, screenSize.y);
        int paddingSize = w*17/48;
        productPager.setPadding(paddingSize, 0, paddingSize, productPager.getPaddingBottom());

        hideSystemUi();

        // The timer is created once and keeps running across pauses. Only onDestroy cancels it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                // -1 means unknown, 1 connected and 0 disconnected. A UI update is posted only
                // when this value changes, not on every tick.
                private int lastStatus = -1;

                @Override
                public void run() {
                    // Runs on the Timer thread. localService stays null until the bind in onCreate
                    // completes, so early ticks do nothing.
                    if (localService == null) return;

                    DeviceConnector connnection = localService.getConnection();
                    if (connnection == null) return;

                    if (connnection.isConnected()) {
                        // Going from unknown or disconnected to connected posts one reset of the
                        // connect button.
                        if (lastStatus <= 0) {
                            lastStatus = 1;
                            mainHandler.post(this::resetConnectButton);
                        }
                        return;
                    }

                    // Going from unknown or connected to disconnected posts one fade. Later
                    // disconnected ticks post nothing because lastStatus is already 0.
                    if (lastStatus < 0 || lastStatus == 1) {
                        lastStatus = 0;
                        mainHandler.post(this::fadeConnectButton);
                    }
                }

                // Cancels and removes whatever animation is on the connect button, which stops the
                // fade started while disconnected.
                private void resetConnectButton() {
                    Animation animation = connectButton.getAnimation();
                    if(animation!=null) animation.cancel();
                    connectButton.setAnimation(null);
                }

                private void fadeConnectButton() {
                    // Posted to the main thread by the timer because it animates a view.
                    ViewAnimator2.toggleFade(connectButton, -1, 500);
                }

            }, 1000 / 2, 1000);
        }
    }

    private Timer timer;
    private View scanQRCodeButton;
    private View connectButton;

    /**
     * Opens the app download page returned by Downloader.
     */
    public void onShowUpdatePage(View view) {
        Downloader.openWebPage(this, Downloader.getAppDownloadUrl());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Waits 100 ms after the window regains focus before calling the inherited
            // checkClipboard.
            mainHandler.postDelayed(this::checkClipboard, 100);
        }
    }

    /**
     * Sets the immersive flags on the root layout first, then calls the inherited hideSystemUi.
     */
    private void refreshImmersiveUi() {
        applyImmersiveFlags();
        hideSystemUi();
    }

    private void refreshOnUiThread() {
        runOnUiThread(this::refreshImmersiveUi);
    }

    /**
     * Whenever the system UI visibility changes, the immersive state is restored 100 ms later. The
     * posted task runs on the main looper, so runOnUiThread then executes at once.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        mainHandler.postDelayed(this::refreshOnUiThread, 100);
    }

    /**
     * With three or more products the second card (page 1) is selected; with one or two, page 0;
     * with none, nothing happens. The current item is passed as the previous page so that its
     * highlight is cleared.
     */
    private void selectInitialProduct() {
        if (brandConfig.products.size() >= 3) {
            int page = 1;
            updateActiveProduct(page, productPager.getCurrentItem());
            productPager.setCurrentItem(page);
        } else if (brandConfig.products.size() >= 1) {
            int page = 0;
            updateActiveProduct(page, productPager.getCurrentItem());
            productPager.setCurrentItem(page);
        }
    }

    /**
     * Both stay null until handleLaunchIntent finds a brand. Later intents without a brand id keep
     * the values already loaded.
     */
    private BrandConfig brandConfig = null;
    private String brandPath = null;

    private void onSelectBrandClicked(View view) {
        switchBrand(this, null, null);
    }

    /**
     * Handles an optional file in the intent data, then resolves the brand, then an optional
     * product. It returns false after showing a toast and restarting to splash when no brand path
     * or config is available, and true otherwise.
     */
    private boolean handleLaunchIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String path = UriPathResolver.resolveFile(this, uri, AppConfig.getTmpDir());
            if (path != null) {
                // The checks are distinct: "a.bitapp.zip" does not end with ".bitapp", so it falls
                // through to the zip branch. The extract callbacks do nothing.
                if (path.endsWith(".bitapp")) {
                    ProjectBrowserActivity.confirmExtractProject(new File(path),null,this, false, new CookieHelper.ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                } else if (path.endsWith(".bitapp.zip")) {
                    // The zip format gets only a dialog whose positive button goes to brand
                    // selection through onSelectBrandClicked. Nothing is extracted here.
                    DialogHelper.showTwoButtonDialog(this, "zip压缩包格式只能在 星火工坊品牌 下解压！", "无法解压", "选择品牌", this::onSelectBrandClicked, getString(R.string.cancel), null);
                }
            }
        }

        // An explicit brand id in the intent takes precedence over the saved preference.
        String brandIdName = intent.getStringExtra("brandIdName");
        if (brandIdName == null)
            brandIdName = AppConfig.getSensorPrefs().getString("brandIdName", null);

        if (brandIdName != null) {
            brandPath = Brand.getBrandPath(brandIdName);
            brandConfig = BrandChooseFragment.loadBrandConfig(brandIdName);
        }

        if (brandPath == null || brandConfig == null) {
            DialogHelper.showToastText("无效的品牌目录");
            restartToSplash(ToyProjectsActivity.this);
            return false;
        }

        String productIdName = intent.getStringExtra("productIdName");
        if (productIdName != null) {
            for (int i = 0; i < brandConfig.products.size(); i++) {
                Product product = brandConfig.products.get(i);
                if (product.idName.equals(productIdName)) {
                    // -1 asks switchFragment to keep the current app mode if a fragment is
                    // visible, or to use mode 0 if not.
                    switchFragment(-1, i);
                    break;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order: views, system UI listener, EventBus, an account check after 200 ms, the service
        // bind, then the intent. The pager is filled only if the intent produced a brand.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toy_projects);

        initViews();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mainHandler.postDelayed(this::checkAccountValidity, 200);

        Intent intent = new Intent(this, BitMakeService.class);
        // The bind is asynchronous. localService is set later in serviceConnection4, which is why
        // the timer and receiver check it for null.
        bindService(intent, serviceConnection4, BIND_AUTO_CREATE);

        if (handleLaunchIntent(getIntent())) {
            loadBrandBackground();
            productAdapter.notifyDataSetChanged();
            indicator.setViewPager(productPager);
            // Keeps up to four pages on each side of the current one alive, so setProductHighlight
            // can find those cards in the adapter's map.
            productPager.setOffscreenPageLimit(4);
            // The initial selection waits 500 ms, giving the pager time to create the cards that
            // are highlighted.
            mainHandler.postDelayed(this::selectInitialProduct, 500);
        }
    }

    /**
     * Builds one card per product and keeps each live card in itemViews by position, so the
     * activity can restyle a card without searching the pager.
     */
    public class ProductPagerAdapter extends PagerAdapter {

        private final SparseArray<View> itemViews = new SparseArray<>();

        public View getItemView(int position) {
            return itemViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            itemViews.remove(position);
        }

        @Override
        public int getCount() {
            if (brandConfig == null) return 0;
            return brandConfig.products.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        private void onControlClicked(View view) {
            // The position was stored as the view's tag when the card was built, so one listener
            // serves every card.
            int page = (int) view.getTag();
            // The control button opens the fragment with mode 1 and the program button with mode
            // 0, both for this card's product index.
            switchFragment(1, page);
        }

        private void onProgramClicked(View view) {
            int page = (int) view.getTag();
            switchFragment(0, page);
        }

        /**
         * A tap on the card body only scrolls to it. onPageSelected then handles the sound and the
         * highlight.
         */
        private void onItemClicked(int page, View view) {
            productPager.setCurrentItem(page);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(ToyProjectsActivity.this);
            View view = inflater.inflate(R.layout.item_product, null);
            ((TextView) view.findViewById(R.id.textViewNo)).setText("" + (position + 1));
            ImageView iv = view.findViewById(R.id.imageView);
            TextView textViewTitle = view.findViewById(R.id.textViewTitle);
            Product product = brandConfig.products.get(position);
            textViewTitle.setText(product.getProductNameByLang());
            // needToUpdate is passed and then cleared, so only the first card built after the flag
            // was set receives true. Rebuilding the card later passes false.
            CookieHelper.reloadView(product.getImgUrl(brandConfig.brand),
                    iv, R.drawable.product_default, R.drawable.product_default,
                    product.needToUpdate, 0);
            product.needToUpdate = false; // 重置标记

            //加入共享元素关联名称
            View controlButton = view.findViewById(R.id.textViewCtrl);
            controlButton.setTag(position);
            // Each card gets a unique transition name such as "ProductImage3", used as the
            // shared-element name for the image.
            iv.setTransitionName("ProductImage" + position);
            controlButton.setOnClickListener(this::onControlClicked);
            View programButton = view.findViewById(R.id.textViewProgram);
            programButton.setTag(position);
            programButton.setOnClickListener(this::onProgramClicked);
            view.setOnClickListener(view1 -> onItemClicked(position, view1));

            container.addView(view, 0);

            itemViews.put(position, view);
            // Every new card starts unhighlighted; updateActiveProduct applies the active style to
            // the selected one.
            setProductHighlight(position, false);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every page, which
            // also clears and refills itemViews.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Does nothing for a page whose card is not currently built. The active style changes the card
     * and both buttons, colours the number with the accent colour and shakes the image.
     */
    private void setProductHighlight(int page, boolean yes) {
        View view = productAdapter.getItemView(page);
        if (view == null) return;

        if (yes) {
            view.setBackgroundResource(R.drawable.round_rect_active);
            view.findViewById(R.id.textViewCtrl).setBackgroundResource(R.drawable.round_rect_active_brown);
            view.findViewById(R.id.textViewProgram).setBackgroundResource(R.drawable.round_rect_active);
            TextView textViewNo = view.findViewById(R.id.textViewNo);
            textViewNo.setTextColor(AppUtils2.getColorSafe(this, R.color.colorAccent));
            ViewAnimator2.shake(view.findViewById(R.id.imageView),2);
        } else {
            view.setBackgroundResource(R.drawable.round_rect_inactive);
            view.findViewById(R.id.textViewCtrl).setBackgroundResource(R.drawable.round_rect_dash_inactive);
            view.findViewById(R.id.textViewProgram).setBackgroundResource(R.drawable.round_rect_dash_inactive);
            TextView textViewNo = view.findViewById(R.id.textViewNo);
            textViewNo.setTextColor(AppUtils2.getColorSafe(this, R.color.uvv_gray));
        }
    }

    private LocalService localService = null;

    /**
     * Assigns localService on connect and clears it on disconnect. onDestroy unbinds this
     * connection and then sets the field to null.
     */
    private ServiceConnection serviceConnection4 = new ServiceConnection() {
        public void onServiceConnected(ComponentName chouncls, IBinder service) {
            localService = ((LocalService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName classname) {
            localService = null;
        }
    };

    /**
     * lastState starts at -1, so the first non-negative state always counts as a change.
     */
    private final BroadcastReceiver connStateReceiver = new BroadcastReceiver() {

        int lastState = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (localService == null) return;

            DeviceConnector connnection = localService.getConnection();
            if (connnection == null) return;

            String action = intent.getAction();
            if (action == null) return;

            if (action.equals("BITSENSOR_CONN_STATE")) {
                int state = intent.getIntExtra("serverConnState", -1);
                if (state < 0) return;
                // && binds tighter than ||, so this reads (mode 1 and state 2) or state changed or
                // state 3. For example, in device mode 1 a repeated state 2 passes again, in other
                // modes a repeated 2 is ignored, and state 3 passes every time.
                if (connnection.getDeviceMode() == 1 && state == 2 || lastState != state || state == 3) {
                    lastState = state;
                    // State 2 clears the message handler and the monitor's devices, then asks for
                    // a full refresh 400 ms later (1000/2 - 100).
                    if (state == 2) {
                        localService.getMessageHandler().clear();
                        localService.getMonitor().clearDevices();//启动检测
                        mainHandler.postDelayed(this::requestRefresh, 1000 / 2 - 100);
                    }
                }
            }
        }

        private void requestRefresh() {
            // Queues a refresh-all sensor message with its shoot sound turned off.
            localService.enqueueSensorMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
        }

    };

    /**
     * The last fragment created by switchFragment. It is used to decide whether a request can
     * reuse the visible fragment.
     */
    private ToyProjectsFragment productFragment = null;

    @Override
    protected void onDestroy() {
        // 清理Handler回调
        mainHandler.removeCallbacksAndMessages(null);
        // 解绑EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        //保存品牌配置状态
        if(brandConfig!=null && brandConfig.brand!=null &&  brandConfig.products!=null)
            SplashActivity.saveBrandConfig(brandConfig);
        // 停止定时器
        if (timer != null) {
            // purge drops cancelled tasks and cancel stops the thread. Setting the field to null
            // lets a later check see that no timer exists.
            timer.purge();
            timer.cancel();
            timer = null;
        }
        // 解绑服务
        try {
            // unbindService throws if the connection is not bound. That case is ignored.
            unbindService(serviceConnection4);
            Log.i("ToyProjectsActivity", "ToyProjectsActivity 销毁,关闭服务...");
        } catch (Exception ignore) {
        }
        // 清除引用
        localService = null;
        serviceConnection4 = null;
        super.onDestroy();
    }

    /**
     * Runs on the main thread. For the current brand, it hides any web dialog and opens the
     * matching product; if no product id matches, nothing happens. For another brand, it restarts
     * through splash with the brand and product ids.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToyProjectsFragment.StringPair pair) {
        if (pair.first.equals(brandConfig.brand.idName)) {
            for (int i = 0; i < brandConfig.products.size(); i++) {
                Product product = brandConfig.products.get(i);
                if (product.idName.equals(pair.second)) {
                    WebViewDialog.hideActiveWebviewDialog();
                    switchFragment(-1, i);
                    return;
                }
            }
        } else {
            switchBrand(this, pair.first, pair.second);
        }
    }

    /**
     * If the visible fragment already shows the requested mode and project, only a RefreshEvent is
     * posted. Otherwise any visible fragment is closed, the app mode is stored, a new fragment
     * replaces the container content and the pager moves to projectNo.
     */
    public void switchFragment(int appMode, int projectNo) {
        if (productFragment != null && productFragment.isVisible()) {
            //已经显示了项目功能
            if (appMode == -1)
                appMode = AppConfig.getHostApp().getAppMode();// 使用当前的产品模式
            // appMode has already been resolved from -1 to the host's current mode, so this
            // compares real modes.
            if (productFragment.isCurrentMode(appMode, projectNo)) {
                //目前已经是需要的模式和项目
                EventBus.getDefault().post(new ToyProjectsFragment.RefreshEvent());
                return;
            }
            productFragment.closeFragment();
        } else {
            // 没有正在显示
            if (appMode == -1) {
                appMode = 0;
            }
        }
        AppConfig.getHostApp().setAppMode(appMode, true);
        // The fragment receives the whole brand config as a JSON string plus the product index.
        productFragment = ToyProjectsFragment.newInstance( brandConfig.toJsonString(), projectNo);

        androidx.transition.Transition fade = new androidx.transition.Fade();
        fade.setDuration(300); // 动画持续时间
        androidx.transition.Transition slideOut = new androidx.transition.Fade();
        slideOut.setDuration(200);

        // 设置Fragment的动画
        productFragment.setEnterTransition(fade);
        productFragment.setExitTransition(slideOut);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, productFragment)
                .addToBackStack(null) // 添加到返回栈
                .commit();
        // Keeps the carousel selection in step with the opened product, which also triggers
        // onPageSelected highlighting.
        productPager.setCurrentItem(projectNo);
    }

    /**
     * Static so any activity can show it. Its three options restart to splash, exit the app, or
     * ask before logging out; tapping outside cancels it.
     */
    public static void showExitDialog(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_exit_query, null);
        AppDialog dialog = DialogHelper.buildDialog(activity, view, activity.getString(R.string.app_title), null, null, false);

        TextView textView = view.findViewById(R.id.textViewSelectBrand);
        TextView textViewExitApp = view.findViewById(R.id.textViewExitApp);
        TextView textViewLogout = view.findViewById(R.id.textViewLogout);
        textView.setOnClickListener(view1 -> {
            dialog.dismiss();
            restartToSplash(activity);
        });

        // Created on the calling thread's looper, so both the dismissal and the delayed exit run
        // there.
        Handler handler = new Handler();
        // Exit waits 100 ms, dismisses the dialog and finishes the activity, then calls appExit
        // 200 ms later.
        textViewExitApp.setOnClickListener(view1 -> handler.postDelayed(() -> {
            dialog.dismiss();
            activity.finish();
            handler.postDelayed(BitSensorApplication::appExit, 200);
        }, 100));

        textViewLogout.setOnClickListener(view1 -> {
            dialog.dismiss();
            DialogHelper.showQueryDialog(activity, activity.getString(R.string.query_logout), view2 -> BitSensorApplication.logoutUser(activity));
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onMenuClicked(View view) {
        // The menu is built on a daemon thread because Glide's submit().get() blocks until the
        // avatar loads, and Glide does not allow that call on the main thread.
        Thread thread = new Thread(() -> buildMenuPopup(view));
        thread.setDaemon(true);
        thread.start();
    }

    private void buildMenuPopup(View view) {
        PopupMenuView popupMenu = new PopupMenuView(this);

        UserSession userSession = UserSession.load(this);
        Drawable avt;
        try {
            // Loads the avatar at 90x60 dp with rounded corners. Any failure falls back to the
            // launcher icon, so the menu always has a top icon.
            avt = Glide.with(this).load(userSession.getAvatarUrl())
                    .override(AppUtils2.dpToPx(this, 90f), AppUtils2.dpToPx(this, 60f))
                    .transform(new RoundedCornersTransform(10)).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            avt = AppUtils2.getDrawableSafe(this, R.mipmap.ic_launcher);
        }

        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem(userSession.getUserRealName()).setTopIcon(avt));
        items.add(new PopupMenuItem(getString(R.string.official_website)).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_webview_white_24dp)));
        items.add(new PopupMenuItem(getString(R.string.select_brand)).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_settings_white_24dp)));
        items.add(new PopupMenuItem(R.string.exit).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_close_white_24dp)));

        popupMenu.setOrientation(1);
        popupMenu.setOnMenuClickListener((position, item) -> {

            // Positions follow the order in which items were added above: 0 is the user entry, 1
            // the website, 2 brand selection and 3 exit.
            switch (position) {
                case 0://账号
                    // Opens a fixed account page in the web dialog under the current brand's id.
                    WebViewDialog.showWebviewDialog(ToyProjectsActivity.this, "https://m.learnhub.example/Student/Slist.aspx", false, true, brandConfig.brand.idName, null, true);
                    break;
                case 1://官网
                    WebViewDialog.showWebviewDialog(ToyProjectsActivity.this, brandConfig.brand.homeUrl, false, true, brandConfig.brand.idName, null, true);
                    break;
                case 2://返回品牌选择
                    restartToSplash(ToyProjectsActivity.this);
                    break;
                case 3://退出
                    // Exit goes through onBackPressed, which shows the exit dialog rather than
                    // closing directly.
                    onBackPressed();
                    break;
            }
            return true;
        });
        // Creating the items ran on the worker thread, but setting and showing the popup are
        // posted to the main thread.
        mainHandler.post(() -> {
            popupMenu.setMenuItems(items);
            popupMenu.show(view);
        });
    }

    private QrCodeHandler scanDialog = null;

    /**
     * The QrCodeHandler is created once and reused, with code processing turned off through
     * setCanProcessCode(false). Each call then starts the scanner with request code 111.
     */
    private void startQRScan() {
        if (scanDialog == null) {
            scanDialog = new QrCodeHandler(this, new QrCodeHandler.ResultListener() {
                @Override
                public void onSend(int appMode, String name) {
                }

                @Override
                public void onFinished() {
                    // When the handler finishes, a RefreshEvent is posted so that a visible
                    // fragment can update.
                    EventBus.getDefault().post(new ToyProjectsFragment.RefreshEvent());
                }

                @Override
                public void onFailed() {
                }
            });
            scanDialog.setCanProcessCode(false);
        }

        Intent i = new Intent(this, ScanQRCodeActivity.class);
        startActivityForResult(i, 111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                mainHandler.postDelayed(() -> dispatchPickResult(requestCode, resultCode, data), 200);
                break;
            case 111: {
                if (data != null) {
                    if (data.getBooleanExtra("pickimage", false)) {
                        ImageConfig imageConfig = new ImageConfig();
                        imageConfig.minSize = 2048;
                        imageConfig.mimeType = new String[]{"image/jpeg", "image/png"};
                        PhotoPickerIntent photoSelector = new PhotoPickerIntent(this);
                        photoSelector.setSelectModel(SelectModel.SINGLE);
                        photoSelector.setImageConfig(imageConfig);
                        startActivityForResult(photoSelector, 10);
                    } else
                        mainHandler.postDelayed(() -> dispatchScanResult(requestCode, resultCode, data), 200);

                }
            }
        }
    }

    /**
     * Forwards the picked image with its original request and result codes to the same
     * QrCodeHandler that the scan created.
     */
    private void dispatchPickResult(int requestCode, int resultCode, Intent data) {
        scanDialog.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Forwards the scan result with request code 111 unchanged.
     */
    private void dispatchScanResult(int requestCode, int resultCode, Intent data) {
        scanDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is not called, so the back key always opens the exit dialog.
        showExitDialog(this);
    }

    public ToyProjectsActivity() {
        // The handler is created here, so it exists before onCreate posts any work to it.
        mainHandler=new Handler(Looper.getMainLooper());
        pauseTime = 0;
    }

    /**
     * The previous page is range-checked against the product count. The new page is not, but
     * setProductHighlight returns when no card exists at that position.
     */
    private void updateActiveProduct(int page, int lastPage) {
        if (lastPage >= 0 && lastPage < brandConfig.products.size()) {
            setProductHighlight(lastPage, false);
        }
        setProductHighlight(page, true);
    }

    /**
     * Loads the brand background into the root layout with corner radius 0, using the placeholder
     * image while loading and if the load fails. Like the product cards, it passes needToUpdate
     * once and then clears it.
     */
    public void loadBrandBackground() {
        int cornerRadius = 0;
        Brand brand = brandConfig.brand;

        CookieHelper.reloadView(
                brand.getBackgroundUrl(),
                rootLayout,
                R.drawable.brandbg,
                R.drawable.brandbg,
                brandConfig.brand.needToUpdate,
                cornerRadius
        );
        brand.needToUpdate = false;//重置标记

    }
    /**
     * Builds layout and fullscreen flags that hide both system bars. IMMERSIVE_STICKY is looked up
     * by reflection; if the field is missing, the flags are applied without it.
     */
    private void applyImmersiveFlags() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // 兼容处理SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        try {
            int flagImmersiveSticky = View.class
                    .getField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY")
                    .getInt(null);
            flags |= flagImmersiveSticky;
        } catch (Exception ignore) {
        }
        // 应用沉浸式标志
        rootLayout.setSystemUiVisibility(flags);
    }


}
