/*
 * Turns integer codes into Chinese text for display. describeError covers recognition codes 1 to 9
 * and describeNetworkError covers network codes 1 to 4. Both return a fallback message carrying
 * the raw code for any other value.
 */
package speech2;

public class AsrErrorMessages {
    public static String describeError(int errorCode) {
        String messsage;
        switch (errorCode) {
            case 1:
                messsage = "连接超时";
                break;
            case 2:
                messsage = "网络问题";
                break;
            case 3:
                messsage = "音频问题";
                break;
            case 4:
                messsage = "服务端错误";
                break;
            case 5:
                messsage = "其它客户端错误";
                break;
            case 6:
                messsage = "没有语音输入";
                break;
            case 7:
                messsage = "没有匹配的识别结果";
                break;
            case 8:
                messsage = "引擎忙";
                break;
            case 9:
                messsage = "权限不足";
                break;
            // The default keeps the code in the text, e.g. 12 yields the unknown-error wording
            // followed by 12, so unmapped codes still show which value arrived.
            default:
                messsage = "未知错误:" + errorCode;
                break;
        }
        return messsage;
    }

    public static String describeNetworkError(int error) {

        String e;
        switch (error) {
            case 1:
                e = "参数错误";
                break;
            case 2:
                e = "网络请求发生错误";
                break;
            case 3:
                e = "服务器数据解析错误";
                break;
            case 4:
                e = "网络不可用";
                break;
            default:
                e = "未知错误:" + error;
                break;
        }
        return e;
    }
}
