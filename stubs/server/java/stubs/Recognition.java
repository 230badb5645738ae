// Stand-in for the app's image recognition server (OnPrintClient): recognises the packagings of
// data/packagings.json in posted pictures by a perceptual hash of their reference images, and keeps the
// scan sessions and their clicks.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Recognition implements HttpHandler {

    /** Most bits (of 64) two hashes of one packaging may differ by. */
    static final int MAX_DISTANCE = 12;

    private static final Pattern ENRICHMENT = Pattern.compile("/recognition/enrichments/([^/]+)");
    private static final Pattern CLICKS = Pattern.compile("/recognition/sessions/([^/]+)/clicks");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** Packagings by id, in data order, with the hash of their reference image. */
    final Map<String, JsonObject> packagings = new LinkedHashMap<>();
    private final Map<String, Long> hashes = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    static class Session {
        final String packagingId;
        final String language;
        final List<String> clicks = new ArrayList<>();

        Session(String packagingId, String language) {
            this.packagingId = packagingId;
            this.language = language;
        }
    }

    Recognition(Path packagingsFile) throws IOException {
        for (JsonElement element : StandInServer.readJson(packagingsFile).getAsJsonArray()) {
            JsonObject packaging = element.getAsJsonObject();
            String id = packaging.get("id").getAsString();
            BufferedImage reference = ImageIO.read(StandInServer.FILES.resolve(packaging.get("image").getAsString()).toFile());
            packagings.put(id, packaging);
            hashes.put(id, averageHash(reference));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Matcher m;
        if ("POST".equals(method) && path.equals("/recognition/scan")) {
            scan(ex);
        } else if ("GET".equals(method) && (m = ENRICHMENT.matcher(path)).matches()) {
            JsonObject packaging = packagings.get(m.group(1));
            if (packaging == null) {
                StandInServer.sendJson(ex, 404, error("unknown packaging " + m.group(1)));
            } else {
                StandInServer.sendJson(ex, 200, result(packaging, StandInServer.query(ex).get("language")));
            }
        } else if ("POST".equals(method) && (m = CLICKS.matcher(path)).matches()) {
            Session session = sessions.get(m.group(1));
            String actionId = StandInServer.query(ex).get("actionId");
            if (session == null) {
                StandInServer.sendJson(ex, 404, error("unknown session " + m.group(1)));
            } else if (actionId == null || actionId.isEmpty()) {
                StandInServer.sendJson(ex, 400, error("actionId is missing"));
            } else {
                synchronized (session.clicks) {
                    session.clicks.add(actionId);
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("sessionId", m.group(1));
                reply.addProperty("actionId", actionId);
                reply.addProperty("clicks", session.clicks.size());
                StandInServer.sendJson(ex, 200, reply);
            }
        } else {
            StandInServer.sendJson(ex, 404, error("no route " + method + " " + path));
        }
    }

    /** POST /recognition/scan, multipart parts "query" ({"Language": ..}) and "file" (a JPEG). */
    private void scan(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(StandInServer.body(ex), ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] file = parts.get("file");
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (image == null) {
            StandInServer.sendJson(ex, 400, error("part \"file\" with a picture is missing"));
            return;
        }
        String language = null;
        if (parts.containsKey("query")) {
            JsonObject query = JsonParser.parseString(new String(parts.get("query"), StandardCharsets.UTF_8)).getAsJsonObject();
            language = query.has("Language") ? query.get("Language").getAsString() : null;
        }
        long hash = averageHash(image);
        String bestId = null;
        int best = Integer.MAX_VALUE;
        for (Map.Entry<String, Long> entry : hashes.entrySet()) {
            int distance = Long.bitCount(hash ^ entry.getValue());
            if (distance < best) {
                best = distance;
                bestId = entry.getKey();
            }
        }
        System.out.println("stand-in: scan hash " + Long.toHexString(hash) + ", nearest " + bestId + " at " + best);
        if (best <= MAX_DISTANCE) {
            StandInServer.sendJson(ex, 200, result(packagings.get(bestId), language));
        } else {
            JsonObject reply = new JsonObject();
            reply.addProperty("sessionId", newSession(null, language));
            StandInServer.sendJson(ex, 200, reply);
        }
    }

    /** The recognition result of a packaging, in a new session. */
    private JsonObject result(JsonObject packaging, String language) {
        String id = packaging.get("id").getAsString();
        JsonObject enrichment = new JsonObject();
        enrichment.addProperty("brandName", packaging.get("brandName").getAsString());
        enrichment.addProperty("brandLogoUrl", StandInServer.BASE_URL + "/files/" + packaging.get("brandLogo").getAsString());
        enrichment.addProperty("productLabel", packaging.get("productLabel").getAsString());
        enrichment.addProperty("isPersonalisation", packaging.get("isPersonalisation").getAsBoolean());
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("sessionId", newSession(id, language));
        reply.add("enrichment", enrichment);
        return reply;
    }

    private String newSession(String packagingId, String language) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(packagingId, language));
        return id;
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    /**
     * 8x8 average hash: the grey image is cut into 8x8 cells, each averaged (area averaging); a bit is set
     * where a cell is brighter than the mean of the cells. Big shapes keep their bits through cropping a
     * few percent, scaling, greying and JPEG.
     */
    static long averageHash(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean grey = image.getRaster().getNumBands() == 1;
        double[] cells = new double[64];
        double mean = 0;
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                int x0 = cx * w / 8, x1 = Math.max(x0 + 1, (cx + 1) * w / 8);
                int y0 = cy * h / 8, y1 = Math.max(y0 + 1, (cy + 1) * h / 8);
                double sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += grey ? image.getRaster().getSample(x, y, 0) : luminance(image.getRGB(x, y));
                    }
                }
                cells[cy * 8 + cx] = sum / ((x1 - x0) * (y1 - y0));
                mean += cells[cy * 8 + cx] / 64;
            }
        }
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            if (cells[i] > mean + 0.5) {
                hash |= 1L << i;
            }
        }
        return hash;
    }

    private static double luminance(int rgb) {
        return 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(body, delimiter, from);
            if (next < 0 || (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, from, headersEnd - from, StandardCharsets.ISO_8859_1);
                Matcher name = PART_NAME.matcher(headers);
                int contentEnd = next - 2; // the CRLF before the delimiter
                if (name.find() && contentEnd >= headersEnd + 4) {
                    byte[] content = new byte[contentEnd - headersEnd - 4];
                    System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                    parts.put(name.group(1), content);
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
