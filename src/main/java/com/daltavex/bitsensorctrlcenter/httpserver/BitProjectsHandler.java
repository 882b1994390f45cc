package com.daltavex.bitsensorctrlcenter.httpserver;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;

import app.article.ArticleDocument;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.util.FileUtils;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;

/**
 * File read request
 */
public class BitProjectsHandler extends BitRequestHandler {
    private String rootPath = "";

    private static final String FILE_ITEM = "<li><a href=\"projects?p=%1$s\">%2$s</a> <small><font color=#cccccc>%3$s</font></small><hr style= \"border:1px dashed #ccc; margin-top: 5px;\" /></li>";
    private static final String FOLDER_ITEM = "<li><a href=\"projects?p=%1$s\">\uD83D\uDCC1 %2$s</a> <small><font color=#cccccc>%3$s</font></small><hr style= \"border:1px dashed #ccc; margin-top: 5px;\" /></li>";
    private static final String PROJECT_FOLDER_ITEM = "<li><a href=\"projects?p=%1$s\">\uD83D\uDDC2 %2$s</a> <small><font color=#cccccc>%3$s</font></small><hr style= \"border:1px dashed #ccc; margin-top: 5px;\" /></li>";
    private static final String IMAGE_ITEM = "<li><a href=\"projects?p=%1$s\"><img src=\"projects?p=%2$s\" height=\"30px\"  style=\"vertical-align:middle\" /> %3$s</a> <small><font color=#cccccc>%4$s</font></small><hr style= \"border:1px dashed #ccc; margin-top: 5px;\" /></li>";
    private static final String FOLDER_HTML_PREFIX =
            "<!DOCTYPE html><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\"><meta" +
                    "name=\"format-detection\" content=\"telephone=no\"/> <link type=\"text/css\" href=\"css/default.css\" rel=\"stylesheet\" />" +
                    "<title>%1$s</title><style>.center_horizontal{margin:0 auto;text-align:center;} *,*::after,*::before {box-sizing: border-box;" +
                    "margin: 0;padding: 0;}ul {list-style: none;display: block;list-style-type: none;-webkit-margin-before: 1em;" +
                    "-webkit-margin-after: 1em;-webkit-margin-start: 0px;-webkit-margin-end: 40px;-webkit-padding-start: 40px;}li {display: list-item;" +
                    "text-align: -webkit-match-parent;margin-bottom: 5px;}</style></head><body><h1 class=\"center_horizontal\">%2$s</h1><br>" +
                    "<center>%3$s</center><br><ul><li><a href='javascript:void(0);' onclick='history.go(-1);'>&larr; 返回</a> | <a href='/'>回到首页</a> " +
                    "<small><font color=#ccc>按名称排序</font></small><br><br>" +
                    "<iframe id='fra' name='fra' style='display:none;'></iframe>";
    private static final String UPLOAD_IMAGE = "<form target='fra' action=\"upload\" method=\"post\" enctype=\"multipart/form-data\">\n" +
            "<small><font color=gray>图片：png(推荐), jpg, jpeg, bmp, svg；视频：mp4；网页：html</font><small><br>" +
            "<input name=\"type\" value=\"bitimg\" type=\"hidden\" />\n" +
            "<input name=\"dest\" value=\"%1$s\" type=\"hidden\" />\n" +
            "<input type=\"file\" name=\"upfile\" /> <input type=\"submit\" value=\" 上传 \" />\n" +
            "</form><br><br>";

    private static final String UPLOAD_ZIP = "<form target='fra' action=\"upload\" method=\"post\" enctype=\"multipart/form-data\">\n" +
            "<input name=\"type\" value=\"bitapp\" type=\"hidden\" />\n" +
            "<input name=\"dest\" value=\"%1$s\" type=\"hidden\" />\n" +
            "<input type=\"file\" name=\"upfile\" /> <input type=\"submit\" value=\" 上传 \" />\n" +
            "<small><font color=gray>项目压缩包：.bitapp或.bitapp.zip</font><small></form><br><br>";

    private static final String UPLOAD_AUDIO = "<form target='fra' action=\"upload\" method=\"post\" enctype=\"multipart/form-data\">\n" +
            "<input name=\"type\" value=\"bitaudio\" type=\"hidden\" />\n" +
            "<input name=\"dest\" value=\"%1$s\" type=\"hidden\" />\n" +
            "<input type=\"file\" name=\"upfile\" /> <input type=\"submit\" value=\" 上传 \" />\n" +
            "<small><font color=gray>声音：mp3(推荐), m4a, wav（5M以内)</font><small></form><br><br>";

    private static final String UPLOAD_PROJECT = "<form target='fra' action=\"upload\" method=\"post\" enctype=\"multipart/form-data\">\n" +
            "<input name=\"type\" value=\"bitmaker\" type=\"hidden\" />\n" +
            "<input name=\"dest\" value=\"%1$s\" type=\"hidden\" />\n" +
            "<input type=\"file\" name=\"upfile\" /> <input type=\"submit\" value=\" 上传 \" />\n" +
            "<small><font color=gray>项目文件：bitmaker</font><small></form><br><br>";

    private static final String FOLDER_HTML_SUFFIX =
            "</ul></body></html>";


