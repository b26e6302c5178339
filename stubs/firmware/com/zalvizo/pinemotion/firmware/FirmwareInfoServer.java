/*
 * STAND-IN for the maker's firmware-info server, which no machine here reaches: a small HTTP server
 * on this machine, on the JDK's com.sun.net.httpserver, written from the app's side of the exchange
 * (DeviceScanActivity fetches the setting "firmware_info_url"). Every request is answered with its
 * data file, read anew each time: key=value lines with the newest firmware of each controller
 * generation and their change logs (newest_firmware, newest_firmware_pine_2, chang_log,
 * chang_log_pine_2, chang_log_pine_2_ge). Tests and the start command (StartApp) start it.
 */
package com.zalvizo.pinemotion.firmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareInfoServer {

    /** Starts the server on 127.0.0.1 at a free port; it answers from data until it is stopped. */
    public static HttpServer start(final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.readAllBytes(data.toPath());
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
