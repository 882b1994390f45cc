/*
 * Holds one BitMaker project in memory and converts it to and from a line-based text file. parse
 * splits the file into a header line, a group/time line, plain program lines and '#'-prefixed
 * sections delimited by "#Name>>" and "#Name<<" markers. The first line of the block section
 * carries a version and JSON options, which parseVersion loads into fields. toString writes the
 * same sections back through the wrap and format helpers. Every content setter marks the document
 * modified, so reset clears the flag afterwards. syncSensors reads the program's port lines and
 * the UI JSON to rebuild the module controller and publish sensor parameter fields to
 * BoardManager.
 */
package app.article;

import android.util.Size;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.deviceui.DeviceUI;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ArticlePreviewActivity;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import app.block.pin.BaseBlock;
import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

import app.dornevia.web.UserSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.FileUtils;
import app.util.SerializableSparseArray;

import view.Field2;
import view.TextField;

public class ArticleDocument {

    /**
     * Resolved from string resources once, when the class loads, and used as the title whenever a
     * file or reset gives none.
     */
    public static String defaultTitle = AppConfig.getHostApp().getContext().getString(R.string.bitmaker_program);
    /**
     * tooOld is returned when the block section declares a version number above zero; fail is
     * returned when the text lacks a valid header line.
     */
    public enum ParseResult {ok, tooOld, fail}
    private String group, updateTime, blocksText, programText, uiJson,
            articleText, keywords, productIdName, brandIdName,
            name, offlineText, remoteProjectId, onlineJs;
    /**
     * Extra string variables, serialized as a JSON object inside the block options; parseVersion
     * may replace this map with the one Gson decoded.
     */
    private Map<String, String> jsVars = new LinkedTreeMap<>();
    private int version;
    private ModuleManager controller;
    private boolean modified = false;
    /**
     * Version applied by reset, and the fallback for parse when the header's number can't be read.
     */
    private int defaultVersion = 5;
    /**
     * 1 for landscape, 0 otherwise; isLandscape compares with 1, and parseVersion truncates
     * whatever number the options carry.
     */
    private int landscape = 0;
    /**
     * Set to (-1, -1) by reset; formatBlocks and toHeader write it as canvasWidth and
     * canvasHeight.
     */
    private Size canvasSize;
    private boolean sensorEditable;

    public ArticleDocument () {
        // reset runs every setter and then clears modified, so a new document starts unmodified.
        reset(null);
    }

    public ArticleDocument (int version) {
        // Must be assigned before reset, which reads defaultVersion.
        defaultVersion = version;
        reset(null);
    }

    /**
     * Returns the trimmed title from a file's first line, e.g. "#[BitMaker5] Lamp\n..." gives
     * "Lamp"; text that doesn't start with the header tag, or has no ']' in its first line, gives
     * "".
     */
    public static String stripHeaderLine(String programText) {
        if(!programText.startsWith("#[BitMaker")){
            return "";
        }
        int pos = programText.indexOf("\n");
        if(pos > 0){
            programText = programText.substring(0, pos);
        }
        pos = programText.indexOf("]");
        if(pos <= 0){
            return "";
        }
        programText = programText.substring(pos + 1);
        return programText.trim();
    }

    public static String normalizeSpaces(String text) {
        // Collapses runs of spaces to one space and runs of newlines to one newline; parse applies
        // this to each program line.
        text = text.replaceAll(" +"," ").replaceAll("\n+","\n");
        return text;
    }

    public static String defaultDeviceName(){
        return UserSession.load(AppConfig.getHostApp().getContext()).getUserRealName();
    }

