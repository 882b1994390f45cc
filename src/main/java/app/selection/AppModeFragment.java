/*
 * Shows a choice between two app modes, plus help and close buttons, and only works when its host
 * activity is a SplashActivity. Each mode button stores a mode number on the host application and
 * then asks the host activity to start its main screen. The close button asks for confirmation and
 * then exits the whole app after a short delay.
 */
package app.selection;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;

import app.util.DialogHelper;

public class AppModeFragment extends Fragment {

    /**
     * Picks English or Chinese HTML text from AppConfig.isEnglish() and shows it in a message
     * dialog; fromHtml turns the bold, font and line-break tags into styled spans.
     */
    private void onHelpClick(View v) {
        Spanned message;
        if (AppConfig.isEnglish()) {
            message = Html.fromHtml("<b>BitMake APP has two modes:</b><br><font color=yellow>" +
                    "Create mode" + "</font>, all functions of app can be used; <br><font color=yellow>" +
                    "Application mode" + "</font>, can only run programs, not programmable." +
                    "<br><br>You can switch mode by clicking the icon in the upper left corner after entering the app.");
        } else {
            message = Html.fromHtml("<b>比特创造APP包含2种模式：</b><br><font color=yellow>" +
                    "创造模式" + "</font>，可使用APP的所有功能；<br><font color=yellow>" +
                    "控制模式" + "</font>，只可运行别人编好的程序，不可编程." +
                    "<br><br>进入APP后可点左上角图标进行切换.");
        }
        DialogHelper.showTextMessage(getActivity(), message);
    }

    /**
     * Stores mode 0 on the host application, then hands over to the host activity, which must be a
     * SplashActivity for the cast to succeed. The null check drops clicks that arrive after the
     * fragment is detached.
     */
    private void onExpertModeClick(View v) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        AppConfig.getHostApp().setAppMode(0, true);
        ((SplashActivity) act).startMainActivity();
    }

    /**
     * Same flow as the other mode button, but stores mode 1.
     */
    private void onApplicationModeClick(View v) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        AppConfig.getHostApp().setAppMode(1, true);
        ((SplashActivity) act).startMainActivity();
    }

    /**
     * The exit is posted 100 ms later on the view's message queue instead of running inside the
     * click callback, so the current click handling returns before the app shuts down.
     */
    private static void exitOnClick(View v, View clicked) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                BitSensorApplication.appExit();
            }
        }, 100);
    }

    private void onCloseClick(View v) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        // The message says a mode must be chosen to keep using the app and asks whether to quit;
        // the listener passed here leads to exitOnClick.
        DialogHelper.showQueryDialog(act, "必须要选择APP模式才能继续使用，确定要退出APP吗？", new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                exitOnClick(v, clicked);
            }
        });
    }

    public static AppModeFragment newInstance() {
        AppModeFragment fragment = new AppModeFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_mode, container, false);

        // Forces the mode chooser visible, whatever its default visibility in the layout is.
        view.findViewById(R.id.layoutChooseAppMode).setVisibility(View.VISIBLE);
        view.findViewById(R.id.imageViewAppModeHelp).setOnClickListener(v -> onHelpClick(v));
        view.findViewById(R.id.imageViewExpertMode).setOnClickListener(v -> onExpertModeClick(v));
        view.findViewById(R.id.imageViewApplicationMode).setOnClickListener(v -> onApplicationModeClick(v));
        view.findViewById(R.id.imageViewClose).setOnClickListener(v -> onCloseClick(v));

        return view;
    }
}
