/*
 * Stand-in server for the services the app calls, which cannot be reached from here: the remote
 * configuration endpoint, the EasyUpgrade service and the DPC service. State lives in memory,
 * seeded from a JSON file (sample: stubs/sample-data.json):
 *   config          the app configuration that GET /remoteconfig answers
 *   customers       each with its devices; a device is known by its access token
 *   deviceSettings  per deviceAccountId, the settings that device backed up
 * Start by hand: java -cp <class path> standin.StandInServer stubs/sample-data.json [port]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final JsonObject mState;
    private final Map<String, Queue<Integer>> mFaults = new HashMap<>();
    private HttpServer mServer;

    public StandInServer(JsonObject state) {
        mState = state;
    }

    public static StandInServer fromFile(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new StandInServer(new JsonParser().parse(reader).getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = fromFile(args[0]);
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    /**
     * Listens on the loopback address; port 0 picks a free one.
     *
     * @return the port
     */
    public synchronized int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        mServer.stop(0);
    }

    /**
     * The next requests to this path are answered with these status codes, in order.
     */
    public synchronized void failNext(String path, int... codes) {
        Queue<Integer> queue = mFaults.computeIfAbsent(path, p -> new ArrayDeque<>());
        for (int code : codes) {
            queue.add(code);
        }
    }

    /**
     * @return the settings that this device has backed up, or null
     */
    public synchronized JsonObject deviceSettings(String deviceAccountId) {
        return settingsOf(deviceAccountId, false);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        JsonElement answer = null;
        try {
            synchronized (this) {
                Queue<Integer> faults = mFaults.get(path);
                if (faults != null && !faults.isEmpty()) {
                    status = faults.poll();
                } else if ("/remoteconfig".equals(path)) {
                    status = 200;
                    answer = mState.get("config");
                } else {
                    JsonObject caller = deviceOf(exchange.getRequestHeaders().getFirst("x-amz-access-token"));
                    if (caller == null) {
                        status = 401;
                    } else {
                        String method = exchange.getRequestMethod();
                        JsonObject body = "GET".equals(method) ? null : readBody(exchange);
                        status = 200;
                        if ("/easyupgrade/getCustomerDevices".equals(path) && "GET".equals(method)) {
                            answer = customerDevices(caller);
                        } else if ("/device/settings/getDeviceSettings".equals(path) && "POST".equals(method)) {
                            answer = getDeviceSettings(caller, body);
                            status = answer == null ? 403 : 200;
                        } else if ("/device/settings/putDeviceSettings".equals(path) && "PUT".equals(method)) {
                            putDeviceSettings(caller, body);
                        } else {
                            status = 404;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /** The device that holds this access token. */
    private JsonObject deviceOf(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        for (JsonElement customer : mState.getAsJsonArray("customers")) {
            for (JsonElement device : customer.getAsJsonObject().getAsJsonArray("devices")) {
                JsonObject info = device.getAsJsonObject();
                if (accessToken.equals(info.get("accessToken").getAsString())) {
                    return info;
                }
            }
        }
        return null;
    }

    private JsonArray devicesOfCustomer(JsonObject caller) {
        for (JsonElement customer : mState.getAsJsonArray("customers")) {
            if (customer.getAsJsonObject().getAsJsonArray("devices").contains(caller)) {
                return customer.getAsJsonObject().getAsJsonArray("devices");
            }
        }
        return new JsonArray();
    }

    /** The caller's account's devices that have a backup. */
    private JsonObject customerDevices(JsonObject caller) {
        JsonArray infos = new JsonArray();
        for (JsonElement device : devicesOfCustomer(caller)) {
            JsonObject info = device.getAsJsonObject();
            JsonObject settings = settingsOf(info.get("deviceAccountId").getAsString(), false);
            if (settings != null && settings.size() > 0) {
                JsonObject answer = new JsonObject();
                for (String field : new String[] {"friendlyName", "streetName", "deviceAccountId", "dsn", "iconFamily"}) {
                    answer.add(field, info.get(field));
                }
                infos.add(answer);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("customerDeviceInfos", infos);
        return answer;
    }

    /** The settings of a device of the caller's account, or null for another account's device. */
    private JsonObject getDeviceSettings(JsonObject caller, JsonObject request) {
        String deviceAccountId = request.get("deviceAccountId").getAsString();
        for (JsonElement device : devicesOfCustomer(caller)) {
            if (deviceAccountId.equals(device.getAsJsonObject().get("deviceAccountId").getAsString())) {
                JsonObject settings = settingsOf(deviceAccountId, false);
                JsonObject answer = new JsonObject();
                answer.add("deviceSettings", settings == null ? new JsonObject() : settings);
                return answer;
            }
        }
        return null;
    }

    /** Stores the sent values for the caller, replacing a value of the same dimension. */
    private void putDeviceSettings(JsonObject caller, JsonObject request) {
        JsonObject stored = settingsOf(caller.get("deviceAccountId").getAsString(), true);
        for (Map.Entry<String, JsonElement> setting : request.getAsJsonObject("deviceSettings").entrySet()) {
            JsonObject storedSetting = stored.getAsJsonObject(setting.getKey());
            if (storedSetting == null) {
                storedSetting = new JsonObject();
                storedSetting.add("values", new JsonArray());
                stored.add(setting.getKey(), storedSetting);
            }
            JsonArray values = storedSetting.getAsJsonArray("values");
            for (JsonElement sent : setting.getValue().getAsJsonObject().getAsJsonArray("values")) {
                for (int i = values.size() - 1; i >= 0; i--) {
                    if (sameDimension(values.get(i).getAsJsonObject(), sent.getAsJsonObject())) {
                        values.remove(i);
                    }
                }
                values.add(sent);
            }
        }
    }

    private static boolean sameDimension(JsonObject a, JsonObject b) {
        return a.get("dimensionType").equals(b.get("dimensionType"))
                && a.get("dimensionKey").equals(b.get("dimensionKey"));
    }

    private JsonObject settingsOf(String deviceAccountId, boolean create) {
        JsonObject all = mState.getAsJsonObject("deviceSettings");
        if (all == null) {
            all = new JsonObject();
            mState.add("deviceSettings", all);
        }
        JsonObject settings = all.getAsJsonObject(deviceAccountId);
        if (settings == null && create) {
            settings = new JsonObject();
            all.add(deviceAccountId, settings);
        }
        return settings;
    }
}
