/*
 * Checks and installs an update on a Wi-Fi unit reachable at host. A web query reads a number from
 * the unit; then SSH copies two bundled assets onto it and runs a remote command. checkUpdate
 * tells the caller through the listener whether startUpdate is needed. startUpdate does its work
 * on a daemon thread and hands the result back on the main thread. The asset paths are set by
 * startUpdate before the thread starts and are read by that thread. rebootWifi is a separate web
 * call that shows its outcome in a dialog.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.app.Activity;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.dornevia.web.Downloader;

import com.daltavex.bitcore.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import speech.BaiduSpeaker;

import httpclient.HttpCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;

public class BitWifiUpdater {
    private final Activity activity;
    private final String host;
    private final UpdateListener listener;
    private String localErrorPath;
    private String localXPath;
    /**
     * Last number parsed from the "c" key of the check response; stays 0 until a check parses one.
     */
    private int version = 0;
    /**
     * Bound to the main looper so the worker thread in startUpdate can hand its result back to the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * onUpdateFailed also carries the result of startUpdate, with a null message when every step
     * passed.
     */
    public interface UpdateListener {
        void onUpdateAvailable(BitWifiUpdater sender);
        void onUpdateFailed(BitWifiUpdater sender, String errMessage);
        void onCheckFailed(BitWifiUpdater sender);
    }

    public BitWifiUpdater(Activity activity, String host, UpdateListener listener) {
        this.activity = activity;
        this.host = host;
        this.listener = listener;
    }

    public void checkUpdate() {
        // When a debugger is attached the process ends here, so no check request is sent.
        if (Debug.isDebuggerConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        Downloader.open("http://" + host + "/cgi-bin/update.sh?action=get", new HttpCallback() {
            @Override
            public void onFailure(int code, String message) {
                if (listener != null) listener.onCheckFailed(BitWifiUpdater.this);
            }

            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();

                try {
                    HashMap<String, String> map = gson.fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());

                    // A body that parses to null or has no "c" key ends with no listener call at
                    // all.
                    if (map != null) {
                        String c = map.get("c");
                        if (c != null) {
                            // Example: {"c":"63"} gives 63, which is below 64, so
                            // onUpdateAvailable fires. {"c":"64"} fires nothing. {"c":"a1"} throws
                            // NumberFormatException and is reported through onUpdateFailed, as is
                            // a body that is not JSON.
                            version = Integer.parseInt(c, 10);
                            if (version < 64 && listener != null) listener.onUpdateAvailable(BitWifiUpdater.this);
                        }
                    }
                } catch (Exception e) {
                    if (listener != null) listener.onUpdateFailed(BitWifiUpdater.this, "获取比特Wi-Fi系统版本数据错误！");
                    e.printStackTrace();
                }
            }
        });
    }

    public void startUpdate() {
        String baseDir = BaiduSpeaker.cacheDir + "/";

        // The assets are first copied to real files in the speech cache directory because the SCP
        // upload below takes local paths.
        localErrorPath = baseDir + "error.b1";
        localXPath = baseDir + "x";

        FileUtils.copyAssetToFile(activity, true, "error.b1", localErrorPath);
        FileUtils.copyAssetToFile(activity, true, "x", localXPath);

        // The network and SSH work stays off the main thread. The daemon flag keeps this thread
        // from holding the process open.
        Thread getToken = new Thread(new Runnable() {
            String result = null;

            private void postResult() {
                if (listener != null) listener.onUpdateFailed(BitWifiUpdater.this, result);
            }

            // Each stage returns its own message at the first failure and skips the rest. The
            // number in the message tells which stage stopped: connect, the two catches around
            // AppConfig.p, upload, remote command or cleanup, and disconnect. Returns null only
            // when all stages pass.
            private String performUpdate() {
                SSHClient ssh = new SSHClient();
                // PromiscuousVerifier accepts any host key, so connect never fails on an unknown
                // key.
                ssh.addHostKeyVerifier(new PromiscuousVerifier());

                String ret = null;
                try {
                    //建立连接
                    ssh.connect(host);
                } catch (IOException e) {
                    return "文件传输失败1！";
                }

                try {
                    //登录验证
                    AppConfig.p(ssh);
                } catch (UserAuthException e) {
                    return "文件传输失败2！";
                } catch (TransportException e) {
                    return "文件传输失败3！";
                }

                try {
                    ssh.newSCPFileTransfer().upload(localErrorPath, AppConfig.o());
                    ssh.newSCPFileTransfer().upload(localXPath, AppConfig.o());
                } catch (IOException e) {
                    return "文件传输失败4！";
                }

                try {
                    final Session session = ssh.startSession();
                    try {
                        // Runs the command string that AppConfig.x returns for "error.b1" on the
                        // unit.
                        final Session.Command cmd = session.exec(AppConfig.x("error.b1"));

                        // readFully blocks until the remote side closes its output. join then
                        // waits at most 30 seconds for the exit status.
                        System.out.println(IOUtils.readFully(cmd.getInputStream()).toString());
                        cmd.join(30, TimeUnit.SECONDS);
                        System.out.println("\n** update exit status: " + cmd.getExitStatus());

                        // Any nonzero exit, such as 1, gives message 5. A missing exit status
                        // fails on unboxing and is caught below as message 6.
                        if (cmd.getExitStatus() != 0) return "文件传输失败5！";
                    } finally {
                        session.close();
                    }
                } catch (Exception e) {
                    return "文件传输失败6！";
                } finally {
                    // The local copies are deleted whether the remote run passed or failed.
                    try {
                        new File(localErrorPath).delete();
                        new File(localXPath).delete();
                    } catch (Exception e) {
                        return "文件传输失败6！";
                    }
                }

                try {
                    ssh.disconnect();
                } catch (IOException e) {
                    return "文件传输失败7！";
                }

                return ret;
            }

            @Override
            public void run() {
                // Computed on the worker thread, then posted so the listener runs on the main
                // thread.
                result = performUpdate();
                handler.post(() -> postResult());
            }
        });
        getToken.setDaemon(true);
        getToken.start();
    }

    public void rebootWifi() {
        // Independent of the update flow; each outcome only shows a text dialog on the activity.
        Downloader.open("http://" + host + "/cgi-bin/wificonf.sh?action=reboot", new HttpCallback() {
            @Override
            public void onFailure(int code, String message) {
                DialogHelper.showTextMessage(activity, "重启比特Wi-Fi系统失败，请手动重启比特Wi-Fi的电源！");
            }

            @Override
            public void onSuccess(String response) {
                DialogHelper.showTextMessage(activity, "重启比特Wi-Fi系统成功，请等待1分钟以上，然后重新连接比特Wi-Fi！");
            }
        });
    }
}
