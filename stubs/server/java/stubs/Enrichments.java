// Stand-in for the app's enrichment servers: the enrichment page of a recognised packaging
// (EnrichmentWebViewFragment) and the enrichment of a scanned barcode (BarCodeWebViewFragment), made from
// data/packagings.json, data/barcodes.json and the page templates in data/.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Enrichments implements HttpHandler {

    private static final Pattern SHOW = Pattern.compile("/api/enrichment/([^/]+)/show/?");
    private static final Pattern BARCODE = Pattern.compile("/api/enrichment/([^/]+)/barcode/?");

    private final Recognition recognition;
    private final Map<String, JsonObject> barcodes = new LinkedHashMap<>();
    private final String pageTemplate;
    private final String barcodeTemplate;

    Enrichments(Recognition recognition, Path barcodesFile, Path pageTemplate, Path barcodeTemplate) throws IOException {
        this.recognition = recognition;
        for (JsonElement element : StandInServer.readJson(barcodesFile).getAsJsonArray()) {
            barcodes.put(element.getAsJsonObject().get("code").getAsString(), element.getAsJsonObject());
        }
        this.pageTemplate = StandInServer.readTemplate(pageTemplate);
        this.barcodeTemplate = StandInServer.readTemplate(barcodeTemplate);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String language = StandInServer.query(ex).get("languageCode");
        Matcher m;
        if (!"GET".equals(ex.getRequestMethod())) {
            StandInServer.sendJson(ex, 405, status("ERROR", "only GET here"));
        } else if ((m = SHOW.matcher(path)).matches()) {
            JsonObject packaging = recognition.packagings.get(m.group(1));
            if (packaging == null) {
                StandInServer.sendJson(ex, 200, status("NOTFOUND", "No enrichment for " + m.group(1)));
            } else {
                StandInServer.send(ex, 200, "text/html; charset=utf-8", page(packaging, language));
            }
        } else if ((m = BARCODE.matcher(path)).matches()) {
            String code = m.group(1);
            JsonObject product = barcodes.get(code);
            if (!isValidGtin(code)) {
                StandInServer.sendJson(ex, 200, status("ERROR", "Invalid barcode " + code));
            } else if (product == null) {
                StandInServer.sendJson(ex, 200, status("NOTFOUND", "No product for barcode " + code));
            } else {
                StandInServer.sendJson(ex, 200, barcode(code, product, language));
            }
        } else {
            StandInServer.sendJson(ex, 404, status("NOTFOUND", "no route " + path));
        }
    }

    /** The enrichment page of a packaging: brand, product, share, contact card, AR masks and its action. */
    private String page(JsonObject packaging, String language) {
        String id = packaging.get("id").getAsString();
        JsonObject action = packaging.getAsJsonObject("action");
        Map<String, String> values = new HashMap<>();
        values.put("lang", language == null ? "en" : StandInServer.escapeHtml(language));
        values.put("brandName", StandInServer.escapeHtml(packaging.get("brandName").getAsString()));
        values.put("productLabel", StandInServer.escapeHtml(packaging.get("productLabel").getAsString()));
        values.put("description", StandInServer.escapeHtml(localized(packaging.getAsJsonObject("description"), language)));
        values.put("logoUrl", StandInServer.BASE_URL + "/files/" + packaging.get("brandLogo").getAsString());
        values.put("shareUrl", StandInServer.escapeHtml(StandInServer.BASE_URL + "/api/enrichment/" + id + "/show?os=ANDROID&languageCode=" + values.get("lang")));
        values.put("vCardUrl", StandInServer.BASE_URL + "/files/" + packaging.get("vCard").getAsString() + "?generateVCard=1");
        StringBuilder masks = new StringBuilder();
        for (JsonElement mask : packaging.getAsJsonArray("masks")) {
            masks.append(masks.length() == 0 ? "" : ";").append(mask.getAsString());
        }
        values.put("arLink", masks.length() == 0 ? ""
                : "<p><a class=\"ar\" href=\"evrenor://ar?maskNames=" + masks + "\">Try the masks</a></p>");
        values.put("actionId", action.get("id").getAsString());
        String actionUrl = action.get("url").getAsString();
        values.put("actionUrl", actionUrl.startsWith("/") ? StandInServer.BASE_URL + actionUrl : actionUrl);
        values.put("actionLabel", StandInServer.escapeHtml(action.get("label").getAsString()));
        return StandInServer.fill(pageTemplate, values);
    }

    /** The barcode enrichment JSON; the product's id is its code. */
    private JsonObject barcode(String code, JsonObject product, String language) {
        String logoUrl = StandInServer.BASE_URL + "/files/" + product.get("brandLogo").getAsString();
        String imageUrl = product.has("image") ? StandInServer.BASE_URL + "/files/" + product.get("image").getAsString() : null;
        Map<String, String> values = new HashMap<>();
        values.put("lang", language == null ? "en" : StandInServer.escapeHtml(language));
        values.put("brandName", StandInServer.escapeHtml(product.get("brandName").getAsString()));
        values.put("productRef", StandInServer.escapeHtml(product.get("productRef").getAsString()));
        values.put("description", StandInServer.escapeHtml(localized(product.getAsJsonObject("description"), language)));
        values.put("code", code);
        values.put("logoUrl", logoUrl);
        values.put("image", imageUrl == null ? "" : "<img class=\"product\" src=\"" + imageUrl + "\" alt=\"\">");
        JsonObject reply = status("OK", null);
        reply.addProperty("Content", StandInServer.fill(barcodeTemplate, values));
        reply.addProperty("id", code);
        reply.addProperty("ProductRef", product.get("productRef").getAsString());
        reply.addProperty("BrandName", product.get("brandName").getAsString());
        reply.addProperty("BrandLogo", logoUrl);
        if (imageUrl != null) {
            reply.addProperty("UrlImage", imageUrl);
        }
        return reply;
    }

    /** The text for a language code such as "fr-FR": its own, its language's ("fr"), else "en". */
    private static String localized(JsonObject texts, String language) {
        if (language != null) {
            String code = language.replace('_', '-');
            if (texts.has(code)) {
                return texts.get(code).getAsString();
            }
            String base = code.split("-")[0];
            if (texts.has(base)) {
                return texts.get(base).getAsString();
            }
        }
        return texts.get("en").getAsString();
    }

    /** EAN-8, UPC-A, EAN-13 or GTIN-14 with a right check digit. */
    static boolean isValidGtin(String code) {
        if (!code.matches("\\d{8}|\\d{12,14}")) {
            return false;
        }
        int sum = 0;
        for (int i = code.length() - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (code.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10 == code.charAt(code.length() - 1) - '0';
    }

    private static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", status);
        if (message != null) {
            reply.addProperty("Message", message);
        }
        return reply;
    }
}
