package com.dortarix.vinnylive;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's attendance socket, which can't be reached here: a socket.io server
 * on 127.0.0.1 that keeps the token of each attendee connected, and drops it when the attendee
 * leaves.
 */
public class AttendServer {

    private final Map<UUID, String> tokens = new ConcurrentHashMap<>();
    private final SocketIOServer server;
    private final int port;

    public AttendServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(client ->
                tokens.put(client.getSessionId(), client.getHandshakeData().getSingleUrlParam("token")));
        server.addDisconnectListener(client -> tokens.remove(client.getSessionId()));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public Collection<String> tokens() {
        return tokens.values();
    }

    public void stop() {
        server.stop();
    }
}
