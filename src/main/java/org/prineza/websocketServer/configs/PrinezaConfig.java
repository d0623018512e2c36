package org.prineza.websocketServer.configs;

import java.util.List;

import org.prineza.classes.User;

/**
 * The server's JSON config file, read with Gson.
 */
public class PrinezaConfig {
    /**
     * port serves the clients, and apiPort serves the gRPC API.
     */
    public int port;
    public int apiPort;
    public boolean limitTraffic;
    public User[] users;
    public List<WebsocketConfig> websocketConfig;
    public List<WsTunnelConfig> wstunnelConfigs;
    public LogConfig logConfig;
}
