/*
 * Builds block objects for module types 0 to 46 and rebuilds them from saved text lines. The
 * static block fills the language-dependent name tables and the code-to-icon map once, when the
 * class loads. create maps a type id to its block class. parse splits a line, picks the type id
 * and index letter, calls create, then applies config, the enabled state and pins looked up
 * through ModuleManager. isOutput, isCompatible and getTypeCount answer small questions about type
 * ids.
 */
package app.block.pin;

import android.content.Context;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.icon.DigitIcon;
import app.icon2.IconResolver;
import device.module.Ix1Module;
import device.module.Ix2Module;
import device.module.Il8Module;
import device.module.IlbModule;
import device.module.IlcModule;
import device.module.Motor2Module;
import device.module.Ou2Module;
import device.module.Ox2Module;
import device.module.Ox7Module;
import device.module.Ox8Module;
import device.module.Ox9Module;
import device.module.Cx6Module;
import device.module.Srv2Module;
import device.module.Srv3Module;
import analog.AnalogInputBlock;
import analog.TemperatureBlock;
import analog.WindDirectionBlock;
import trigger.PirSensorBlock;
import trigger.RainfallBlock;
import trigger.ShockSensorBlock;
import trigger.SoundControlBlock;
import trigger.WindSpeedBlock;
import pulse.PulseOutputBlock;
import sensor.module.AccelerometerModule;
import sensor.module.Atmos2Module;
import sensor.module.Ch2oModule;
import sensor.module.Co2Module;
import sensor.module.ColorSensorModule;
import sensor.module.DefaultSensorModule;
import sensor.module.DirtyModule;
import sensor.module.FingerprintModule;
import sensor.module.GeomagneticModule;
import sensor.module.HeartRateModule;
import sensor.module.Ii1Module;
import sensor.module.Ii5Module;
import sensor.module.IidModule;
import sensor.module.ModulePlaceholder;
import sensor.module.O2Module;
import sensor.module.PlainSensorModule;
import sensor.module.Pm25Module;
import sensor.module.RfidModule;
import sensor.module.SimpleSensorModule;
import sensor.module.UvModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFactory {
    /**
     * Display names indexed by type id, with 47 entries for ids 0 to 46, so typeNames[15] is the
     * name VirtualSensor passes to its parent.
     */
    public static String[] typeNames;
    /**
     * The same 47 names in the same order, each prefixed with an HTML-escaped less-than or
     * greater-than sign.
     */
    public static String[] typeNamesMarked;
    /**
     * Maps a module code string to a drawable resource id; several codes share
     * R.drawable.mod_sensor, and SRV3 reuses the SRV2 drawable.
     */
    public static Map<String,Integer>iconByCode=new HashMap<>();

    /**
     * Ten type ids, one per entry; each comment names the type that typeNames holds at that same
     * index, for example 35 is the digit display.
     */
    public static final List<Integer> typeIds= Arrays.asList(
            9,//电平输出
            10,//脉冲输出
            11,//端口扩展
            12,//舵机180
            37,//舵机360
            13,//马达
            14,//多段语音
            35,//数码管
            42,//全彩LED
            46//LED点阵
    );

    static {
        // The language is read only here, when the class is first loaded, so both tables keep that
        // language for the rest of the class's lifetime.
        if (!AppConfig.isEnglish()) {
            typeNames = new String[]{"配置变量", "电平输入", "模拟输入", "声控", "人体感应", "温度", "湿度", "光照度",
                    "RFID", "电平输出", "脉冲输出", "端口扩展", "舵机180", "马达", "多段语音", "虚拟传感器", "二氧化碳", "甲醛",
                    "氧气", "PM2.5", "紫外光强", "大气压", "红外温度", "风向", "风速", "降雨量", "地磁", "加速度", "循迹",
                    "心率", "PH值", "超声波测距", "指纹识别", "浊度", "称重", "数码管", "陀螺仪", "舵机360", "震动传感",
                    "角度", "收音机", "颜色", "全彩LED", "5向角度", "I2C传感器", "输入扩展", "LED点阵"};
            typeNamesMarked = new String[]{"&lt;配置变量", "&gt;电平输入", "&gt;模拟输入", "&gt;声控", "&gt;人体感应",
                    "&gt;温度", "&gt;湿度", "&gt;光照度", "&gt;RFID", "&lt;电平输出", "&lt;脉冲输出", "&lt;端口扩展", "&lt;舵机180",
                    "&lt;马达", "&lt;多段语音", "&gt;虚拟传感器", "&gt;二氧化碳", "&gt;甲醛", "&gt;氧气", "&gt;PM2.5", "&gt;紫外光强",
                    "&gt;大气压", "&gt;红外温度", "&gt;风向", "&gt;风速", "&gt;降雨量", "&gt;地磁", "&gt;加速度", "&gt;循迹",
                    "&gt;心率", "&gt;PH值", "&gt;超声波测距", "&gt;指纹识别", "&gt;浊度", "&gt;称重", "&lt;数码管", "&gt;陀螺仪", "&lt;舵机360",
                    "&lt;震动传感", "&lt;角度", "&lt;收音机", "&lt;颜色", "&lt;全彩LED", "&gt;5向角度", "&gt;I2C传感器", "&gt;输入扩展", "&lt;LED点阵"};
        } else {
            typeNames = new String[]{"Config Variable", "Level Input", "Analog Input", "Sound Control", "PIR Sensor", "Temperature", "Humidity", "Light Sensor",
                    "RFID", "Level Output", "Pulse Output", "Port Expansion", "Servo 180", "Motor", "Voice Segment", "Virtual Sensor", "CO2", "CH2O", "O2",
                    "PM2.5", "UV Sensor", "Atmos", "IR thermometer", "Wind Direction", "Wind Speed", "Rainfall", "Geomagnetism", "Acceleration",
                    "Tracking", "Heart Rate", "PH", "Ultrasonic", "Fingerprint", "Turbidity", "Weight", "LED Digit", "Gyroscope", "Servo 360", "Shock Sensor",
                    "Angle", "FM Radio", "Color", "Colored LED", "5 Directions", "I2C Sensor", "Input Expansion", "LED Matrix"};
            typeNamesMarked = new String[]{"&lt;Config Variable", "&gt;Level Input", "&gt;Analog Input", "&gt;Sound Control", "&gt;PIR Sensor",
                    "&gt;Temperature", "&gt;Humidity", "&gt;Light Sensor", "&gt;RFID", "&lt;Level Output", "&lt;Pulse Output", "&lt;Port Expansion", "&lt;Servo 180",
                    "&lt;Motor", "&lt;Voice Segment", "&gt;Virtual Sensor", "&gt;CO2", "&gt;CH2O", "&gt;O2", "&gt;PM2.5", "&gt;UV Sensor",
                    "&gt;Atmos", "&gt;IR thermometer", "&gt;Wind Direction", "&gt;Wind Speed", "&gt;Rainfall", "&gt;Geomagnetism", "&gt;Acceleration",
                    "&gt;Tracking", "&gt;Heart Rate", "&gt;PH", "&gt;Ultrasonic", "&gt;Fingerprint", "&gt;Turbidity", "&gt;Weight", "&lt;LED Digit", "&gt;Gyroscope", "&lt;Servo 360", "&gt;Shock Sensor",
                    "&gt;Angle", "&lt;FM Radio", "&gt;Color", "&lt;Colored LED", "&gt;5 Directions", "&gt;I2C Sensor", "&gt;Input Expansion", "&lt;LED Matrix"};
        }

        //图标资源配置
        iconByCode.put("IA1", R.drawable.mod_analog2);
        iconByCode.put("TMP2", R.drawable.mod_temp2);
        iconByCode.put("IA3", R.drawable.mod_ia3);
        iconByCode.put("IA4", R.drawable.mod_ia4);
        iconByCode.put("IA5", R.drawable.mod_ia5);
        iconByCode.put("WX5-4", R.drawable.mod_wx5_4);
        iconByCode.put("IA8", R.drawable.mod_sensor);
        iconByCode.put("IP2-L", R.drawable.mod_sensor);

        iconByCode.put("IL3", R.drawable.mod_il3);
        iconByCode.put("IL4", R.drawable.mod_il4);
        iconByCode.put("IL5", R.drawable.mod_il5);
        iconByCode.put("IL6", R.drawable.mod_il6);
        iconByCode.put("IL7", R.drawable.mod_il7);
        iconByCode.put("IL9", R.drawable.mod_il9);
        iconByCode.put("ILA", R.drawable.mod_ila);

        iconByCode.put("OL2", R.drawable.mod_ol2);
        iconByCode.put("OL3", R.drawable.mod_ol3);
        iconByCode.put("OL4", R.drawable.mod_ol4);
        iconByCode.put("OL6", R.drawable.mod_ol6);
        iconByCode.put("OL7", R.drawable.mod_ol7);
        iconByCode.put("OL8", R.drawable.mod_ol8);
        iconByCode.put("OP1", R.drawable.mod_op1);

        iconByCode.put("OX3", R.drawable.mod_ox3);

        iconByCode.put("IP2", R.drawable.mod_ip2);
        iconByCode.put("IP1", R.drawable.mod_ip1);
        iconByCode.put("IP3", R.drawable.mod_ip3);

        iconByCode.put("II1", R.drawable.mod_ii1);
        iconByCode.put("II5", R.drawable.mod_ii5);
        iconByCode.put("II6", R.drawable.mod_ii6);
        iconByCode.put("II7", R.drawable.mod_rfid2);
        iconByCode.put("IID", R.drawable.mod_iid);
        iconByCode.put("IIG", R.drawable.mod_iig);
        iconByCode.put("IX1", R.drawable.mod_ix1);

        iconByCode.put("IL8", R.drawable.mod_il8);
        iconByCode.put("ILB", R.drawable.mod_ilb);

        iconByCode.put("IX2", R.drawable.mod_ix2);

        iconByCode.put("OU2", R.drawable.mod_ou2);
        iconByCode.put("CX6", R.drawable.mod_cx6);
        iconByCode.put("OX7", R.drawable.mod_ox7);
        iconByCode.put("MOT2", R.drawable.mod_motor2);
        iconByCode.put("SRV2", R.drawable.mod_srv2);
        iconByCode.put("SRV3", R.drawable.mod_srv2);

        iconByCode.put("WX5-1", R.drawable.mod_wx5_1);
        iconByCode.put("WX5-2", R.drawable.mod_wx5_2);
        iconByCode.put("WX5-3", R.drawable.mod_wx5_3);
        iconByCode.put("VRT2", R.drawable.mod_vrt2);
        iconByCode.put("CFG2", R.drawable.mod_cfg2);
        iconByCode.put("WX5", R.drawable.mod_weather2);


        iconByCode.put("OX2", R.drawable.mod_ox2);

        iconByCode.put("IIE", R.drawable.mod_co2_2);
        iconByCode.put("II9", R.drawable.mod_ch2o_2);
        iconByCode.put("IIF", R.drawable.mod_o2_2);
        iconByCode.put("II0", R.drawable.mod_pm25_2);
        iconByCode.put("II3", R.drawable.mod_uv2);
        iconByCode.put("II4", R.drawable.mod_atmos2);
        iconByCode.put("II2", R.drawable.mod_geomagnetic2);

        iconByCode.put("IIC", R.drawable.mod_finger_print2);
        iconByCode.put("IIA", R.drawable.mod_dirty2);
        iconByCode.put("III", R.drawable.mod_sensor);
        iconByCode.put("II?", R.drawable.mod_sensor);

        iconByCode.put("OX8", R.drawable.mod_ox8);
        iconByCode.put("OX9", R.drawable.mod_sensor);
        iconByCode.put("ILC", R.drawable.mod_sensor);
        iconByCode.put("IA6", R.drawable.mod_sensor);
        iconByCode.put("IA7", R.drawable.mod_sensor);
    }

    /**
     * Returns a new block for typeId 0 to 46, each given the same ModuleManager; the comment on
     * each case matches typeNames at that index.
     */
    public static BaseBlock create(final ModuleManager moduleManager, int typeId) {
        switch (typeId) {
            case 0: return new ConfigBlock(moduleManager);//配置变量
            case 1: return new DigitIcon(moduleManager);//电平输入
            case 2: return new AnalogInputBlock(moduleManager);//模拟输入
            case 3: return new SoundControlBlock(moduleManager);//声控
            case 4: return new PirSensorBlock(moduleManager);//人体感应
            case 5: return new TemperatureBlock(moduleManager);//温度
            case 6: return new Ix1Module(moduleManager);//湿度

            case 7: return new Ii5Module(moduleManager);//光照度
            case 8: return new RfidModule(moduleManager);//RFID
            case 9: return new IconResolver(moduleManager);//电平输出
            case 10: return new PulseOutputBlock(moduleManager);//脉冲输出
            case 11: return new Ou2Module(moduleManager);//端口扩展
            case 12: return new Srv2Module(moduleManager);//舵机180
            case 13: return new Motor2Module(moduleManager);//马达
            case 14: return new Ox2Module(moduleManager);//多段语音
            case 15: return new VirtualSensor(moduleManager);//虚拟传感器
            case 16: return new Co2Module(moduleManager);//二氧化碳
            case 17: return new Ch2oModule(moduleManager);//甲醛
            case 18: return new O2Module(moduleManager);//氧气
            case 19: return new Pm25Module(moduleManager);//PM2.5
            case 20: return new UvModule(moduleManager);//紫外光强
            case 21: return new Atmos2Module(moduleManager);//大气压
            case 22: return new IidModule(moduleManager);//红外温度
            case 23: return new WindDirectionBlock(moduleManager);//风向
            case 24: return new WindSpeedBlock(moduleManager);//风速
            case 25: return new RainfallBlock(moduleManager);//降雨量
            case 26: return new GeomagneticModule(moduleManager);//地磁
            case 27: return new AccelerometerModule(moduleManager);//加速度
            case 28: return new Il8Module(moduleManager);//循迹
            case 29: return new HeartRateModule(moduleManager);//心率
            case 30: return new ModulePlaceholder(moduleManager);//PH
            case 31: return new Ii1Module(moduleManager);//超声波测距
            case 32: return new FingerprintModule(moduleManager);//指纹识别
            case 33: return new DirtyModule(moduleManager);//浊度
            case 34: return new SimpleSensorModule(moduleManager);//称重

            case 35: return new Ox7Module(moduleManager);//数码管
            case 36: return new PlainSensorModule(moduleManager);//陀螺仪
            case 37: return new Srv3Module(moduleManager);//舵机360
            case 38: return new ShockSensorBlock(moduleManager);//震动传感器
            case 39: return new IlbModule(moduleManager);//角度
            case 40: return new Cx6Module(moduleManager);//收音机
            case 41: return new ColorSensorModule(moduleManager);//颜色
            case 42: return new Ox8Module(moduleManager);//全彩LED
            case 43: return new IlcModule(moduleManager);//5向角度传感器
            case 44: return new DefaultSensorModule(moduleManager);//I2C传感器
            case 45: return new Ix2Module(moduleManager);//输入扩展
            case 46: return new Ox9Module(moduleManager);//LED点阵

            // Any other id, negative ones included, gives null, which parse passes straight back
            // to its caller.
            default: return null;
        }
    }

    /**
     * Parses one saved line of the form kind, space, comma-separated fields into a block, or
     * returns null if the line is malformed, a number fails to parse, the kind is unknown or a
     * needed pin is missing. Example: "d1 1,c,5,257" picks type 1, index 2 and pin 5, sets config
     * 0x800 and enables the block.
     */
    public static BaseBlock parse(final ModuleManager moduleManager, String line) {
        // Limit 2 keeps every field after the first space together in parts[1].
        String[] parts = line.split(" ", 2);
        if (parts.length < 2) return null;
        String type = parts[0];
        String[] items = parts[1].split(",");
        if (items.length < 2) return null;

        int typeDefault;
        int index;
        BaseBlock module;
        // d0 lines carry no type field. The type comes from the bit of value 2 in the third field:
        // flags 3 give 15, the virtual sensor, and flags 1 give 0, the config variable. The index
        // letter is the first field. A d0 line with fewer than three fields throws here and is
        // rejected.
        if (type.equals("d0")) {
            typeDefault = 0;
            try {
                if ((Integer.parseInt(items[2]) & 2) > 0) typeDefault = 15;
            } catch (Exception e) {
                return null;
            }
            // Only the first byte of the field counts, so "c" and "cx" both give 99.
            if (items[0].length() > 0) index = (int) items[0].getBytes()[0];
            else return null;
        } else {
            try {
                // Every other kind carries the type id in the first field and the index letter in
                // the second.
                typeDefault = Integer.parseInt(items[0]);//类型
            } catch (Exception e) {
                return null;
            }

            if (items[1].length() > 0) index = (int) items[1].getBytes()[0];
            else return null;
        }
        // Turns a lowercase letter into a 0-based index: 'a' (97) becomes 0 and 'c' becomes 2.
        // Other characters give values outside 0 to 25, which are not checked here.
        index -= 97;//0-25
        // An unknown type id leaves module null, and null is then returned.
        module = create(moduleManager, typeDefault);

        if (module != null) {
            module.setIndex(index);

            switch (type){
                case "d0": {
                    // Each kind demands an exact field count, checked only after the block has
                    // been created.
                    if (items.length != 3) return null;
                    try {
                        int config = Integer.parseInt(items[2]);
                        boolean enabled = (config & 1) == 1;
                        // Bit 0 of the flags is the enabled switch. Shifting left by 3 and masking
                        // with 0xff00 moves original bits 5 to 12 into bits 8 to 15, so 257
                        // (0x101) gives 0x808, then 0x800.
                        config = (config << 3) & 0xff00;
                        // The variant comes from the second field. The ConfigBlock cast holds for
                        // both possible types, 0 and 15, because VirtualSensor extends
                        // ConfigBlock.
                        module.setConfig(config);
                        ((ConfigBlock) module).setVariant(Integer.parseInt(items[1]));
                        module.setEnabled(enabled);
                    } catch (Exception e) {
                        return null;
                    }
                }
                break;
                case "d1": {
                    if (items.length != 4) return null;
                    try {
                        int config = Integer.parseInt(items[3]);
                        boolean enabled = (config & 1) == 1;
                        config = (config << 3) & 0xff00;
                        module.setConfig(config);
                        // Without a manager the pin field is ignored, and the block is built with
                        // no channel.
                        if (moduleManager != null) {
                            int pin = Integer.parseInt(items[2]);
                            Channel pc = moduleManager.findChannel(pin);
                            // Ix1Module gets its channel through attachPort and only needs the
                            // channel to exist. Every other type goes through addPort, and a false
                            // result rejects the line.
                            if (module instanceof Ix1Module) {
                                if (pc == null) return null;
                                module.attachPort(pc);
                            } else if (pc == null || !module.addPort(pc))
                                return null;
                        }
                        module.setEnabled(enabled);
                    } catch (Exception e) {
                        return null;
                    }
                }
                break;
                case "d2": {
                    // d2 uses the flags twice. Bits 5 to 12 become the config as in d1, and
                    // everything from bit 8 up goes to setConfig2: 0x301 gives config 0x1800,
                    // config2 3, enabled true. The TwoPinBlock cast sits inside the try, so a type
                    // that is not one throws and the line is rejected.
                    if (items.length != 5) return null;
                    try {
                        int flags = Integer.parseInt(items[4]);
                        boolean enabled = (flags & 1) == 1;
                        int config = (flags << 3) & 0xff00;
                        module.setConfig(config);
                        ((TwoPinBlock) module).setConfig2(flags >> 8);

                        if (moduleManager != null) {
                            int pin = Integer.parseInt(items[2]);
                            Channel pc = moduleManager.findChannel(pin);
                            // Cx6Module attaches both channels through attachPort; other types add
                            // them one at a time through addPort.
                            if (module instanceof Cx6Module) {
                                if (pc == null) return null;
                                module.attachPort(pc);
                            } else if (pc == null || !module.addPort(pc))
                                return null;

                            pin = Integer.parseInt(items[3]);
                            pc = moduleManager.findChannel(pin);
                            if (module instanceof Cx6Module) {
                                if (pc == null) return null;
                                module.attachPort(pc);
                            } else if (pc == null || !module.addPort(pc)) {
                                // releasePorts runs before rejecting, so the channel added from
                                // the first pin field is not left held by a block that is thrown
                                // away.
                                module.releasePorts();
                                return null;
                            }
                        }
                        module.setEnabled(enabled);
                    } catch (Exception e) {
                        return null;
                    }
                }
                break;
                case "i2c": {
                    // i2c lines take the config as-is from the third field instead of shifting
                    // flags, read enabled from bit 0 of the fourth, and attach no pins.
                    if (items.length != 4) return null;
                    try {
                        int config = Integer.parseInt(items[3]);
                        boolean enabled = (config & 1) == 1;
                        config = Integer.parseInt(items[2]);
                        module.setConfig(config);
                        module.setEnabled(enabled);
                    } catch (Exception e) {
                        return null;
                    }
                }
                break;
                // A valid type id under an unknown kind is still rejected, even though the block
                // was already created.
                default:
                    return null;
            }
        }

        return module;
    }

    /**
     * True only for type ids 9 (level output) and 10 (pulse output).
     */
    public static boolean isOutput(int typeId) {
        return  typeId == 9 || typeId == 10;
    }

    /**
     * Whitelist by type id: 1, 3, 4, 9, 10, 13, 37, 38, 42 and 45 always pass, and 41 passes only
     * when eleConfig is 1. Every other id, unknown ones included, returns false.
     */
    public static boolean isCompatible(int typeId, int eleConfig) {
        boolean compatible = false;

        switch (typeId) {
            case 1:
            case 13:
            case 45:
            case 3:
            case 4:
            case 9:
            case 10:
            case 37:
            case 38:
                compatible = true;
                break;
            case 41:
                compatible = (eleConfig == 1);
                break;
            case 42:
                compatible = true;
                break;
        }

        return compatible;
    }

    /**
     * Returns how many types to offer: 14 for any type below 4, 34 for exactly 4, and otherwise
     * the full table length of 47.
     */
    public static int getTypeCount(final Context c, int type) {
        if (type < 4) return 14;
        if (type == 4) return 34;
        return ModuleFactory.typeNamesMarked.length;
    }
}
