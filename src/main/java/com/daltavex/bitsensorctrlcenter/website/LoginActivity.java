/*
 * Shows a login form for user name, password and captcha, checks their lengths on the device, then
 * submits them through Downloader.postLogin. onCreate wires the buttons and takes lastUrl and
 * relogin from saved state or the launching intent. onResume closes the screen with RESULT_OK if
 * already logged in, unless relogin is set; otherwise it loads a fresh captcha. The callback
 * branch that stores the session cookie also merges old per-user folders named by phone or email
 * into the current user folder, returns lastUrl to the caller and can restart the splash screen.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;

import app.scan.ServiceBoundActivity;
import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.web.CookieHelper;

import java.io.File;

/**
 * A login screen that offers login via userName/password.
 */
public class LoginActivity extends ServiceBoundActivity {

    // UI references.
    private EditText userNameInput;
    private EditText passwordInput;
    private EditText verifyCodeInput;
    private ViewGroup progressLayout;
    /**
     * HTML text set in onCreate and shown through Html.fromHtml, so the trailing line breaks
     * render as spacing under the message.
     */
    private String loginErrorMessage;

    private ImageView verifyCodeImage;
    /**
     * Kept across recreation by onSaveInstanceState and handed back in the result intent after
     * login, so the caller gets the same value it passed in.
     */
    private String lastUrl = null;
    /**
     * When true, onResume skips the already-logged-in shortcut, so the form stays open even with a
     * live session.
     */
    private boolean relogin = false;

    private void openForgetPassword(View v) {
        hideSoftKeyboard();
        // Chooses the English or default page from the app language setting; the keyboard is
        // hidden first so it does not cover the opened page.
        if (AppConfig.isEnglish()) {
            Downloader.openWebPageKeepScroll(this, "https://m.portal.example/MiMa_en.aspx", false);
        } else {
            Downloader.openWebPageKeepScroll(this, "https://m.portal.example/MiMa.aspx", false);
        }
    }

    private void exitLogin(View v) {
        // The cancel result is set before either exit path, so a caller waiting for a result sees
        // it. With a lastUrl extra only this screen closes; without one the whole app exits.
        setResult(Activity.RESULT_CANCELED);
        if (getIntent().getStringExtra("lastUrl") != null) {
            finish();
        } else {
            BitSensorApplication.appExit();
        }
    }

    private void refreshVerifyCode() {
        // A new captcha image replaces the old one, and the typed code is cleared because it
        // belonged to the previous image.
        Downloader.loadCaptcha(this, "https://m.portal.example/Public/VerifyCode.aspx?", verifyCodeImage);
        verifyCodeInput.setText("");
    }

    private void hideSoftKeyboard() {
        AppUtils2.hideKeyboardForView(passwordInput);
        AppUtils2.hideKeyboardForView(userNameInput);
        AppUtils2.hideKeyboardForView(passwordInput);
    }

