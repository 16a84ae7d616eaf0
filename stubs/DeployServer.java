/*
 * Stand-in for the TorroTix Deploy server, which commands other machines and is not rebuilt
 * here. It only lets the client run: JDK-only, run as `java stubs/DeployServer.java PORT`,
 * listening on 127.0.0.1. A request with neither an Authorization nor an Authorization-Token
 * header gets 401; any other gets 200 with its method, URI and body echoed back. Each request
 * is printed to standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DeployServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DeployServer::handle);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("Authorization-Token");
        String auth = basic != null ? "Authorization: " + basic.split(" ")[0]
                : token != null ? "Authorization-Token" : "none";
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println(request + " (" + auth + ", " + body.length + " bytes)");
        System.out.println(new String(body, StandardCharsets.UTF_8));
        byte[] head = (request + "\n").getBytes(StandardCharsets.UTF_8);
        int status = basic == null && token == null ? 401 : 200;
        exchange.sendResponseHeaders(status, head.length + body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(head);
            out.write(body);
        }
    }
}
