/*
 * Runs a popup voice-command dialog for a selected AsrPanel. The wake-up helper or a caller opens
 * the popup, recognition runs through a Baidu speech EventManager, and the recognized sentences
 * are matched against the panel's commands and dispatched to it. Popup work passes through one
 * Handler: message 1 starts the engine, and message 2 hides the popup and posts a StateEvent.
 * Meanwhile the AsrListener callbacks update the state field, the popup text and the wave view.
 * Music volume is saved and muted when recognition starts and restored on results, errors and
 * cancels. setTarget must come before showAndStart, and release ends the whole cycle.
 */
package speech2;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.voice.SDKAnimationView;
import com.daltavex.bitsensorctrlcenter.utils.voice.VoiceTextUtils;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.control.button.CameraController;
import app.util.DialogHelper;

import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class VoiceController implements AsrListener {

    /**
     * Both are put into params by initParams during construction, so they must be assigned before
     * a VoiceController is created; reassigning them later does not change an existing instance's
     * map.
     */
    public static String appKey = "";
    public static String appSecret = "";

    private View popupView;
    private SDKAnimationView waveView;
    private TextView partialResultView;
    private TextView deviceNameView;
    private AsrPanel target = null;
    /**
     * Leading text removed from displayed results and before command matching; onDeviceCommand
     * sets it to the wake-up text and showAndStart sets it to an empty string.
     */
    private String prefix = "";

    private final Handler handler;

    /**
     * Set to 2 by the constructor and onIdle, 3 by onWaitingForCommand, 4 by onStart, 5 by
     * onReady, and 6 when results, errors, aborts or finish arrive; setTarget cancels a session
     * whenever the value is not 2.
     */
    protected int state;
    /**
     * Remaining 10 ms ticks before the countdown thread stops recognition; volatile because
     * callbacks reset it while that thread decrements it.
     */
    private volatile int countdown = 0;
    private volatile boolean cancelled = false;
    private boolean englishMode = AppConfig.isEnglish();
    private final Activity activity;
    private EventManager eventManager;
    private final EventListener eventListener;
    private Map<String, Object> params;

    public VoiceController(Activity context) {
        // The Handler binds to the Looper of the constructing thread, so the controller must be
        // built on a looper thread such as the UI thread; every engine start and popup hide is
        // funneled through it.
        handler = new Handler(msg -> VoiceController.this.handleMessage(msg));
        state = 2;
        activity = context;

        // AsrListener is the callback
        eventListener = new VoiceEventListener(VoiceController.this);
        eventManager = EventManagerFactory.create(context, "asr");
        eventManager.registerListener(eventListener);

        initParams();

        createPopupView();

        // Built last because wake-up events call onDeviceCommand, which relies on the popup views
        // created above.
        deviceHelper = new WakeUpManager(context, this::onDeviceCommand);
    }

    /**
     * Sends asr.cancel only while the manager exists, but the volume restore and the delayed popup
     * hide run even after release.
     */
    private void cancelRecognition() {
        if (null != eventManager) {
            eventManager.send("asr.cancel", "{}", null, 0, 0);
        }

        restoreVolume();

        scheduleHidePopup();
    }

    /**
     * Pulls the argument out of a one-wildcard command. The pinyin format is split at the wildcard
     * into a head and a tail, and the sentence pinyin must be longer than both together and must
     * start and end with them, else null is returned. The argument is then cut from the original
     * sentence using the wildcard's offset in the command text. Example: format "tiao dao # du",
     * text "调到#度", sentence "调到二十度" with pinyin "tiao dao er shi du": the slot starts at 2 and
     * ends at 5 - (4 - 2 - 1) = 4, giving "二十".
     */
    private static String extractSlot(char split, String format, String argsFormat, String ctx, String cmd) {
        int pos = format.indexOf(split);
        String app = format.substring(0, pos).trim();
        String end = format.substring(pos + 1).trim();
        // 拼音必须匹配，否则返回null
        if (ctx.length() > app.length() + end.length() && ctx.startsWith(app) && ctx.endsWith(end)) {
            pos = argsFormat.indexOf(split);
            int epos = cmd.length() - (argsFormat.length() - pos - 1);
            // An empty or out-of-range slot yields an empty string rather than an exception; only
            // null means the pinyin did not fit, and the '*' pass accepts the empty string as a
            // match.
            if (pos < cmd.length() && epos <= cmd.length() && epos > pos) {
                return cmd.substring(pos, epos);
            } else {
                return "";
            }
        }
        return null;
    }

    /**
     * Returns the letter itself followed by Chinese strings that sound like it. For example, 'j'
     * gives five entries and 'h' gives only "h". Only lower-case letters have entries, so an
     * upper-case letter returns just itself.
     */
    public static ArrayList<String> homophones(char c) {

        ArrayList<String> chars = new ArrayList<String>();
        chars.add(c + "");
        switch (c) {
            case 'a':
                chars.add("诶");
                break;
            case 'b':
                chars.add("必");
                break;
            case 'c':
                chars.add("西");
                break;
            case 'd':
                chars.add("低");
                break;
            case 'e':
                chars.add("一");
                break;
            case 'f':
                chars.add("二夫");
                chars.add("iphone");
                break;
            case 'g':
                chars.add("记");
                chars.add("骑");
                break;
            case 'i':
                chars.add("爱");
                chars.add("id");
                break;
            case 'j':
                chars.add("界");
                chars.add("这");
                chars.add("在");
                chars.add("摘");
                break;
            case 'n':
                chars.add("恩");
                break;
            case 'o':
                chars.add("欧");
                break;
            case 'p':
                chars.add("屁");
                break;
            case 'r':
                chars.add("啊");
                break;
            case 's':
                chars.add("二死");
                break;
            case 't':
                chars.add("体");
                break;
            case 'u':
                chars.add("有");
                break;
            case 'v':
                chars.add("喂");
                break;
            default:
                break;
        }
        return chars;
    }

    private void initParams() {
        // params stays null on unsupported devices; startEngine is reached only through
        // showAndStartWithPrefix, which checks support first.
        if (!isSupported()) return;

        // 设置识别参数
        params = new LinkedHashMap<String, Object>();
        params.put("key", appKey);
        params.put("secret", appSecret);
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", false);
        // startEngine adds pid and audio.mills to this same map on each session and sends the
        // whole map as JSON.
        params.put("vad", "dnn");

    }

    public static boolean isSupported() {
        return enabled;
    }

    // 命令列表
    private ArrayList<AsrCommand> commands = null;

    /**
     * With no command list the panel is hidden whatever its current visibility; otherwise each
     * click flips it.
     */
    private void toggleCommandList(View view) {
        View cmdTextList = popupView.findViewById(R.id.scrollViewAsrCmdList);
        if (commands == null) {
            cmdTextList.setVisibility(View.GONE);
        } else if (cmdTextList.getVisibility() == View.VISIBLE) {
            cmdTextList.setVisibility(View.GONE);
        } else {
            cmdTextList.setVisibility(View.VISIBLE);
        }
    }

    private void onCloseClick(View view) {
        // Set before cancelling so that an error or unmatched result arriving afterwards does not
        // run the '@未识别' command.
        cancelled = true;
        cancelRecognition();
    }

    /**
     * Runs on the Handler's thread. Message 1 starts the engine, and message 2 posts StateEvent(1)
     * on EventBus and hides the popup. Other codes return false so the Handler's own handling
     * takes over.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                startEngine();
                break;
            case 2:
                EventBus.getDefault().post(new StateEvent(1));
                popupView.setVisibility(View.GONE);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Posted on the default EventBus with 0 when the popup opens and 1 when it is hidden.
     */
    public static class StateEvent {
        // 语音识别状态
        public int state;

        public StateEvent(int state) {
            this.state = state;
        }
    }

    private final WakeUpManager deviceHelper;

    /**
     * Wake-up callback: the recognized wake phrase becomes the prefix, so it is removed from shown
     * text and before matching; when the target refuses the dialog nothing happens.
     */
    private void onDeviceCommand(String cmd) {
        if (target == null) {
            DialogHelper.showToastText("未选择受控设备");
        } else if (target.canShowAsrDialog()) {
            showAndStartWithPrefix(cmd);
        }
    }

    private void onStopClick(View view) {
        stopRecognition();
    }

    /**
     * Music volume captured by muteAudio; it stays 0 until the first session starts.
     */
    private int savedVolume = 0;

    private void showWakeupWords(View view) {
        String e = "唤醒词可为以下三种：\n\n你好比特\n\n比特你好\n\n哈喽比特";
        DialogHelper.showTextMessage(activity, e);
    }

    private void showRecognizing() {
        partialResultView.setText("正在识别...");
    }

    private void restoreVolume() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // 音量为0时恢复录音前保存的音量
        if (am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            // If the user raised the volume during recognition it is not 0 here and is left
            // unchanged.
            CameraController.setVolume(am, savedVolume);
        }
    }

    private void hidePopup() {
        // Routed as message 2 so the hide and the StateEvent post run on the Handler's thread
        // whichever thread calls this.
        handler.sendEmptyMessage(2);
    }

    /**
     * Runs on the daemon thread started by onStart and removes one tick per 10 ms sleep. The
     * initial 400 ticks give about 4 s. Each partial result resets the count to 200, so
     * recognition stops about 2 s after the last partial result. An interrupt or a reset to 0 ends
     * the loop at once and stops recognition.
     */
    private void countdownThenStop() {
        while (countdown > 0) {
            try {
                Thread.sleep(10);
                setCountdown(countdown - 1);
            } catch (InterruptedException e) {
                countdown = 0;
            }
        }
        stopRecognition();
    }

    private static boolean enabled = true;

    static {
        // Disables recognition on one device model running API level 19 unless its hardware string
        // matches the given value; isSupported reports this flag.
        if (Build.MODEL.equals("ARX-B1500")) {
            if (Build.VERSION.SDK_INT == 19 && !Build.HARDWARE.equals("mt6582")) {

                enabled = false;
            }
        }
    }

    private void fallbackUnrecognized() {
        if (cancelled) {
            cancelled = false;
            return;
        }
        if (target == null || commands == null) return;

        int index = 0;
        for (AsrCommand cmd : commands) {
            if ("@未识别".equals(cmd.getText())) {
                target.doCommand(index);
                break;
            }
            index++;
        }
    }

    private void showPartialText(String[] results) {
        // 界面上显示目前识别的结果(不包括唤醒词)
        String text = results[0];
        // Only the first candidate is shown, and the prefix is removed only when it leads the
        // text.
        if (text.startsWith(prefix)) text = text.substring(prefix.length());
        partialResultView.setText(text);
    }

    private void showResultText(String[] bestResult) {
        String text = bestResult[0];
        if (text.startsWith(prefix)) {
            text = text.substring(prefix.length());
        }
        partialResultView.setText(text);
    }

    /**
     * Shared setter for the callbacks and the countdown thread; the new value replaces whatever
     * tick count remains.
     */
    private synchronized void setCountdown(int i) {
        countdown = i;
    }

    /**
     * A second call returns at once because eventManager is null. detachTarget must run before
     * eventManager is cleared, since it only acts while the manager exists.
     */
    public void release() {
        if (eventManager == null) return;
        detachTarget();
        deviceHelper.release();
        eventManager.unregisterListener(eventListener);
        eventManager = null;
    }

    /**
     * 检查句子是否匹配辅助命令，如果匹配，把命令和参数存入 MatchResult
     *
     * @param text 待识别句子
     * @return 匹配结果, null 表示不匹配任何命令
     */
    public MatchResult matchCommand(String text) {
        return matchCommandWithPrefix(commands, text, "");
    }

    /**
     * Matches one sentence in four passes, and the first hit wins. First, a command pinyin that is
     * a prefix of the sentence pinyin, with an optional trailing number. Second, a pinyin
     * containing '#', matched as a regular expression. Third, a pinyin containing '*', handled by
     * extractSlot. Last, a command whose text is just "*", which captures the whole sentence.
     * Within each pass commands are tried in list order. Returns null when nothing matches or
     * pinyin conversion fails.
     */
    public MatchResult matchCommandWithPrefix(ArrayList<AsrCommand> commands, String text, String prefix) {
        String input = text;
        if (text.startsWith(prefix)) input = input.substring(prefix.length());
        String pinyin;
        try {
            // Toneless, space-separated and lower-cased, e.g. "打开灯" becomes "da kai deng"; every
            // pass compares command pinyins against this form.
            pinyin = PinyinHelper.convertToPinyinString(input, " ", PinyinFormat.WITHOUT_TONE).toLowerCase();
        } catch (PinyinException e) {
            e.printStackTrace();
            return null;
        }
        MatchResult result = new MatchResult(-1);
        result.fuzzy = false;
        for (int cmdIdx = 0; cmdIdx < commands.size(); cmdIdx++) {
            AsrCommand cmd = commands.get(cmdIdx);
            for (int pIdx = 0; pIdx < cmd.getPinyins().size(); pIdx++) {
                String p = cmd.getPinyins().get(pIdx);
                // A plain string prefix test, so "yin" also matches a sentence starting with
                // "ying"; an equal length means an exact command with no argument.
                if (pinyin.startsWith(p)) {
                    result.index = cmdIdx;
                    // 拼音完全一致时不返回参数
                    if (pinyin.length() == p.length()) {
                        result.value = null;
                        return result;
                    } else {
                        // 从句尾向前收集数字作为参数
                        StringBuilder num = new StringBuilder();
                        // Walks back from the sentence end, collecting characters while
                        // VoiceTextUtils.isChineseChar accepts them; a '-' or a character whose
                        // pinyin is fu or hu is recorded as '负' and ends the scan.
                        for (int ii = input.length() - 1; ii >= 0; ii--) {
                            char c = input.charAt(ii);
                            // 读成"负"的字，比如"富"，"互", 直接当"负"处理
                            if (c == '-') {
                                num.insert(0, '负');
                                break;
                            }
                            String cp = speech.PinyinHelper.toPinyinString(String.valueOf(c));
                            if (cp.equals("fu") || cp.equals("hu")) {
                                num.insert(0, '负');
                                break;
                            }
                            if (!VoiceTextUtils.isChineseChar(c)) break;
                            num.insert(0, c);
                        }
                        // With nothing collected the loop moves on to further pinyins and
                        // commands; the index already set is overwritten by any later match and
                        // ignored if none follows. A failing number conversion yields 0.
                        if (num.length() > 0) {
                            try {
                                result.value = VoiceTextUtils.toNumber(num.toString());
                            } catch (Exception e) {
                                result.value = 0;
                            }
                            return result;
                        }
                    }
                }
            }
        }
        for (int cmdIdx = 0; cmdIdx < commands.size(); cmdIdx++) {
            AsrCommand cmd = commands.get(cmdIdx);
            String text2 = cmd.getText();
            for (int pIdx = 0; pIdx < cmd.getPinyins().size(); pIdx++) {
                String p = cmd.getPinyins().get(pIdx);
                if (p.contains("#")) {
                    // Each '*' or '#' with its surrounding spaces becomes a run of one or more
                    // arbitrary characters, and matches() needs the whole pinyin to fit, e.g. "da
                    // kai # deng" turns into "da kai[\s\S]+deng".
                    String regex = p.replaceAll("[\\s]*\\*[\\s]*|[\\s]*#[\\s]*", "[\\\\s\\\\S]+");
                    if (pinyin.matches(regex)) {
                        result.index = cmdIdx;
                        result.text = input;
                        result.fuzzy = true;
                        if (p.contains("*")) {
                            // 同时含有 * 和 # 的格式
                            int posStar = text2.indexOf('*');
                            int posSep = text2.indexOf('#');
                            // When '#' follows '*' in the command text, the literal between them
                            // is searched for in the sentence, and the value is the span from the
                            // '*' offset to that literal. If the literal is missing, starts the
                            // sentence or lies before the '*' offset, the whole sentence is used.
                            if (posSep > posStar) {
                                int pstart = input.indexOf(text2.substring(posStar + 1, posSep));
                                if (pstart > 0) {
                                    if (pstart > posStar) {
                                        result.value = input.substring(posStar, pstart);
                                    } else {
                                        result.value = input;
                                    }
                                } else {
                                    result.value = input;
                                }
                            } else {
                                // When '#' comes first, the value runs from just after the literal
                                // between '#' and '*' up to the sentence end minus the length of
                                // the command text after '*'; a missing literal or an empty span
                                // falls back to the whole sentence.
                                String sub = text2.substring(posSep + 1, posStar);
                                int pstart = input.indexOf(sub);
                                if (pstart > 0) {
                                    int start = pstart + sub.length();
                                    int end = input.length() - (text2.length() - posStar - 1);
                                    if (start < end) {
                                        result.value = input.substring(start, end);
                                    } else {
                                        result.value = input;
                                    }
                                } else {
                                    result.value = input;
                                }
                            }
                        } else {
                            // 只含 # 的参数格式
                            String argument = extractSlot('#', p, text2, pinyin, input);
                            if (TextUtils.isEmpty(argument)) {
                                result.value = input;
                            } else {
                                result.value = argument;
                            }
                        }
                        return result;
                    }
                }
            }
        }

        int placeHolder = -1;
        for (int cmdIdx = 0; cmdIdx < commands.size(); cmdIdx++) {
            AsrCommand cmd = commands.get(cmdIdx);
            String text2 = cmd.getText();
            // A bare "*" command is only remembered as the catch-all; with several, the last one
            // in the list wins.
            if (text2.equals("*")) {
                placeHolder = cmdIdx;
            } else {
                for (int pIdx = 0; pIdx < cmd.getPinyins().size(); pIdx++) {
                    String p = cmd.getPinyins().get(pIdx);
                    if (p.contains("*")) {
                        String argument = extractSlot('*', p, text2, pinyin, input);
                        // An empty string still counts as a match here; only null moves on.
                        if (argument != null) {
                            result.value = argument;
                            result.text = input;
                            result.index = cmdIdx;
                            return result;
                        }
                    }
                }
            }
        }
        // Catch-all: index of the bare "*" command, with the whole sentence as value and text.
        if (placeHolder >= 0) {
            result.value = input;

            result.text = input;
            result.index = placeHolder;
            return result;
        }
        return null;
    }

    /**
     * 依次用每个识别结果匹配命令
     *
     * @param commands 命令列表
     * @param texts    百度识别接口语音结果
     * @return 第一个匹配结果, null 表示都不匹配
     */
    public MatchResult matchAnyCommand(ArrayList<AsrCommand> commands, String[] texts, String prefix) {
        // Each recognition candidate is tried in the order given and the first matching one wins;
        // an empty array yields null.
        if (texts.length == 0) return null;
        for (String text : texts) {
            MatchResult result = matchCommandWithPrefix(commands, text, prefix);
            if (result != null) return result;
        }
        return null;
    }


    /**
     * index is the command's position in the list (-1 until set). value is null for an exact match
     * and otherwise holds the number or text argument. text holds the sentence for wildcard
     * matches, and fuzzy is true only for '#' patterns.
     */
    public static class MatchResult {
        public int index;
        public Object value = null;
        public String text = null;
        public boolean fuzzy = false;

        public MatchResult(int index) {
            this.index = index;
        }
    }


    /**
     * Inflates and wires the popup on the first call only; later calls return the same view.
     */
    public View createPopupView() {
        if (popupView == null) {
            popupView = View.inflate(activity, R.layout.bd_asr_popup_speech, null);
            waveView = popupView.findViewById(R.id.speechWave);
            partialResultView = popupView.findViewById(R.id.textViewPartialResult);
            deviceNameView = popupView.findViewById(R.id.textViewAsrDeviceName);
            popupView.setVisibility(View.GONE);


            popupView.findViewById(R.id.buttonCmdList).setOnClickListener(x -> toggleCommandList(x));
            popupView.findViewById(R.id.buttonStop).setOnClickListener(x -> onStopClick(x));
            ImageView kvImageViewClose = popupView.findViewById(R.id.imageViewClose);
            kvImageViewClose.setOnClickListener(x -> onCloseClick(x));
        }
        return popupView;
    }

    /**
     * With a target selected, true turns wake-up off through setWakeUpEnabled(false) and false
     * deactivates the helper; either way the running recognition is cancelled. Without a target it
     * does nothing.
     */
    public void startListening(boolean enabled) {
        if (!isSupported()) return;
        if (target != null) {
            if (enabled)
                deviceHelper.setWakeUpEnabled(false);
            else
                deviceHelper.deactivate();

            cancelRecognition();
        }
    }

    // 其它语音活动结束或者停止后，恢复语音唤醒
    public void resumeListening() {
        if (!isSupported() || target == null) return;
        deviceHelper.activate();
    }

    @Override
    public void onReady() {
        setCountdown(0);
        state = 5;
        handler.post(() -> showRecognizing());
        waveView.prepare();
    }

    /**
     * Acts only while the event manager exists: it cancels recognition, turns wake-up off and
     * clears the target, while the command list is kept.
     */
    public void detachTarget() {
        if (null != eventManager) {
            cancelRecognition();
            deviceHelper.deactivate();
            target = null;
        }
    }

    /**
     * One spoken command: the display text plus its accepted pinyin forms, starting with the
     * toneless pinyin of the text; a failed conversion leaves the list empty.
     */
    public static class AsrCommand {
        private final ArrayList<String> pinyins = new ArrayList<String>(1);

        private final AsrResultDispatcher owner;
        private final String text;


        public AsrCommand(AsrResultDispatcher owner, String text) {
            this.owner = owner;
            this.text = text;
            try {
                pinyins.add(PinyinHelper.convertToPinyinString(text, " ", PinyinFormat.WITHOUT_TONE));
            } catch (PinyinException e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds an alternative pronunciation converted the same way; duplicates are skipped and
         * this is returned for chaining.
         */
        public AsrCommand addPinyin(String pinyin) {
            String p = null;
            try {
                p = PinyinHelper.convertToPinyinString(pinyin, " ", PinyinFormat.WITHOUT_TONE);
            } catch (PinyinException e) {
                e.printStackTrace();
            }
            if (!pinyins.contains(p)) pinyins.add(p);
            return this;
        }


        public AsrResultDispatcher getOwner() {
            return owner;
        }

        public String getText() {
            return text;
        }

        public ArrayList<String> getPinyins() {
            return pinyins;
        }
    }

    @Override
    public void onError(int error, int subError, String message, String detail, AsrResult result) {
        String e = "识别错误, 错误码：" + error + " ," + subError + " ; " + detail;
        Log.d("baiduASR", e +
                "；错误消息:" + message);
        state = 6;
        restoreVolume();
        String text;
        switch (error) {
            case 1:
                text = "网络超时，再试一次";
                break;
            case 2:
                text = "网络错误";
                break;
            case 3:
                text = "没有声音或启动录音失败";
                break;
            case 4:
                // The quota text is searched in the combined log string, which includes detail but
                // not message; in English mode that case is reported as missing English support.
                if (e.contains("Open api request limit reached")) {
                    text = englishMode ? "服务器暂不支持英文语音识别" : "服务器错误: 调用额度已用完";
                } else {
                    text = "服务器错误";
                }
                break;
            case 5:
                text = "客户端错误";
                break;
            case 6:
                text = "语音超时";
                break;
            case 7:
                text = "没有匹配的识别结果";
                break;
            case 8:
                text = "引擎忙";
                break;
            case 9:
                text = "权限不足，请检查设置";
                break;
            default:
                text = "命令未识别";
                break;
        }
        DialogHelper.showToastTextWithDuration(text, 3);
        AppConfig.getHostApp().playErrorSound();
        if (error == 7 || error == 3) {
            fallbackUnrecognized(); // 执行"未识别"命令
        }
        scheduleHidePopup();
    }

    private void scheduleHidePopup() {
        // 延时隐藏弹窗
        handler.postDelayed(() -> hidePopup(), 200);
    }

    @Override
    public void onSpeechStart() {
    }

    @Override
    public void onRecognitionAborted() {
        state = 6;
        scheduleHidePopup();
    }

    // 设置当前受控设备
    public void setTarget(AsrPanel t, String name) {
        // Any session not in state 2 is cancelled first, and a different previous target is
        // deselected. A non-null target supplies the command list and activates wake-up. Null
        // shows the no-device text and deactivates wake-up, while the old command list stays.
        if (state != 2) cancelRecognition();
        if (target != null && target != t) target.deselectForAsr();
        target = t;
        if (target != null) {
            commands = target.getAsrCmds();
            deviceNameView.setText(name);
            deviceHelper.activate();
        } else {
            deviceNameView.setText("未连设备");
            deviceHelper.deactivate();
        }
    }

    @Override
    public void onSpeechStop() {
    }

    @Override
    public void onFinish(String command) {
        state = 6;
        scheduleHidePopup();
    }

    public void showAndStart() {
        showAndStartWithPrefix("");
    }

    @Override
    public void onIdle() {
        state = 2;
    }

    public void showAndStartWithPrefix(String prefix) {
        this.prefix = prefix;
        // prefix is stored even when the popup is already open and the call returns here.
        if (popupView.getVisibility() == View.VISIBLE) return;
        if (isSupported() == false) {
            DialogHelper.showToastText(unsupportedMessage());
            return;
        }
        if (target == null) {
            DialogHelper.showToastText("未选择受控设备");
            return;
        }

        EventBus.getDefault().post(new StateEvent(0));

        View cmdListView = popupView.findViewById(R.id.scrollViewAsrCmdList);
        StringBuilder cmdTextList = new StringBuilder();
        if (commands != null) {
            for (AsrCommand cmd : commands) {
                cmdTextList.append(cmd.text).append("\n");
            }
        }
        ((TextView) popupView.findViewById(R.id.textViewAsrCmdList)).setText(cmdTextList);
        cmdListView.setVisibility(View.VISIBLE);

        popupView.findViewById(R.id.textViewWakeupWords).setOnClickListener(x -> showWakeupWords(x));
        partialResultView.setText("启动中...");

        popupView.setVisibility(View.VISIBLE);
        DialogHelper.showStartingStatus();

        englishMode = AppConfig.isEnglish();
        // English mode starts from the app setting. Then the first command with Chinese text sets
        // it false, or the first non-empty command other than "*" without Chinese sets it true.
        // Empty and "*" commands are skipped.
        if (commands != null) {
            for (AsrCommand cmd : commands) {
                if (speech.PinyinHelper.containsChinese(cmd.text)) {
                    englishMode = false;
                    break;
                } else if (cmd.text.length() > 0 && !cmd.text.equals("*")) {
                    englishMode = true;
                    break;
                }
            }
            popupView.findViewById(R.id.buttonCmdList).setVisibility(View.VISIBLE);
        } else {
            popupView.findViewById(R.id.buttonCmdList).setVisibility(View.GONE);
        }
        Log.d("selectAsrTarget", "英文模式：" + englishMode);
        popupView.findViewById(R.id.textViewEnglishMode).setVisibility(englishMode ? View.VISIBLE : View.GONE);
        AppConfig.getHostApp().playInfoSound();

        // Recognition starts 300 ms after the popup and info sound are shown.
        handler.postDelayed(() -> startRecognition(), 300);
    }

    public void stopRecognition() {
        // Copied to a local so a release between the check and the send cannot null it; the
        // countdown thread calls this from outside the UI thread.
        EventManager em = eventManager;
        if (em != null) {
            em.send("asr.stop", "{}", null, 0, 0);
        }
    }

    private void startRecognition() {
        // The engine start is queued to the Handler, while muting runs right away on the calling
        // thread.
        handler.sendEmptyMessage(1);
        muteAudio();
    }

    private void muteAudio() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Saved before muting so restoreVolume can put the level back.
            savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            CameraController.setVolume(am, 0); // 静音
        }
    }

    @Override
    public void onWaitingForCommand() {
        state = 3;
        partialResultView.setText("请说命令...");
    }

    @Override
    public void onStart() {
        // Each start spawns a new daemon countdown thread with 400 ticks.
        state = 4;
        waveView.startAnimation();

        // 倒计时结束（约4秒无新结果）后停止识别
        setCountdown(400);
        Thread thread = new Thread(() -> countdownThenStop());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onVolumeChanged(int volume, int level) {
        // Maps the reported volume onto the wave meter by dividing by 100, e.g. 75 becomes 0.75;
        // the second argument is ignored.
        float db = volume / 100f;
        waveView.setCurrentDBLevelMeter(db);
    }

    private void startEngine() {
        // Cancels any running session before starting a new one with fresh pid and audio.mills
        // values.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        // 语音模型编号：1737 英语，1536 普通话
        params.put("pid", englishMode ? 1737 : 1536);
        // 录音起点为当前时间前200毫秒
        params.put("audio.mills", System.currentTimeMillis() - 200);
        eventManager.send("asr.start", new JSONObject(params).toString(), null, 0, 0);
    }

    public static String unsupportedMessage() {
        return "本机不支持百度语音识别!";
    }

    @Override
    public void onAudioData(byte[] data, int offset, int length) {
    }

    @Override
    public void onResults(String[] results, AsrResult result) {
        state = 6;
        restoreVolume();
        if (results.length > 0) {
            handler.post(() -> showResultText(results));
            if (commands == null) {
                scheduleHidePopup();
                return;
            }

            MatchResult r = matchAnyCommand(commands, results, prefix);
            if (r != null) {
                if (r.value != null) {
                    DialogHelper.showToastTextWithLength("识别命令: " + commands.get(r.index).getText() + " " + r.value, 1, 1);
                    target.doCommand(r);
                } else {
                    DialogHelper.showToastTextWithLength("识别命令: " + commands.get(r.index).getText(), 1, 1);
                    target.doCommand(r.index);
                }
                scheduleHidePopup();
                return;
            }
        }
        DialogHelper.showToastTextWithDuration("命令未识别", 2);
        AppConfig.getHostApp().playErrorSound();
        fallbackUnrecognized(); // 执行"未识别"命令
        scheduleHidePopup();
    }

    @Override
    public void onPartialResults(String[] results, AsrResult result) {
        if (results.length > 0) {
            // Any non-empty partial result gives about 2 s more (200 ticks) before the countdown
            // stops recognition.
            setCountdown(200);
            handler.post(() -> showPartialText(results));
        }
    }

    @Override
    public void onEmptyResult(AsrResult result) {
        // An empty result only restores volume and hides the popup; unlike an unmatched result, it
        // runs no fallback.
        state = 6;
        restoreVolume();
        scheduleHidePopup();
    }
}