    private void onVerifyCodeClick(View view) {
        DialogHelper.showToastText("刷新验证码,请保证外网畅通");
        refreshVerifyCode();
    }


    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid user name, password or missing verify code),
     * the errors are presented and no actual login attempt is made.
     */
    private void attemptLogin(View view) {
        hideSoftKeyboard();
        // Values are trimmed first, so leading or trailing spaces do not count toward the length
        // limits.
        String userName = userNameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String verifyCode = verifyCodeInput.getText().toString().trim();
        // Checks run in order and the first failure shows its message, focuses that field and
        // returns without a request. For example, a four-character user name stops here even if
        // the password is also invalid; a 17-character password fails the 6 to 16 check.
        if (userName.length() < 5 || userName.length() > 50) {
            DialogHelper.showTextMessage(this, getString(R.string.username_error));
            userNameInput.requestFocus();
            return;
        }
        if (password.length() < 6 || password.length() > 16) {
            DialogHelper.showTextMessage(this, getString(R.string.password_error));
            passwordInput.requestFocus();
            return;
        }

        if (verifyCode.length() == 0) {
            DialogHelper.showTextMessage(this, "请输入验证码");
            verifyCodeInput.requestFocus();
            return;
        }

        // The progress overlay is shown before the asynchronous request. Only the onSuccess branch
        // hides it again; the other branch finishes the activity.
        progressLayout.setVisibility(View.VISIBLE);

        Downloader.postLogin(this, userName, password, verifyCode, new CookieHelper.ActionCallback() {
            @Override
            public void onSuccess() {
                // Hides the overlay, loads a new captcha and clears its field, shows
                // loginErrorMessage, and returns focus to the user name so the form can be tried
                // again.
                progressLayout.setVisibility(View.GONE);
                refreshVerifyCode();
                DialogHelper.showTextMessage(LoginActivity.this, Html.fromHtml(loginErrorMessage));
                userNameInput.requestFocus();
            }

            @Override
            public void onFailure() {
                // The stored session gets the current cookies and is saved. initUserDir then sets
                // AppConfig.userDir from the user name, which must happen before the folder merges
                // below because they copy into userDir.
                UserSession session = UserSession.load(LoginActivity.this);
                session.setCookie(CookieHelper.getCookies());
                session.save();
                AppConfig.initUserDir(session.getUserName());
                //旧名称目录转移
                if (session.getPhone().length() > 0 && !session.getPhone().equals("-")) {
                    String tempPath = AppConfig.baseDir + "/Users/" + session.getPhone();
                    File tempDir = new File(tempPath);
                    if (tempDir.exists()) {
                        if (FileUtils.copyDirectory(tempPath, AppConfig.userDir, true)) {
                            FileUtils.deleteRecursively(tempDir);
                        }
                    }
                }
                if (session.getEmail().length() > 0 && !session.getEmail().equals("-")) {
                    String tempPath = AppConfig.baseDir + "/Users/" + session.getEmail();
                    File tempDir = new File(tempPath);
                    if (tempDir.exists()) {
                        if (FileUtils.copyDirectory(tempPath, AppConfig.userDir, true)) {
                            FileUtils.deleteRecursively(tempDir);
                        }
                    }
                }
                DialogHelper.showToastText("登录成功!");
                Intent intent = new Intent();
                // lastUrl is added only when present, so the caller gets an empty intent
                // otherwise.
                if (lastUrl != null) {
                    intent.putExtra("lastUrl", lastUrl);
                }
                setResult(Activity.RESULT_OK, intent);
                // With the restartSplash extra, SplashActivity starts before this screen finishes.
                if (getIntent().getBooleanExtra("restartSplash", false)) {
                    startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                }
                finish();
            }
        });

    }

    private void openRegister(View view) {
        hideSoftKeyboard();
        if (AppConfig.isEnglish()) {
            Downloader.openWebPageKeepScroll(this, "https://m.portal.example/Register_en.aspx", false);
        } else {
            Downloader.openWebPageKeepScroll(this, "https://m.portal.example/Register1.aspx", false);
        }
    }

    @Override
    protected void onServiceBound() {
        // The service can be absent when this runs; its server is stopped only when it exists.
        if (getService2() != null) {
            getService2().stopServer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupToolbar(true, 0).setNavigationIcon(R.drawable.ic_close_white_24dp);
        setTitle("");
        loginErrorMessage = "登录失败, 请检查用户名密码是否正确，验证码是否过期!<br><br>";

        // Set up the login form.
        DialogHelper.resetShowing();
        progressLayout = findViewById(R.id.layoutProgress);

        userNameInput = findViewById(R.id.editTextUserName);
        passwordInput = findViewById(R.id.editTextPassword);
        verifyCodeInput = findViewById(R.id.editTextVerifyCode);

        verifyCodeImage = findViewById(R.id.imageViewVerifyCode);
        verifyCodeImage.setOnClickListener(v -> onVerifyCodeClick(v));

        Button buttonLoginHelp = (Button) findViewById(R.id.buttonLoginHelp);
        Button buttonDownloadApp = (Button) findViewById(R.id.buttonDownloadApp);
        // Help and download buttons stay in the layout but are hidden.
        buttonDownloadApp.setVisibility(View.GONE);
        buttonLoginHelp.setVisibility(View.GONE);

        Button signInButton = (Button) findViewById(R.id.buttonLogin);
        signInButton.setOnClickListener(v -> attemptLogin(v));

        //新建账户
        Button registerButton = (Button) findViewById(R.id.buttonRegister);
        registerButton.setOnClickListener(v -> openRegister(v));
        //忘记密码
        Button buttonForgetPassword = (Button) findViewById(R.id.buttonForgetPassword);
        buttonForgetPassword.setOnClickListener(v -> openForgetPassword(v));
        // Saved state wins over the intent, so values survive recreation. Prefilling runs only on
        // first creation, and the password is filled only when a user name was also passed.
        if (savedInstanceState != null) {
            lastUrl = savedInstanceState.getString("lastUrl");
            relogin = savedInstanceState.getBoolean("relogin", false);
        } else {
            Intent intent = getIntent();
            lastUrl = intent.getStringExtra("lastUrl");
            relogin = intent.getBooleanExtra("relogin", false);
            String userName = intent.getStringExtra("userName");
            String password = intent.getStringExtra("password");
            if (userName != null) {
                userNameInput.setText(userName);
                if (password != null) {
                    passwordInput.setText(password);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is intercepted and only the confirmation dialog runs exitLogin. Returning true
            // consumes the key, so the default back handling does not close the screen.
            DialogHelper.showQueryDialog(LoginActivity.this, "确定要取消登录吗?", view -> exitLogin(view));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a live session and no relogin request, the screen closes at once. The return skips
        // the captcha load for a screen that is closing.
        if (!relogin) {
            if (Downloader.isLoggedIn(this)) {
                setResult(RESULT_OK);
                finish();
                return;
            }
        }
        // The captcha reloads on every resume, including a return from the register or password
        // pages. Orientation is then locked to what getWasLandscape reports.
        refreshVerifyCode();
        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lastUrl", lastUrl);
        outState.putBoolean("relogin", relogin);
    }

    @Override
    protected void onStop() {
        // The keyboard is hidden before the screen stops, so it does not stay open over the next
        // activity.
        hideSoftKeyboard();
        super.onStop();
    }

}
