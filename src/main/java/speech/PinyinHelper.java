/*
 * Turns Chinese text into pinyin with no separators by looking each character up through its GBK
 * code. toPinyinString encodes every char with getGbkCode and hands non-zero codes to
 * pinyinFromCode. For codes inside the main range, pinyinFromCode walks the ordered pinyinCodes
 * table to find the interval holding the code and returns the syllable that starts it; codes
 * outside that range are matched exactly against extraCodes. Both tables are filled once by the
 * static initializer, so lookups only read shared static state, and containsChinese is a separate
 * regex check.
 */
package speech;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class PinyinHelper {
    /**
     * Maps each syllable to the first GBK code of its run, inserted in ascending code order;
     * pinyinFromCode depends on LinkedHashMap keeping that order, so a new entry must go where its
     * value belongs. It must stay declared above the static block, since static initializers run
     * in text order and the block would otherwise find it null.
     */
    private static final LinkedHashMap<String, Integer> pinyinCodes = new LinkedHashMap<>(400);

    static {
        // Runs once when the class is first loaded, before any static method can be used.
        initTables();
    }

    /**
     * Because this field has no initializer, the map that addExtraEntry built during the earlier
     * static block is kept; adding "= null" or a new map here would run after the block and
     * discard the extra entries.
     */
    private static LinkedHashMap<String, Integer> extraCodes;

    // 将一个字符（GBK编码）转换为十进制表示。-20319开始是a的编号。
    public static int getGbkCode(char cn) {
        byte[] bytes = null;
        try {
            bytes = String.valueOf(cn).getBytes("GBK");//将一个字符（GBK）转化为字节数组。
        } catch (UnsupportedEncodingException e) {
        }
        // Returns 0 when encoding fails or the char needs more than two bytes; toPinyinString
        // treats 0 as "copy the char unchanged".
        if (bytes == null || bytes.length > 2 || bytes.length <= 0) { // 错误
            return 0;
        }
        if (bytes.length == 1) { // 单字节字符
            // Single bytes come back as their value, e.g. 'a' gives 97, so pinyinFromCode later
            // returns the character itself.
            return bytes[0];
        }
        // Reads the two bytes as one big-endian unsigned value and shifts it down by 65536 into a
        // negative int. For bytes 0xB0 0xA1: (-80+256)*256 + (-95+256) - 65536 = 45056 + 161 -
        // 65536 = -20319, the value of the first table entry.
        return (bytes[0] + 256) * 256 + (bytes[1] + 256) - 65536;
    }

    public static String toPinyinString(String text) {
        // Null, empty or whitespace-only input is returned as it is, not trimmed.
        if (text == null || "".equals(text.trim())) {
            return text;
        }
        char[] chars = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder result = new StringBuilder();
        // Each char is handled alone, so a surrogate pair is split into two chars. Syllables are
        // appended with nothing between them, and characters without a code are copied through, so
        // "a1" comes back as "a1".
        for (char c : chars) {
            int code = getGbkCode(c);
            if (code == 0) {
                sb.append(c);
                continue;
            }
            String pinyinFromCode = pinyinFromCode(code);
            if (pinyinFromCode == null) {
                sb.append(c);
            } else {
                sb.append(pinyinFromCode);
            }
        }
        return result.append(sb.toString()).toString();
    }

    public static String pinyinFromCode(int code) {
        // Codes 1 to 159 are returned as the character with that value.
        if (code > 0 && code < 160) { // 单字节字符
            return String.valueOf((char) code);
        }
        // -20319 is the first table value and -10247 the upper limit of the last run. Outside
        // these bounds only exact matches in extraCodes count; any other code, including 0 or a
        // code of 160 or more, gives "z".
        if (code < -20319 || code > -10247) { // 不在拼音表范围内的字符
            for (String key : extraCodes.keySet()) {
                Integer value = extraCodes.get(key);
                if (null != value && code == value) {
                    // Keys carry a "-n" suffix so one syllable can map to several codes while keys
                    // stay unique; splitting at the first '-' turns "a-3" into "a".
                    return key.split("-", 2)[0];
                }
            }
            return "z";
        }

        // 找到编码所在区间，取区间起点对应的拼音；超过最后一项时取最后一项
        String pin = null;
        // nextCode starts at the first table value, so the first pass tests the empty interval
        // [-20319, -20319) and only sets pin to "a". Each later pass tests [previous value,
        // current value) and, on a hit, returns the key of the previous entry, which pin still
        // holds.
        int thisCode, nextCode = -20319;
        for (String key : pinyinCodes.keySet()) {
            Integer integer = pinyinCodes.get(key);
            if (integer == null) continue;// never happen
            thisCode = nextCode;
            nextCode = integer;
            // Example: -20300 misses at "an" with [-20317, -20304), which sets pin to "an", then
            // hits at "ang" with [-20304, -20295), so "an" is returned. Codes -20319 and -20318
            // return "a".
            if (code >= thisCode && code < nextCode) {
                pin = (pin == null) ? key : pin;
                break;
            }
            pin = key;
        }
        // With no hit, the loop ends with pin set to the last key, so codes from -10254 to -10247
        // give "zuo".
        return pin;
    }

    public static boolean containsChinese(String s) {
        // True when at least one char lies in U+4E00 to U+9FA5, the basic CJK ideograph block; the
        // pattern is compiled again on each call.
        return Pattern.compile("[\\u4e00-\\u9fa5]+").matcher(s).find();
    }

    private static void addExtraEntry(String key, int value) {
        // extraCodes is still null while the static block runs, so the first call here creates the
        // map.
        if (extraCodes == null) {
            extraCodes = new LinkedHashMap<>(100);
        }
        extraCodes.put(key, value);
    }

    private static void addEntry(String key, int value) {
        // A repeated key would replace the earlier code but keep its old position in the
        // LinkedHashMap, breaking the ascending order that pinyinFromCode walks.
        pinyinCodes.put(key, value);
    }

    private static void initTables() {
        // Each value is where a syllable's run begins, and the run ends just below the next
        // entry's value, e.g. "a" covers -20319 and -20318 because "ai" starts at -20317.
        addEntry("a", -20319);
        addEntry("ai", -20317);
        addEntry("an", -20304);
        addEntry("ang", -20295);
        addEntry("ao", -20292);
        addEntry("ba", -20283);
        addEntry("bai", -20265);
        addEntry("ban", -20257);
        addEntry("bang", -20242);
        addEntry("bao", -20230);
        addEntry("bei", -20051);
        addEntry("ben", -20036);
        addEntry("beng", -20032);
        addEntry("bi", -20026);
        addEntry("bian", -20002);
        addEntry("biao", -19990);
        addEntry("bie", -19986);
        addEntry("bin", -19982);
        addEntry("bing", -19976);
        addEntry("bo", -19805);
        addEntry("bu", -19784);
        addEntry("ca", -19775);
        addEntry("cai", -19774);
        addEntry("can", -19763);
        addEntry("cang", -19756);
        addEntry("cao", -19751);
        addEntry("ce", -19746);
        addEntry("ceng", -19741);
        addEntry("cha", -19739);
        addEntry("chai", -19728);
        addEntry("chan", -19725);
        addEntry("chang", -19715);
        addEntry("chao", -19540);
        addEntry("che", -19531);
        addEntry("chen", -19525);
        addEntry("cheng", -19515);
        addEntry("chi", -19500);
        addEntry("chong", -19484);
        addEntry("chou", -19479);
        addEntry("chu", -19467);
        addEntry("chuai", -19289);
        addEntry("chuan", -19288);
        addEntry("chuang", -19281);
        addEntry("chui", -19275);
        addEntry("chun", -19270);
        addEntry("chuo", -19263);
        addEntry("ci", -19261);
        addEntry("cong", -19249);
        addEntry("cou", -19243);
        addEntry("cu", -19242);
        addEntry("cuan", -19238);
        addEntry("cui", -19235);
        addEntry("cun", -19227);
        addEntry("cuo", -19224);
        addEntry("da", -19218);
        addEntry("dai", -19212);
        addEntry("dan", -19038);
        addEntry("dang", -19023);
        addEntry("dao", -19018);
        addEntry("de", -19006);
        addEntry("deng", -19003);
        addEntry("di", -18996);
        addEntry("dian", -18977);
        addEntry("diao", -18961);
        addEntry("die", -18952);
        addEntry("ding", -18783);
        addEntry("diu", -18774);
        addEntry("dong", -18773);
        addEntry("dou", -18763);
        addEntry("du", -18756);
        addEntry("duan", -18741);
        addEntry("dui", -18735);
        addEntry("dun", -18731);
        addEntry("duo", -18722);
        addEntry("e", -18710);
        addEntry("en", -18697);
        addEntry("er", -18696);
        addEntry("fa", -18526);
        addEntry("fan", -18518);
        addEntry("fang", -18501);
        addEntry("fei", -18490);
        addEntry("fen", -18478);
        addEntry("feng", -18463);
        addEntry("fo", -18448);
        addEntry("fou", -18447);
        addEntry("fu", -18446);
        addEntry("ga", -18239);
        addEntry("gai", -18237);
        addEntry("gan", -18231);
        addEntry("gang", -18220);
        addEntry("gao", -18211);
        addEntry("ge", -18201);
        addEntry("gei", -18184);
        addEntry("gen", -18183);
        addEntry("geng", -18181);
        addEntry("gong", -18012);
        addEntry("gou", -17997);
        addEntry("gu", -17988);
        addEntry("gua", -17970);
        addEntry("guai", -17964);
        addEntry("guan", -17961);
        addEntry("guang", -17950);
        addEntry("gui", -17947);
        addEntry("gun", -17931);
        addEntry("guo", -17928);
        addEntry("ha", -17922);
        addEntry("hai", -17759);
        addEntry("han", -17752);
        addEntry("hang", -17733);
        addEntry("hao", -17730);
        addEntry("he", -17721);
        addEntry("hei", -17703);
        addEntry("hen", -17701);
        addEntry("heng", -17697);
        addEntry("hong", -17692);
        addEntry("hou", -17683);
        addEntry("hu", -17676);
        addEntry("hua", -17496);
        addEntry("huai", -17487);
        addEntry("huan", -17482);
        addEntry("huang", -17468);
        addEntry("hui", -17454);
        addEntry("hun", -17433);
        addEntry("huo", -17427);
        addEntry("ji", -17417);
        addEntry("jia", -17202);
        addEntry("jian", -17185);
        addEntry("jiang", -16983);
        addEntry("jiao", -16970);
        addEntry("jie", -16942);
        addEntry("jin", -16915);
        addEntry("jing", -16733);
        addEntry("jiong", -16708);
        addEntry("jiu", -16706);
        addEntry("ju", -16689);
        addEntry("juan", -16664);
        addEntry("jue", -16657);
        addEntry("jun", -16647);
        addEntry("ka", -16474);
        addEntry("kai", -16470);
        addEntry("kan", -16465);
        addEntry("kang", -16459);
        addEntry("kao", -16452);
        addEntry("ke", -16448);
        addEntry("ken", -16433);
        addEntry("keng", -16429);
        addEntry("kong", -16427);
        addEntry("kou", -16423);
        addEntry("ku", -16419);
        addEntry("kua", -16412);
        addEntry("kuai", -16407);
        addEntry("kuan", -16403);
        addEntry("kuang", -16401);
        addEntry("kui", -16393);
        addEntry("kun", -16220);
        addEntry("kuo", -16216);
        addEntry("la", -16212);
        addEntry("lai", -16205);
        addEntry("lan", -16202);
        addEntry("lang", -16187);
        addEntry("lao", -16180);
        addEntry("le", -16171);
        addEntry("lei", -16169);
        addEntry("leng", -16158);
        addEntry("li", -16155);
        addEntry("lia", -15959);
        addEntry("lian", -15958);
        addEntry("liang", -15944);
        addEntry("liao", -15933);
        addEntry("lie", -15920);
        addEntry("lin", -15915);
        addEntry("ling", -15903);
        addEntry("liu", -15889);
        addEntry("long", -15878);
        addEntry("lou", -15707);
        addEntry("lu", -15701);
        addEntry("lv", -15681);
        addEntry("luan", -15667);
        addEntry("lue", -15661);
        addEntry("lun", -15659);
        addEntry("luo", -15652);
        addEntry("ma", -15640);
        addEntry("mai", -15631);
        addEntry("man", -15625);
        addEntry("mang", -15454);
        addEntry("mao", -15448);
        addEntry("me", -15436);
        addEntry("mei", -15435);
        addEntry("men", -15419);
        addEntry("meng", -15416);
        addEntry("mi", -15408);
        addEntry("mian", -15394);
        addEntry("miao", -15385);
        addEntry("mie", -15377);
        addEntry("min", -15375);
        addEntry("ming", -15369);
        addEntry("miu", -15363);
        addEntry("mo", -15362);
        addEntry("mou", -15183);
        addEntry("mu", -15180);
        addEntry("na", -15165);
        addEntry("nai", -15158);
        addEntry("nan", -15153);
        addEntry("nang", -15150);
        addEntry("nao", -15149);
        addEntry("ne", -15144);
        addEntry("nei", -15143);
        addEntry("nen", -15141);
        addEntry("neng", -15140);
        addEntry("ni", -15139);
        addEntry("nian", -15128);
        addEntry("niang", -15121);
        addEntry("niao", -15119);
        addEntry("nie", -15117);
        addEntry("nin", -15110);
        addEntry("ning", -15109);
        addEntry("niu", -14941);
        addEntry("nong", -14937);
        addEntry("nu", -14933);
        addEntry("nv", -14930);
        addEntry("nuan", -14929);
        addEntry("nue", -14928);
        addEntry("nuo", -14926);
        addEntry("o", -14922);
        addEntry("ou", -14921);
        addEntry("pa", -14914);
        addEntry("pai", -14908);
        addEntry("pan", -14902);
        addEntry("pang", -14894);
        addEntry("pao", -14889);
        addEntry("pei", -14882);
        addEntry("pen", -14873);
        addEntry("peng", -14871);
        addEntry("pi", -14857);
        addEntry("pian", -14678);
        addEntry("piao", -14674);
        addEntry("pie", -14670);
        addEntry("pin", -14668);
        addEntry("ping", -14663);
        addEntry("po", -14654);
        addEntry("pu", -14645);
        addEntry("qi", -14630);
        addEntry("qia", -14594);
        addEntry("qian", -14429);
        addEntry("qiang", -14407);
        addEntry("qiao", -14399);
        addEntry("qie", -14384);
        addEntry("qin", -14379);
        addEntry("qing", -14368);
        addEntry("qiong", -14355);
        addEntry("qiu", -14353);
        addEntry("qu", -14345);
        addEntry("quan", -14170);
        addEntry("que", -14159);
        addEntry("qun", -14151);
        addEntry("ran", -14149);
        addEntry("rang", -14145);
        addEntry("rao", -14140);
        addEntry("re", -14137);
        addEntry("ren", -14135);
        addEntry("reng", -14125);
        addEntry("ri", -14123);
        addEntry("rong", -14122);
        addEntry("rou", -14112);
        addEntry("ru", -14109);
        addEntry("ruan", -14099);
        addEntry("rui", -14097);
        addEntry("run", -14094);
        addEntry("ruo", -14092);
        addEntry("sa", -14090);
        addEntry("sai", -14087);
        addEntry("san", -14083);
        addEntry("sang", -13917);
        addEntry("sao", -13914);
        addEntry("se", -13910);
        addEntry("sen", -13907);
        addEntry("seng", -13906);
        addEntry("sha", -13905);
        addEntry("shai", -13896);
        addEntry("shan", -13894);
        addEntry("shang", -13878);
        addEntry("shao", -13870);
        addEntry("she", -13859);
        addEntry("shen", -13847);
        addEntry("sheng", -13831);
        addEntry("shi", -13658);
        addEntry("shou", -13611);
        addEntry("shu", -13601);
        addEntry("shua", -13406);
        addEntry("shuai", -13404);
        addEntry("shuan", -13400);
        addEntry("shuang", -13398);
        addEntry("shui", -13395);
        addEntry("shun", -13391);
        addEntry("shuo", -13387);
        addEntry("si", -13383);
        addEntry("song", -13367);
        addEntry("sou", -13359);
        addEntry("su", -13356);
        addEntry("suan", -13343);
        addEntry("sui", -13340);
        addEntry("sun", -13329);
        addEntry("suo", -13326);
        addEntry("ta", -13318);
        addEntry("tai", -13147);
        addEntry("tan", -13138);
        addEntry("tang", -13120);
        addEntry("tao", -13107);
        addEntry("te", -13096);
        addEntry("teng", -13095);
        addEntry("ti", -13091);
        addEntry("tian", -13076);
        addEntry("tiao", -13068);
        addEntry("tie", -13063);
        addEntry("ting", -13060);
        addEntry("tong", -12888);
        addEntry("tou", -12875);
        addEntry("tu", -12871);
        addEntry("tuan", -12860);
        addEntry("tui", -12858);
        addEntry("tun", -12852);
        addEntry("tuo", -12849);
        addEntry("wa", -12838);
        addEntry("wai", -12831);
        addEntry("wan", -12829);
        addEntry("wang", -12812);
        addEntry("wei", -12802);
        addEntry("wen", -12607);
        addEntry("weng", -12597);
        addEntry("wo", -12594);
        addEntry("wu", -12585);
        addEntry("xi", -12556);
        addEntry("xia", -12359);
        addEntry("xian", -12346);
        addEntry("xiang", -12320);
        addEntry("xiao", -12300);
        addEntry("xie", -12120);
        addEntry("xin", -12099);
        addEntry("xing", -12089);
        addEntry("xiong", -12074);
        addEntry("xiu", -12067);
        addEntry("xu", -12058);
        addEntry("xuan", -12039);
        addEntry("xue", -11867);
        addEntry("xun", -11861);
        addEntry("ya", -11847);
        addEntry("yan", -11831);
        addEntry("yang", -11798);
        addEntry("yao", -11781);
        addEntry("ye", -11604);
        addEntry("yi", -11589);
        addEntry("yin", -11536);
        addEntry("ying", -11358);
        addEntry("yo", -11340);
        addEntry("yong", -11339);
        addEntry("you", -11324);
        addEntry("yu", -11303);
        addEntry("yuan", -11097);
        addEntry("yue", -11077);
        addEntry("yun", -11067);
        addEntry("za", -11055);
        addEntry("zai", -11052);
        addEntry("zan", -11045);
        addEntry("zang", -11041);
        addEntry("zao", -11038);
        addEntry("ze", -11024);
        addEntry("zei", -11020);
        addEntry("zen", -11019);
        addEntry("zeng", -11018);
        addEntry("zha", -11014);
        addEntry("zhai", -10838);
        addEntry("zhan", -10832);
        addEntry("zhang", -10815);
        addEntry("zhao", -10800);
        addEntry("zhe", -10790);
        addEntry("zhen", -10780);
        addEntry("zheng", -10764);
        addEntry("zhi", -10587);
        addEntry("zhong", -10544);
        addEntry("zhou", -10533);
        addEntry("zhu", -10519);
        addEntry("zhua", -10331);
        addEntry("zhuai", -10329);
        addEntry("zhuan", -10328);
        addEntry("zhuang", -10322);
        addEntry("zhui", -10315);
        addEntry("zhun", -10309);
        addEntry("zhuo", -10307);
        addEntry("zi", -10296);
        addEntry("zong", -10281);
        addEntry("zou", -10274);
        addEntry("zu", -10270);
        addEntry("zuan", -10262);
        addEntry("zui", -10260);
        addEntry("zun", -10256);
        // "zuo" is the last entry; its run reaches up to the -10247 bound checked in
        // pinyinFromCode.
        addEntry("zuo", -10254);

        // These codes lie outside the main range and only match exactly; the text after '-' just
        // keeps the keys distinct and is dropped on lookup.
        addExtraEntry("a-1", -7996);
        addExtraEntry("a-2", -4167);
        addExtraEntry("a-3", -31359);
        addExtraEntry("ai-1", -5054);
        addExtraEntry("bo-1", -8029);
        addExtraEntry("rui-1", -4445);
        addExtraEntry("yan-1", -5145);
    }
}