    public static String now() {
        // Uses a fixed pattern and locale so the saved time has the same shape on any device;
        // parse keeps whatever text follows the group on the second line.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * Builds a minimal file header with empty keyword and block sections; versions below 4 become
     * 5, so buildHeader(2, null, null, null, true) writes "#[BitMaker5]" with the default title
     * and a block line holding landscape 1.
     */
    public static String buildHeader(int version, String title, String group, String keywords, boolean landscape) {
        if(version < 4) {
            version = 5;
        }
        if(title == null){
            title = defaultTitle;
        }
        if(group == null){
            // The group falls back to the user's name plus a timestamp, matching the "group time"
            // second line that parse splits.
            group = ArticleDocument.defaultDeviceName() + " " + ProgramSerializer.currentTimestamp();
        }
        if(keywords == null){
            keywords = ArticlePreviewActivity.joinSixWs("", "", "", "", "", "");
        }
        return String.format("#[BitMaker%1$s]%2$s\n#%3$s\n#BitMakerKeywords>>\n#%4$s\n#BitMakerKeywords<<\n#BitBlock>>\n#<!--v=0--><!--p={\"landscape\":%5$s}-->\n#BitBlock<<",
                version,title,group,keywords, landscape?1:0);
    }

    private String jsVarsJson(){
        String json = "{}";
        Gson gson = new Gson();
        try {
            // Falls back to "{}" when Gson throws, so the options JSON stays well-formed.
            json = gson.toJson(jsVars, new TypeToken<HashMap<String, String>>(){}.getType());
        } catch (Exception ignored){

        }
        return json;
    }

    // 读取文件头中的标题，标题为空时使用文件名
    public static String readTitle(File file) {
        // Only the first line is read; an empty or unreadable file (null) gives the title "".
        String line = FileUtils.readFirstLine(file);

        if (line == null) return "";

        line = stripHeaderLine(line);

        // A header that has no title, or a file with no header at all, uses the file name without
        // its extension.
        if(line.length() == 0){
            line = FileUtils.getBaseName(file.getName());
        }

        return line;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isSensorEditable() {
        return sensorEditable;
    }

    /** True when the project holds no generated program, so a run first generates it from the blocks. */
    public boolean isAutoRun() {
        // Both null and "" count as empty here; setOnlineJs stores null unchanged.
        return onlineJs == null || onlineJs.length() == 0;
    }

    public boolean needsSave() {
        // Also true for an unmodified document that has no generated OnlineJS section.
        return isModified() || onlineJs.length() == 0;
    }

    public ParseResult parse(String fileContents) {

        // Defaults used when the file omits the group line or the header version; the builders
        // below collect each section's text.
        String group1 = AppConfig.getHostApp().getContext().getString(R.string.bitdoctor);
        String time1 = now();
        int version1 = this.defaultVersion;
        int version2 = 0;
        StringBuilder articleText1 = new StringBuilder();
        StringBuilder blocksText1 = new StringBuilder();
        StringBuilder offlineText1 = new StringBuilder();
        StringBuilder onlineText1 = new StringBuilder();
        StringBuilder programText1 = new StringBuilder();
        StringBuilder uiJson1 = new StringBuilder();

        String title = null;

        String[] lines = fileContents.trim().split("\n");
        if (lines.length <= 0) {
            return ParseResult.fail;
        }

        if (!lines[0].startsWith("#[BitMaker")) {
            return ParseResult.fail;
        }

        //[BitMaker0]谁来呀

        //处理包头
        int pos = lines[0].indexOf("]");
        if (pos <= 0) {
            return ParseResult.fail;
        }
        // "#[BitMaker" is 10 characters, so for "#[BitMaker5] Lamp" pos is 11 and ver is "5";
        // "#[BitMaker]" gives an empty string, parseInt throws, and version1 keeps defaultVersion.
        try {
            String ver = lines[0].substring(10, pos);
            version1 = Integer.parseInt(ver);
        } catch (Exception ignored) {

        }

        title = lines[0].substring(pos + 1).trim();
        if (title.length() == 0) {
            title = defaultTitle;
        }

        // The second line holds "#group time". When it is blank or already opens the UI section,
        // the document keeps the group it already holds, or the resource default if that group is
        // empty.
        if (lines.length >= 2) {
            if (lines[1].trim().length() == 0 || lines[1].startsWith("#BitMakerUI")) {
                //缺少分组和时间信息
                if (group.length() > 0) {
                    group1 = group;
                }
            } else {
                // Splits at the first space only, so everything after it, including the space
                // inside the time format, becomes the time; substring(1) drops the leading '#'.
                String[] words1 = lines[1].split(" ", 2);
                if (words1.length > 1) {
                    String group2 = words1[0].substring(1).trim();
                    if (group2.length() == 0) {
                        //缺少分组信息
                        if (group.length() > 0) {
                            group1 = group;
                        }
                    } else {
                        group1 = group2;
                    }
                    time1 = words1[1].trim();
                }else{
                    if (group.length() > 0) {
                        group1 = group;
                    }
                }
            }
        }

        //处理每个部分

        int i = 1;
        String keywords = "";

        while (i < lines.length) {
            String line = lines[i].trim();
            if(line.length() == 0){
                i++;
                continue;
            }
            // Any line not starting with '#', whether inside or between sections, becomes program
            // text with runs of spaces collapsed.
            if (!line.startsWith("#")) {
                programText1.append(normalizeSpaces(line));
                programText1.append("\n");
                i++;
                continue;
            }
            switch (line) {
                case "#BitBlock>>":
                    boolean isVFound = false;
                    int bitBlockVersion = 0;
                    // Each section loop advances i itself; the outer i++ then steps past the
                    // closing marker.
                    while (++i < lines.length) {
                        String line1 = lines[i];
                        if (line1.equals("#BitBlock<<")) {
                            if (blocksText1.toString().endsWith("\n")) {
                                blocksText1 = new StringBuilder(blocksText1.substring(0, blocksText1.length() - 1));
                            }
                            break;
                        }
                        // A plain line ends the section early; stepping i back lets the outer i++
                        // land on that line, so it is read as program text.
                        if (!line1.startsWith("#")) {
                            //i回退一行,相当于不删除这些行
                            i--;
                            break;
                        }

                        if(line1.length() > 1){
                            // The options line is parsed rather than stored, so blocksText holds
                            // only the block lines; parseVersion also sets landscape, ids, canvas
                            // size, sensorEditable and jsVars.
                            if (line1.startsWith("#<!--v=")) {
                                bitBlockVersion = this.parseVersion(line1.substring(1));
                                isVFound = true;
                            }else {
                                blocksText1.append(line1.substring(1));
                                blocksText1.append("\n");
                            }
                        }
                    }
                    // version2 stays 0 when the section has no options line, and those option
                    // fields then keep their previous values.
                    if (isVFound) {
                        version2 = bitBlockVersion;
                    }
                    break;
                case "#BitMakerArticle>>":
                    while (++i < lines.length) {
                        String line1 = lines[i];
                        if (line1.equals("#BitMakerArticle<<")) {
                            if (articleText1.toString().endsWith("\n")) {
                                articleText1 = new StringBuilder(articleText1.substring(0, articleText1.length() - 1));
                            }
                            break;
                        }
                        if (!line1.startsWith("#")) {
                            //i回退一行,相当于不删除这些行
                            i--;
                            break;
                        }
                        // Unlike the blocks, UI, offline and OnlineJS sections, a bare "#" line is
                        // kept here as an empty line, so blank lines in the article survive.
                        articleText1.append(line1.substring(1));
                        articleText1.append("\n");
                    }
                    break;
                case "#BitMakerUI>>":
                    while (++i < lines.length) {
                        String line1 = lines[i];
                        if (line1.equals("#BitMakerUI<<")) {
                            break;
                        }
                        if (!line1.startsWith("#")) {
                            //i回退一行,相当于不删除这些行
                            i--;
                            break;
                        }
                        // A bare "#" line adds nothing, and the trailing newline is kept at the
                        // closing marker.
                        if(line1.length() > 1) {
                            uiJson1.append(line1.substring(1));
                            uiJson1.append("\n");
                        }
                    }
                    break;
                case "#BitMakerKeywords>>":
                    while (++i < lines.length) {
                        String line1 = lines[i];
                        if (line1.equals("#BitMakerKeywords<<")) {
                            if (keywords.endsWith("\n")) {
                                keywords = keywords.substring(0, keywords.length() - 1);
                            }
                            break;
                        }
                        if (!line1.startsWith("#")) {
                            //i回退一行,相当于不删除这些行
                            i--;
                            break;
                        }
                        // Each line overwrites keywords, so only the last line in the section is
                        // kept.
                        keywords = line1.substring(1);
                    }
                    break;
                case "#Offline>>":
                    while (++i < lines.length) {
                        String line1 = lines[i];
                        if (line1.equals("#Offline<<")) {
                            if (offlineText1.toString().endsWith("\n")) {
                                offlineText1 = new StringBuilder(offlineText1.substring(0, offlineText1.length() - 1));
                            }
                            break;
                        }
                        if (!line1.startsWith("#")) {
                            //i回退一行,相当于不删除这些行
                            i--;
                            break;
                        }

                        // A line holding only "#" adds nothing, so blank lines inside this section
                        // are dropped.
                        if(line1.length() > 1) {
                            offlineText1.append(line1.substring(1));
                            offlineText1.append("\n");
                        }
                    }
                    break;
                case "#OnlineJS>>":
                    while (++i < lines.length) {
                        String line1 = lines[i];
                        if (line1.equals("#OnlineJS<<")) {
                            if (onlineText1.toString().endsWith("\n")) {
                                onlineText1 = new StringBuilder(onlineText1.substring(0, onlineText1.length() - 1));
                            }
                            break;
                        }
                        if (!line1.startsWith("#")) {
                            //i回退一行,相当于不删除这些行
                            i--;
                            break;
                        }

                        if(line1.length() > 1) {
                            onlineText1.append(line1.substring(1));
                            onlineText1.append("\n");
                        }
                    }
                    break;
                // Unknown '#' lines, including the group line and stray closing markers, are
                // ignored.
                default:
                    break;
            }
            i++;
        }

        if (programText1.toString().endsWith("\n")) {
            StringBuilder text = new StringBuilder(programText1.substring(0, programText1.length() - 1));
            programText1 = text;
        }

        // Each setter sets modified, so a freshly parsed document reports modified until a caller
        // clears it.
        setGroup(group1 );
        setKeywords(keywords);
        setArticleText(articleText1.toString());
        setBlocks(blocksText1.toString());

        setUi(uiJson1.toString());
        setOffline(offlineText1.toString());
        setOnlineJs(onlineText1.toString());

        setVersion(version1);
        setName(title);
        setUpdateTime( time1);
        setProgram(programText1.toString());

        // formatBlocks always writes v=0, so files saved by this class return ok; any positive v
        // yields tooOld.
        if(version2 > 0){
            return ParseResult.tooOld;
        }

        return ParseResult.ok;
    }

    /**
     * Reads "<!--v=N-->" and, if "<!--p={...}-->" follows directly, loads the JSON options into
     * fields. Returns N, or 0 when the prefix is missing or anything throws; an exception also
     * stops option loading partway through.
     */
    public int parseVersion(String jsonLine) {

        if(!jsonLine.startsWith("<!--v=")){
            return 0;
        }
        int pos = jsonLine.indexOf("-->");
        int result = 0;
        try {
            // "<!--v=" is 6 characters long, so "<!--v=0-->" yields "0".
            String value = jsonLine.substring(6, pos);

            result = Integer.parseInt(value);

            if(jsonLine.startsWith("<!--p=", pos + 3)){
                // pos + 9 skips "-->" (3 characters) and "<!--p=" (6 characters); in
                // "<!--v=0--><!--p={...}-->" pos is 7 and pos2 is 16, the '{'.
                int pos2 = pos + 9;
                pos = jsonLine.indexOf("-->", pos2);
                String options = jsonLine.substring(pos2, pos);
                Gson gson = new Gson();
                // Gson decodes JSON numbers in an Object map as Double and nested objects as
                // LinkedTreeMap, which the casts below rely on.
                HashMap<String, Object> optionMap = (HashMap<String, Object>) gson.fromJson(options, new TypeToken<HashMap<String, Object>>() {}.getType());
                if(optionMap != null){
                    Double landscapeValue = (Double) optionMap.get("landscape");
                    if(landscapeValue != null) {
                        landscape = landscapeValue.intValue();
                    }else{
                        landscape = 0;
                    }
                    String brandIdName = (String) optionMap.get("brandIdName");
                    setBrandIdName(brandIdName);
                    String productIdName = (String) optionMap.get("productIdName");
                    setProductIdName(productIdName);
                    String remoteProjectId = (String) optionMap.get("remoteProjectId");
                    setRemoteProjectId(remoteProjectId);
                    Double cWidth = (Double)optionMap.get("canvasWidth");
                    // A missing canvas size becomes -1, the same value reset uses.
                    int width = cWidth == null ? -1 : cWidth.intValue();
                    cWidth = (Double)optionMap.get("canvasHeight");
                    int height = cWidth == null ? -1 : cWidth.intValue();
                    setCanvasSize(width, height);
                    Boolean sensorEditableVal = (Boolean)optionMap.get("sensorEditable");
                    if(sensorEditableVal != null) {
                        this.sensorEditable = sensorEditableVal;
                    }else{
                        // Files without the flag are treated as sensor-editable.
                        this.sensorEditable = true;
                    }

                    Object jsVarsVal = optionMap.get("jsVars");
                    if (jsVarsVal != null) {
                        this.jsVars = (LinkedTreeMap<String, String>) jsVarsVal;
                    } else {
                        // When jsVars is absent, the current map is cleared rather than keeping
                        // the previous file's values.
                        this.jsVars.clear();
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return result;
    }

    public void setArticleText(String articleText) {
        this.articleText = articleText == null ? "" : articleText;
        modified = true;
    }

    public void setGroup(String group) {
        this.group = group == null ? "" : group;
        modified = true;
    }

    public void setBlocks(String blocksText) {
        this.blocksText = blocksText == null ? "" : blocksText;
        modified = true;
    }

    public void setProgram(String programText) {
        this.programText = programText == null ? "" : programText;
        modified = true;
    }

    public void setUi(String uiText) {
        this.uiJson = uiText == null ? "" : uiText;
        modified = true;
    }

    /**
     * Unlike the content setters, this one, setProductIdName, setCanvasSize and setLandscape leave
     * modified unchanged.
     */
    public void setBrandIdName(String brandIdName) {
        this.brandIdName = brandIdName == null ? "" : brandIdName;
    }

    public void setCanvasSize(int width, int height) {
        this.canvasSize = new Size(width, height);
    }

    public void setVersion(int version) {
        // Negative versions become 5; toString later clamps the value to the range it writes.
        if(version < 0){
            version = 5;
        }
        this.version = version;
        modified = true;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords == null ? "" : keywords;
        modified = true;
    }

    public void setLandscape(boolean value){
        landscape = value ? 1 : 0;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
        modified = true;
    }

    public void setOffline(String offlineText) {
        this.offlineText = offlineText == null ? "" : offlineText;
        modified = true;
    }

    public void setOnlineJs(String onlineJs) {
        this.onlineJs = onlineJs;
        modified = true;
    }

    public void setProductIdName(String productIdName) {
        this.productIdName = productIdName == null ? "" : productIdName;
    }

    public void setRemoteProjectId(String remoteProjectId) {
        this.remoteProjectId = remoteProjectId == null ? "" : remoteProjectId;
        modified = true;
    }

    public void setUpdateTime(String updateTime) {
        // Only null is replaced by the current time; "" is stored as it is, which is what reset
        // passes.
        this.updateTime = updateTime == null ? now() : updateTime;
        modified = true;
    }

    /**
     * Prefixes each line with '#', e.g. "a\nb" becomes
     * "#BitMakerArticle>>\n#a\n#b\n#BitMakerArticle<<"; empty text yields "", so toString omits
     * the section.
     */
    public String wrapArticle(String articleText) {
        if(articleText == null){
            articleText = "";
        }
        if(articleText.length() == 0){
            return "";
        }
        return "#BitMakerArticle>>\n" + ("#" + articleText.replaceAll("\n", "\n#")) + "\n#BitMakerArticle<<";
    }

    public String getArticleText() {
        return articleText;
    }

    /**
     * Unlike the other wrappers, this always emits the section, because its first line carries the
     * options JSON even when there are no blocks; string values are placed between quotes as they
     * are.
     */
    public String formatBlocks(String blocksText) {
        if(blocksText == null){
            blocksText = "";
        }
        blocksText = blocksText.replaceAll("\n", "\n#");
        String jsVar = jsVarsJson();
        return "#BitBlock>>\n" + ("#<!--v=0--><!--p={\"landscape\":" + landscape + ",\"productIdName\":\"" + productIdName
                + "\",\"brandIdName\":\"" + brandIdName + "\",\"canvasWidth\":" + canvasSize.getWidth()
                + ",\"canvasHeight\":" + canvasSize.getHeight() + ",\"sensorEditable\":" + sensorEditable + ",\"jsVars\":" + jsVar + ",\"remoteProjectId\":\"" + remoteProjectId + "\"}-->\n#" + blocksText + "\n") + "#BitBlock<<";
    }

    public String getGroup() {
        return group;
    }

    public String wrapUi(String uiJson) {
        if(uiJson == null){
            uiJson = "";
        }
        if(uiJson.length() == 0){
            return "";
        }
        return "#BitMakerUI>>\n" + ( "#" + uiJson.replaceAll("\n","\n#") ) + "\n#BitMakerUI<<";
    }

    public String wrapKeywords(String keywords) {
        if(keywords == null){
            keywords = "";
        }
        if(keywords.length() == 0){
            return "";
        }
        // Keywords go on a single '#' line, which matches parse keeping only one line.
        return "#BitMakerKeywords>>\n" + ( "#" + keywords ) + "\n#BitMakerKeywords<<";
    }

    public String getBlocks() {
        return blocksText;
    }

    public String wrapOffline(String offlineText) {
        if(offlineText == null){
            offlineText = "";
        }
        if(offlineText.length() == 0){
            return "";
        }
        return "#Offline>>\n" + ("#" + offlineText.replaceAll("\n", "\n#")) + "\n#Offline<<";
    }

    /**
     * Builds the same options line as formatBlocks, followed by the raw block text without '#'
     * prefixes; web output omits remoteProjectId.
     */
    public String toHeader(boolean isWeb){
        String jsVar = jsVarsJson();
        String header = "<!--v=0--><!--p={\"landscape\":" + landscape + ",\"productIdName\":\"" + productIdName
                + "\",\"brandIdName\":\"" + brandIdName + "\",\"canvasWidth\":" + canvasSize.getWidth() + ",\"canvasHeight\":" + canvasSize.getHeight()
                + ",\"sensorEditable\":" + sensorEditable + ",\"jsVars\":" + jsVar;
        if (!isWeb) {
            header += ",\"remoteProjectId\":\"" + remoteProjectId + "\"";
        }
        header += "}-->\n";
        header += blocksText;
        return header;
    }

    public String wrapOnlineJs(String onlineText) {
        if(onlineText == null){
            onlineText = "";
        }
        if(onlineText.length() == 0){
            return "";
        }
        return "#OnlineJS>>\n" + ("#" + onlineText.replaceAll("\n", "\n#")) + "\n#OnlineJS<<";
    }


    public String getProgram() {
        return programText;
    }

    /**
     * Drops everything from the first '#' on each line, e.g. "goto 1 #loop" becomes "goto 1 ";
     * text without any '#' is returned as it is.
     */
    public String stripComments() {
        if(!programText.contains("#")){
            return programText;
        }
        String[] lines = programText.split("\n");
        StringBuilder stringBuilder = new StringBuilder();

        for(int i=0; i < lines.length; i++){
            String line = lines[i];
            String[] words = line.split("#", 2);
            if(words.length >= 2){
                stringBuilder.append(words[0]);
            }else{
                stringBuilder.append(line);
            }
            stringBuilder.append("\n");
        }

        // The builder can't be empty here because the text held a '#'; the newline added after the
        // last line is removed.
        if(stringBuilder.charAt(stringBuilder.length() - 1) == '\n'){

            return stringBuilder.substring(0, stringBuilder.length() - 1);

        }

        return stringBuilder.toString();
    }

    public String getUi() {
        return uiJson;
    }

    public String getBrandIdName() {
        return brandIdName;
    }

    public Size getCanvasSize() {
        return canvasSize;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Created lazily for the current main board; syncSensors replaces it.
     */
    public ModuleManager getController(){
        if(controller == null){
            controller = new ModuleManager();
            controller.setBoard(BoardManager.getMainBoardId());
        }
        return controller;
    }

    public Map<String, String> getJsVars(){
        return jsVars;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getName(){
        return name;
    }

    public String getOffline() {
        return offlineText;
    }

    public String getOnlineJs() {
        return onlineJs;
    }

    public String getProductIdName() {
        return productIdName;
    }

    public String getRemoteProjectId() {
        return remoteProjectId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Runs every setter with defaults, then clears modified last because each setter sets it;
     * landscape and jsVars are not touched here.
     */
    public void reset(String name) {
        setGroup(defaultDeviceName());
        setKeywords("");
        setArticleText("");
        setBlocks("");
        setOffline("");
        setOnlineJs("");
        setProductIdName("");
        setBrandIdName("");
        setRemoteProjectId("");
        setCanvasSize(-1, -1);
        // The default UI JSON records the current main board and the device name.
        DeviceUI deviceUI = new DeviceUI();
        deviceUI.setMainBoardId(BoardManager.getMainBoardId());
        deviceUI.setDeviceName(name == null ? defaultTitle : name);
        setUi(deviceUI.toJsonString());
        setVersion(defaultVersion);
        setName(name ==  null ? defaultTitle : name);
        setUpdateTime("");
        setProgram("goto 1");
        sensorEditable = true;
        modified = false;
    }

    /**
     * Runs only for the BitMaker board type: selects the main board from the UI JSON, rebuilds the
     * controller, and publishes one parameter field per enabled port module found in the program.
     */
    public void syncSensors() {
        if (BoardManager.getBoardType() != BoardManager.BoardType.eBitMaker) {
            return;
        }

        DeviceUI deviceUI = null;
        if(uiJson != null && uiJson.length() > 0){
            deviceUI = DeviceUI.createDeviceUIFromJson(uiJson);
            if(deviceUI != null){

                String mainBoardId = deviceUI.getMainBoardId();

                if(mainBoardId.length() > 0){

                    BoardManager.setMainBoardId(mainBoardId);

                }else{

                    // A UI without a board id selects the board by file version: "tw02" for
                    // version 4, "cx2" otherwise.
                    if(version == 4){
                        //uijson中没有保存主控板id信息时按版本选择主控板
                        BoardManager.setMainBoardId("tw02");
                    }else{
                        BoardManager.setMainBoardId("cx2");
                    }

                }

            }
        }

        controller = new ModuleManager();
        controller.setBoard(BoardManager.getMainBoardId());

        SerializableSparseArray<Field2> paramItems = new SerializableSparseArray<>();

        String[] lines = programText.split("\n");
        for(String line: lines){
            // Only lines starting with these prefixes are parsed as port modules.
            if(line.startsWith("d0") || line.startsWith("d1")
                    || line.startsWith("d2") || line.startsWith("i2c")){
                BaseBlock module = ModuleFactory.parse(controller, line);
                if(module != null){
                    // Cleared first, so a module has no UI item unless a matching entry below is
                    // assigned.
                    module.setUiItem(null);

                    if(deviceUI != null){
                        ArrayList<SensorUIItem> UIs = deviceUI.getSensorUIs();
                        if(UIs != null){
                            for(SensorUIItem UI: UIs){
                                // Matches the UI item whose number equals the module's index.
                                if(UI.getNo() != module.getIndex()){
                                    continue;
                                }
                                // An item holding only a UI type equal to the module's own type
                                // adds nothing, so the module keeps no UI item.
                                if(UI.isEmptyExceptUIType() && UI.getUi() == module.getTypeId()){
                                    //与默认值一样的模块ui item，就不需要赋值了
                                    break;
                                }
                                module.setUiItem(UI);
                                module.setLabel(UI.getId());
                                break;
                            }
                        }

                    }

                    if(module.isEnabled()){
                        int type = module.getTypeId();
                        int no = module.getIndex();
                        String portName = module.getDisplayName();
                        Field2 paramItem = new TextField(no, module.getConfigHigh(), portName, "");
                        paramItem.setUnitIndex(type);
                        paramItem.setPrefix(module.getLabel());
                        paramItem.setSuffix(module.getPortPair());
                        // Keyed by module index, so a later line with the same index replaces the
                        // earlier field.
                        paramItems.put(no, paramItem);
                    }
                }
            }
        }

        // Replaces the board's parameter fields even when no module was enabled, leaving them
        // empty.
        BoardManager.setParamItems(paramItems);
    }

    public boolean isLandscape() {
        return landscape == 1;
    }

    @Override
    public String toString(){

        // The written version is clamped: 3 or less writes "#[BitMaker]" and 6 or more writes 5,
        // e.g. version 7 gives "#[BitMaker5]".
        int version1 = this.version;
        if (version1 <= 3) {
            version1 = 0;
        }else if(version1 >= 6){
            version1 = 5;
        }
        // parse trims away the space written before the name.
        String s = "#[BitMaker" + (version1 <= 0 ? "" : version1) + "] " + name + "\n" +
                "#" + group + " " + updateTime + "\n";
        String str = wrapUi(uiJson);
        if( str.length() > 0){
            s += (str + "\n");
        }
        str = wrapKeywords(keywords);
        if(str.length() > 0){
            s += (str + "\n");
        }
        str = wrapArticle(articleText);
        if(str.length() > 0){
            s += (str + "\n");
        }
        // Program text is written raw between the article and the block section; parse recognises
        // it because its lines don't start with '#'.
        if(programText.length() > 0){
            s += (programText + "\n");
        }

        // formatBlocks never returns "", so the block section is always written.
        str = formatBlocks(blocksText);
        if(str.length() > 0){
            s += (str + "\n");
        }
        str = wrapOffline(offlineText);
        if(str.length() > 0){
            s += (str + "\n");
        }
        str = wrapOnlineJs(onlineJs);
        if(str.length() > 0){
            s += (str + "\n");
        }

        return s;
    }
}
