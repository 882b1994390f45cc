/*
 * Converts between the app's text program format and its sensor and program editors. loadProgram
 * reads the first line to pick a format, and for header formats it resets state first. It then
 * reads the tagged "#...>>"/"#...<<" sections, sensor declarations and code lines into the host's
 * adapters, turning numeric goto/gosub targets into "labelN:" entries. exportText goes the other
 * way through buildLines: sensor descriptions come first, label lines are removed and label names
 * become line numbers, and then the line and character limits chosen from the device level in the
 * constructor are checked. Instance fields hold document metadata that exportAll wraps as
 * "#"-prefixed sections around the code. Static helpers write, prune and read the temporary and
 * history files.
 */
package app.article;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.deviceui.DeviceUI;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.BitBasicActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.CodeListAdapter;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProgramPage;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.RuleEditList;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.SensorListAdapter;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.block.pin.BaseBlock;
import app.block.pin.ModuleFactory;

import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.SnackbarHelper;

import host.ProgramHost;


/**
 * Each instance is bound to one host whose program page, sensor page and settings it both reads
 * and clears, so two serializers on one host share that editor state.
 */
public class ProgramSerializer {
	private final ProgramHost host;
	/**
	 * Checked in exportText against the joined text, including the "N " prefixes added when
	 * lineNumbered is true.
	 */
	private final int maxChars;
	/**
	 * Counts sensor descriptions plus code lines together, and is checked before the lines are
	 * joined.
	 */
	private final int maxLines;
	/**
	 * Selects numbered joining in exportText; buildHeaderForLevel also passes this value as
	 * buildHeader's isBitMind flag.
	 */
	private final boolean lineNumbered;

	/**
	 * Document metadata kept between a load and a later export; the setters below turn null into
	 * "" so export never sees null here.
	 */
	private String deviceName = ArticleDocument.defaultTitle;
	private String doctorName = "";
	private String article = "";
	private String blocks = "";
	private String offline = "";
	private String keywords = "";

	/**
	 * Levels below 4 get 768 characters and 36 lines, and level 4 and above get 680 characters and
	 * 100 lines. For example, level 3 rejects a 37-line program, while level 5 accepts it.
	 */
	public ProgramSerializer(ProgramHost host, int level) {
		this.host = host;
		if (level < 4) {
			maxChars = 768;
			maxLines = 36;
		} else {
			maxChars = 680;
			maxLines = 100;
		}
		lineNumbered = BitSensorMessageCustom.isDeviceSupportLineNum(level);
		setDoctorName(ArticleDocument.defaultDeviceName());
	}

	/**
	 * Filename filter for listFilesWithSuffix; only the name is examined.
	 */
	private static boolean matchesSuffix(String suffix, File dir, String name) {
		return name.endsWith(suffix);
	}

	/**
	 * Comparator that puts newer files first: with left modified at 200 and right at 100 it
	 * returns -1, so left sorts ahead. A directory on the right makes left come first, and a
	 * directory on the left moves it later.
	 */
	private static int compareByModified(File left, File right) {
		if (right.isDirectory()) {
			return -1;
		}
		if (left.isDirectory()) {
			return 1;
		}
		if (right.lastModified() > left.lastModified()) {
			return 1;
		}
		if (right.lastModified() == left.lastModified()) {
			return 0;
		}
		return -1;
	}

	/**
	 * Snackbar action from loadProgram that opens a fixed help page through Downloader.
	 */
	private static void openUpdateLog(Activity activity, View view) {
		String url = "https://www.vendor.example/upfile/app/manual/update_log/10to20/index.htm";
		Downloader.openWebPage(activity, url);
	}

	/**
	 * Returns an empty list when the directory does not exist or nothing matches, because
	 * File.listFiles yields null or an empty array in those cases. Otherwise the list is sorted
	 * newest first, which saveToHistory relies on when it prunes.
	 */
	public static ArrayList<File> listFilesWithSuffix(String baseDir, String suffix) {
		ArrayList<File> files = new ArrayList<>();
		File dir = new File(baseDir);
		File[] listed = dir.listFiles((parent, name) -> matchesSuffix(suffix, parent, name));
		if (listed != null && listed.length > 0) {
			Collections.addAll(files, listed);
			Collections.sort(files, (left, right) -> compareByModified(left, right));
		}
		return files;
	}

	/**
	 * Reads back the same path that saveTemporary writes.
	 */
	public static String readSavedProgram() {
		return FileUtils.readTextFile(AppConfig.tempFilePath);
	}

