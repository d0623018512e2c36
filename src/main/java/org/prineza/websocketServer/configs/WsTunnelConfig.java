package org.prineza.websocketServer.configs;

/**
 * A wstunnel target, picked when the first bytes start with protocolName.
 */
public class WsTunnelConfig {
    public String protocolName;
    public String addressIp;
    /**
     * TestServer points this at an echo server.
     */
    public int port;
}
