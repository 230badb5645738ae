// Stand-in for the app's API server (EvreNorClient): accounts (password or Facebook sign-in), auth
// tokens, devices, password reset requests and the users' scans, in memory, seeded from data/users.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppApi implements HttpHandler {

    /** EvreNorClient.DATE_FORMAT */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    static class Account {
        final String email;
        String password;
        String facebookId;
        boolean allowAlerts;
        JsonObject device;
        final List<JsonObject> scans = new ArrayList<>();

        Account(String email) {
            this.email = email;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final List<String> passwordResets = new ArrayList<>();

    AppApi(Path usersFile) throws IOException {
        for (JsonElement element : StandInServer.readJson(usersFile).getAsJsonArray()) {
            JsonObject user = element.getAsJsonObject();
            Account account = new Account(normalize(user.get("email").getAsString()));
            account.password = user.has("password") ? user.get("password").getAsString() : null;
            account.facebookId = user.has("facebookId") ? user.get("facebookId").getAsString() : null;
            account.allowAlerts = user.has("allowAlerts") && user.get("allowAlerts").getAsBoolean();
            accounts.put(account.email, account);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceAll("/+$", "");
        JsonObject body;
        try {
            byte[] raw = StandInServer.body(ex);
            JsonElement parsed = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            body = parsed.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            StandInServer.sendJson(ex, 400, Recognition.error("the body is not a JSON object"));
            return;
        }
        switch (route) {
            case "POST /app/users":
                create(ex, body);
                return;
            case "POST /app/users/login":
                login(ex, body);
                return;
            case "POST /app/users/password":
                Account known = accounts.get(normalize(text(body, "email")));
                if (known == null) {
                    StandInServer.sendJson(ex, 404, Recognition.error("unknown email"));
                } else {
                    synchronized (passwordResets) {
                        passwordResets.add(known.email);
                    }
                    System.out.println("stand-in: password reset asked for " + known.email);
                    StandInServer.sendJson(ex, 200, body);
                }
                return;
            default:
                break;
        }
        Account account = authorized(ex);
        if (account == null) {
            StandInServer.sendJson(ex, 401, Recognition.error("sign in first (Authorization: Bearer <token>)"));
            return;
        }
        switch (route) {
            case "PUT /app/users/device":
                synchronized (account) {
                    account.device = body;
                }
                StandInServer.sendJson(ex, 200, body);
                break;
            case "POST /app/scans":
                for (String field : new String[]{"creationDate", "scanDate"}) {
                    if (body.has(field) && !body.get(field).isJsonNull() && !isDate(body.get(field).getAsString())) {
                        StandInServer.sendJson(ex, 400, Recognition.error(field + " is not " + DATE_FORMAT));
                        return;
                    }
                }
                synchronized (account) {
                    account.scans.add(body);
                }
                StandInServer.sendJson(ex, 201, body);
                break;
            case "GET /app/scans":
                JsonArray scans = new JsonArray();
                synchronized (account) {
                    account.scans.forEach(scans::add);
                }
                StandInServer.sendJson(ex, 200, scans);
                break;
            default:
                StandInServer.sendJson(ex, 404, Recognition.error("no route " + route));
        }
    }

    private void create(HttpExchange ex, JsonObject body) throws IOException {
        String email = normalize(text(body, "email"));
        String password = text(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
            StandInServer.sendJson(ex, 400, Recognition.error("a valid email and a password are needed"));
            return;
        }
        Account account = new Account(email);
        account.password = password;
        account.allowAlerts = true;
        if (accounts.putIfAbsent(email, account) != null) {
            StandInServer.sendJson(ex, 409, Recognition.error("email already taken"));
            return;
        }
        StandInServer.sendJson(ex, 200, signIn(account));
    }

    private void login(HttpExchange ex, JsonObject body) throws IOException {
        String email = normalize(text(body, "email"));
        if (body.has("password") && !body.get("password").isJsonNull()) {
            Account account = accounts.get(email);
            if (account == null) {
                StandInServer.sendJson(ex, 404, Recognition.error("unknown email"));
            } else if (account.password == null || !account.password.equals(text(body, "password"))) {
                StandInServer.sendJson(ex, 401, Recognition.error("wrong password"));
            } else {
                StandInServer.sendJson(ex, 200, signIn(account));
            }
            return;
        }
        String facebookId = text(body, "facebookId");
        if (email.isEmpty() || facebookId.isEmpty() || text(body, "authToken").isEmpty()) {
            StandInServer.sendJson(ex, 400, Recognition.error("email with password, or with facebookId and authToken"));
            return;
        }
        Account account = accounts.computeIfAbsent(email, newEmail -> {
            Account created = new Account(newEmail);
            created.allowAlerts = true;
            return created;
        });
        synchronized (account) {
            if (account.facebookId == null) {
                account.facebookId = facebookId; // first Facebook sign-in: link (or create) the account
            } else if (!account.facebookId.equals(facebookId)) {
                StandInServer.sendJson(ex, 401, Recognition.error("this email is linked to another Facebook account"));
                return;
            }
        }
        StandInServer.sendJson(ex, 200, signIn(account));
    }

    /** A new token for the account, as a LoginResponse. */
    private JsonObject signIn(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        JsonObject response = new JsonObject();
        response.addProperty("email", account.email);
        response.addProperty("authToken", token);
        response.addProperty("allowAlerts", account.allowAlerts);
        return response;
    }

    private Account authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return tokens.get(header.substring("Bearer ".length()).trim());
    }

    private static boolean isDate(String text) {
        try {
            new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String text(JsonObject body, String field) {
        return body.has(field) && !body.get(field).isJsonNull() ? body.get(field).getAsString() : "";
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
