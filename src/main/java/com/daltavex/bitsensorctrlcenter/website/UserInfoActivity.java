/*
 * Shows the signed-in user's profile and opens related web pages from rows, buttons and the
 * avatar. The swipe gesture, a result for request code 30 and the refresh button all end in
 * syncUserData. That method signs in again with the stored credentials, redraws the fields from
 * the stored session and starts a delayed app version check. The destroyed flag, set in onDestroy,
 * makes async callbacks and delayed toasts return without touching views. onCreate also writes the
 * screen size and density into a text view.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;
import app.scan.ServiceBoundActivity;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.web.CookieHelper;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserInfoActivity extends ServiceBoundActivity {

    private CircleImageView avatarView;
    private TextView nameView, userNameView, phoneView, schoolView;
    private SwipeRefreshLayout refreshLayout;
    private ImageView refreshButton;
    /**
     * Checked by sign-in callbacks and posted toasts, which can arrive after the activity is gone.
     */
    private boolean destroyed = false;

    private void openMyMatch(View view) {
        Downloader.openWebPage(UserInfoActivity.this, "https://m.learnhub.example/Student/MyMatch.aspx");
    }

    private void openNsdPage(View view) {
        Downloader.openWebPage(UserInfoActivity.this, "https://m.learnhub.example/Student/NSDfault.aspx");
    }

    private void logout(View view) {
        BitSensorApplication.logoutUser(UserInfoActivity.this);
    }

    private void confirmRelogin(View view) {
        // logout runs only after the user confirms the dialog.
        DialogHelper.showQueryDialog(UserInfoActivity.this, "确定要改用新的账号重新登录吗?", this::logout);
    }

    /**
     * The swipe goes through the button's click so both paths share onRefreshClicked.
     */
    private void triggerRefresh() {
        refreshButton.callOnClick();
    }

    private void onRefreshClicked(View view) {
        syncUserData();
    }

    private void openSlistFromAvatar(View view) {
        Downloader.openWebPage(UserInfoActivity.this, "https://m.learnhub.example/Student/Slist.aspx");
    }

    private void syncUserData() {
        // Turns the spinner on only if it is not already running, as when a swipe started it.
        if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);

        UserSession sessionData = UserSession.load(this);

        //同步用户数据
        Downloader.signInAndLoadInfo(UserInfoActivity.this, sessionData.getUserName(), sessionData.getPassword(), new CookieHelper.ActionCallback() {
            // Both outcomes hide any current toast, stop the spinner and redraw from the stored
            // session. The result toast is posted 200 ms later on refreshLayout.
            @Override
            public void onSuccess() {
                if (destroyed) return;
                DialogHelper.cancelToast();
                refreshLayout.postDelayed(this::showSyncFailed, 200);
                refreshLayout.setRefreshing(false);
                updateUserViews();
            }

            @Override
            public void onFailure() {
                if (destroyed) return;
                DialogHelper.cancelToast();
                refreshLayout.postDelayed(this::showSyncSuccess, 200);
                refreshLayout.setRefreshing(false);
                updateUserViews();
            }

            // Each posted toast checks destroyed again because the activity can close during the
            // 200 ms delay.
            private void showSyncSuccess() {
                if (destroyed) return;
                DialogHelper.showToastText("已同步用户数据！");
            }

            private void showSyncFailed() {
                if (destroyed) return;
                DialogHelper.showToastText("同步用户数据失败！请检查网络，以及登录密码是否被修改！");
            }
        });

        // Starts with every sync, whatever its result.
        SplashActivity.checkNewVersionDelayed(this);
    }

    /**
     * Reads the stored session, not the callback, so it shows whatever was saved last.
     */
    private void updateUserViews() {
        if (destroyed) return;

        UserSession userData = UserSession.load(this);

        nameView.setText(userData.getUserRealName());
        userNameView.setText(userData.getUserName());
        phoneView.setText(userData.getPhone());
        schoolView.setText(userData.getSchool());

        // Loads the avatar at 300x300 pixels and shows the launcher icon as a placeholder while
        // loading.
        Glide.with(UserInfoActivity.this)
                .load(userData.getAvatarUrl())
                .override(300, 300)
                .placeholder(R.mipmap.ic_launcher)
                .into(avatarView);
    }

    private void openSlist(View view) {
        Downloader.openWebPage(this, "https://m.learnhub.example/Student/Slist.aspx");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes only for request code 30 with RESULT_OK; all other results are ignored.
        if (resultCode == RESULT_OK && requestCode == 30) {
            refreshButton.callOnClick();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
        setContentView(R.layout.activity_user_info);
        setupToolbar(true, 0);

        // Title is the app name followed by the formatted app version.
        setTitle(getString(com.clj.fastble.R.string.app_name) + " " + AppUtils.AppVersion.getAppVersion(UserInfoActivity.this).formatWithCode());

        avatarView = findViewById(R.id.imageViewAvatar);
        nameView = findViewById(R.id.textViewName);
        userNameView = findViewById(R.id.textViewUserName);
        phoneView = findViewById(R.id.textViewPhoneNo);
        schoolView = findViewById(R.id.textViewSchool);
        refreshButton = findViewById(R.id.buttonRefresh);

        ViewGroup moreInfoLayout = findViewById(R.id.layoutMoreInfo);
        ViewGroup personalWorksLayout = findViewById(R.id.layoutPersonalWorks);
        ViewGroup uploadWorksLayout = findViewById(R.id.layoutUploadWorks);
        ViewGroup myContestsLayout = findViewById(R.id.layoutMyContests);
        ViewGroup discoverWorksLayout = findViewById(R.id.layoutDiscoverWorks);

        personalWorksLayout.setOnClickListener(this::openSlist);
        uploadWorksLayout.setOnClickListener(view -> Downloader.openWebPage(UserInfoActivity.this, "https://m.learnhub.example/Student/NmyArticle.aspx"));
        moreInfoLayout.setOnClickListener(view -> Downloader.openWebPage(UserInfoActivity.this, "https://m.learnhub.example/Student/PersonInfo.aspx"));
        myContestsLayout.setOnClickListener(this::openMyMatch);
        discoverWorksLayout.setOnClickListener(this::openNsdPage);
        findViewById(R.id.buttonRelogin).setOnClickListener(this::confirmRelogin);

        refreshLayout = findViewById(R.id.layoutSwipeRefresh);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorPrimary);
        refreshLayout.setColorSchemeColors(Color.WHITE);
        refreshLayout.setOnRefreshListener(this::triggerRefresh);

        refreshButton.setOnClickListener(this::onRefreshClicked);
        avatarView.setOnClickListener(this::openSlistFromAvatar);

        // getRealMetrics counts the whole display. Example: a 1080x2340 screen at 440 dpi shows
        // "1080x2340 440dpi". If wm is null the text keeps its layout value.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);

            TextView sysInfoView = findViewById(R.id.textViewSysInfo);
            sysInfoView.setText(String.format("%1$dx%2$d %3$ddpi",
                    metrics.widthPixels,
                    metrics.heightPixels,
                    metrics.densityDpi
            ));
        }

        // The first sync runs right away, so the fields fill without a pull.
        syncUserData();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }


    /**
     * These public methods take a View, the signature an android:onClick attribute needs; onCreate
     * does not attach them.
     */
    public void onShowDorneviaHomePage(View view) {
        Downloader.openWebPage(this, "https://m.learnhub.example/Default.aspx");
    }

    public void onShowDorneviaService(View view) {
        // The English page is used when AppConfig.isEnglish is true, and "SimpleMode" is passed as
        // the action.
        Downloader.openWebPageWithAction(this,
                AppConfig.isEnglish() ? "https://www.learnhub.example/user_agreement_en.htm" : "https://www.learnhub.example/user_agreement.htm",
                "SimpleMode");
    }

    public void onShowPrivacy(View view) {
        Downloader.openWebPageWithAction(this,
                AppConfig.isEnglish() ? "https://www.learnhub.example/privacy_en.htm" : "https://www.learnhub.example/privacy.htm",
                "SimpleMode");
    }

    public void onShowUpdatePage(View view) {
        Downloader.openWebPage(this, Downloader.getAppDownloadUrl());
    }
}
