/*
 * Holds the string constants shared by both ends of the mirror protocol: JSON key names and values
 * of the cmd field. These literals are what is sent, so each must match the peer exactly,
 * including the underscores in heart_beat and require_pincode and the spelling ssession-id.
 */
package mirror.protocol;

public class MirrorProtocol {

    // 命令字段
    public static final String KEY_CMD = "cmd";
    // 查询服务端信息请求
    public static final String CMD_QUERY_MIRRORSRV = "query-mirrorsrv-cmd";
    /**
     * Each ack value pairs with the cmd value just above it.
     */
    public static final String ACK_QUERY_MIRRORSRV = "query-mirrorsrv-ack";
    // 服务端返回的服务器名字
    public static final String KEY_SRV_NAME = "srv-name";
    // 客户端开始屏幕镜像
    public static final String CMD_START_MIRROR = "start-mirror-cmd";
    public static final String ACK_START_MIRROR = "start-mirror-ack";
    // 客户端停止屏幕镜像
    public static final String CMD_STOP_MIRROR = "stop-mirror-cmd";
    // 服务端和客户端判断link是否正常
    public static final String CMD_HEART_BEAT = "heart_beat";

    // 返回码
    public static final String KEY_RESULT_CODE = "result-code";
    public static final String KEY_REQUIRE_PINCODE = "require_pincode";
    // 输入的PIN码
    public static final String KEY_PINCODE = "pincode";

    public static final String KEY_CLI_ID = "cli-id";
    public static final String KEY_PORT = "port";
    // 屏幕宽
    public static final String KEY_WIDTH = "width";
    // 屏幕高
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_SESSION_ID = "ssession-id";
}
