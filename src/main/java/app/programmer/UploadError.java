package app.programmer;

/**
 * Why a firmware upload failed.
 */
public enum UploadError {
    FILE("无法读取固件文件"),
    SYNC("无法与主控同步"),
    INIT("无法进入编程模式"),
    SIGNATURE("芯片型号不符"),
    WRITE("写入固件出错");

    private final String message;

    UploadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
