// Stand-in for the comics server (api.comics.example and image.comics.example), which can't be
// had here: a small HTTP server on 127.0.0.1 that serves the app's JSON calls and the /upload/
// images from stubs/comics.json and stubs/upload/. It keeps its books, users, sessions, readings
// and favorites in memory, starting from the data file each time it starts.
package comics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComicsServer {
    static final File DIR = new File("stubs");

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final JsonArray users, books, featured;
    public final List<JsonObject> readings = new ArrayList<>(), favorites = new ArrayList<>();
    final Map<String, JsonObject> sessions = new HashMap<>();
    final HttpServer http;
    int nextId = 1;
    long clock = System.currentTimeMillis();

    public ComicsServer() throws IOException {
        JsonObject data = new JsonParser().parse(new InputStreamReader(Files.newInputStream(new File(DIR, "comics.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        users = data.getAsJsonArray("users");
        books = data.getAsJsonArray("books");
        featured = data.getAsJsonArray("featured");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to give the app: both its api and image calls go here. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST")) params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        requests.add(method + " " + exchange.getRequestURI());
        JsonObject user = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
            for (String pair : cookie.split(";\\s*"))
                if (pair.startsWith("session=")) user = sessions.get(pair.substring(8));
        if (path.startsWith("/upload/")) {
            File file = new File(new File(DIR, "upload"), URLDecoder.decode(path.substring(8), "UTF-8"));
            if (!file.isFile()) {
                send(exchange, 404, error("没有找到"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Matcher m;
        Object result;
        if (method.equals("GET") && path.equals("/comic/books/featured.json")) {
            JsonArray lists = new JsonArray();
            for (JsonElement list : featured) {
                JsonObject copy = new JsonObject();
                copy.add("name", list.getAsJsonObject().get("name"));
                copy.add("parameters", list.getAsJsonObject().get("parameters"));
                Map<String, String> filter = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : list.getAsJsonObject().getAsJsonObject("parameters").entrySet())
                    filter.put(e.getKey(), e.getValue().getAsString());
                filter.put("per", "10");
                copy.add("books", findBooks(filter));
                lists.add(copy);
            }
            result = lists;
        } else if (method.equals("GET") && path.equals("/comic/books.json")) {
            result = findBooks(params);
        } else if ((m = match("GET", "/comic/books/(\\d+)\\.json", method, path)) != null) {
            JsonObject book = find(books, m.group(1));
            if (book == null) {
                result = notFound();
            } else {
                JsonObject detail = summary(book);
                detail.add("description", book.get("description"));
                JsonArray properties = new JsonArray();
                String[][] fields = {{"作者", "author"}, {"类型", "category"}, {"状态", "status"}, {"发布", "released_at"}};
                for (String[] field : fields) {
                    JsonObject property = new JsonObject();
                    property.addProperty("name", field[0]);
                    property.add("value", book.get(field[1]));
                    properties.add(property);
                }
                detail.add("properties", properties);
                JsonArray chapters = new JsonArray();
                for (JsonElement chapter : book.getAsJsonArray("chapters")) chapters.add(name(chapter.getAsJsonObject()));
                detail.add("chapters", chapters);
                result = detail;
            }
        } else if ((m = match("POST", "/comic/books/(\\d+)/favorites\\.json", method, path)) != null) {
            JsonObject book = find(books, m.group(1));
            result = user == null ? unauthorized() : book == null ? notFound() : record(favorites, user, book, null);
        } else if ((m = match("GET", "/comic/chapters/(\\d+)\\.json", method, path)) != null) {
            JsonObject[] found = chapter(m.group(1));
            if (found == null) {
                result = notFound();
            } else {
                JsonObject chapter = name(found[1]);
                chapter.add("book", summary(found[0]));
                JsonArray pages = new JsonArray();
                for (JsonElement source : found[1].getAsJsonArray("pages")) {
                    JsonObject page = new JsonObject();
                    page.add("source", source);
                    pages.add(page);
                }
                chapter.add("pages", pages);
                JsonArray chapters = found[0].getAsJsonArray("chapters");
                int index = indexOf(chapters, found[1]);
                if (index > 0) chapter.add("previous", name(chapters.get(index - 1).getAsJsonObject()));
                if (index < chapters.size() - 1) chapter.add("next", name(chapters.get(index + 1).getAsJsonObject()));
                result = chapter;
            }
        } else if ((m = match("POST", "/comic/chapters/(\\d+)/read\\.json", method, path)) != null) {
            JsonObject[] found = chapter(m.group(1));
            result = user == null ? unauthorized() : found == null ? notFound() : record(readings, user, found[0], found[1]);
        } else if (match("POST", "/users/sign_in\\.json", method, path) != null) {
            JsonObject found = userByEmail(params.get("user[email]"));
            if (found == null || !found.get("password").getAsString().equals(params.get("user[password]"))) {
                result = new Reply(401, error("邮箱或密码错误"));
            } else {
                result = signIn(exchange, found);
            }
        } else if (match("POST", "/users\\.json", method, path) != null) {
            String email = params.getOrDefault("user[email]", "").trim(), password = params.getOrDefault("user[password]", ""), name = params.getOrDefault("user[name]", "").trim();
            JsonObject errors = new JsonObject();
            if (email.isEmpty()) fieldError(errors, "email", "不能为空");
            else if (!email.contains("@")) fieldError(errors, "email", "格式不正确");
            else if (userByEmail(email) != null) fieldError(errors, "email", "已经被使用");
            if (password.length() < 6) fieldError(errors, "password", "太短（最少 6 个字符）");
            if (name.isEmpty()) fieldError(errors, "name", "不能为空");
            if (errors.entrySet().isEmpty()) {
                JsonObject created = new JsonObject();
                created.addProperty("id", users.size() + 1);
                created.addProperty("email", email);
                created.addProperty("password", password);
                created.addProperty("name", name);
                users.add(created);
                result = signIn(exchange, created);
            } else {
                JsonObject body = new JsonObject();
                body.add("errors", errors);
                result = new Reply(422, body);
            }
        } else if (match("POST", "/users/password\\.json", method, path) != null) {
            String email = params.getOrDefault("user[email]", "").trim();
            JsonObject errors = new JsonObject();
            if (email.isEmpty()) fieldError(errors, "email", "不能为空");
            else if (userByEmail(email) == null) fieldError(errors, "email", "没有找到");
            JsonObject body = new JsonObject();
            if (!errors.entrySet().isEmpty()) body.add("errors", errors);
            result = new Reply(errors.entrySet().isEmpty() ? 200 : 422, body);
        } else if (match("DELETE", "/users/sign_out\\.json", method, path) != null) {
            sessions.values().remove(user);
            result = new JsonObject();
        } else if ((m = match("GET", "/users/(\\d+)/comic/(readings|favorites)\\.json", method, path)) != null) {
            if (!owner(user, m.group(1))) {
                result = unauthorized();
            } else {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject record : records(m.group(2))) if (owns(user, record)) mine.add(record);
                mine.sort(Comparator.comparingLong((JsonObject record) -> record.get("time").getAsLong()).reversed());
                JsonArray page = new JsonArray();
                for (JsonObject record : page(mine, params)) {
                    JsonObject shown = new JsonObject();
                    shown.add("id", record.get("id"));
                    shown.addProperty("updated_at", time(record.get("time").getAsLong()));
                    JsonObject book = find(books, record.get("book").getAsString());
                    shown.add("book", summary(book));
                    JsonArray chapters = book.getAsJsonArray("chapters");
                    // A favorite has no chapter of its own: it shows its book's latest one.
                    shown.add("chapter", name(record.has("chapter") ? chapter(record.get("chapter").getAsString())[1] : chapters.get(chapters.size() - 1).getAsJsonObject()));
                    page.add(shown);
                }
                result = page;
            }
        } else if ((m = match("DELETE", "/users/(\\d+)/comic/(readings|favorites)/(\\d+)\\.json", method, path)) != null) {
            result = unauthorized();
            if (owner(user, m.group(1))) {
                result = notFound();
                for (JsonObject record : records(m.group(2))) {
                    if (record.get("id").getAsString().equals(m.group(3)) && owns(user, record)) {
                        records(m.group(2)).remove(record);
                        result = new JsonObject();
                        break;
                    }
                }
            }
        } else {
            result = notFound();
        }
        Reply reply = result instanceof Reply ? (Reply) result : new Reply(200, (JsonElement) result);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, reply.status, reply.body);
    }

    /** The books that the filter keys select (query: the name holds it; any other key: that field equals it), one page of them. */
    JsonArray findBooks(Map<String, String> params) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : books) {
            JsonObject book = element.getAsJsonObject();
            boolean keep = book.get("name").getAsString().contains(params.getOrDefault("query", ""));
            for (Map.Entry<String, String> e : params.entrySet())
                if (book.has(e.getKey()) && !book.get(e.getKey()).getAsString().equals(e.getValue())) keep = false;
            if (keep) found.add(book);
        }
        if ("desc".equals(params.get("order[released_at]"))) {
            found.sort(Comparator.comparing((JsonObject book) -> book.get("released_at").getAsString()).reversed());
        } else {
            found.sort(Comparator.comparingInt((JsonObject book) -> book.get("popularity").getAsInt()).reversed());
        }
        JsonArray page = new JsonArray();
        for (JsonObject book : page(found, params)) page.add(summary(book));
        return page;
    }

    static <T> List<T> page(List<T> all, Map<String, String> params) {
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1"))), per = Integer.parseInt(params.getOrDefault("per", "30"));
        return all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per));
    }

    /** Adds a reading or favorite of the book, or moves the user's one for that book to now. */
    public JsonObject record(List<JsonObject> records, JsonObject user, JsonObject book, JsonObject chapter) {
        JsonObject record = null;
        for (JsonObject r : records)
            if (owns(user, r) && r.get("book").equals(book.get("id"))) record = r;
        if (record == null) {
            records.add(record = new JsonObject());
            record.addProperty("id", nextId++);
            record.add("user", user.get("id"));
            record.add("book", book.get("id"));
        }
        if (chapter != null) record.add("chapter", chapter.get("id"));
        clock = Math.max(clock + 1, System.currentTimeMillis());
        record.addProperty("time", clock);
        JsonObject body = new JsonObject();
        body.add("id", record.get("id"));
        return body;
    }

    Reply signIn(HttpExchange exchange, JsonObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        JsonObject shown = new JsonObject();
        shown.add("id", user.get("id"));
        shown.add("email", user.get("email"));
        shown.add("name", user.get("name"));
        return new Reply(200, shown);
    }

    JsonObject[] chapter(String id) {
        for (JsonElement book : books)
            for (JsonElement chapter : book.getAsJsonObject().getAsJsonArray("chapters"))
                if (chapter.getAsJsonObject().get("id").getAsString().equals(id)) return new JsonObject[]{book.getAsJsonObject(), chapter.getAsJsonObject()};
        return null;
    }

    JsonObject userByEmail(String email) {
        for (JsonElement user : users)
            if (user.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email == null ? "" : email.trim())) return user.getAsJsonObject();
        return null;
    }

    List<JsonObject> records(String kind) {
        return kind.equals("readings") ? readings : favorites;
    }

    static boolean owns(JsonObject user, JsonObject record) {
        return record.get("user").getAsInt() == user.get("id").getAsInt();
    }

    static boolean owner(JsonObject user, String id) {
        return user != null && user.get("id").getAsString().equals(id);
    }

    public static JsonObject find(JsonArray array, String id) {
        for (JsonElement element : array)
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        return null;
    }

    static int indexOf(JsonArray array, JsonObject element) {
        for (int i = 0; i < array.size(); i++) if (array.get(i) == element) return i;
        return -1;
    }

    static JsonObject name(JsonObject from) {
        JsonObject to = new JsonObject();
        to.add("id", from.get("id"));
        to.add("name", from.get("name"));
        return to;
    }

    static JsonObject summary(JsonObject book) {
        JsonObject to = name(book);
        to.add("cover", book.get("cover"));
        return to;
    }

    static void fieldError(JsonObject errors, String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(new com.google.gson.JsonPrimitive(message));
        errors.add(field, messages);
    }

    static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    static Reply notFound() {
        return new Reply(404, error("没有找到"));
    }

    static Reply unauthorized() {
        return new Reply(401, error("请先登录"));
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static Matcher match(String wanted, String pattern, String method, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return wanted.equals(method) && m.matches() ? m : null;
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&"))
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
        return params;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }
}
