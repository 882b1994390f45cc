/*
 * Plays text aloud through the SpeechSynthesizer SDK. The constructor first checks that the two
 * offline model files in cacheDir have the same sizes as the matching assets, copying them if not.
 * It then configures the synthesizer with those paths, voice settings and keys, and starts a
 * background thread that authorizes and initializes it. Only when that thread finishes does ready
 * become true; until then speak, stop and setSpeaking do nothing. The speaking flag is raised by
 * speak and cleared by stop or the finish callback, and release, under the same lock as
 * initialization, leaves the instance unusable.
 */
package speech;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.daltavex.bitcore.AppConfig;
import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.util.FileUtils;

public class BaiduSpeaker implements SpeechSynthesizerListener {
    // 语音播报
    private final Context context;
    /**
     * Assigned in setupSynthesizer and set to null by release under the instance lock; volatile
     * because the initialization thread also reads it.
     */
    private volatile SpeechSynthesizer synthesizer = null;
    /**
     * apiKey, secretKey, cacheDir and appId are all read in the constructor, so they must be set
     * before an instance is created; the application sets them when it starts.
     */
    public static String apiKey, secretKey, cacheDir;
    public static String appId = "YOUR_APP_ID";
    private boolean modelsVerified = false;
    /**
     * Raised by speak and cleared by stop and onSpeechFinish; callers poll it through isSpeaking.
     */
    private volatile boolean speaking = false;
    /**
     * Set only after authAndInitTts has called initTts on the background thread, and cleared by
     * release; speak, stop and setSpeaking check it first.
     */
    private volatile boolean ready = false;

    public BaiduSpeaker(Context context) {
        this.context = context;
        copyAssets();
        setupSynthesizer();
    }

    // 复制离线语音资源
    private void copyAssets() {
        // Both model files are copied again whenever the size check fails, not just the one that
        // differs.
        if (!checkModelFiles()) {
            String cacheDirPath = cacheDir + "/";
            FileUtils.copyAssetToFile(context, true, "baidu/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat",
                    cacheDirPath + "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat");
            FileUtils.copyAssetToFile(context, true, "baidu/bd_etts_text.dat",
                    cacheDirPath + "bd_etts_text.dat");
        }
    }

    /**
     * Compares each cached file's length with available() on the matching asset stream; a missing
     * file has length 0 and fails. Only a passing result is stored in modelsVerified, so after one
     * success later calls return true without touching the disk.
     */
    private boolean checkModelFiles() {
        if (!modelsVerified) {//只检查一次
            final String baseDir = cacheDir + "/";
            final File txtFile = new File(baseDir + "bd_etts_text.dat");
            final File speechFile = new File(baseDir + "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat");
            try {
                InputStream in = context.getAssets().open("baidu/bd_etts_text.dat");
                if (txtFile.length() != in.available()) {
                    in.close();
                    return false;
                }
                in.close();
                in = context.getAssets().open("baidu/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat");
                if (speechFile.length() != in.available()) {
                    in.close();
                    return false;
                }
                in.close();
                modelsVerified = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    // 认证和初始化
    private void authAndInitTts() {
        // Uses the same monitor as release so the two cannot interleave; if release already ran,
        // synthesizer is null and the method returns without setting ready.
        synchronized (this) {
            if (this.synthesizer == null) {
                return;
            }
            // 授权
            AuthInfo authInfo = this.synthesizer.auth(TtsMode.MIX);
            // A failed authorization is only reported by toast and log; initialization below still
            // runs and ready still becomes true.
            if (!authInfo.isSuccess()) {
                // 授权失败
                ToastUtils.show("百度语音合成启动失败");
                String msg = "auth failed errorMsg=" + authInfo.getTtsError().getDetailMessage();
                Log.e("BaiduTTS", msg);
            }

            // 初始化
            if (!AppConfig.isBluetoothAvailable()) {
                // ONLINE mode is used when AppConfig.isBluetoothAvailable() is false, MIX mode
                // otherwise.
                this.synthesizer.initTts(TtsMode.ONLINE);
            } else {
                this.synthesizer.initTts(TtsMode.MIX);
            }
        }
        this.ready = true;
    }

    /**
     * Ends by starting authAndInitTts on a new thread, so the constructor returns before the
     * instance is ready and early speak calls are dropped.
     */
    private void setupSynthesizer() {
        synthesizer = SpeechSynthesizer.getInstance();
        // 设置Context和SpeechSynthesizerListener
        synthesizer.setContext(context);
        synthesizer.setSpeechSynthesizerListener(this);//本类需要实现SpeechSynthesizerListener接口
        // 设置appId
        synthesizer.setAppId(appId);
        // 发音人、音量、语速、音调
        setVoiceParams("0", 15, 5, 5);
        // 设置播放音频流类型，参数和 AudioManager中的一致
        synthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // 离线资源文件
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, cacheDir + "/" + "bd_etts_text.dat");
        // Both model paths must name the same files that copyAssets writes and checkModelFiles
        // measures.
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, cacheDir + "/" + "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat");
        synthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);
        synthesizer.setApiKey(apiKey, secretKey);
        // 在线程中认证和初始化
        new Thread(this::authAndInitTts).start();
    }

    public void release() {
        //当调用过release，BaiduSpeaker实例将失效，只能重新实例化才能使用。
        synchronized (this) {
            // ready is cleared first so speak and stop return early instead of reaching the
            // synthesizer after it is set to null.
            ready = false;
            if (synthesizer != null) {
                try {
                    synthesizer.stop();
                } catch (Exception e) {
                }
                try {
                    synthesizer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synthesizer = null;
            }
        }
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void setVoiceParams(String voice, int vol, int spd, int pitch) {
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, voice);//设置发音人
        synthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(vol));
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(spd));
        synthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, String.valueOf(pitch));
    }

    public void setSpeaking(boolean speaking) {
        if (!ready) return;
        this.speaking = speaking;
    }

    public void speak(String text) {
        if (!ready) return;
        setSpeaking(true);
        // Stops any current utterance before the new text is spoken.
        synthesizer.stop();
        float vol = 1f;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (null != am) {
            try {
                // Scales playback by the music stream's current level, e.g. level 3 of 15 gives
                // 0.2, while 1 of 15 gives about 0.067, which the floor below raises to 0.1. With
                // no AudioManager the volume stays 1.
                vol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
            }
            if (vol < 0.1f) {
                vol = 0.1f;
            }
        }
        synthesizer.setStereoVolume(vol, vol);
        synthesizer.speak(text);
    }

    public void stop() {
        if (!ready) return;
        synthesizer.stop();
        setSpeaking(false);
    }


    @Override
    public void onSynthesizeStart(String s) {
    }

    @Override
    public void onSpeechStart(String utteranceId) {
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        setSpeaking(false);
    }

    @Override
    public void onError(String utteranceId, SpeechError speechError) {

    }

    @Override
    public void onSpeechProgressChanged(String s, int i) {

    }

    @Override
    public void onSynthesizeFinish(String s) {

    }

    @Override
    public void onSynthesizeDataArrived(String s, byte[] bytes, int i, int i1) {

    }
}
