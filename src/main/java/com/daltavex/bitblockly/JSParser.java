package com.daltavex.bitblockly;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.aichat.AiChatService;
import com.otaliastudios.cameraview.controls.Facing;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.control.button.CameraController;
import app.control.button.ComponentModel;
import app.control.button.ComponentView;
import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.mqtt.MqttManager;
import speech2.VoiceController;
import ui.control.AccelerometerPage;
import ui.control.CustomControlPage;

/**
 * Runtime of a Blockly program. The JavaScript that the block generators produce runs here in
 * Mozilla Rhino (interpreted mode) on its own thread. This object is the script's global
 * {@code BitBlockly}; its capitalised methods are the calls the generated code makes, and they
 * become device frames, messages to the {@link CameraController} handler (UI, sound, camera,
 * phone sensors) and MQTT messages.
 * <p>
 * Events (component touches, device sensor broadcasts, voice commands, AI results, MQTT topics)
 * arrive through {@link #getEventListener()} and run the handlers that the program registered with
 * {@link #OnEvent} on the program thread: while it waits in {@link #Delay}, and after the main code
 * has returned, until {@link #cancel()}.
 */
public class JSParser {
    private static final String TAG = "JSParser";
    /** Topic a controlling phone publishes to ask the controlled phone for a picture. */
    private static final String PHOTO_REQUEST_TOPIC = "_BIT_photo";
    /** Topic the controlled phone answers on, with the JPEG bytes. */
    private static final String PHOTO_DATA_TOPIC = "_BIT_photo_data";

    /** Payload of handler message 4: a control panel component to create. */
    public static class UiComponentSpec {
        public int type;
        public int id;
        public int x;
        public int y;
        public String label;
        /** Id of the block that creates the component. */
        public String options;
    }

    /** Payload of handler message 8: range and value of a seek bar, meter or chart. */
    public static class ParamRange {
        public int componentType;
        public int componentId;
        public int min;
        public int max;
        public int value;
    }

    /** Thrown inside the program thread to end a cancelled program; JS try/catch cannot stop it. */
    private static class ProgramStopped extends Error {
    }

