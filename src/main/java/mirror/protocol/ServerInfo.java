/*
 * Serializable value holding one mirror server's host, display name and whether it asks for a PIN
 * code. toString gives name@host plus the flag, for example box@hostA, RequirePinCode:true.
 */
package mirror.protocol;

import java.io.Serializable;

public class ServerInfo implements Serializable{

    public String host;
    public String name;
    public boolean requirePinCode;

    public ServerInfo(String host, String name, boolean requirePinCode) {
        this.host = host;
        this.name = name;
        this.requirePinCode = requirePinCode;
    }

    @Override
    public String toString() {
        return name + "@" + host + ", RequirePinCode:" + requirePinCode;
    }
}
