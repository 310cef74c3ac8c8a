// Stand-in for modbus4j (not served by a registry): address of a Modbus TCP slave.
package com.serotonin.modbus4j.ip;

public class IpParameters {
    private String host;
    private int port = 502;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
