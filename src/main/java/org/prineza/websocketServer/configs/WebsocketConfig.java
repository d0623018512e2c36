package org.prineza.websocketServer.configs;

/**
 * A websocket path and the destination its clients are relayed to; destProtocol "TCP" relays the
 * frame payloads, any other value forwards the whole connection.
 */
public class WebsocketConfig {
    public String path;
    public String destProtocol;
    public String destAddress;
    /**
     * TestServer points this at echo servers.
     */
    public int destPort;
    public boolean useSSL;
}
