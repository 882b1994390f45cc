/*
 * Turns a free-text question into a request to a remote chat service and returns the answer text
 * synchronously. ask sorts the question by prefix or pattern into search, translate, add-task,
 * weather or plain chat, builds a URL with the URL-encoded text, and calls fetchContent; add-task
 * goes to the Blockly activity's voice-command handler instead. fetchContent starts a download
 * whose callback writes the answer field, then polls that field every 10 ms until it is non-null.
 * HTML replies are reduced to their meta description or title.
 */
package com.daltavex.bitsensorctrlcenter.utils.aichat;

import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;

import app.dornevia.web.Downloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import httpclient.HttpCallback;

public class AiChatService {
    /**
     * Null means no result has arrived yet; fetchContent's polling loop waits for the callback to
     * replace it.
     */
    private String answer = null;

    public AiChatService() {
        clear();
    }

    public String getAnswer() {
        return answer == null ? "" : answer;
    }

    public void clear() {
        answer = null;
    }

    /**
     * question must be non-null, and an empty one returns "" without any request. cmd_type is 1
     * for a 搜索 prefix, 2 for search, 3 for the translation pattern, 4 for 添加任务, 5 for weather and
     * 0 for chat.
     */
    public String ask(String question, JSParser parser) {
        if (question.length() == 0)
            return "";

        answer = null;
        int cmd_type = 0;
        // The checks run in order, so "搜索明天天气" is treated as a search with the text "明天天气", not as
        // a weather query.
        if (question.startsWith("搜索")) {
            question = question.substring(2).trim();
            cmd_type = 1;
        } else if (question.startsWith("search")) {
            question = question.substring(6).trim();
            cmd_type = 2;
        } else if (question.matches("[\\s\\S]*?用[\\S]+怎么([说读拼写]|翻译)")) {
            cmd_type = 3;
        } else if (question.startsWith("添加任务")) {
            question = question.substring(4);
            cmd_type = 4;
        } else if (question.contains("天气")) {
            // Filler words are stripped, so "请问北京的天气怎样" becomes "北京".
            question = question.replaceAll("请问|天气|怎样|的|你好|是", "");
            cmd_type = 5;
        }

        if (cmd_type == 1 || cmd_type == 2) {
            try {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=search&c=" + URLEncoder.encode(question.trim(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=search&c=" + question.trim());
            }
        } else if (cmd_type == 4) {
            // Add-task never touches the network; if there is no activity, answer stays null and
            // null is returned.
            BitBlocklyActivity activity = parser.getCtrlUIContext().getActivity();
            if (activity != null) {
                answer = activity.processVoiceCommand(question, false);
            }
            return answer;
        } else if (cmd_type == 3) {
            Pattern pattern = Pattern.compile("用[\\S]+怎么([说读拼写]|翻译)");
            Matcher matcher = pattern.matcher(question);
            // Stops at the match that reaches the end of the question, so the keyword is
            // everything before it; "苹果用英语怎么说" gives the keyword "苹果" and the match "用英语怎么说".
            while (matcher.find()) {
                if (matcher.end() == question.length())
                    break;
            }

            String keyword = question.substring(0, matcher.start());
            String lang = matcher.group();
            // Drops the leading 用 and the character just before 怎么: in "用英语怎么说", 怎么 is at index 3,
            // so substring(1,2) gives "英", and "用西班牙语怎么说" gives "西班牙".
            lang = lang.substring(1, lang.indexOf("怎么") - 1);
            HashMap<String, String> lang_map = new HashMap<>();
            lang_map.put("英", "en");
            lang_map.put("中", "zh");
            lang_map.put("汉", "zh");
            lang_map.put("日", "jp");
            lang_map.put("韩", "kor");
            lang_map.put("德", "de");
            lang_map.put("法", "fra");
            lang_map.put("俄", "ru");
            lang_map.put("西班牙", "spa");
            lang_map.put("意大利", "it");
            lang_map.put("土耳其", "tr");
            lang_map.put("葡萄牙", "pt");
            lang_map.put("越南", "vie");
            lang_map.put("印度尼西亚", "id");
            lang_map.put("马来西亚", "may");
            lang_map.put("泰", "th");

            // A name not in the map, such as the empty string from "用英怎么说", falls back to "auto".
            String action = lang_map.get(lang);
            if (action == null) {
                action = "auto";
            }

            try {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=translate&c=" + URLEncoder.encode(keyword.trim(), "UTF-8") + "&f=auto&t=" + action);
            } catch (UnsupportedEncodingException e) {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=search&c=" + keyword.trim() + "&f=auto&t=" + action);
            }
        } else if (cmd_type == 5) {
            try {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=weather&c=" + URLEncoder.encode(question.trim(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=weather&c=" + question.trim());
            }
        } else {
            try {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=chat&c=" + URLEncoder.encode(question.trim(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return fetchContent("https://www.chat-service.example/2/?m=Index&a=chat&c=" + question.trim());
            }
        }
    }

    /**
     * Blocks the calling thread until the callback sets answer. A failure yields "", and an
     * interrupt during the wait returns whatever answer holds, which may be null.
     */
    public String fetchContent(String url) {
        if (url.length() == 0)
            return "";

        answer = null;
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onFailure(int code, String message) {
                answer = "";
            }

            @Override
            public void onSuccess(String urlContent) {
                // Any body containing "<html" is parsed; anything else is returned verbatim.
                if (urlContent.contains("<html")) {
                    org.jsoup.nodes.Document doc = Jsoup.parse(urlContent);
                    Element head = doc.head();
                    ArrayList<Element> lst = head.getElementsByAttributeValue("name", "description");
                    if (lst.size() > 0) {
                        Element meta = lst.get(0);
                        String content = meta.attr("content");
                        // For encyclopedia item URLs the description is cut at the first "。" if it
                        // sits at index 5 or later, otherwise at the first "." if that is at index
                        // 10 or later, otherwise after 50 characters or the whole text if shorter;
                        // a missing mark gives -1 and falls through.
                        if (url.startsWith("https://baike.baidu.com/item/")) {
                            int pos = content.indexOf("。");
                            if (pos < 5) {
                                pos = content.indexOf(".");
                                if (pos < 10)
                                    pos = Math.min(content.length(), 50);
                            }
                            answer = content.substring(0, pos);
                        } else {
                            answer = content;
                        }
                    } else {
                        // Without a description meta tag the page title is used, and with neither
                        // the answer is empty.
                        lst = head.getElementsByTag("title");
                        if (lst.size() > 0) {
                            Element title = lst.get(0);
                            answer = title.text();
                        } else {
                            answer = "";
                        }
                    }
                } else {
                    answer = urlContent;
                }
            }
        };

        // "##{" separates the url from the data to post
        if (url.contains("##{")) {
            // The split has limit 2, so only the first marker separates the URL from the body, and
            // the body is everything after the marker.
            String[] tmpWord = url.split("##\\{",2);
            String data = tmpWord[1];
            Downloader.fetchUrlWithBody(tmpWord[0], data, callback);
        } else {
            Downloader.open(url, callback);
        }

        // Polling every 10 ms ends once either callback branch assigns a non-null value.
        while (answer == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        return answer;
    }
}