	/**
	 * lines[0] is the opening marker, so gathering starts at index 1. Each "#" line has its "#"
	 * stripped and is collected until "#BitMakerUI<<"; a line without "#" before that marker
	 * aborts with false. If the end marker is missing, everything to the end is used, which the
	 * compact "#0@" form depends on because its end marker is removed.
	 */
	private boolean applyUiBlock(String[] lines) {
		String uiText = "";
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line.equals("#BitMakerUI<<")) {
				break;
			}
			if (line.startsWith("#")) {
				uiText += line.substring(1) + "\n";
			} else {
				return false;
			}
		}
		DeviceUI deviceUI = DeviceUI.createDeviceUIFromJson(uiText);
		if (deviceUI == null) {
			return false;
		}
		// A name mismatch only warns; the UI is still applied.
		if (!getDeviceName().equals(deviceUI.getDeviceName())) {
			DialogHelper.showTextMessage(host.getBitBasicActivity(), "所加载的界面名称和当前的设备名称不一致，可能界面跟当前程序不匹配。\n\n请确保先加载程序，再加载界面！");
		}
		String mainBoardId = deviceUI.getMainBoardId();
		if (mainBoardId.length() > 0) {
			BoardManager.setMainBoardId(mainBoardId);
		}
		SensorListAdapter sensors = host.getSensorPage().getAdapter();
		for (int i = 0; i < sensors.getCount(); i++) {
			BaseBlock sensor = sensors.getItem(i);
			// Cleared first so that a sensor with no matching UI item ends with none rather than
			// keeping a stale one.
			sensor.setUiItem(null);
			ArrayList<SensorUIItem> items = deviceUI.getSensorUIs();
			if (items == null) {
				continue;
			}
			for (SensorUIItem item : items) {
				if (item.getNo() == sensor.getIndex()) {
					// An item whose only content is a UI type equal to the sensor's own type adds
					// nothing, so the sensor is left without an item.
					if (!item.isEmptyExceptUIType() || item.getUi() != sensor.getTypeId()) {
						sensor.setUiItem(item);
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Collapses runs of spaces and runs of newlines, e.g. "a  b\n\n\nc" becomes "a b\nc"; tabs are
	 * left alone.
	 */
	public static String normalizeWhitespace(String code) {
		return code.replaceAll(" +", " ").replaceAll("\n+", "\n");
	}

	/**
	 * The temporary file is written first and a failure there stops everything. Unless userId
	 * equals the fixed constant, history goes into a per-user subdirectory that is created on
	 * demand.
	 */
	public static boolean saveToHistory(Activity activity, String elements, String code, int level, long userId) {
		if (!saveTemporary(elements, code)) {
			DialogHelper.showTextMessage(activity, "保存临时空间程序失败!");
			return false;
		}
		String directory = AppConfig.getTmpDir();
		if (userId != 4294967295L) {
			directory = directory + "/" + userId;
			File userDir = new File(directory);
			if (!userDir.exists()) {
				userDir.mkdirs();
			}
		}
		// keep only the four newest history files
		ArrayList<File> files = listFilesWithSuffix(directory, ".bitmaker");
		// Pruning runs before the new file is written, so up to five history files exist
		// afterwards.
		for (int i = files.size() - 1; i >= 4; i--) {
			File file = files.get(i);
			file.delete();
		}
		// The title is the text after the first space of the header line; e.g. "#[BitMaker5] Car"
		// with level 7 gives "Car(等级5) <millis>.bitmaker".
		String firstLine = elements.split("\n", 2)[0];
		String title = firstLine.split(" ", 2)[1];
		String path = directory + "/" + title + "(等级" + clampLevel(level) + ") " + System.currentTimeMillis() + ".bitmaker";
		String content = elements + code;
		if (!FileUtils.writeText(content, path)) {
			DialogHelper.showTextMessage(activity, "保存临时空间程序到历史文件失败!");
			return false;
		}
		return true;
	}

	/**
	 * No separator is inserted, so elements must end with its own newline; the header from
	 * buildHeader does.
	 */
	public static boolean saveTemporary(String elements, String code) {
		String content = elements + code;
		return FileUtils.writeText(content, AppConfig.tempFilePath);
	}

	/**
	 * Returns null after the first failed check, showing a dialog when showError is set. Sensor
	 * descriptions are added first and label lines are left out, so a label's number is the
	 * 1-based position of the next code line in the final list.
	 */
	private ArrayList<String> buildLines(boolean pretty, boolean showError) {
		ArrayList<String> lines = new ArrayList<>();
		SensorListAdapter sensors = host.getSensorPage().getAdapter();
		BitBasicActivity activity = host.getBitBasicActivity();
		for (int i = 0; i < sensors.getCount(); i++) {
			BaseBlock sensor = sensors.getItem(i);
			String desc = sensor.getDescription();
			// A null description stops the save, since a missing sensor line would shift every
			// later line number.
			if (desc == null) {
				if (showError) {
					DialogHelper.showTextMessageWithTitle(activity, "保存失败!\n传感器配置不正确: " + sensor.getSuffix() + "." + sensor.getDisplayName(), "代码错误");
				}
				return null;
			}
			lines.add(desc);
		}
		CodeListAdapter codeList = host.getProgramPage().getAdapter();
		// "on " lines must form an unbroken prefix. With [on timer, a=1, on x], the scan from
		// index 2 back to 0 meets "a=1" and fails.
		for (int i = codeList.getCount() - 1; i >= 0; i--) {
			String code = codeList.codeAt(i);
			if (code.startsWith("on ")) {
				for (int j = i; j >= 0; j--) {
					String check = codeList.codeAt(j);
					if (!check.startsWith("on ")) {
						if (showError) {
							DialogHelper.showTextMessageWithTitle(activity, "保存失败!\non timer 指令必须放在程序的最前面!", "代码错误");
						}
						return null;
					}
				}
			}
		}
		HashMap<String, LabelInfo> labels = new HashMap<>();
		int sensorCount = lines.size();
		for (int i = 0; i < codeList.getCount(); i++) {
			// parts[0] is used as the code text; parts[1], when present, is the trailing comment
			// that pretty mode puts back.
			String[] parts = BlockLine.splitHash(codeList.codeAt(i));
			String text = parts[0];
			if (host.getDeviceLevel() <= 5 && text.startsWith("if ") && text.contains(" dc ")) {
				DialogHelper.showTextMessageWithTitle(activity, "大概在程序第 " + i + "行有错误。\n\n等级5或者以下的设备不可在单行判断语句中使用 dc(延时控制) 语句。\n\n请在多行判断语句中使用 dc(延时控制) 语句。\n如：if a>10\ndc b,1,0,10\nendif", "代码错误");
				return null;
			}
			if (text.endsWith(":")) {
				LabelInfo info = new LabelInfo();
				info.label = text;
				// The label line itself is never added, so the next added line lands at 0-based
				// position lines.size(). For example, 3 sensors and 2 code lines already added
				// give index 6.
				info.index = lines.size() + 1;
				// Scans forward only up to the next label; a "return" in that span marks the label
				// as a subroutine.
				for (int j = i + 1; j < codeList.getCount(); j++) {
					String[] checkParts = BlockLine.splitHash(codeList.codeAt(j));
					String check = checkParts[0];
					if (check.equals("return")) {
						info.hasReturn = true;
					} else if (check.endsWith(":")) {
						break;
					}
				}
				String name = text.substring(0, text.length() - 1);
				// The name drops the trailing colon, so "loop:" is stored as "loop" and a second
				// "loop:" is rejected.
				if (labels.containsKey(name)) {
					if (showError) {
						DialogHelper.showTextMessageWithTitle(activity, "不可存在多个相同的标签: " + name, "代码错误");
					}
					return null;
				}
				labels.put(name, info);
			} else {
				// Pretty mode keeps the "#comment" part, while compact mode stores only the code.
				if (pretty) {
					lines.add(codeList.codeAt(i));
				} else {
					lines.add(text);
				}
			}
		}
		// replace label names in goto/gosub with line numbers
		boolean hasLoop = false;
		// Starts after the sensor descriptions. Entries joined with "\n" (an if with its else) are
		// split so that each segment's target is rewritten separately. A goto target must not
		// contain return and a gosub target must, and only a goto counts toward the main-loop
		// requirement.
		for (int i = sensorCount; i < lines.size(); i++) {
			String[] parts = BlockLine.splitHash(lines.get(i));
			String text = parts[0];
			if (text.indexOf("goto ") >= 0) {
				String[] segments = text.split("\n");
				StringBuilder builder = new StringBuilder();
				for (String segment : segments) {
					int gotoIndex = segment.indexOf("goto ");
					if (gotoIndex >= 0) {
						// The target is everything after "goto " up to the end of the segment: "if
						// a>1 goto loop" with loop at index 4 becomes "if a>1 goto 4".
						String name = segment.substring(gotoIndex + 5);
						LabelInfo info = labels.get(name);
						if (info == null) {
							if (showError) {
								DialogHelper.showTextMessageWithTitle(activity, segment + " 的标签不存在!", "代码错误");
							}
							return null;
						}
						info.used = true;
						if (info.hasReturn) {
							if (showError) {
								DialogHelper.showTextMessageWithTitle(activity, segment + " 跳转的标签后不能带有return!", "代码错误");
							}
							return null;
						}
						segment = segment.substring(0, gotoIndex) + "goto " + info.index;
					} else if (segment.indexOf("gosub ") >= 0) {
						int gosubIndex = segment.indexOf("gosub ");
						String name = segment.substring(gosubIndex + 6);
						LabelInfo info = labels.get(name);
						if (info == null) {
							if (showError) {
								DialogHelper.showTextMessageWithTitle(activity, segment + " 的标签不存在!", "代码错误");
							}
							return null;
						}
						info.used = true;
						if (!info.hasReturn) {
							if (showError) {
								DialogHelper.showTextMessageWithTitle(activity, segment + " 跳转的标签后必须要有return!", "代码错误");
							}
							return null;
						}
						segment = segment.substring(0, gosubIndex) + "gosub " + info.index;
					}
					builder.append(segment);
					builder.append("\n");
				}
				text = builder.toString();
				if (text.endsWith("\n")) {
					text = text.substring(0, text.length() - 1);
				}
				// The comment has to be put back by hand because text was rebuilt from parts[0]
				// alone.
				if (pretty && parts.length > 1) {
					text += "#" + parts[1];
				}
				lines.set(i, text);
				hasLoop = true;
			} else if (text.indexOf("gosub ") >= 0) {
				String[] segments = text.split("\n");
				StringBuilder builder = new StringBuilder();
				for (String segment : segments) {
					int gosubIndex = segment.indexOf("gosub ");
					if (gosubIndex >= 0) {
						String name = segment.substring(gosubIndex + 6);
						LabelInfo info = labels.get(name);
						if (info == null) {
							if (showError) {
								DialogHelper.showTextMessageWithTitle(activity, segment + " 的标签不存在!", "代码错误");
							}
							return null;
						}
						info.used = true;
						if (!info.hasReturn) {
							if (showError) {
								DialogHelper.showTextMessageWithTitle(activity, segment + " 跳转的标签后必须要有return!", "代码错误");
							}
							return null;
						}
						segment = segment.substring(0, gosubIndex) + "gosub " + info.index;
					}
					builder.append(segment);
					builder.append("\n");
				}
				text = builder.toString();
				if (text.endsWith("\n")) {
					text = text.substring(0, text.length() - 1);
				}
				if (pretty && parts.length > 1) {
					text += "#" + parts[1];
				}
				lines.set(i, text);
			}
		}
		// Every label needs at least one goto or gosub that refers to it.
		for (LabelInfo info : labels.values()) {
			if (!info.used) {
				if (showError) {
					DialogHelper.showTextMessageWithTitle(activity, "标签: '" + info.label + "' 未被使用, \n请手动删除该标签, 并检查该标签后是否有对应的return, 如有请删除该函数块!", "代码错误");
				}
				return null;
			}
		}
		// Rule-list editors get a closing jump to sensors.getCount()+1, the first line after the
		// sensor descriptions; loadProgram drops this trailing goto when it loads such a program.
		if (codeList instanceof RuleEditList) {
			lines.add("goto " + (sensors.getCount() + 1));
			hasLoop = true;
		}
		if (!hasLoop) {
			if (showError) {
				DialogHelper.showTextMessageWithTitle(activity, "程序中必须要有一个有goto指令构成的主循环, 否则程序将运行不正常!", "代码错误");
			}
			return null;
		}
		return lines;
	}

	/**
	 * For the BitMind and BASIC formats, BlockLine.parse is used. The numbered format goes through
	 * BlockLine.create with seq, and an "else " line returns null, which loadProgram treats as a
	 * continuation of the previous block.
	 */
	private BlockLine parseLine(String line, int seq, boolean isNew) {
		if (isNew) {
			return BlockLine.parse(line);
		}
		BlockLine block = BlockLine.create(line, seq);
		if (block.getCode().startsWith("else ")) {
			return null;
		}
		return block;
	}

	/**
	 * No trailing newline is added, so an empty list gives "".
	 */
	private String joinLines(ArrayList<String> lines) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) {
				builder.append("\n");
			}
			builder.append(lines.get(i));
		}
		return builder.toString();
	}

	/**
	 * Produces "1 first\n2 second"; these prefixes count toward maxChars.
	 */
	private String joinNumberedLines(ArrayList<String> lines) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) {
				builder.append("\n");
			}
			builder.append(i + 1);
			builder.append(" ");
			builder.append(lines.get(i));
		}
		return builder.toString();
	}

	/**
	 * Reverses the shorthand tokens made by encodeUiTokens; loadProgram applies it to every line
	 * after a "#0@" first line before handing the lines to applyUiBlock.
	 */
	public static String decodeUiTokens(String text) {
		return text.replaceAll("#1@", "#{\"deviceId\":")
				.replaceAll("#2@", ",\"deviceName\":\"")
				.replaceAll("#3@", "\",\"sensorUIs\":[")
				.replaceAll("#4@", "\",\"no\":")
				.replaceAll("#5@", "\"name\":")
				.replaceAll("#6@", ",\"ui\":")
				.replaceAll("#7@", ",\"vals\":");
	}

	/**
	 * "a\nb" becomes "#BitBlock>>\n#a\n#b\n#BitBlock<<"; loadProgram strips each "#" and the final
	 * newline, which restores "a\nb".
	 */
	public static String wrapBlock(String blocks) {
		if (blocks == null || blocks.length() <= 0) {
			return "";
		}
		return "#BitBlock>>\n#" + blocks.replaceAll("\n", "\n#") + "\n#BitBlock<<";
	}

	public static String wrapArticle(String article) {
		if (article == null || article.length() <= 0) {
			return "";
		}
		return "#BitMakerArticle>>\n#" + article.replaceAll("\n", "\n#") + "\n#BitMakerArticle<<";
	}

	/**
	 * Keywords are written as one "#" line without per-line prefixing; on load, the last "#" line
	 * in the section becomes the keywords.
	 */
	public static String wrapKeywords(String keywords) {
		if (keywords == null || keywords.length() <= 0) {
			return "";
		}
		return "#BitMakerKeywords>>\n#" + keywords + "\n#BitMakerKeywords<<";
	}

	/**
	 * Builds the compact UI form from the older JSON layout. The end marker is removed, the start
	 * marker becomes "#0@\n", and fixed JSON fragments are replaced by short tokens that
	 * decodeUiTokens expands again.
	 */
	public static String encodeUiTokens(DeviceUI ui) {
		String text = wrapOldUiJson(ui);
		if (text.length() == 0) {
			return "";
		}
		return text.replace("\n#BitMakerUI<<", "")
				.replace("#BitMakerUI>>\n", "#0@\n")
				.replace("#{\"deviceId\":", "#1@")
				.replace(",\"deviceName\":\"", "#2@")
				.replace("\",\"sensorUIs\":[", "#3@")
				.replace("\",\"no\":", "#4@")
				.replace("\"name\":", "#5@")
				.replace(",\"ui\":", "#6@")
				.replace(",\"vals\":", "#7@");
	}

	public static String currentTimestamp() {
		// The date pattern is fixed, so the header timestamp has the same shape on every device.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/**
	 * Returns "" for null or an empty JSON object, so exportAll then emits only a blank line for
	 * the UI part.
	 */
	public static String wrapUiJson(DeviceUI ui) {
		if (ui == null) {
			return "";
		}
		String json = ui.toJsonString();
		if (json.equals("{}")) {
			return "";
		}
		return "#BitMakerUI>>\n#" + json.replaceAll("\n", "\n#") + "\n#BitMakerUI<<";
	}

	/**
	 * Same wrapping as wrapUiJson, but it uses the older JSON output, which is the input
	 * encodeUiTokens expects.
	 */
	public static String wrapOldUiJson(DeviceUI ui) {
		if (ui == null) {
			return "";
		}
		String json = ui.toOldJasonString();
		if (json.equals("{}")) {
			return "";
		}
		return "#BitMakerUI>>\n#" + json.replaceAll("\n", "\n#") + "\n#BitMakerUI<<";
	}

	public static String wrapOffline(String offline) {
		if (offline == null || offline.length() <= 0) {
			return "";
		}
		return "#Offline>>\n#" + offline.replaceAll("\n", "\n#") + "\n#Offline<<";
	}

	/**
	 * Line one is "#[BitMind] ", "#[BitMaker<clamped level>] " for level 4 and up, or "#[BitMaker]
	 * ", followed by the name; level 7 with "Car" gives "#[BitMaker5] Car". Line two is "#<author>
	 * <timestamp>". The author falls back to the session user's real name and then to fixed text.
	 */
	public static String buildHeader(Context context, String deviceName, String doctorName, boolean isBitMind, int level) {
		String prefix;
		if (isBitMind) {
			prefix = "#[BitMind] ";
		} else {
			if (level >= 4) {
				prefix = "#[BitMaker" + clampLevel(level) + "] ";
			} else {
				prefix = "#[BitMaker] ";
			}
		}
		String result;
		if (deviceName == null || deviceName.length() == 0) {
			result = prefix + ArticleDocument.defaultTitle;
		} else {
			result = prefix + deviceName;
		}
		result += "\n";
		if (doctorName == null || doctorName.length() == 0) {
			doctorName = UserSession.load(context).getUserRealName();
		}
		if (doctorName != null && doctorName.length() > 0) {
			result += "#" + doctorName + " " + currentTimestamp() + "\n";
		} else {
			result += "#比特创造 " + currentTimestamp() + "\n";
		}
		return result;
	}


	public boolean isLineNumbered() {
		return lineNumbered;
	}

	
	/**
	 * Returns false after a dialog on a bad header, level conflict, bad jump number or bad sensor
	 * line. "#program" and the two UI headers return early without resetting, so they add to the
	 * current editor state. The other headers reset it and rebuild it from the text.
	 */
	public boolean loadProgram(String text) {
		Activity activity = host.getBitBasicActivity();
		CodeListAdapter codeAdapter = host.getProgramPage().getAdapter();
		text = text.trim();
		int programLevel = host.getDeviceLevel();
		int prefixLength = 0;
		boolean isBitMind = false;
		boolean needsLevelWarning = false;
		String[] lines = text.split("\n");
		lines[0] = lines[0].trim();
		// prefixLength is the length of the tag, so the rest of line one is the device name;
		// "#[BitMaker]" is 11 characters.
		if (lines[0].startsWith("#[BitMaker]")) {
			prefixLength = 11;
		} else if (lines[0].startsWith("#[BitMaker")) {
			// Searches for the closing bracket from index 10, just past "#[BitMaker". For
			// "#[BitMaker5] Car", bracket is 11, the level text is "5", prefixLength is 12, and
			// the name is "Car".
			int bracket = lines[0].indexOf(93, 10);
			if (bracket <= 0) {
				DialogHelper.showTextMessageWithTitle(activity, "比特创造 程序第一行必须以以下字符串开头:\n#[BitMaker] 或 #[BitMaker设备级别号]\n请重试或尝试更新到最新版APP确定是否能支持该代码格式.", "加载失败");
				ensureNotEmpty(codeAdapter);
				return false;
			}
			try {
				String levelText = lines[0].substring(10, bracket);
				programLevel = Integer.parseInt(levelText);
				int hostLevel = host.getDeviceLevel();
				// When the host level is -1 this check is skipped. The only upward load allowed is
				// a level-5 program on a level-4 host, and that one raises the warning flag, as
				// does a program of level 4 or below on a host of level 5 or above.
				if (programLevel > hostLevel && hostLevel != -1) {
					if (hostLevel != 4 || programLevel != 5) {
						DialogHelper.showTextMessageWithTitle(activity, "要加载程序的级别高于所连接的设备级别, 无法兼容.", "加载失败");
						ensureNotEmpty(codeAdapter);
						return false;
					}
					needsLevelWarning = true;
					prefixLength = bracket + 1;
				} else if (hostLevel >= 5 && programLevel <= 4) {
					needsLevelWarning = true;
					prefixLength = bracket + 1;
				} else {
					prefixLength = bracket + 1;
				}
			} catch (Exception e) {
				DialogHelper.showTextMessageWithTitle(activity, "比特创造 程序第一行必须以以下字符串开头:\n#[BitMaker] 或 #[BitMaker设备级别号]\n请重试或尝试更新到最新版APP确定是否能支持该代码格式.", "加载失败");
				ensureNotEmpty(codeAdapter);
				return false;
			}
			// The second line is taken as the author line only if it holds no "<" or ">", so
			// section markers are never mistaken for it. The author is the text before the first
			// space, with fallbacks to the current doctorName and then to a resource string. The
			// main loop later skips this line because it matches no section marker.
			if (lines.length > 1 && lines[1].startsWith("#") && !lines[1].contains("<") && !lines[1].contains(">")) {
				String[] pair = lines[1].split(" ", 2);
				String doctor;
				if (pair.length > 1) {
					doctor = pair[0].substring(1).trim();
					if (doctor.length() == 0) {
						if (doctorName.length() > 0) {
							doctor = doctorName;
						} else {
							doctor = AppConfig.getHostApp().getContext().getString(R.string.bitdoctor);
						}
					}
				} else if (doctorName.length() > 0) {
					doctor = doctorName;
				} else {
					doctor = AppConfig.getHostApp().getContext().getString(R.string.bitdoctor);
				}
				doctorName = doctor;
			}
		} else if (lines[0].startsWith("#[BitMind]")) {
			isBitMind = true;
			prefixLength = 10;
		} else if (lines[0].startsWith("#[BitBASIC]")) {
			isBitMind = true;
			prefixLength = 11;
		} else if (lines[0].equals("#program")) {
			// Plain code: "#" lines are ignored and an "else " line is merged into a directly
			// preceding "if " entry. Nothing is reset, so the code is appended to what the editor
			// already holds.
			for (int i = 1; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.length() == 0) {
					continue;
				}
				if (!line.startsWith("#")) {
					line = normalizeWhitespace(line);
					if (line.startsWith("else ")) {
						String prev = codeAdapter.codeAt(codeAdapter.getCount() - 1);
						if (prev.startsWith("if ")) {
							codeAdapter.replaceCode(codeAdapter.getCount() - 1, prev + "\n" + line);
						}
					} else {
						codeAdapter.addCode(line);
					}
				}
			}
			return true;
		} else if (lines[0].equals("#BitMakerUI>>")) {
			return applyUiBlock(lines);
		} else if (lines[0].equals("#0@")) {
			lines[0] = "#BitMakerUI>>";
			for (int i = 1; i < lines.length; i++) {
				lines[i] = decodeUiTokens(lines[i]);
			}
			return applyUiBlock(lines);
		} else {
			DialogHelper.showTextMessageWithTitle(activity, "比特创造 程序第一行必须以以下字符串开头:\n#[BitMaker].\n请重试或尝试更新到最新版APP确定是否能支持该代码格式.", "加载失败");
			ensureNotEmpty(codeAdapter);
			return false;
		}
		// Article and keywords are cleared so that sections missing from this text do not keep
		// values from an earlier load.
		resetState(false);
		setArticle("");
		setKeywords("");
		// A tag with no text after it leaves the default name set by resetState.
		if (lines[0].length() > prefixLength) {
			String name = lines[0].substring(prefixLength).trim();
			if (name.length() == 0) {
				name = ArticleDocument.defaultTitle;
			}
			setDeviceName(name);
		}
		SensorListAdapter sensors = host.getSensorPage().getAdapter();
		boolean isRuleList = codeAdapter instanceof RuleEditList;
		int lineCount = lines.length;
		// Drops the trailing goto that buildLines appends for rule lists, so it is not duplicated
		// in the editor.
		if (isRuleList) {
			BlockLine block = parseLine(lines[lineCount - 1], 0, isBitMind);
			if (block != null && block.getCommand().equals("goto")) {
				lineCount--;
			}
		}
		// labels collects numeric jump targets. seq grows once for each line that parses to a
		// block and is passed to BlockLine.create.
		HashSet<Integer> labels = new HashSet<>();
		ArrayList<BlockLine> blocks = new ArrayList<>();
		int seq = 1;
		boolean hasIncompatibleSensor = false;
		DeviceUI deviceUI = null;
		int i = 0;
		for (; i < lineCount; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("#")) {
				switch (line) {
					case "#BitMakerUI>>":
						String uiText = "";
						while (++i < lineCount) {
							line = lines[i];
							if (line.equals("#BitMakerUI<<")) {
								break;
							}
							if (line.startsWith("#")) {
								uiText += line.substring(1) + "\n";
							} else {
								// Steps back so that the main loop processes the non-"#" line that
								// ended the section.
								i--;
								break;
							}
						}
						if (uiText.length() > 0) {
							deviceUI = DeviceUI.createDeviceUIFromJson(uiText);
							if (deviceUI != null) {
								// Falls back to a level-dependent default board id when the UI
								// names none. The UI section must come before the sensor lines for
								// the sensors to receive their UI items.
								String mainBoardId = deviceUI.getMainBoardId();
								if (mainBoardId.length() > 0) {
									BoardManager.setMainBoardId(mainBoardId);
								} else if (programLevel == 4) {
									BoardManager.setMainBoardId("tw02");
								} else {
									BoardManager.setMainBoardId("cx2");
								}
							}
						}
						break;
					case "#BitBlock>>":
						String blockText = "";
						while (++i < lineCount) {
							line = lines[i];
							if (line.equals("#BitBlock<<")) {
								// The newline added after the last collected line is removed, so
								// text that went through wrapBlock comes back unchanged.
								if (blockText.endsWith("\n")) {
									blockText = blockText.substring(0, blockText.length() - 1);
								}
								break;
							}
							if (line.startsWith("#")) {
								blockText = blockText + line.substring(1) + "\n";
							} else {
								i--;
								break;
							}
						}
						setBlocks(blockText);
						break;
					case "#Offline>>":
						String offlineText = "";
						while (++i < lineCount) {
							line = lines[i];
							if (line.equals("#Offline<<")) {
								if (offlineText.endsWith("\n")) {
									offlineText = offlineText.substring(0, offlineText.length() - 1);
								}
								break;
							}
							if (line.startsWith("#")) {
								offlineText = offlineText + line.substring(1) + "\n";
							} else {
								i--;
								break;
							}
						}
						setOffline(offlineText);
						break;
					case "#BitMakerArticle>>":
						String articleText = "";
						while (++i < lineCount) {
							line = lines[i];
							if (line.equals("#BitMakerArticle<<")) {
								if (articleText.endsWith("\n")) {
									articleText = articleText.substring(0, articleText.length() - 1);
								}
								break;
							}
							if (line.startsWith("#")) {
								articleText = articleText + line.substring(1) + "\n";
							} else {
								i--;
								break;
							}
						}
						setArticle(articleText);
						break;
					case "#BitMakerKeywords>>":
						String keywordText = "";
						while (++i < lineCount) {
							line = lines[i];
							if (line.equals("#BitMakerKeywords<<")) {
								if (keywordText.endsWith("\n")) {
									keywordText = keywordText.substring(0, keywordText.length() - 1);
								}
								break;
							}
							if (line.startsWith("#")) {
								// This assigns rather than appends, so only the last "#" line
								// survives.
								keywordText = line.substring(1);
							} else {
								i--;
								break;
							}
						}
						setKeywords(keywordText);
						break;
				}
				continue;
			}
			line = normalizeWhitespace(line);
			BlockLine block = parseLine(line, seq, isBitMind);
			// A null block is an "else" continuation. Its comment is split off so that "goto N" or
			// "gosub N" can be rewritten; e.g. "else goto 7" becomes "else goto label7" and 7 is
			// recorded. If no block exists yet, the line is dropped.
			if (block == null) {
				// continuation line: append to the previous block
				if (blocks.size() > 0) {
					BlockLine last = blocks.get(blocks.size() - 1);
					String comment = "";
					int commentIndex = line.indexOf("#");
					if (commentIndex >= 0) {
						comment = line.substring(commentIndex + 1);
						line = line.substring(0, commentIndex);
					}
					int gotoIndex = line.indexOf("goto ");
					if (gotoIndex >= 0) {
						String value = line.substring(gotoIndex + 5);
						line = line.substring(0, gotoIndex) + "goto label" + value;
						try {
							labels.add(Integer.parseInt(value));
						} catch (Exception e) {
							DialogHelper.showTextMessage(activity, "goto 指令有误!");
							return false;
						}
					} else {
						int gosubIndex = line.indexOf("gosub ");
						if (gosubIndex >= 0) {
							String value = line.substring(gosubIndex + 6);
							line = line.substring(0, gosubIndex) + "gosub label" + value;
							try {
								labels.add(Integer.parseInt(value));
							} catch (Exception e) {
								DialogHelper.showTextMessage(activity, "gosub 指令有误!");
								return false;
							}
						}
					}
					if (comment.length() > 0) {
						line += "#" + comment;
					}
					last.setCode(last.getCode() + "\n" + line);
				}
				continue;
			}
			seq++;
			String command = block.getCommand();
			// d0, d1, d2 and i2c lines are sensor declarations handed to ModuleFactory; all other
			// commands are code blocks whose numeric targets become "labelN".
			if (!command.equals("d0") && !command.equals("d1") && !command.equals("d2") && !command.equals("i2c")) {
				line = block.getCode();
				int gotoIndex = line.indexOf("goto ");
				if (gotoIndex >= 0) {
					String value = line.substring(gotoIndex + 5);
					line = line.substring(0, gotoIndex) + "goto label" + value;
					block.setCode(line);
					try {
						labels.add(Integer.parseInt(value));
					} catch (Exception e) {
						DialogHelper.showTextMessage(activity, "goto 指令有误!");
						return false;
					}
				} else {
					int gosubIndex = line.indexOf("gosub ");
					if (gosubIndex >= 0) {
						String value = line.substring(gosubIndex + 6);
						line = line.substring(0, gosubIndex) + "gosub label" + value;
						block.setCode(line);
						try {
							labels.add(Integer.parseInt(value));
						} catch (Exception e) {
							DialogHelper.showTextMessage(activity, "gosub 指令有误!");
							return false;
						}
					}
				}
				blocks.add(block);
			} else {
				// The module is added to the host settings and inserted into the sensor list in
				// sorted order. With the level warning active, certain type ids set the
				// incompatibility flag, which later triggers the snackbar.
				BaseBlock module = ModuleFactory.parse(host.getSettings(), block.getCode());
				if (module == null) {
					DialogHelper.showTextMessage(activity, "加载的部分传感器代码有误!");
					return false;
				}
				host.getSettings().addModule(module);
				module.setUiItem(null);
				if (deviceUI != null) {
					ArrayList<SensorUIItem> items = deviceUI.getSensorUIs();
					if (items != null) {
						for (SensorUIItem item : items) {
							if (item.getNo() == module.getIndex()) {
								if (!item.isEmptyExceptUIType() || item.getUi() != module.getTypeId()) {
									module.setUiItem(item);
									module.setLabel(item.getId());
								}
								break;
							}
						}
					}
				}
				sensors.insertSorted(module);
				if (needsLevelWarning) {
					int typeId = module.getTypeId();
					if (typeId == 0x01 || typeId == 0x13 || typeId == 0x20) {
						hasIncompatibleSensor = true;
					}
				}
			}
		}
		// A "labelN:" entry goes just before the block whose number is N, which reverses the label
		// numbering done by buildLines.
		for (i = 0; i < blocks.size(); i++) {
			BlockLine block = blocks.get(i);
			if (labels.contains(block.getNumber())) {
				codeAdapter.addCode("label" + block.getNumber() + ":");
			}
			codeAdapter.addCode(block.toLine());
		}
		// The default loop is added only when nothing was loaded into a non-rule editor.
		ensureNotEmpty(codeAdapter);
		if (hasIncompatibleSensor) {
			SnackbarHelper.makeShort(host.getContentView(), "设备和程序版本不兼容，点击查看其区别")
					.setAlertStyle()
					.setAction("查看", view -> openUpdateLog(activity, view))
					.show();
		}
		return true;
	}

	public void setArticle(String article) {
		this.article = article == null ? "" : article;
	}

	/**
	 * Null is ignored, and newlines become spaces because the author is written on one header
	 * line.
	 */
	public void setDoctorName(String doctorName) {
		if (doctorName == null) {
			return;
		}
		this.doctorName = doctorName.replace('\n', ' ');
	}

	public void setBlocks(String blocks) {
		this.blocks = blocks == null ? "" : blocks;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords == null ? "" : keywords;
	}

	/**
	 * Null is ignored and empty gives the default title. The text is cut at the first NUL past
	 * position 0, so "Car\0xx" becomes "Car". A name that fails DeviceView's check leaves the
	 * previous name in place.
	 */
	public void setDeviceName(String deviceName) {
		if (deviceName == null) {
			return;
		}
		if (deviceName.length() == 0) {
			this.deviceName = ArticleDocument.defaultTitle;
			return;
		}
		int index = deviceName.indexOf("\0");
		if (index > 0) {
			deviceName = deviceName.substring(0, index);
		}
		if (DeviceView.checkDeviceNameValid(deviceName)) {
			this.deviceName = deviceName.replace('\n', ' ').trim();
		}
	}

	public void setOffline(String offline) {
		this.offline = offline == null ? "" : offline;
	}

	/**
	 * The order is UI, keywords, article, code, blocks and offline. Empty UI and block parts still
	 * add a newline, and loadProgram skips the resulting blank lines.
	 */
	public String exportAll(DeviceUI deviceUI, String code) {
		String articleText = wrapArticle(getArticle());
		if (articleText.length() > 0) {
			articleText = articleText + "\n";
		}
		String keywordText = wrapKeywords(getKeywords());
		if (keywordText.length() > 0) {
			keywordText = keywordText + "\n";
		}
		return wrapUiJson(deviceUI) + "\n"
				+ keywordText
				+ articleText
				+ code + "\n"
				+ wrapBlock(getBlocks()) + "\n"
				+ wrapOffline(getOffline());
	}

	/**
	 * Returns null when buildLines fails or when either limit is exceeded. The line limit is
	 * checked before joining, and the character limit afterwards, so that line-number prefixes are
	 * counted.
	 */
	public String exportText(boolean pretty, boolean showError) {
		ArrayList<String> lines = buildLines(pretty, showError);
		if (lines == null) {
			return null;
		}
		if (lines.size() > maxLines) {
			if (showError) {
				DialogHelper.showTextMessage(host.getBitBasicActivity(), "保存失败!\n当前代码行数为 " + lines.size() + "\n超出了最大行数: " + maxLines);
			}
			return null;
		}
		String result;
		if (lineNumbered) {
			result = joinNumberedLines(lines);
		} else {
			result = joinLines(lines);
		}
		if (result.length() > maxChars) {
			if (showError) {
				DialogHelper.showTextMessage(host.getBitBasicActivity(), "保存失败!\n当前代码为 " + result.length() + "字节\n超出了最大长度: " + maxChars + " 字节");
			}
			return null;
		}
		return result;
	}

	/**
	 * Non-rule editors get "label1:" and "goto label1", a minimal loop that buildLines accepts.
	 * Rule lists are excluded because buildLines appends their loop itself.
	 */
	public void ensureNotEmpty(CodeListAdapter adapter) {
		if (adapter.getCount() == 0 && !(adapter instanceof RuleEditList)) {
			adapter.addCode("label1:");
			adapter.addCode("goto label1");
		}
	}


	/**
	 * index is the 1-based line a jump resolves to, hasReturn decides whether goto or gosub may
	 * target the label, used drives the unused-label check, and label keeps the text with its
	 * colon for messages.
	 */
	private static class LabelInfo {
		int index;
		boolean hasReturn = false;
		boolean used = false;
		String label = "";
	}

	public String getArticle() {
		return article;
	}

	public String getBlocks() {
		return blocks;
	}

	public String getKeywords() {
		return keywords;
	}

	public int getMaxChars() {
		return maxChars;
	}

	public int getMaxLines() {
		return maxLines;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getOffline() {
		return offline;
	}

	/**
	 * Uses the current name and author, and passes isLineNumbered as the BitMind flag.
	 */
	public String buildHeaderForLevel(int level) {
		return buildHeader(host.getBitBasicActivity(), deviceName, doctorName, isLineNumbered(), level);
	}

	//  make level range 2~5
	public static int clampLevel(int level) {
		// Used in header tags and history file names: level 1 gives 2 and level 7 gives 5.
		if (level >= 6) {
			return 5;
		}
		if (level >= 2) {
			return level;
		}
		return 2;
	}

	/**
	 * Clears the name, code, sensor list and modules. loadProgram passes false and calls
	 * ensureNotEmpty only after adding code, so the default loop appears only when nothing was
	 * loaded.
	 */
	public void resetState(boolean needEnsure) {
		deviceName = ArticleDocument.defaultTitle;
		ProgramPage page = host.getProgramPage();
		page.getAdapter().clearAll();
		host.getSensorPage().getAdapter().reset();
		host.getSettings().clearModules();
		if (needEnsure) {
			ensureNotEmpty(page.getAdapter());
		}
	}
}
