package model;

import java.io.Serializable;
import java.util.Objects;

/** A receiver: its address and the name it answers the discovery query with. */
public class DeviceInfo implements Serializable {
    public String ip;
    public String name;

    public DeviceInfo(String ip, String name) {
        this.ip = ip;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && Objects.equals(ip, ((DeviceInfo) o).ip) && Objects.equals(name, ((DeviceInfo) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, name);
    }
}