    public BitProjectsHandler(HttpServerService httpServerService) {
        super(httpServerService);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException, HttpException {
        super.handle(request, response, context);
        Map<String, String> params = getParams();
        if(params == null) return;

        String relativePath = params.get("p");
        if (relativePath != null) relativePath = URLDecoder.decode(relativePath, "UTF-8");
        String dstPath = relativePath == null ? rootPath : rootPath + File.separator + relativePath;
        File file = new File(dstPath);
        if (!isInsideRoot(file)) {
            responseHtml(HttpStatus.SC_FORBIDDEN, "禁止访问", response);
            return;
        }
        String fileName = file.getName();

        if (file.isDirectory()) { // 如果请求的是目录
            String htmlText;
            File[] filesChild;
            String displayTitle = fileName;
            String uploadControl = "";

            if (fileName.equals("blkAudio")) {
                displayTitle = "声音文件 目录";
                uploadControl = String.format(UPLOAD_AUDIO, URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                filesChild = file.listFiles((f, filename) -> AppConfig.isAudioFile(filename));
            } else if (fileName.equals("blkImage")) {
                displayTitle = "图片文件 目录";
                uploadControl = String.format(UPLOAD_IMAGE, URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                filesChild = file.listFiles((f, filename) -> AppConfig.isViewableFile(filename) || AppConfig.isVideoFile(filename));
            } else if (fileName.endsWith(".bitapp")) {
                displayTitle = FileUtils.getBaseName(fileName) + " [项目]";
                uploadControl = String.format(UPLOAD_PROJECT, URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                filesChild = file.listFiles();
            } else if (dstPath.equals(AppConfig.bitmakeDir)) {
                uploadControl = String.format(UPLOAD_ZIP, URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                filesChild = file.listFiles();
            } else {
                filesChild = file.listFiles();
            }
            htmlText = String.format(FOLDER_HTML_PREFIX, escapeHtml(displayTitle), escapeHtml(displayTitle),
                    relativePath == null ? "用户项目文件夹 根目录" : "路径：" + escapeHtml(relativePath));

            htmlText += uploadControl;

            // response a html file list to client
            Collections.sort(Arrays.asList(filesChild), (a, b) -> {
                if(a.isDirectory() && b.isFile()) return -1;
                else if(a.isFile() && b.isDirectory()) return 1;
                else return a.getName().compareTo(b.getName());
            });
            for (File child : filesChild) {
                String name = escapeHtml(child.getAbsolutePath().substring(rootPath.length()+1));
                String dispName = escapeHtml(child.getName());
                String htmlItem;
                DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                String timeAndSize = simpleDateFormat.format(new Date(child.lastModified()));
                if(child.isDirectory()) {
                    if(dispName.endsWith(".bitapp")) {
                        htmlItem = String.format(PROJECT_FOLDER_ITEM, name, "[" + dispName.substring(0, dispName.length() - 7) + "] <small><font color=#FE70CF>项目</font></small>", timeAndSize);

                    } else {
                        String tipMark;
                        if(dispName.equals("blkAudio")) tipMark = "[声音文件目录] <small><font color=#ccc>普通</font></small>";
                        else if(dispName.equals("blkImage")) tipMark = "[图片视频目录] <small><font color=#ccc>普通</font></small>";
                        else tipMark = "[" + dispName + "] <small><font color=#ccc>普通</font></small>";
                        htmlItem = String.format(FOLDER_ITEM, name, tipMark, timeAndSize);
                    }

                } else {
                    String fileInfo = String.format(Locale.getDefault(), "%.1fKB, %s", (float)child.length()/1024, timeAndSize);
                    name += "&ac=" + getHttpServerService().getAccessCode();
                    if(ProjectBrowserActivity.isProjectFile(dispName)) {
                        htmlItem = String.format(FILE_ITEM, name,
                                "\uD83D\uDCDC " + dispName + " <small><a href='projects?p=" + name + "&downloadPrj=1&ac=" + getHttpServerService().getAccessCode()
                                + "'><font color=blue>打包下载项目</font></a></small>", fileInfo);

                    } else if(AppConfig.isViewableFile(dispName) && !dispName.endsWith(".html")) {
                        htmlItem = String.format(IMAGE_ITEM, name, name, dispName, fileInfo);
                    } else if(AppConfig.isVideoFile(dispName)) {
                        htmlItem = String.format(FILE_ITEM, name, "\uD83C\uDFA5 " + dispName, fileInfo);
                    } else if(AppConfig.isAudioFile(dispName)) {
                        htmlItem = String.format(FILE_ITEM, name, "\uD83C\uDFA7 " + dispName, fileInfo);
                    } else if(dispName.endsWith(".zip")) {
                        htmlItem = String.format(FILE_ITEM, name, "\uD83D\uDCE6 " + dispName, fileInfo);
                    } else {
                        htmlItem = String.format(FILE_ITEM, name, "\uD83D\uDCC3 " + dispName, fileInfo);
                    }
                }
                htmlText += htmlItem;
            }
            htmlText += FOLDER_HTML_SUFFIX;
            responseHtml(200, htmlText, response);

        } else { // 请求的是一个具体文件
            if (ProjectBrowserActivity.isProjectFile(fileName)
                    && params.get("downloadPrj") != null) {
                String prjName = ArticleDocument.readTitle(file);
                String zipTmpFile = AppConfig.getTmpDir() + "/" + prjName + ".bitapp";
                if (ProjectBrowserActivity.exportShareFile(null, file, zipTmpFile)) {
                    FileEntity reqEntity = new FileEntity(new File(zipTmpFile), "binary/octet-stream");
                    response.setStatusCode(HttpStatus.SC_OK);
                    response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(prjName + ".bitapp", "UTF-8"));
                    response.setEntity(reqEntity);
                } else responseHtml(HttpStatus.SC_INTERNAL_SERVER_ERROR, "打包失败", response);

            } else {
                FileEntity reqEntity = new FileEntity(file, "binary/octet-stream");
                response.setStatusCode(HttpStatus.SC_OK);
                response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
                response.setEntity(reqEntity);
            }
        }
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean isInsideRoot(File file) throws IOException {
        String base = new File(rootPath.isEmpty() ? File.separator : rootPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        if (target.equals(base)) return true;
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
