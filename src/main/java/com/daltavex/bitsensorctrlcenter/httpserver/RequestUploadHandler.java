/*
 * Accepts multipart POST uploads and writes each uploaded file into a folder chosen by the form's
 * type field. The reply is a small HTML page that shows an alert and navigates back. handle
 * buffers the body and runs the base-class check. processFileUpload then parses the parts,
 * validates each file's extension against its type and its destination against the bitmake root,
 * and returns the saved paths, which are escaped and placed in the alert text.
 */
package com.daltavex.bitsensorctrlcenter.httpserver;

import com.daltavex.bitcore.AppConfig;
import com.yanzhenjie.andserver.upload.HttpFileUpload;
import com.yanzhenjie.andserver.upload.HttpUploadContext;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.FileUtils;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;

public class RequestUploadHandler extends BitRequestHandler {

    public RequestUploadHandler(HttpServerService curService) {
        super(curService);
    }

    /**
     * Returns the absolute paths of the written files, one per line, or an empty string when no
     * file part had a name. A file that fails the type match or the destination check throws and
     * ends the loop, but files written earlier in the same request stay on disk.
     */
    private String processFileUpload(HttpRequest request) throws Exception {
        StringBuilder sb = new StringBuilder();

        // Parts up to 1048576 bytes are held in memory; larger ones spill to AppConfig's temp dir.
        DiskFileItemFactory factory = new DiskFileItemFactory(1048576, new File(AppConfig.getTmpDir()));
        HttpFileUpload upload = new HttpFileUpload(factory);
        List<FileItem> items = upload.parseRequest(new HttpUploadContext((HttpEntityEnclosingRequest) request));
        Map<String, String> params = new HashMap<>();
        List<FileItem> files = new ArrayList<>();
        for (FileItem fileItem : items) {
            // If a field name repeats, the last value wins.
            if (fileItem.isFormField()) params.put(fileItem.getFieldName(), fileItem.getString());
            else files.add(fileItem);
        }

        String type = params.get("type");
        if (type == null) throw new NotSupportedFileException("类型为空");
        //没有类型描述也抛个异常吧

        for (FileItem fileItem : files) {
            String fileOldName = fileItem.getName();
            if (fileOldName == null) continue;

            String fileName = FileUtils.getBaseName(fileOldName);
            String fileExtension= FileUtils.getFileExtension(fileOldName).toLowerCase();
            // Rebuilds the name with a lowercased extension so the suffix checks below ignore the
            // extension's case, e.g. Demo.BITFW becomes Demo.bitfw.
            fileName = fileName+"."+fileExtension;

            // Firmware always goes to AppConfig.firmwareDir. Every other type uses the URL-decoded
            // dest field; a missing dest makes URLDecoder.decode throw, and handle reports that as
            // an upload error.
            String dirPath = null;
            if (type.equals("firmware") && fileName.endsWith(".bitfw")) {
                dirPath = AppConfig.firmwareDir;
            }
            else if (type.equals("bitmaker") && fileName.endsWith(".bitmaker")) {
                dirPath = URLDecoder.decode(params.get("dest"), "UTF-8");
            }
            else if (type.equals("bitapp") && (fileName.endsWith(".bitapp") || fileName.endsWith(".zip"))) {
                dirPath = URLDecoder.decode(params.get("dest"), "UTF-8");
            }
            else if (type.equals("bitimg") && (AppConfig.isViewableFile(fileName) || AppConfig.isVideoFile(fileName))) {
                dirPath = URLDecoder.decode(params.get("dest"), "UTF-8");
            }
            else if (type.equals("bitaudio") && (AppConfig.isAudioFile(fileName) || AppConfig.isVideoFile(fileName))) {
                dirPath = URLDecoder.decode(params.get("dest"), "UTF-8");
            }
            else {
                //别的都不支持
                throw new NotSupportedFileException("Not supported file");
            }

            File destDir = new File(dirPath);
            // Every destination except firmware must resolve inside AppConfig.bitmakeDir.
            if (!type.equals("firmware") && !isInsideDir(new File(AppConfig.bitmakeDir), destDir)) {
                throw new NotSupportedFileException("Not supported file");
            }
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            File destFile = new File(destDir, fileName);
            // Existing files are not overwritten; FileUtils.createUniqueFile picks another file in
            // the same folder.
            if (destFile.exists()) {
                destFile = FileUtils.createUniqueFile(destDir, fileName, null, null);
            }
            fileItem.write(destFile);
            sb.append(destFile.getAbsolutePath());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The separator is
     * appended before the prefix test so that a sibling such as /x/bitmake2 does not count as
     * inside /x/bitmake. The base folder itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File dir) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String dirPath = dir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return dirPath.equals(basePath) || dirPath.startsWith(prefix);
    }

    /**
     * msg goes inside a single-quoted JavaScript string, so callers must first escape backslashes,
     * quotes, line breaks and <. The script reloads the parent window when there is one and
     * otherwise goes back one page.
     */
    private void responseAndGoBack(int code, String msg, HttpResponse response) {
        //返回上一页。
        String go = "else history.go(-1);";
        String refresh = "if (parent) parent.location.reload();";
        String html = "<html><head><meta charset=\"utf-8\" /></head><body><script type='text/javascript'>" +
                "alert('" + msg + "');" +
                (refresh+go)+
                "</script></body></html>";

        try {
            responseHtml(code, html, response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        // Any request that is not a multipart POST gets a 403 before the body is read.
        if (!HttpFileUpload.isMultipartContentWithPost(request)) {
            responseAndGoBack(403, "必须上传文件！", response);
        }
        else {
            // The access check reads the body, so it is buffered for the upload parser after it.
            HttpEntityEnclosingRequest post = (HttpEntityEnclosingRequest) request;
            post.setEntity(new BufferedHttpEntity(post.getEntity()));
            super.handle(request, response, context);
            // Stops here when the base check left no parameters; the response is whatever the base
            // class set.
            if (getParams() == null) return;
            try {
                //上传文件
                String uploadFileName = processFileUpload(request);
                // Backslashes are doubled first so the backslashes added by later replacements are
                // not doubled again. Example: /d/it's.png followed by a newline becomes
                // /d/it\'s.png\n as literal characters.
                uploadFileName = uploadFileName.replace("\\", "\\\\");
                uploadFileName = uploadFileName.replaceAll("\n", "\\\\n");
                uploadFileName = uploadFileName.replace("\r", "\\r");
                uploadFileName = uploadFileName.replaceAll("\'", "\\\\'");
                // Writing < as \x3c keeps a name containing </script> from closing the script
                // block. U+2028 and U+2029 are escaped because JavaScript can treat them as line
                // terminators.
                uploadFileName = uploadFileName.replace("<", "\\x3c");
                uploadFileName = uploadFileName.replace("\u2028", "\\u2028");
                uploadFileName = uploadFileName.replace("\u2029", "\\u2029");
                // An empty result means no part had a file name; the reply is still 200.
                if (uploadFileName.length() == 0) {
                    responseAndGoBack(200, "未上传文件！", response);
                    return;
                }
                String msg = "上传文件成功！\\n"+uploadFileName;
                responseAndGoBack(200, msg, response);
            } catch (NotSupportedFileException e) {
                String msg = "不支持上传该类型文件！";
                responseAndGoBack(500, msg, response);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "上传文件出错！";
                responseAndGoBack(500, msg, response);
            }
        }
    }

    /**
     * Separates validation failures from I/O and parse errors so handle can show a distinct
     * message.
     */
    private class NotSupportedFileException extends Exception {
        NotSupportedFileException(String msg) {
            super(msg);
        }
    }
}
