// Stand-in for the cloud app server: a JDK HttpServer answering GET app/config from
// config/appConfig.json and POST device/property by passing the write on to the edge as a cloud
// property/write MQTT message (broker from config/productInfo.json's edge expands).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;

public final class AppServerStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    private AppServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public static AppServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AppServerStandIn standIn = new AppServerStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** The base URL to give the app as its apiBaseUrl setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        ObjectNode answer = MAPPER.createObjectNode();
        int status = 200;
        String path = ex.getRequestURI().getPath();
        try {
            // Only these two method and path pairs are answered; any other request gets HTTP 404.
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/app/config")) {
                answer.put("code", 0).put("msg", "success");
                answer.set("data", MAPPER.readTree(new File("config/appConfig.json")));
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/device/property")) {
                JsonNode body = MAPPER.readTree(ex.getRequestBody());
                writeProperty(body.path("boxDeviceNo").asText(), body.path("deviceId").asText(),
                        body.path("propertyId").asText(), body.path("value").asText());
                answer.put("code", 0).put("msg", "success");
            } else {
                status = 404;
                answer.put("code", 404).put("msg", "not found");
            }
        } catch (Exception e) {
            // A failure still answers HTTP 200, with code 1 and the exception message in the body.
            answer.put("code", 1).put("msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Publishes {deviceId, messageId, properties: {propertyId: value}} on edge/<box>/property/write. */
    private void writeProperty(String box, String deviceId, String propertyId, String value) throws IOException {
        if (box.isEmpty() || deviceId.isEmpty() || propertyId.isEmpty()) {
            throw new IllegalArgumentException("boxDeviceNo, deviceId and propertyId are required");
        }
        ObjectNode msg = MAPPER.createObjectNode().put("deviceId", deviceId).put("messageId", UUID.randomUUID().toString());
        msg.putObject("properties").put(propertyId, value);
        JsonNode edge = MAPPER.readTree(new File("config/productInfo.json")).at("/edge/expands");
        Mqtt5BlockingClient client = MqttClient.builder().useMqttVersion5()
                .identifier("appserver-" + UUID.randomUUID())
                .serverHost(edge.path("mqttHost").asText("127.0.0.1"))
                .serverPort(edge.path("mqttPort").asInt(1883))
                .buildBlocking();
        client.connect();
        try {
            client.publishWith().topic("edge/" + box + "/property/write").qos(MqttQos.AT_LEAST_ONCE)
                    .payload(MAPPER.writeValueAsBytes(msg)).send();
        } finally {
            client.disconnect();
        }
    }
}
