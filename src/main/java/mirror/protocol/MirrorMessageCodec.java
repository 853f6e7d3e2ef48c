/*
 * Builds and reads the JSON text messages of the mirror protocol, using the keys and cmd values in
 * MirrorProtocol. Each builder puts the cmd field and its arguments into a JSONObject and returns
 * its string; for example, buildQueryMessage gives {"cmd":"query-mirrorsrv-cmd"}. Each parser
 * builds a JSONObject from the received text and reads one field. Any JSONException is printed and
 * becomes null, or false for parseBoolean, so callers must check the result.
 */
package mirror.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MirrorMessageCodec {
    public String tag = "TvMirrorMsg";

    public MirrorMessageCodec(){}

    public String buildQueryMessage(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MirrorProtocol.KEY_CMD, MirrorProtocol.CMD_QUERY_MIRRORSRV);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * pinCode goes under "pincode" and data under "cli-id", so data is the client id here. Stop
     * and heartbeat put their data under the session-id key instead.
     */
    public String buildStartMessage(String pinCode, String data){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MirrorProtocol.KEY_CMD, MirrorProtocol.CMD_START_MIRROR);
            jsonObject.put(MirrorProtocol.KEY_PINCODE, pinCode);
            jsonObject.put(MirrorProtocol.KEY_CLI_ID, data);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String buildStopMessage(String data){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MirrorProtocol.KEY_CMD, MirrorProtocol.CMD_STOP_MIRROR);
            jsonObject.put(MirrorProtocol.KEY_SESSION_ID, data);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String buildHeartBeatMessage(String data){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MirrorProtocol.KEY_CMD, MirrorProtocol.CMD_HEART_BEAT);
            jsonObject.put(MirrorProtocol.KEY_SESSION_ID, data);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Text that is not JSON, or JSON without a cmd key, gives null.
     */
    public String parseCmd(String s){
        try {
            JSONObject jsonObject = new JSONObject(s);
            return jsonObject.getString(MirrorProtocol.KEY_CMD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String parseJsonString(String s, String field){
        try {
            JSONObject jsonObject = new JSONObject(s);
            return jsonObject.getString(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * false stands both for a field that is false and for text that is not JSON or lacks the
     * field; callers cannot tell these apart.
     */
    public boolean parseBoolean(String s, String field){
        try {
            JSONObject jsonObject = new JSONObject(s);
            return jsonObject.getBoolean(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
