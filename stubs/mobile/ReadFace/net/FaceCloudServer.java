package mobile.ReadFace.net;

// Stand-in for the cloud face service that APIService calls: a local JDK HTTP server on a free loopback port
// that keeps faces, people, groups, visit records, devices and logs in memory. The authorisation query is refused.

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import mobile.ReadFace.ShadowFaceAnalyze;

public class FaceCloudServer {
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final float SAME_PERSON = 75;

    private final HttpServer server;
    /** face_id -> feature of the largest face in the uploaded image. */
    private final Map<String, float[]> faces = new HashMap<>();
    /** person_id -> face_ids, group_id -> person_ids. */
    private final Map<String, Set<String>> people = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    /** latest_id -> face_ids of a visit record. */
    private final Map<String, List<String>> latests = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private int nextId;

    public FaceCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL for NetFaceTrack.setRetrofit. */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = answer(exchange.getRequestURI().getPath().replaceFirst("^/api/", ""), parts(exchange));
        } catch (NoSuchElementException e) {
            status = 404;
            answer = json("error", e.getMessage());
        } catch (SecurityException e) {
            status = 403;
            answer = json("error", e.getMessage());
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Multipart form parts by name, in order. */
    private static Map<String, List<byte[]>> parts(HttpExchange exchange) throws IOException {
        Map<String, List<byte[]>> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type == null || !type.contains("boundary=")) return parts;
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) continue;
            byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(content);
        }
        return parts;
    }

    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String text(Map<String, List<byte[]>> parts, String name) {
        List<byte[]> values = parts.get(name);
        return values == null ? null : new String(values.get(0), StandardCharsets.UTF_8);
    }

    private static <T> T known(Map<String, T> map, String id) {
        T value = map.get(id);
        if (value == null) throw new NoSuchElementException("unknown id " + id);
        return value;
    }

    /** Finds the faces of an uploaded image and keeps the largest one under a new face_id (null when none). */
    private String upload(byte[] image, List<int[]> rects) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        if (decoded == null) return null;
        int w = decoded.getWidth(), h = decoded.getHeight();
        ShadowFaceAnalyze.Frame frame = ShadowFaceAnalyze.frame(decoded.getRGB(0, 0, w, h, null, 0, w), w, h);
        rects.addAll(frame.faces);
        if (frame.faces.isEmpty()) return null;
        String id = "f" + ++nextId;
        faces.put(id, ShadowFaceAnalyze.feature(frame, frame.faces.get(0)));
        return id;
    }

    /** Best similarity of a face to any face of a person; an unknown id of either side is not found. */
    private float compare(String faceId, Set<String> personFaces) {
        float[] face = known(faces, faceId);
        float best = 0;
        for (String other : personFaces) best = Math.max(best, ShadowFaceAnalyze.similarity(face, known(faces, other), Integer.MAX_VALUE));
        return best;
    }

    private Object answer(String path, Map<String, List<byte[]>> parts) throws IOException {
        String faceId = text(parts, "face_id"), personId = text(parts, "person_id"), groupId = text(parts, "group_id");
        switch (path) {
            case "get_authorized":
                throw new SecurityException("not authorized");
            case "devices":
                Map<String, String> device = new LinkedHashMap<>();
                for (String key : new String[]{"device_ip", "device_mac", "device_tag", "apk_version"}) device.put(key, text(parts, key));
                devices.put(text(parts, "device_uuid"), device);
                return json("device_uuid", text(parts, "device_uuid"), "devices", devices.size());
            case "upload_error_log":
                records.add(text(parts, "device_uuid"));
                return json("log_id", records.size(), "size", parts.getOrDefault("log", List.of(new byte[0])).get(0).length);
            case "latests":
            case "latests/hand_create":
                List<String> ids = new ArrayList<>();
                for (String name : new String[]{"pic", "pics[]"}) {
                    for (byte[] image : parts.getOrDefault(name, List.of())) {
                        String id = upload(image, new ArrayList<>());
                        if (id != null) ids.add(id);
                    }
                }
                String latestId = "l" + ++nextId;
                latests.put(latestId, ids);
                return json("latest_id", latestId, "face_ids", ids);
            case "losers":
                known(latests, text(parts, "latest_id"));
                records.add(text(parts, "phone"));
                return json("latest_id", text(parts, "latest_id"), "phone", text(parts, "phone"));
            case "faces/detection":
                List<int[]> rects = new ArrayList<>();
                String id = upload(parts.getOrDefault("file", List.of(new byte[0])).get(0), rects);
                return json("face_id", id, "face_rects", rects);
            case "faces/verification":
                float confidence = compare(faceId, personId == null ? Set.of(text(parts, "face_id2")) : known(people, personId));
                return json("confidence", confidence, "is_same_person", confidence >= SAME_PERSON);
            case "faces/identification":
                String best = null;
                float bestConfidence = 0;
                for (String person : known(groups, groupId)) {
                    float c = compare(faceId, people.get(person));
                    if (c > bestConfidence) {
                        best = person;
                        bestConfidence = c;
                    }
                }
                return json("person_id", bestConfidence >= SAME_PERSON ? best : null, "confidence", bestConfidence);
            default:
                if (path.startsWith("people/")) return edit(people, faces, "person_id", path.substring(7), personId, faceId, text(parts, "name"));
                if (path.startsWith("groups/")) return edit(groups, people, "group_id", path.substring(7), groupId, personId, text(parts, "name"));
                throw new NoSuchElementException("no path " + path);
        }
    }

    /** create / delete / add_* / empty / remove_* on a person's faces or a group's people. */
    private Object edit(Map<String, Set<String>> sets, Map<String, ?> members, String key, String action, String id, String member, String name) {
        if (action.equals("create")) {
            known(members, member);
            id = key.charAt(0) + String.valueOf(++nextId);
            sets.put(id, new LinkedHashSet<>(List.of(member)));
            names.put(id, name);
        } else if (action.equals("delete")) {
            known(sets, id);
            sets.remove(id);
            for (Set<String> group : groups.values()) group.remove(id);
            return json(key, id, "deleted", true);
        } else if (action.equals("empty")) {
            known(sets, id).clear();
        } else if (action.startsWith("add_")) {
            known(members, member);
            known(sets, id).add(member);
        } else if (action.startsWith("remove_")) {
            if (!known(sets, id).remove(member)) throw new NoSuchElementException("unknown id " + member);
        } else {
            throw new NoSuchElementException("no path " + action);
        }
        return json(key, id, "name", names.get(id), "members", sets.get(id));
    }
}