    /** Rhino contexts in interpreted mode, which also lets a cancelled program be stopped. */
    private static class StoppableContextFactory extends ContextFactory {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            Object parser = cx.getThreadLocal(JSParser.class);
            if (parser instanceof JSParser && ((JSParser) parser).isStopped()) {
                throw new ProgramStopped();
            }
        }
    }

    private static final ContextFactory contextFactory = new StoppableContextFactory();

    /** Event listener handed to the components, the sensor receiver and the AI processors. */
    public class EventListener implements StringMatcher {
        @Override
        public boolean matches(String v, String patterns) {
            return onEvent(v, patterns);
        }

        /**
         * Queues every handler registered for the event; param is passed to each one.
         *
         * @return whether the running program has a handler for the event
         */
        public boolean onEvent(String event, String param) {
            if (!running || event == null) {
                return false;
            }
            List<Function> handlers = eventHandlers.get(event);
            if (handlers == null || handlers.isEmpty()) {
                return false;
            }
            for (Function fn : handlers) {
                tasks.offer(() -> callHandler(fn, param));
            }
            return true;
        }
    }

    /** Navigation entries: a title (event key or block title) to the id of its block. */
    public final Map<String, String> blockIdMap = new ConcurrentHashMap<>();
    /** Event key (e.g. "button:3:down") to the id of the event block that handles it. */
    public final Map<String, String> eventBlockIds = new ConcurrentHashMap<>();
    /** Name of the program variable that receives the media the user is picking. */
    public String waitingVarName = null;

    private final CameraController ctrl;
    private final EventListener eventListener = new EventListener();
    private final Map<String, List<Function>> eventHandlers = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /** Values set without a connected device (simulation), keyed "addr,sensorNo". */
    private final Map<String, Double> simulatedValues = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, VoiceController.MatchResult> scheduleTasks = new ConcurrentHashMap<>();
    private final Object sendLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Timer scheduleTimer = new Timer("JSParserSchedule", true);

    private final TtsSpeaker speak;
    private final SpeechSink alert;
    private final TonePlayer tone;
    private final BeepPlayer beep;

    private LocalService service = null;
    private MqttManager mqttClient = null;
    private volatile Thread programThread = null;
    private Scriptable scope = null;
    private ArrayList<String> output = null;
    private volatile boolean running = false;
    private volatile boolean preparing = false;
    private volatile boolean cancelled = false;
    private volatile boolean editTextWaiting = false;
    private volatile boolean photoRequested = false;
    private boolean shootSound = false;
    private long nextSendTime = 0;
    /** Nesting of handler calls; events are only taken from the queue outside a handler. */
    private int handlerDepth = 0;

    public JSParser(CameraController ctrl) {
        this.ctrl = ctrl;
        speak = new TtsSpeaker(ctrl);
        alert = new SpeechSink(ctrl);
        tone = new TonePlayer(ctrl);
        beep = new BeepPlayer(ctrl);
        // Scheduled voice tasks fall due while a program runs; each is then handled like a voice
        // command said at that moment.
        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runDueTasks();
            }
        }, 1000, 1000);
    }

    // ----------------------------------------------------------------------------------------
    // Java side
    // ----------------------------------------------------------------------------------------

    public CameraController getCtrlUIContext() {
        return ctrl;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public TtsSpeaker getSpeak() {
        return speak;
    }

    public ConcurrentHashMap<Long, VoiceController.MatchResult> getScheduleTasks() {
        return scheduleTasks;
    }

    public boolean isBusy() {
        return running || preparing;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public void setShootSound(boolean shootSound) {
        this.shootSound = shootSound;
    }

    public void setEditTextWaiting(boolean waiting) {
        editTextWaiting = waiting;
        if (!waiting) {
            // Wakes a program waiting in PickMedia.
            tasks.offer(() -> { });
        }
    }

    /**
     * Sets a global variable of the running program, on the program thread.
     *
     * @param asNumber store the value as a number instead of text
     */
    public void setVarValueInJS(String name, String value, boolean asNumber) {
        if (name == null || name.length() == 0) {
            return;
        }
        tasks.offer(() -> {
            Object v = value;
            if (asNumber) {
                try {
                    v = Double.parseDouble(value);
                } catch (Exception e) {
                    v = 0.0;
                }
            }
            if (scope != null) {
                ScriptableObject.putProperty(scope, name, v);
            }
        });
    }

    public void onServiceConnected(LocalService service) {
        this.service = service;
        speak.setSpeechTask(service.getBackgroundTask());
    }

    public synchronized MqttManager getMqttClient() {
        if (mqttClient == null) {
            mqttClient = new MqttManager(ctrl.getAppContext());
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                }

                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onMqttMessage(topic, message.getPayload());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        }
        return mqttClient;
    }

    /** In control mode (the project names a remote project) pictures come over MQTT. */
    public boolean isMqttCameraEnabled() {
        return remoteProjectId().length() > 0 && getMqttClient().isConnected();
    }

    public void takeMqttPhoto() {
        MqttManager client = getMqttClient();
        client.subscribeAndCache(PHOTO_DATA_TOPIC);
        client.publishText(PHOTO_REQUEST_TOPIC, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Called with every picture the camera takes. A picture asked for by the controlling phone is
     * sent to it instead of being saved.
     *
     * @return whether the picture was sent
     */
    public boolean publishPhoto(byte[] jpeg) {
        if (!photoRequested || jpeg == null) {
            return false;
        }
        photoRequested = false;
        getMqttClient().publish(PHOTO_DATA_TOPIC, jpeg);
        return true;
    }

    /**
     * Runs a generated program. Lines it prints are added to output.
     */
    public synchronized void parseCode(String code, ArrayList<String> output) {
        if (running) {
            cancel();
        }
        this.output = output;
        cancelled = false;
        running = true;
        preparing = false;
        eventHandlers.clear();
        blockIdMap.clear();
        eventBlockIds.clear();
        tasks.clear();
        ctrl.interactiveKeys.clear();
        ctrl.colorIndices.clear();
        connectMqtt();
        programThread = new Thread(() -> runProgram(code), "BitBlocklyProgram");
        programThread.start();
    }

    public synchronized void cancel() {
        cancelled = true;
        running = false;
        preparing = false;
        editTextWaiting = false;
        photoRequested = false;
        if (programThread != null) {
            programThread.interrupt();
            programThread = null;
        }
        tasks.clear();
        tone.stopAll();
        speak.stopEngine();
        // Phone sensors opened by the program are closed again.
        ctrl.postEmptyMessage(1);
    }

    public void onDestroy() {
        cancel();
        scheduleTimer.cancel();
        speak.release();
        if (mqttClient != null) {
            mqttClient.disconnect();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Program thread
    // ----------------------------------------------------------------------------------------

    private void runProgram(String code) {
        Context cx = contextFactory.enterContext();
        try {
            cx.putThreadLocal(JSParser.class, this);
            ScriptableObject global = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(global, "BitBlockly", Context.javaToJS(this, global));
            scope = global;
            cx.evaluateString(global, code, "program", 1, null);
            // The program keeps answering events until it is stopped.
            while (!isStopped()) {
                Runnable task = tasks.take();
                task.run();
            }
        } catch (ProgramStopped | InterruptedException e) {
            // Stopped by cancel().
        } catch (RhinoException e) {
            if (!cancelled) {
                reportError(e);
                ctrl.postEmptyMessage(19);
            }
        } finally {
            synchronized (this) {
                if (Thread.currentThread() == programThread) {
                    scope = null;
                }
            }
            Context.exit();
        }
    }

    private void callHandler(Function fn, String param) {
        Context cx = Context.getCurrentContext();
        if (cx == null || scope == null || cancelled) {
            return;
        }
        handlerDepth++;
        try {
            fn.call(cx, scope, scope, new Object[]{param});
        } catch (RhinoException e) {
            reportError(e);
        } finally {
            handlerDepth--;
        }
    }

    private void reportError(RhinoException e) {
        Log.w(TAG, e.details() + " (line " + e.lineNumber() + ")");
        String text = "Line " + e.lineNumber() + ": " + e.details();
        addOutput(text);
        ctrl.postMessageObj(0, text);
    }

    private void addOutput(String line) {
        ArrayList<String> out = output;
        if (out != null) {
            synchronized (out) {
                out.add(line);
            }
        }
    }

    private void checkStopped() {
        if (isStopped()) {
            throw new ProgramStopped();
        }
    }

    private boolean isStopped() {
        return cancelled || Thread.currentThread() != programThread;
    }

    /** Waits up to ms, running queued events meanwhile unless a handler is already running. */
    private void waitFor(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        long left = ms;
        while (left > 0) {
            checkStopped();
            try {
                if (handlerDepth == 0) {
                    Runnable task = tasks.poll(left, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        task.run();
                    }
                } else {
                    Thread.sleep(left);
                }
            } catch (InterruptedException e) {
                throw new ProgramStopped();
            }
            left = deadline - System.currentTimeMillis();
        }
        checkStopped();
    }

    private void runDueTasks() {
        if (!running) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Long, VoiceController.MatchResult>> it = scheduleTasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, VoiceController.MatchResult> entry = it.next();
            if (entry.getKey() <= now) {
                it.remove();
                VoiceController.MatchResult task = entry.getValue();
                task.fuzzy = false;
                mainHandler.post(() -> {
                    BitBlocklyActivity activity = ctrl.getActivity();
                    if (activity != null) {
                        activity.scheduleTask(task, false);
                    }
                });
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // MQTT
    // ----------------------------------------------------------------------------------------

    private String remoteProjectId() {
        BitBlocklyActivity activity = ctrl.getActivity();
        if (activity == null || activity.getProgramDocument() == null) {
            return "";
        }
        String id = activity.getProgramDocument().getRemoteProjectId();
        return id == null ? "" : id;
    }

    /**
     * Both phones use the topics of the controlled project: its own ID in device mode, the
     * remote project ID in control mode.
     */
    private void connectMqtt() {
        BitBlocklyActivity activity = ctrl.getActivity();
        if (activity == null || activity.getProgramDocument() == null) {
            return;
        }
        MqttManager client = getMqttClient();
        String remoteId = remoteProjectId();
        String prefix = remoteId.length() > 0 ? remoteId
                : client.buildRmid(activity.getProgramDocument().getName());
        client.setTopicPrefix(prefix);
        if (remoteId.length() == 0) {
            client.subscribeAndCache(PHOTO_REQUEST_TOPIC);
        }
        if (!client.isConnected()) {
            client.connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w(TAG, "MQTT connect failed: " + exception);
                }
            });
        }
    }

    private void onMqttMessage(String topic, byte[] payload) {
        if (PHOTO_REQUEST_TOPIC.equals(topic)) {
            if (running && remoteProjectId().length() == 0) {
                photoRequested = true;
                mainHandler.post(ctrl::takePhoto);
            }
        } else if (PHOTO_DATA_TOPIC.equals(topic)) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.length);
            if (bitmap != null) {
                mainHandler.post(() -> ctrl.showRemoteResult(bitmap, true));
            }
        } else {
            eventListener.onEvent("mqtt:" + topic, new String(payload));
        }
    }

    // ----------------------------------------------------------------------------------------
    // Device sensors (also used by the sensor panels)
    // ----------------------------------------------------------------------------------------

    private boolean isDeviceConnected() {
        LocalService s = service;
        DeviceConnector conn = s == null ? null : s.getConnection();
        return conn != null && conn.getConnState() == 2;
    }

    private BitFrameDecoder findDecoder(int addr) {
        LocalService s = service;
        if (s == null || s.getMonitor() == null) {
            return null;
        }
        for (BitFrameDecoder decoder : s.getMonitor().getDevices().values()) {
            if (decoder.getFrame().getKind() == addr) {
                return decoder;
            }
        }
        return null;
    }

    /**
     * Value of a sensor port of the device at addr: the simulated value when one was set, else
     * the last value the device reported, else 0.
     */
    public double GetSensor(int sensorNo, int addr) {
        Double simulated = simulatedValues.get(addr + "," + sensorNo);
        if (simulated != null) {
            return simulated;
        }
        BitFrameDecoder decoder = findDecoder(addr);
        if (decoder != null) {
            Integer v = decoder.getIntValue(sensorNo);
            if (v != null) {
                return v;
            }
        }
        return 0;
    }

    /**
     * Sets a port of the device at addr. A connected device gets a control frame; without one the
     * value is simulated, and the program sees it as if the device had reported it. Successive
     * sends are at least interval seconds apart.
     */
    public void SendSensor(int type, double value, int addr, double interval) {
        sendValue(type, (int) Math.round(value), value, addr, interval);
    }

    /**
     * Sets a colour port (RGB LED). The frame carries the colour as RGB565, the 16 bits a control
     * frame holds; a simulated value keeps the full colour.
     */
    public void SetSensor(int type, int color, int addr, double interval) {
        int rgb565 = ((Color.red(color) >> 3) << 11) | ((Color.green(color) >> 2) << 5) | (Color.blue(color) >> 3);
        sendValue(type, rgb565, color & 0xffffff, addr, interval);
    }

    private void sendValue(int type, int frameValue, double simulated, int addr, double interval) {
        synchronized (sendLock) {
            long wait = nextSendTime - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            nextSendTime = System.currentTimeMillis() + (long) (interval * 1000);
        }
        String key = addr + "," + type;
        if (isDeviceConnected()) {
            simulatedValues.remove(key);
            service.enqueueSensorMessage(SensorMessage.getControlMessage(addr, type, frameValue).setShootSound(shootSound));
        } else {
            simulatedValues.put(key, simulated);
            // The same events a device report raises.
            String action = "DU_" + addr;
            eventListener.onEvent(action + ":" + type, String.valueOf(type));
            eventListener.onEvent(action + ":" + type + "," + (long) simulated, type + "," + (long) simulated);
        }
    }

    /** Drops the values simulated for these devices, so a new run reads what they report. */
    public void RefreshDevice(List<Integer> devices) {
        if (devices == null) {
            return;
        }
        for (Integer addr : devices) {
            String prefix = addr + ",";
            simulatedValues.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    // ----------------------------------------------------------------------------------------
    // Program API (called by the generated code as BitBlockly.Xxx)
    // ----------------------------------------------------------------------------------------

    public void Print(Object text) {
        String line = Context.toString(text); // as the script writes it: 18, not 18.0
        addOutput(line);
        BitBlocklyActivity activity = ctrl.getActivity();
        if (activity != null) {
            activity.showTipMessage(line);
        }
    }

    public void Delay(double seconds) {
        waitFor((long) (seconds * 1000));
    }

    /** Registers fn as a handler of the event key; blockId is the event block, for navigation. */
    public void OnEvent(String key, String blockId, Function fn) {
        List<Function> list = eventHandlers.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            eventHandlers.put(key, list);
        }
        list.add(fn);
        if (blockId != null) {
            eventBlockIds.put(key, blockId);
            blockIdMap.put(key, blockId);
        }
        // Buttons answer touches only when the program handles them. A joystick with a release
        // handler sends only that event on release.
        String[] parts = key.split(":");
        if (parts.length == 3) {
            try {
                int index = Integer.parseInt(parts[1].trim());
                if ("button".equals(parts[0])) {
                    ctrl.interactiveKeys.add(index);
                } else if ("joystick".equals(parts[0]) && "up".equals(parts[2])) {
                    ctrl.colorIndices.add(index);
                }
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /** Adds a block that is not an event (start, main loop) to the navigation list. */
    public void MarkBlock(String title, String blockId) {
        blockIdMap.put(title, blockId);
    }

    public void StopProgram() {
        ctrl.postEmptyMessage(19);
    }

    /** Runs another program of the project: its name, "* next *", "* last *" or "* list *". */
    public void RunProgram(String name) {
        ctrl.postMessageObj(31, name);
    }

    public void Alert(String text) {
        alert.play(text, 0, 0, 0);
    }

    public void ShowDebugger(boolean visible) {
        ctrl.postMessageArg(13, visible ? 1 : 0);
    }

    public void ShowLog(boolean visible) {
        ctrl.postMessageArg(14, visible ? 1 : 0);
    }

    /** Closes the alert; cancelled also tells the screen the alert was cancelled. */
    public void HideAlert(boolean cancelled) {
        ctrl.postEmptyMessage(cancelled ? 28 : 10);
    }

    /** Shows or hides the status icons: 1 message alert, 2 task info, 0 both. */
    public void ShowIcon(int which, boolean visible) {
        int id = which == 1 ? R.id.imageViewMessageAlert : which == 2 ? R.id.imageViewTaskInfo : 0;
        ctrl.postMessageWithArgs(30, id, visible ? 0 : 1);
    }

    // UI components ------------------------------------------------------------------------

    public void CreateUI(int type, int id, int x, int y, String label, String blockId) {
        UiComponentSpec spec = new UiComponentSpec();
        spec.type = type;
        spec.id = id;
        spec.x = x;
        spec.y = y;
        spec.label = label == null ? "" : label;
        spec.options = blockId;
        ctrl.postMessageObj(4, spec);
    }

    public void SetUIValue(int type, int id, Object value) {
        ctrl.postMessageWithObj(3, type, id, String.valueOf(value));
    }

    public void SetUIRange(int type, int id, int min, int max, int value) {
        ParamRange range = new ParamRange();
        range.componentType = type;
        range.componentId = id;
        range.min = min;
        range.max = max;
        range.value = value;
        ctrl.postMessageObj(8, range);
    }

    /** Numeric value of a component (seek bar position, switch state), 0 if it does not exist. */
    public double GetUIValue(int type, int id) {
        CustomControlPage page = ctrl.getPhotoHelper();
        ComponentView view = page == null ? null : page.findComponent(type, id);
        if (view == null) {
            return 0;
        }
        ComponentModel model = view.getComponent();
        return model.getNumericValue();
    }

    public void SetUILevel(int type, int id, int level) {
        ctrl.postMessageWithObj(25, type, id, level);
    }

    public void ClearChart(int id) {
        ctrl.postMessageArg(2, id);
    }

    /** Button commands of handler message 16 (disable, fade, alignment, scaling, dragging...). */
    public void ButtonCommand(int id, int command) {
        ctrl.postMessageWithArgs(16, id, command);
    }

    public void SetJoystickMode(int id, int mode) {
        ctrl.postMessageWithArgs(24, id, mode);
    }

    /** Opens a web page, video or text in a dialog (type 3 shares the text, type 1 does nothing). */
    public void ShowWeb(int type, String text) {
        ctrl.postMessageWithArgAndObj(23, type, text == null ? "" : text);
    }

    /**
     * Opens a media picker (handler message 26). Kind 1, a picture from the phone, waits until the
     * user is done and puts the shared picture's address into the variable varName.
     */
    public void PickMedia(int kind, String varName) {
        if (kind == 1) {
            waitingVarName = varName;
            editTextWaiting = true;
        }
        ctrl.postMessageArg(26, kind);
        while (editTextWaiting) {
            waitFor(200);
        }
    }

    public void ShareDevice(boolean enable) {
        ctrl.postMessageArg(17, enable ? 1 : 0);
    }

    // Sound and speech ----------------------------------------------------------------------

    /** Plays a sound file of the project; type 0 plays through the sound pool. */
    public void PlaySound(String name, int volume, int type) {
        ctrl.postMessageWithObj(6, type, volume, name);
    }

    public void LoopSound(String name, int volume) {
        ctrl.postMessageWithArgAndObj(15, volume, name);
    }

    /** 1 speech, 2 current sound, 3 both, 4 all sounds, other values everything. */
    public void StopSound(int which) {
        ctrl.postMessageArg(7, which);
    }

    public void Beep(String name, int volume) {
        beep.play(name, volume, 0, 0);
    }

    public void Tone(String name, int frequency, int durationMs, int volume) {
        tone.play(name, frequency, durationMs, volume);
    }

    public void StopTone(String name) {
        if (name == null || name.length() == 0) {
            tone.stopAll();
        } else {
            tone.stopTone(name);
        }
    }

    public void Speak(String text) {
        speak.play(text, 0, 0, 0);
    }

    public void StopSpeak() {
        speak.stopEngine();
    }

    public boolean IsSpeaking() {
        return speak.isPlaying(null);
    }

    public void SetVoice(String voice, int speed, int pitch) {
        ctrl.postMessageWithObj(29, speed, pitch, voice);
    }

    /** Registers a voice command; the program handles it as event "asr:" + the returned index. */
    public int AsrCommand(String text) {
        return ctrl.registerAsrCommand(text);
    }

    public String AiChat(String question) {
        return new AiChatService().ask(question == null ? "" : question, this);
    }

    // Phone sensors -------------------------------------------------------------------------

    public void OpenSensor(int type) {
        ctrl.postMessageArg(5, type);
    }

    public void CloseSensors() {
        ctrl.postEmptyMessage(1);
    }

    /** Value number index of a phone sensor opened with OpenSensor, 0 if there is none. */
    public double PhoneSensor(int type, int index) {
        BitBlocklyActivity activity = ctrl.getActivity();
        // The accelerometer is the tilt page's (OpenSensor(1) turns its gravity on): X, Y, Z, tilt angle.
        AccelerometerPage acc = type != 1 || activity == null || activity.getBlocklyUiController() == null
                ? null : activity.getBlocklyUiController().getDevicePanel();
        if (acc != null) {
            return index == 0 ? acc.getAccelX() : index == 1 ? acc.getAccelY() : index == 2 ? acc.getAccelZ() : acc.getTiltAngle();
        }
        SensorRegistry registry = activity == null ? null : activity.getBlocklyConfig();
        sensors.SensorHandler handler = registry == null ? null : registry.getHandler(type);
        if (handler == null) {
            return 0;
        }
        float[] values = handler.getValues();
        if (values == null || index < 0 || index >= values.length) {
            return handler.getValue();
        }
        return values[index];
    }

    // Camera and vision ---------------------------------------------------------------------

    /**
     * Switches the camera mode (0 photo, 1/7 face tracking, 2 colour tracking, 3 face
     * recognition, 5 QR code, 6 colour recognition, 8 motion, 9 object tracking). Face modes load
     * the face models first.
     */
    public void CameraOperation(int mode) {
        if (mode == 3 || mode == 7) {
            ctrl.startFaceRecognize();
        }
        ctrl.postMessageArg(21, mode);
    }

    public void StartCamera() {
        mainHandler.post(ctrl::startCapture);
    }

    public void StopCamera() {
        mainHandler.post(ctrl::stopCamera);
    }

    /** Takes a photo; a non-empty name is written onto it. */
    public void TakePhoto(String name) {
        ctrl.setPendingPhotoName(name == null ? "" : name);
        mainHandler.post(ctrl::takePhoto);
    }

    public void RemotePhoto() {
        mainHandler.post(ctrl::takeRemotePhoto);
    }

    public void Torch(boolean on) {
        mainHandler.post(() -> ctrl.setTorch(on));
    }

    public void CameraFacing(boolean front) {
        mainHandler.post(() -> {
            ctrl.setFrontFacing(front);
            ctrl.setFacing(front ? Facing.FRONT : Facing.BACK);
        });
    }

    public void SetTrackColor(int index) {
        mainHandler.post(() -> ctrl.setColorIndex(index));
    }

    /** Brightness threshold 0..1 of the AI processing; a negative value restores the setting. */
    public void SetBrightness(double brightness) {
        ctrl.setBrightness((float) brightness);
    }

    /** Loads an object model; labels is a '|'-separated list of the labels to report. */
    public void LoadModel(String fileName, String labels) {
        mainHandler.post(() -> ctrl.loadModel(fileName, labels));
    }

    // MQTT ----------------------------------------------------------------------------------

    public void MqttPublish(String topic, Object text) {
        getMqttClient().publishText(topic, String.valueOf(text));
    }

    /** Last value of a topic; the program also gets event "mqtt:" + topic on each message. */
    public String MqttGet(String topic) {
        MqttManager client = getMqttClient();
        client.subscribeAndCache(topic);
        return client.getCachedValue(topic);
    }
}
