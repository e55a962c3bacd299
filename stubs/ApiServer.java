// Stand-in for the app's REST backend, which can't be had here: the endpoints the screens call, as
// network/ApiService.kt names them, with accounts, tokens, items, order lists, todos, automatic-order
// times and order emails kept in memory. JDK only; start it with `java stubs/ApiServer.java [port]`
// (port 8000 by default, loopback only); the app's base URL is then http://localhost:PORT/api/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final int PAGE_SIZE = 20;
    static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /** Paths whose ApiService method returns a Single: their errors travel in the body's code, with HTTP 200. */
    static final Set<String> SINGLE = Set.of("login", "register", "user/me", "user/automatic-order/times",
            "item", "item/search", "item/cart", "todo", "todo/add");

    static class User {
        int id;
        String email, password;
        boolean automaticOrder;
        List<Map<String, Object>> items = new ArrayList<>(), todos = new ArrayList<>(), times = new ArrayList<>();
    }

    /** An answer other than success: the body's code and message, and for Completable paths the HTTP status. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, User> tokens = new HashMap<>();
    static final List<String> emails = new ArrayList<>();
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on http://localhost:" + port + "/api/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        Map<String, Object> body = new LinkedHashMap<>();
        try {
            body.put("code", 200);
            body.put("data", answer(path, exchange, form(exchange)));
            body.put("message", "OK");
        } catch (Failure failure) {
            status = SINGLE.contains(path) ? 200 : failure.code;
            body.put("code", failure.code);
            body.put("data", null);
            body.put("message", failure.getMessage());
        }
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Object answer(String path, HttpExchange exchange, Map<String, String> form) {
        if (path.equals("register")) {
            String email = field(form, "email"), password = field(form, "password");
            if (users.containsKey(email)) throw new Failure(422, "The email has already been taken.");
            User user = new User();
            user.id = nextId++;
            user.email = email;
            user.password = password;
            users.put(email, user);
            return null;
        }
        if (path.equals("login")) {
            User user = users.get(field(form, "email"));
            if (user == null || !user.password.equals(field(form, "password")))
                throw new Failure(401, "Wrong email or password.");
            String issued = UUID.randomUUID().toString();
            tokens.put(issued, user);
            return Map.of("access_token", issued);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        User user = tokens.get(token);
        if (user == null) throw new Failure(401, "Unauthenticated.");
        switch (path) {
            case "logout":
                tokens.remove(token);
                return null;
            case "user/me":
                return map("id", user.id, "email", user.email, "automatic_order", user.automaticOrder);
            case "user/automatic-order":
                user.automaticOrder = number(form, "automatic_order") != 0;
                return null;
            case "user/automatic-order/times":
                return user.times;
            case "user/automatic-order/add-time": {
                int day = number(form, "day");
                String time = field(form, "time");
                if (day < 0 || day > 6) throw new Failure(422, "The day must be 0 (Sunday) to 6 (Saturday).");
                if (!time.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw new Failure(422, "The time must be HH:mm.");
                user.times.add(map("id", nextId++, "time", DAYS[day] + " " + time));
                return null;
            }
            case "user/automatic-order/delete-time":
                user.times.remove(find(user.times, number(form, "time_id"), "time"));
                return null;
            case "item": {
                String query = exchange.getRequestURI().getQuery();
                int page = query != null && query.matches("page=\\d+") ? Integer.parseInt(query.substring(5)) : 1;
                int lastPage = Math.max(1, (user.items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
                int from = Math.min(user.items.size(), (Math.max(page, 1) - 1) * PAGE_SIZE);
                return map("last_page", lastPage,
                        "data", user.items.subList(from, Math.min(user.items.size(), from + PAGE_SIZE)));
            }
            case "item/search": {
                String query = field(form, "query").toLowerCase();
                List<Map<String, Object>> matches = new ArrayList<>();
                for (Map<String, Object> item : user.items) {
                    String text = (item.get("item") + "\n" + item.get("supplier") + "\n" + item.get("part_number"));
                    if (text.toLowerCase().contains(query)) matches.add(item);
                }
                return matches;
            }
            case "item/add-to-my-list":
                user.items.add(map("id", nextId++, "part_number", form.getOrDefault("part_number", ""),
                        "supplier", field(form, "supplier"), "item", field(form, "item"), "quantity", 0, "in_cart", false));
                return null;
            case "item/delete":
                user.items.remove(find(user.items, number(form, "item_id"), "item"));
                return null;
            case "item/add-to-cart": {
                Map<String, Object> item = find(user.items, number(form, "item_id"), "item");
                item.put("quantity", (int) item.get("quantity") + 1);
                item.put("in_cart", true);
                return null;
            }
            case "item/remove-from-cart": {
                Map<String, Object> item = find(user.items, number(form, "item_id"), "item");
                item.put("quantity", 0);
                item.put("in_cart", false);
                return null;
            }
            case "item/cart":
                return map("last_page", 1, "data", cart(user));
            case "item/place-order": {
                StringBuilder email = new StringBuilder("To: " + user.email + "\nSubject: Order\n\n");
                for (Map<String, Object> item : cart(user)) {
                    email.append(item.get("quantity")).append(" x ").append(item.get("item"))
                            .append(", part number ").append(item.get("part_number"))
                            .append(", supplier ").append(item.get("supplier")).append('\n');
                    item.put("quantity", 0);
                    item.put("in_cart", false);
                }
                emails.add(email.toString());
                System.out.println("Order email sent:\n" + email);
                return null;
            }
            case "todo":
                return map("data", user.todos);
            case "todo/add": {
                Map<String, Object> todo = map("id", nextId++, "description", field(form, "description"), "done", false);
                user.todos.add(todo);
                return todo;
            }
            case "todo/delete":
                user.todos.remove(find(user.todos, number(form, "todo_id"), "todo"));
                return null;
            case "todo/mark-done":
            case "todo/unmark-done":
                find(user.todos, number(form, "todo_id"), "todo").put("done", path.equals("todo/mark-done"));
                return null;
            case "todo/clear-completed":
                user.todos.removeIf(todo -> (boolean) todo.get("done"));
                return null;
            default:
                throw new Failure(404, "Not found.");
        }
    }

    static List<Map<String, Object>> cart(User user) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : user.items) if ((boolean) item.get("in_cart")) items.add(item);
        return items;
    }

    static Map<String, Object> find(List<Map<String, Object>> list, int id, String what) {
        for (Map<String, Object> entry : list) if ((int) entry.get("id") == id) return entry;
        throw new Failure(404, "No such " + what + ".");
    }

    static String field(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) throw new Failure(422, "The " + name + " field is required.");
        return value;
    }

    static int number(Map<String, String> form, String name) {
        String value = field(form, name);
        if (!value.matches("-?\\d{1,9}")) throw new Failure(422, "The " + name + " must be a number.");
        return Integer.parseInt(value);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The multipart form parts of a request, each part's body as UTF-8 text. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(part);
            if (start < 0 || !matcher.find() || matcher.start() > start) continue;
            String value = part.substring(start + 4, Math.max(start + 4, part.length() - 2));
            form.put(matcher.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            return out.length() == 0 ? "{}" : out + "}";
        }
        if (value instanceof List) {
            for (Object element : (List<?>) value) out.append(out.length() == 0 ? "[" : ",").append(json(element));
            return out.length() == 0 ? "[]" : out + "]";
        }
        out.append('"');
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
