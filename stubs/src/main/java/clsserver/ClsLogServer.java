package clsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencentcloudapi.cls.producer.common.Logs;

import net.jpountz.lz4.LZ4Factory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CLS log service, on a free loopback port. It answers POST
 * /structuredlog?topic_id=TOPIC as the CLS Java SDK sends it (an LZ4 block of a protobuf
 * LogGroupList), keeps and prints each log as "TOPIC: key=value, ..." and answers 200 with an
 * X-Cls-Requestid header. It checks no signature.
 */
public final class ClsLogServer {

    /** Every log received, in order, as "TOPIC: key=value, key=value". */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ClsLogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/structuredlog", this::receive);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String endpoint() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String topic = query == null ? "" : query.replaceFirst(".*topic_id=([^&]*).*", "$1");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] raw = LZ4Factory.safeInstance().safeDecompressor().decompress(body, body.length * 255);
        for (Logs.LogGroup group : Logs.LogGroupList.parseFrom(raw).getLogGroupListList()) {
            for (Logs.Log log : group.getLogsList()) {
                StringBuilder line = new StringBuilder(topic).append(':');
                String separator = " ";
                for (Logs.Log.Content content : log.getContentsList()) {
                    line.append(separator).append(content.getKey()).append('=').append(content.getValue());
                    separator = ", ";
                }
                System.out.println("CLS log server received " + line);
                logs.add(line.toString());
            }
        }
        exchange.getResponseHeaders().add("X-Cls-Requestid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
