// Stand-in for the app's servers, which can't be had here: the stored-procedure service, the file
// side (uploads and the pictures, audio and pages its data hands out) and the session collector.
// It answers every procedure from its own data file (stubs/backend/data.json) and from what earlier
// calls stored. Start it with: java -cp <app classes and jackson> backend.StandInServer [httpPort [collectorPort]]
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    /** One message received by the session collector. */
    public static class Frame {
        public final int type, length, counter, userNumber, sessionNumber;
        public final byte[] bytes;

        Frame(byte[] bytes) {
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            this.bytes = bytes;
            type = bytes[3] & 0xFF;
            length = b.getInt(4);
            counter = b.getInt(8);
            userNumber = b.getInt(12);
            sessionNumber = b.getInt(16);
        }
    }

    public static final File HOME = new File("stubs/backend");
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final ServerSocket collector;
    private final String base;
    private final Map<String, Object> data;
    /** Rows stored by the insert procedures, by procedure name. */
    public final Map<String, List<Map<String, String>>> stored = Collections.synchronizedMap(new HashMap<String, List<Map<String, String>>>());
    /** Every procedure call received, in order, with its fields. */
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
    public final File uploads;
    private int nextSession = 1000;

    public StandInServer(int httpPort, int collectorPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        collector = new ServerSocket(collectorPort, 50, loopback);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String json = new String(Files.readAllBytes(new File(HOME, "data.json").toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base).replace("{collector_port}", String.valueOf(collector.getLocalPort()));
        @SuppressWarnings("unchecked")
        Map<String, Object> parsed = mapper.readValue(json, Map.class);
        data = parsed;
        uploads = Files.createTempDirectory("standin-uploads").toFile();
        http.createContext("/", this::handle);
        http.start();
        Thread accept = new Thread(this::acceptSessions, "collector");
        accept.setDaemon(true);
        accept.start();
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int collectorPort() { return collector.getLocalPort(); }
    public String baseUrl() { return base; }

    /** The data file's section, for a test to change before the app asks for it. */
    @SuppressWarnings("unchecked")
    public <T> T section(String name) { return (T) data.get(name); }

    public List<Map<String, String>> stored(String procedure) {
        List<Map<String, String>> rows = stored.get(procedure);
        return rows == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(rows);
    }

    public void stop() {
        http.stop(0);
        try {
            collector.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                File file = new File(new File(HOME, "files"), new File(path).getName());
                reply(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                reply(ex, saveUpload(body, contentType) ? 200 : 400, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            calls.add(form);
            Object answer = answer(form.get("storeprocedure"), form);
            reply(ex, answer == null ? 404 : 200, mapper.writeValueAsBytes(answer == null ? Collections.emptyMap() : answer));
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer of one stored procedure: {"Table": rows}, or null for an unknown procedure. */
    @SuppressWarnings("unchecked")
    synchronized Object answer(String procedure, Map<String, String> p) {
        if (procedure == null) return null;
        String user = p.get("param1");
        switch (procedure) {
            case "mobile_request_service":
                return table(data.get("phone_status"));
            case "login_user_android": {
                Map<String, Object> found = findUser(p.get("param1"));
                if (found == null || !found.get("password").equals(p.get("param2"))) {
                    return table(Collections.singletonMap("user_number", 0));
                }
                Map<String, Object> row = new LinkedHashMap<>(found);
                row.remove("password");
                return table(row);
            }
            case "register_user_android": {
                List<Map<String, Object>> users = (List<Map<String, Object>>) data.get("users");
                if (findUser(p.get("param1")) != null) return table(Collections.singletonMap("user_number", 0));
                int number = 1;
                for (Map<String, Object> u : users) number = Math.max(number, ((Number) u.get("user_number")).intValue() + 1);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_number", number);
                row.put("email", p.get("param1"));
                row.put("password", p.get("param2"));
                row.put("ble_name", "PriroNo-" + number);
                users.add(row);
                return table(Collections.singletonMap("user_number", row.get("user_number")));
            }
            case "get_user_parameters":
                return table(withNewSession("user_parameters", user));
            case "get_user_BF_parameters":
                return table(perUser("bf_parameters", user));
            case "get_kinesiology_parameters":
                return table(withNewSession("kinesiology_parameters", user));
            case "get_last_page":
                return table(perUser("last_page", user));
            case "Get_General_Details":
                return table(perUser("general_details", user));
            case "get_android_command": {
                // a command is served once
                List<Object> commands = perUserList("server_commands", user);
                return table(commands.isEmpty() ? null : commands.remove(0));
            }
            case "Get_Training_Command": {
                for (Object o : perUserList("training_commands", user)) {
                    Map<String, Object> cmd = (Map<String, Object>) o;
                    if (!Boolean.TRUE.equals(cmd.get("done"))) return table(cmd);
                }
                return table(null);
            }
            case "Training_Command_Done": {
                for (List<Map<String, Object>> cmds : ((Map<String, List<Map<String, Object>>>) data.get("training_commands")).values()) {
                    for (Map<String, Object> cmd : cmds) {
                        if (String.valueOf(cmd.get("serial_number")).equals(user)) cmd.put("done", true);
                    }
                }
                return table(Collections.singletonMap("result", 1));
            }
            case "GetAudioVideoAndPicturePlayList": {
                Map<String, Object> list = (Map<String, Object>) ((Map<String, Object>) data.get("playlists")).get(p.get("param3"));
                if (list == null) return table(null);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("Table", list.get("audio"));
                answer.put("Table1", list.get("video"));
                answer.put("Table2", list.get("picture"));
                return answer;
            }
            default:
                if (procedure.toLowerCase().startsWith("insert")) {
                    synchronized (stored) {
                        stored.computeIfAbsent(procedure, k -> new ArrayList<>()).add(p);
                    }
                    return table(Collections.singletonMap("result", 1));
                }
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findUser(String email) {
        for (Map<String, Object> u : (List<Map<String, Object>>) data.get("users")) {
            if (u.get("email").equals(email)) return u;
        }
        return null;
    }

    /** The section's entry for the user, else its "default" entry. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> perUser(String section, String user) {
        Map<String, Object> s = (Map<String, Object>) data.get(section);
        Object row = s.containsKey(user) ? s.get(user) : s.get("default");
        return row == null ? null : (Map<String, Object>) row;
    }

    /** The user's entry of the section with a session number that no earlier call was given. */
    private Map<String, Object> withNewSession(String section, String user) {
        Map<String, Object> row = new LinkedHashMap<>(perUser(section, user));
        row.put("session_number", nextSession++);
        return row;
    }

    /** The user's own list in the section, first copied from its "default" list. */
    @SuppressWarnings("unchecked")
    private List<Object> perUserList(String section, String user) {
        Map<String, Object> s = (Map<String, Object>) data.get(section);
        if (!s.containsKey(user)) {
            s.put(user, new ArrayList<>(s.containsKey("default") ? (List<Object>) s.get("default") : new ArrayList<>()));
        }
        return (List<Object>) s.get(user);
    }

    private static Map<String, Object> table(Object row) {
        List<Object> rows = new ArrayList<>();
        if (row != null) rows.add(row);
        return Collections.singletonMap("Table", rows);
    }

    /** Form fields; the app does not always encode its values, so a value that does not decode stays raw. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Stores the "userfile" part of a multipart body under its file name. */
    private boolean saveUpload(byte[] body, String contentType) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("name=\"userfile\"")) continue;
            String headers = part.substring(0, headerEnd);
            int fn = headers.indexOf("filename=\"");
            String name = fn < 0 ? "upload" : new File(headers.substring(fn + 10, headers.indexOf('"', fn + 10))).getName();
            String content = part.substring(headerEnd + 4, part.length() - 2);
            Files.write(new File(uploads, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            return true;
        }
        return false;
    }

    private void acceptSessions() {
        while (!collector.isClosed()) {
            try {
                final Socket socket = collector.accept();
                Thread reader = new Thread(() -> readFrames(socket), "collector-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Records each ProtocolMessage frame: a 20-byte header whose length field counts the whole frame. */
    private void readFrames(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] header = new byte[20];
                in.readFully(header);
                if (header[0] != 'H' || header[1] != 'R' || header[2] != 'V') return;
                int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                byte[] frame = new byte[Math.max(length, 20)];
                System.arraycopy(header, 0, frame, 0, 20);
                in.readFully(frame, 20, frame.length - 20);
                frames.add(new Frame(frame));
            }
        } catch (IOException e) {
            // the session ended
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Stand-in listening at " + server.baseUrl() + ", collector on port " + server.collectorPort());
    }
}
