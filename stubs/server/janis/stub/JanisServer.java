// Stand-in for the Janis backend (plus the printer endpoints and the external scanner bridge), written from the app's calls.
package janis.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Janis backend, the label printers and the external scanner bridge, written from
 * the app's calls. It loads stores, employees, products, orders, rounds, prepicking rounds,
 * packages and warehouses from data.json and answers every endpoint from them, keeping the picking
 * state (reservations, who picks what, partial saves, what was picked, prints, calls, files, the
 * mapped route and the bridge's last code and weight) while it runs. Listens on 127.0.0.1 only.
 */
public class JanisServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // Order and round statuses, as the app's Order model names them.
    private static final int PENDING = 10, PICKING = 20, PENDING_COMPLETION = 21, PICKING_COMPLETION = 22,
            PREPICKED = 25, WAITING_CLIENT = 27, CLIENT_CONFIRMED = 28, PICKED = 30;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JsonObject data;
    private final JsonObject routes = new JsonObject();
    private final JsonArray prints = new JsonArray();
    private final JsonArray files = new JsonArray();
    private final JsonArray calls = new JsonArray();
    private final JsonArray requests = new JsonArray();
    private String lastCode;
    private double lastWeight;

    private JanisServer(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static JanisServer start(int port) throws IOException {
        return new JanisServer(port, loadData());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live data and state, for tests that check what was sent or change the data (e.g. appsInfo). */
    public synchronized JsonObject state() {
        return obj("appsInfo", data.get("appsInfo"), "orders", data.get("orders"), "rounds", data.get("rounds"), "prepickingRounds", data.get("prepickingRounds"),
                "products", data.get("products"), "routes", routes, "prints", prints, "files", files, "calls", calls,
                "bridge", obj("code", lastCode, "weight", lastWeight), "requests", requests);
    }

    public static void main(String[] args) throws IOException {
        JanisServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.url());
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = JanisServer.class.getResourceAsStream("data.json");
        if (in != null) {
            try (InputStream stream = in) {
                return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        List<File> candidates = new ArrayList<>();
        if (System.getProperty("janis.stub.data") != null) candidates.add(new File(System.getProperty("janis.stub.data")));
        candidates.add(new File("stubs/server/janis/stub/data.json"));
        try {
            // target/test-classes -> the module root
            File classes = new File(JanisServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(new File(classes, "../../stubs/server/janis/stub/data.json"));
            candidates.add(new File(classes, "janis/stub/data.json"));
        } catch (Exception ignored) {
        }
        for (File file : candidates) {
            if (file.isFile()) {
                return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        throw new IOException("data.json not found");
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private static final class Req {
        final String method, path;
        final Headers headers;
        final JsonObject params = new JsonObject();

        Req(HttpExchange exchange, JsonArray files) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            byte[] body = exchange.getRequestBody().readAllBytes();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = headers.getFirst("Content-Type") == null ? "" : headers.getFirst("Content-Type");
            if (type.startsWith("multipart/")) {
                parseMultipart(type, body, files);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    merge(JsonParser.parseString(text).getAsJsonObject());
                } else if (!text.isEmpty()) {
                    parseForm(text, params);
                }
            }
        }

        String header(String name) {
            String value = headers.getFirst(name);
            return value == null || value.isEmpty() || value.equals("null") ? null : value;
        }

        String param(String name) {
            return str(params, name);
        }

        /** A JSON object sent as such, or as the text of a form or multipart field. */
        JsonObject object(String name) {
            JsonElement e = params.get(name);
            if (e != null && e.isJsonPrimitive() && e.getAsString().trim().startsWith("{")) {
                e = JsonParser.parseString(e.getAsString());
            }
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }

        private void merge(JsonObject object) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) params.add(entry.getKey(), entry.getValue());
        }

        private static void parseForm(String text, JsonObject into) {
            if (text == null) return;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                into.addProperty(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(String type, byte[] body, JsonArray files) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (filename != null) {
                    files.add(obj("field", name, "filename", filename, "size", content.length()));
                } else if (name != null) {
                    String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    if (value.trim().startsWith("{")) merge(JsonParser.parseString(value).getAsJsonObject());
                    params.addProperty(name, value);
                }
            }
        }

        private static String attribute(String head, String name) {
            Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }
    }

    private static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            JsonArray uploaded = new JsonArray();
            Req req = new Req(exchange, uploaded);
            synchronized (this) {
                res = route(req, uploaded);
            }
        } catch (com.google.gson.JsonParseException | NumberFormatException | IllegalStateException e) {
            res = envelope(400, 14, "Datos inválidos: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = envelope(500, 17, "Error interno: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> header : res.headers.entrySet()) exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        exchange.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Res json(int status, JsonElement body) {
        return new Res(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Res text(int status, String body) {
        return new Res(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject message(int code, String message) {
        return obj("code", code, "message", message);
    }

    private static Res envelope(int status, int code, String message) {
        return json(status, message(code, message));
    }

    private static final List<String> API_PATHS = Arrays.asList("/pda/get_order", "/prepicking_round", "/pda/start_picking",
            "/prepicking_round/start", "/pda/picked", "/pda/prepicked", "/prepicking_round/picked", "/package/get",
            "/picking_round_status", "/picking/mapping", "/order_basket", "/pda_order_search", "/warehouse",
            "/order_client_call", "/file_pda", "/order_candidates", "/order_confirm_packing", "/apps/appsInfo");

    private Res route(Req req, JsonArray uploaded) {
        String path = req.path.length() > 1 && req.path.endsWith("/") ? req.path.substring(0, req.path.length() - 1) : req.path;
        String call = req.method + " " + path;
        // The external scanner bridge
        switch (call) {
            case "GET /check": return text(200, "OK");
            case "GET /lastScannedCode": {
                // The bridge hands each scanned code out once.
                JsonObject body = obj("code", lastCode);
                lastCode = null;
                return json(200, body);
            }
            case "GET /lastScannedWeight": return json(200, obj("weight", lastWeight));
            case "POST /bridge":
                if (req.param("code") != null) lastCode = req.param("code");
                if (req.param("weight") != null) lastWeight = Double.parseDouble(req.param("weight"));
                return json(200, obj("code", lastCode, "weight", lastWeight));
            case "GET /state": return new Res(200, "application/json; charset=utf-8",
                    new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(state()).getBytes(StandardCharsets.UTF_8));
            // The label printers
            case "POST /bgd1/api-ecommerce/enviarEtiqueta": return printBig(req);
            case "POST /janis/v1/print/order": return printOrder(req);
            case "GET /imprimeV2018/Default2.aspx": return printQuery(req);
            default:
        }
        if (req.method.equals("GET") && path.startsWith("/img/")) return image(path);
        if (req.method.equals("GET") && path.startsWith("/shipping_label/")) return shippingLabel(path);

        boolean isApi = API_PATHS.contains(path) || path.startsWith("/sku/eans/");
        if (!isApi) return envelope(404, 16, "Endpoint inexistente: " + path);
        if (req.header("Janis-Client") == null) return envelope(401, 12, "Falta el encabezado Janis-Client");
        requests.add(obj("method", req.method, "path", path, "client", req.header("Janis-Client"),
                "employee", req.header("Janis-Employee-Id"), "device", req.header("Janis-Device-Id"),
                "version", req.header("Janis-Version"), "params", req.params.deepCopy()));
        while (requests.size() > 200) requests.remove(0);

        switch (call) {
            case "POST /pda/get_order": return getOrder(req);
            case "GET /prepicking_round": return getPrePickingRound(req);
            case "POST /pda/start_picking": return startPicking(req);
            case "POST /prepicking_round/start": return startPrePickingRound(req);
            case "POST /pda/picked": return picked(req);
            case "PATCH /pda/picked": return partial(req, false);
            case "POST /pda/prepicked": return partial(req, true);
            case "POST /prepicking_round/picked": return prePickingRoundPicked(req);
            case "GET /package/get": return packages(req);
            case "GET /picking_round_status": return roundStatus(req);
            case "POST /picking/mapping": return mapping(req);
            case "POST /order_basket": return assignBaskets(req);
            case "GET /pda_order_search": return search(req);
            case "GET /warehouse": return warehouses(req);
            case "POST /order_client_call": return clientCall(req);
            case "POST /file_pda": return file(req, uploaded);
            case "GET /order_candidates": return candidates(req);
            case "POST /order_confirm_packing": return confirmPacking(req);
            case "GET /apps/appsInfo": return appsInfo();
            default:
        }
        if (req.method.equals("GET") && path.startsWith("/sku/eans/")) return productCodes(req, path.substring("/sku/eans/".length()));
        return envelope(405, 16, "Método no permitido: " + call);
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** Null values leave the key out, since the app reads a JSON null as the text "null". */
    private static void put(JsonObject o, String key, Object value) {
        if (value == null) return;
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, value.toString());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key, long fallback) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? fallback : (long) Double.parseDouble(s);
    }

    private static double dbl(JsonObject o, String key, double fallback) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? fallback : Double.parseDouble(s);
    }

    private static boolean bool(JsonObject o, String key) {
        return "true".equals(str(o, key));
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) if (e.isJsonObject()) list.add(e.getAsJsonObject());
        return list;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) if (e.isJsonPrimitive()) list.add(e.getAsString());
        return list;
    }

    private static JsonArray array(Iterable<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof JsonElement) a.add((JsonElement) v);
            else if (v instanceof Number) a.add((Number) v);
            else a.add(String.valueOf(v));
        }
        return a;
    }

    // ---------------------------------------------------------------------------------------------
    // Data look-ups

    private List<JsonObject> list(String name) {
        return objects(arr(data, name));
    }

    private JsonObject find(String list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list(list)) if (value.equals(str(o, key))) return o;
        return null;
    }

    private JsonObject employee(String code) {
        return find("employees", "code", code);
    }

    private JsonObject store(String id) {
        return find("stores", "id", id);
    }

    private JsonObject product(long sku) {
        return find("products", "sku", String.valueOf(sku));
    }

    private JsonObject productByCode(String code) {
        for (JsonObject p : list("products")) {
            if (strings(arr(p, "ean")).contains(code) || strings(arr(p, "code128")).contains(code)) return p;
        }
        return null;
    }

    private JsonObject order(String id) {
        return find("orders", "id", id);
    }

    private JsonObject orderByAnyId(String id) {
        for (JsonObject o : list("orders")) {
            if (id != null && (id.equals(str(o, "id")) || id.equalsIgnoreCase(str(o, "seq_id")) || id.equalsIgnoreCase(str(o, "vtex_id")))) return o;
        }
        return null;
    }

    private static boolean isRound(JsonObject unit) {
        return unit.has("orders");
    }

    private List<JsonObject> roundsOf(JsonObject order) {
        List<JsonObject> rounds = new ArrayList<>();
        for (JsonObject r : list("rounds")) if (strings(arr(r, "orders")).contains(str(order, "id"))) rounds.add(r);
        return rounds;
    }

    /** The orders a unit covers: the order itself, or a round's orders. */
    private List<JsonObject> ordersOf(JsonObject unit) {
        if (!isRound(unit)) return new ArrayList<>(List.of(unit));
        List<JsonObject> orders = new ArrayList<>();
        for (String id : strings(arr(unit, "orders"))) orders.add(order(id));
        return orders;
    }

    private String groupOf(JsonObject item) {
        return str(product(num(item, "sku", 0)), "group");
    }

    /** A round holds the items of its orders that belong to its picking group. */
    private List<JsonObject> itemsOf(JsonObject unit) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject order : ordersOf(unit)) {
            for (JsonObject item : objects(arr(order, "items"))) {
                if (!isRound(unit) || str(unit, "group").equals(groupOf(item))) items.add(item);
            }
        }
        return items;
    }

    private JsonObject orderOfItem(String itemId) {
        for (JsonObject o : list("orders")) for (JsonObject item : objects(arr(o, "items"))) if (itemId.equals(str(item, "id"))) return o;
        return null;
    }

    private static int status(JsonObject unit) {
        return (int) num(unit, "status", PENDING);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Why an employee cannot take a unit, or null when it can. */
    private String busy(JsonObject unit, String employee) {
        int status = status(unit);
        String picker = str(unit, "picker"), reservedBy = str(unit, "reservedBy");
        if (status >= WAITING_CLIENT) return "El pedido " + str(unit, "seq_id") + " ya fue preparado";
        if (status != PENDING && !Objects.equals(picker, employee)) return "El pedido " + str(unit, "seq_id") + " está siendo preparado por otro empleado";
        if (status == PENDING && reservedBy != null && !reservedBy.equals(employee)) return "El pedido " + str(unit, "seq_id") + " está reservado por otro empleado";
        return null;
    }

    /** An employee holds one reservation at a time; the unit keeps its session token until it is picked. */
    private void reserve(JsonObject unit, String employee) {
        for (String list : new String[]{"orders", "rounds"}) {
            for (JsonObject o : list(list)) if (employee.equals(str(o, "reservedBy")) && o != unit) o.remove("reservedBy");
        }
        if (status(unit) == PENDING) unit.addProperty("reservedBy", employee);
        if (!unit.has("token")) unit.addProperty("token", newToken());
    }

    private List<JsonObject> standaloneOrders() {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject o : list("orders")) if (roundsOf(o).isEmpty()) orders.add(o);
        return orders;
    }

    /** Orders and rounds an employee may pick: free or reserved by them, or in picking by them. */
    private List<JsonObject> queue(String storeId, String employee) {
        List<JsonObject> units = new ArrayList<>(standaloneOrders());
        units.addAll(list("rounds"));
        List<JsonObject> queue = new ArrayList<>();
        for (JsonObject unit : units) {
            int status = status(unit);
            boolean free = status == PENDING && (str(unit, "reservedBy") == null || employee.equals(str(unit, "reservedBy")));
            boolean own = (status == PICKING || status == PENDING_COMPLETION) && employee.equals(str(unit, "picker"));
            if (storeId.equals(str(unit, "store")) && (free || own)) queue.add(unit);
        }
        queue.sort(Comparator.comparingInt((JsonObject u) -> status(u) == PENDING ? 1 : 0));
        return queue;
    }

    // ---------------------------------------------------------------------------------------------
    // Formatting

    private String money(JsonObject store, double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return (store == null ? "$" : str(store, "currency")) + " " + new DecimalFormat("#,##0.00", symbols).format(value);
    }

    private static String date(JsonObject order, String time, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, (int) num(order.getAsJsonObject("shipping"), "day", 0));
        String hour = time == null ? "00:00" : time;
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.substring(0, 2)));
        at.set(Calendar.MINUTE, Integer.parseInt(hour.substring(3, 5)));
        at.set(Calendar.SECOND, 0);
        return pattern == null ? String.valueOf(at.getTimeInMillis() / 1000L) : new SimpleDateFormat(pattern).format(at.getTime());
    }

    private int routePosition(String storeId, JsonObject product) {
        List<String> route = strings(arr(routes, storeId));
        int position = route.indexOf(str(product, "sku"));
        return position < 0 ? Integer.MAX_VALUE : position;
    }

    /** Amount of a line: weighables by their weight in grams, the rest by units and multiplier. */
    private static double amount(JsonObject product, double quantity, double weight) {
        double price = dbl(product, "price", 0);
        if (bool(product, "weighable")) return price * weight / 1000d;
        return price * quantity * (bool(product, "fractionable") ? dbl(product, "unit_multiplier", 1) : 1);
    }

    private JsonObject productJson(JsonObject p, long id, long quantity, JsonObject store) {
        String storeId = store == null ? null : str(store, "id");
        int position = storeId == null ? Integer.MAX_VALUE : routePosition(storeId, p);
        JsonObject warehouse = null;
        for (JsonObject s : list("stores")) for (JsonObject w : objects(arr(s, "warehouses"))) if (Objects.equals(str(w, "name"), str(p, "warehouse"))) warehouse = w;
        double price = dbl(p, "price", 0), listPrice = dbl(p, "list_price", price);
        return obj("id", id, "sku", num(p, "sku", 0), "ref_id", str(p, "ref_id"), "name", str(p, "name"), "brand_name", str(p, "brand"),
                "ean", arr(p, "ean").deepCopy(), "code128", arr(p, "code128").deepCopy(),
                "image_url", url() + "/img/" + str(p, "sku") + ".png", "quantity", quantity,
                "unit_selling_price", price, "list_price", listPrice, "price_pda", money(store, price), "list_price_pda", money(store, listPrice),
                "total_price_pda", money(store, amount(p, quantity, 0)),
                "weighable", bool(p, "weighable"), "fractionable", bool(p, "fractionable"),
                "measurement_unit", str(p, "mu"), "unit_multiplier", dbl(p, "unit_multiplier", 1), "stock", num(p, "stock", 0),
                "warehouse_id", warehouse == null ? null : str(warehouse, "id"), "warehouseName", str(p, "warehouse"),
                "locationInWarehouse", str(p, "location"), "picking_group", str(p, "group"),
                "x_position", position == Integer.MAX_VALUE ? "0" : String.valueOf(position + 1));
    }

    private JsonObject itemJson(JsonObject order, JsonObject item, int index) {
        JsonObject store = store(str(order, "store"));
        JsonObject p = product(num(item, "sku", 0));
        long quantity = num(item, "quantity", 1);
        JsonObject shipping = order.getAsJsonObject("shipping");
        JsonArray window = arr(shipping, "window");
        String start = window.size() > 0 ? window.get(0).getAsString() : null, end = window.size() > 1 ? window.get(1).getAsString() : null;
        JsonObject j = productJson(p, num(item, "id", 0), quantity, store);
        if (item.has("weight")) {
            j.addProperty("weight", dbl(item, "weight", 0));
            j.addProperty("total_price_pda", money(store, amount(p, quantity, dbl(item, "weight", 0))));
        }
        put(j, "item_index", index);
        put(j, "note", str(item, "note"));
        put(j, "order_id", str(order, "id"));
        put(j, "order_seq", str(order, "seq_id"));
        put(j, "customer_fullname", str(order.getAsJsonObject("customer"), "fullname"));
        put(j, "substitute_type", num(order, "substitute_type", 3));
        put(j, "substitute_type_name_str", str(order, "substitute_type_name_str"));
        put(j, "shipping_address", str(shipping, "address"));
        put(j, "shipping_neighborhood", str(shipping, "neighborhood"));
        put(j, "shipping_date_format", date(order, start, "dd/MM/yyyy"));
        put(j, "shipping_estimate_date_str", date(order, end, "dd/MM/yyyy HH:mm"));
        put(j, "delivery_window_start", Long.parseLong(date(order, start, null)));
        put(j, "delivery_window_end", Long.parseLong(date(order, end, null)));
        put(j, "delivery_window_start_str", date(order, start, "yyyyMMddHHmm"));
        put(j, "delivery_window_end_str", date(order, end, "yyyyMMddHHmm"));
        put(j, "website_name", store == null ? null : str(store, "name"));
        put(j, "carrier", str(shipping, "carrier"));
        put(j, "carrier_id", str(shipping, "carrier_id"));
        JsonArray substitutes = new JsonArray();
        for (String sku : strings(arr(item, "substitutes"))) substitutes.add(productJson(product(Long.parseLong(sku)), Long.parseLong(sku), quantity, store));
        if (substitutes.size() > 0) j.add("substitutes", substitutes);
        // What the app reads of an item when the data has it, on the item or else on its product.
        for (String key : new String[]{"services", "attachments", "promotions", "priority", "shouldBeHandled", "carrier_description",
                "x_position", "y_position", "z_position", "prepicking", "pickingInfo"}) {
            JsonElement value = item.has(key) ? item.get(key) : p.get(key);
            if (value != null) j.add(key, value.deepCopy());
        }
        if (p.has("kit")) {
            JsonArray components = new JsonArray();
            int k = 1;
            for (JsonObject c : objects(arr(p, "kit"))) {
                components.add(productJson(product(num(c, "sku", 0)), num(item, "id", 0) * 10 + k++, num(c, "quantity", 1) * quantity, store));
            }
            j.add("components", components);
        }
        return j;
    }

    private JsonArray itemsJson(JsonObject unit) {
        List<JsonObject> items = itemsOf(unit);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject order : ordersOf(unit)) {
            List<JsonObject> orderItems = objects(arr(order, "items"));
            for (int i = 0; i < orderItems.size(); i++) if (items.contains(orderItems.get(i))) result.add(itemJson(order, orderItems.get(i), i));
        }
        // Items follow the route mapped for the store, unmapped ones last.
        result.sort(Comparator.comparingLong((JsonObject j) -> num(j, "x_position", 0) == 0 ? Long.MAX_VALUE : num(j, "x_position", 0)));
        return array(result);
    }

    private JsonArray groupsOf(JsonObject unit) {
        List<String> groups = new ArrayList<>();
        for (JsonObject item : itemsOf(unit)) if (!groups.contains(groupOf(item))) groups.add(groupOf(item));
        return array(groups);
    }

    private JsonObject orderJson(JsonObject o, boolean withItems, String employee) {
        JsonObject store = store(str(o, "store"));
        JsonObject shipping = o.getAsJsonObject("shipping");
        JsonObject payment = o.has("payment") ? o.getAsJsonObject("payment") : new JsonObject();
        JsonObject customer = o.has("customer") ? o.getAsJsonObject("customer") : new JsonObject();
        JsonArray window = arr(shipping, "window");
        List<JsonObject> items = objects(arr(o, "items"));
        double total = 0;
        int weighable = 0, fresh = 0;
        for (JsonObject item : items) {
            JsonObject p = product(num(item, "sku", 0));
            total += amount(p, num(item, "quantity", 1), dbl(item, "weight", 0));
            if (bool(p, "weighable")) weighable++;
            if ("2".equals(str(p, "group"))) fresh++;
        }
        boolean mine = employee != null && (employee.equals(str(o, "reservedBy")) || employee.equals(str(o, "picker")));
        JsonObject j = obj("id", num(o, "id", 0), "picking_type", 1, "token", mine ? str(o, "token") : null,
                "picker", str(o, "picker") != null ? str(o, "picker") : mine ? employee : "0",
                "seq_id", str(o, "seq_id"), "vtex_id", str(o, "vtex_id"), "order_id_client", str(o, "vtex_id"),
                "name", "Pedido " + str(o, "seq_id"), "status", status(o), "product_qty", items.size(),
                "substitute_type", num(o, "substitute_type", 3), "substitute_type_name_str", str(o, "substitute_type_name_str"),
                "client_obs", str(o, "client_obs"), "shipping_name", str(shipping, "name"), "shipping_type", num(shipping, "type", 1),
                "shipping_date_format", date(o, null, "dd/MM/yyyy"),
                "shipping_window_format", window.size() > 1 ? window.get(0).getAsString() + " - " + window.get(1).getAsString() : null,
                "customer", customer.deepCopy(), "receiverName", str(customer, "fullname"),
                "payment", obj("name", str(payment, "name"), "check", bool(payment, "check"),
                        "lower_threshold", dbl(payment, "lower_threshold", 0), "upper_threshold", dbl(payment, "upper_threshold", 0)),
                "payment_system_name", str(payment, "name"), "payment_status_title", str(payment, "status"),
                "total_original_str", money(store, total), "total_items_original", total,
                "currency_symbol", store == null ? "$" : str(store, "currency"),
                "free_picking", num(o, "free_picking", 0), "allowCandidates", bool(o, "allowCandidates"), "selfaudit", bool(o, "selfaudit"),
                "weighable", weighable, "fresh", fresh, "frozen", 0, "weighables_type", 2,
                "packages", bool(o, "packages"), "picking_groups_ids", groupsOf(o),
                "storeName", store == null ? null : str(store, "name"), "store", str(o, "store"),
                "carrier", str(shipping, "carrier"), "carrier_id", str(shipping, "carrier_id"),
                "url_shipping_label", url() + "/shipping_label/" + str(o, "id") + ".pdf",
                "weight_tolerance_percentage", store == null ? null : num(store, "weightTolerancePercentage", 0),
                "baskets", o.has("baskets") ? arr(o, "baskets").deepCopy() : null);
        for (String key : new String[]{"picking_3d", "repicking", "unpick", "substitute_phone", "check_picked_amount", "groupAffinities"}) {
            if (o.has(key)) j.add(key, o.get(key).deepCopy());
        }
        if (withItems) {
            j.add("items", itemsJson(o));
            if (o.has("pick_partial")) j.add("pick_partial", o.get("pick_partial").deepCopy());
        }
        return j;
    }

    private JsonObject roundJson(JsonObject r, boolean withItems, String employee) {
        JsonObject store = store(str(r, "store"));
        JsonObject group = find("pickingGroups", "id", str(r, "group"));
        JsonArray orders = new JsonArray();
        for (JsonObject o : ordersOf(r)) orders.add(orderJson(o, false, null));
        JsonArray related = new JsonArray();
        for (String id : strings(arr(r, "related"))) {
            JsonObject other = find("rounds", "id", id);
            if (other != null) related.add(obj("id", id, "name", str(other, "name")));
        }
        boolean mine = employee != null && (employee.equals(str(r, "reservedBy")) || employee.equals(str(r, "picker")));
        JsonObject j = obj("id", num(r, "id", 0), "picking_type", 2, "token", mine ? str(r, "token") : null,
                "picker", str(r, "picker") != null ? str(r, "picker") : mine ? employee : "0",
                "seq_id", str(r, "seq_id"), "name", str(r, "name"), "status", status(r), "product_qty", itemsOf(r).size(),
                "orders_qty", orders.size(), "picking_group_name", str(group, "name"), "picking_groups_ids", array(List.of(str(r, "group"))),
                "validate_baskets", bool(r, "validate_baskets"), "free_picking", 0, "selfaudit", false, "packages", true,
                "storeName", store == null ? null : str(store, "name"), "store", str(r, "store"),
                "planning", obj("title", str(r, "planning")), "pickingRoundsRelated", related, "orders", orders);
        if (withItems) {
            j.add("items", itemsJson(r));
            if (r.has("pick_partial")) j.add("pick_partial", r.get("pick_partial").deepCopy());
        }
        return j;
    }

    private JsonObject unitJson(JsonObject unit, boolean withItems, String employee) {
        return isRound(unit) ? roundJson(unit, withItems, employee) : orderJson(unit, withItems, employee);
    }

    private JsonObject user(JsonObject employee) {
        JsonObject store = store(str(employee, "store"));
        return obj("firstname", str(employee, "firstname"), "lastname", str(employee, "lastname"), "employee_id", str(employee, "code"),
                "store", str(employee, "store"), "store_name", str(store, "name"), "canPickingRoute", bool(employee, "canPickingRoute"));
    }

    /** Statistics of the store: open orders, pickers, items per order and mean picking time (s). */
    private JsonObject stats(String storeId) {
        int open = 0, items = 0, orders = 0, pickers = 0;
        long time = 0, timed = 0;
        for (JsonObject o : list("orders")) {
            if (!storeId.equals(str(o, "store"))) continue;
            orders++;
            items += arr(o, "items").size();
            if (status(o) < WAITING_CLIENT) open++;
            JsonObject picked = o.has("picked") ? o.getAsJsonObject("picked") : null;
            if (picked != null && picked.has("time_elapsed_picking")) {
                time += num(picked, "time_elapsed_picking", 0);
                timed++;
            }
        }
        for (JsonObject e : list("employees")) if (storeId.equals(str(e, "store"))) pickers++;
        long mean = timed == 0 ? 0 : time / timed;
        int perOrder = orders == 0 ? 0 : Math.round((float) items / orders);
        return obj("timePerOrder", mean, "timePerProduct", perOrder == 0 ? 0 : mean / perOrder, "pickers", Math.max(1, pickers),
                "items", perOrder, "orders", open, "time", mean);
    }

    // ---------------------------------------------------------------------------------------------
    // Orders and rounds

    private Res getOrder(Req req) {
        String code = req.param("employeeId");
        JsonObject employee = employee(code);
        if (employee == null) return envelope(401, 11, "El código de empleado " + code + " no existe");
        String storeId = str(employee, "store");
        String orderId = req.param("orderId"), roundId = req.param("roundId"), vtexId = req.param("vtexId");
        JsonObject main = null;
        if (orderId != null || roundId != null || vtexId != null) {
            if (roundId != null) {
                main = find("rounds", "id", roundId);
            } else {
                main = orderId != null ? order(orderId) : orderByAnyId(vtexId);
                if (main != null && !roundsOf(main).isEmpty()) {
                    if (orderId != null) return envelope(400, 15, "El pedido " + str(main, "seq_id") + " se prepara en una ronda");
                    for (JsonObject round : roundsOf(main)) if (busy(round, code) == null) main = round;
                }
            }
            if (main == null || !storeId.equals(str(main, "store"))) return envelope(400, 14, "Pedido inexistente");
            String busy = busy(main, code);
            if (busy != null) return envelope(400, 15, busy);
        }
        List<JsonObject> feed = queue(storeId, code);
        List<JsonObject> prepicked = new ArrayList<>();
        for (JsonObject o : list("orders")) if (status(o) == PREPICKED && code.equals(str(o, "picker")) && storeId.equals(str(o, "store"))) prepicked.add(o);
        if (main == null) {
            for (JsonObject unit : feed) if (main == null && code.equals(str(unit, "reservedBy"))) main = unit;
            if (!feed.isEmpty() && (main == null || status(feed.get(0)) != PENDING)) main = feed.get(0);
            if (main == null && !prepicked.isEmpty()) main = prepicked.get(0);
            if (main == null) return json(200, obj("code", 10, "message", "No quedan pedidos para preparar", "user", user(employee), "stats", stats(storeId)));
        }
        reserve(main, code);
        feed.remove(main);
        if (status(main) != PREPICKED) feed.add(0, main);
        JsonArray feedJson = new JsonArray();
        for (JsonObject unit : feed) feedJson.add(unitJson(unit, false, code));
        JsonArray prepickedJson = new JsonArray();
        for (JsonObject o : prepicked) prepickedJson.add(orderJson(o, false, code));
        JsonObject store = store(storeId);
        return json(200, obj("code", 1, "message", "OK", "main", unitJson(main, true, code), "feed", feedJson, "prepicked", prepickedJson,
                "user", user(employee), "stats", stats(storeId), "settings", store.get("settings").deepCopy(),
                "feedData", obj("eansCacheTTL", str(store, "eansCacheTTL"))));
    }

    /** The order or round a picking payload names, with its session token and picker checked. */
    private Object pickingUnit(Req req, JsonObject payload) {
        if (payload == null) return envelope(400, 13, "Faltan los datos del pedido");
        String employee = req.header("Janis-Employee-Id");
        if (employee == null) return envelope(401, 12, "Falta el encabezado Janis-Employee-Id");
        JsonObject unit = num(payload, "picking_type", 1) == 2 ? find("rounds", "id", str(payload, "id")) : order(str(payload, "id"));
        if (unit == null) return envelope(400, 14, "Pedido inexistente: " + str(payload, "id"));
        if (!unit.has("token") || !str(unit, "token").equals(str(payload, "token"))) return envelope(401, 11, "Token de sesión inválido");
        String busy = busy(unit, employee);
        if (busy != null) return envelope(400, 15, busy);
        return unit;
    }

    private Res startPicking(Req req) {
        Object found = pickingUnit(req, req.object("order"));
        if (found instanceof Res) return (Res) found;
        JsonObject unit = (JsonObject) found;
        String employee = req.header("Janis-Employee-Id");
        unit.remove("reservedBy");
        unit.addProperty("status", PICKING);
        unit.addProperty("picker", employee);
        unit.addProperty("startedAt", System.currentTimeMillis() / 1000L);
        for (JsonObject order : ordersOf(unit)) {
            if (status(order) == PENDING) {
                order.addProperty("status", PICKING);
                order.addProperty("picker", employee);
            }
        }
        return json(200, obj("code", 1, "message", "Preparación iniciada", "id", num(unit, "id", 0), "status", PICKING));
    }

    private Res partial(Req req, boolean prepicked) {
        JsonObject payload = req.object("order");
        Object found = pickingUnit(req, payload);
        if (found instanceof Res) return (Res) found;
        JsonObject unit = (JsonObject) found;
        Res invalid = checkItems(unit, payload);
        if (invalid != null) return invalid;
        boolean pending = false;
        for (JsonObject item : objects(arr(payload, "items"))) pending |= bool(item, "pending");
        unit.add("pick_partial", obj("id", num(unit, "id", 0), "order", payload.deepCopy()));
        unit.addProperty("picker", req.header("Janis-Employee-Id"));
        unit.addProperty("status", prepicked ? PREPICKED : pending ? PENDING_COMPLETION : PICKING);
        return json(200, obj("code", 1, "message", prepicked ? "Pedido prepickeado" : "Progreso guardado", "id", num(unit, "id", 0), "status", status(unit)));
    }

    /** Every item must belong to the unit and every seal may close only one order. */
    private Res checkItems(JsonObject unit, JsonObject payload) {
        List<String> ids = new ArrayList<>();
        for (JsonObject item : itemsOf(unit)) ids.add(str(item, "id"));
        for (JsonObject item : objects(arr(payload, "items"))) {
            if (!ids.contains(str(item, "id"))) return envelope(400, 14, "El ítem " + str(item, "id") + " no pertenece al pedido");
            String seal = str(item, "seal");
            if (seal == null || seal.isEmpty()) continue;
            JsonObject order = orderOfItem(str(item, "id"));
            for (JsonObject other : list("orders")) {
                if (other == order || !other.has("picked")) continue;
                for (JsonObject used : objects(arr(other.getAsJsonObject("picked"), "items"))) {
                    if (seal.equals(str(used, "seal"))) return envelope(400, 14, "El precinto " + seal + " ya se usó en el pedido " + str(other, "seq_id"));
                }
            }
        }
        return null;
    }

    private static boolean hasSubstitutes(JsonObject picked) {
        for (JsonObject item : objects(arr(picked, "items"))) if (item.has("substitute") || bool(item, "isCandidate")) return true;
        return false;
    }

    private Res picked(Req req) {
        JsonObject payload = req.object("order");
        Object found = pickingUnit(req, payload);
        if (found instanceof Res) return (Res) found;
        JsonObject unit = (JsonObject) found;
        if (status(unit) == PENDING) return envelope(400, 15, "El pedido " + str(unit, "seq_id") + " no está en preparación");
        Res invalid = checkItems(unit, payload);
        if (invalid != null) return invalid;
        String employee = req.header("Janis-Employee-Id");
        unit.add("picked", payload.deepCopy());
        unit.remove("pick_partial");
        unit.remove("token");
        unit.addProperty("status", PICKED);
        unit.addProperty("finishedAt", System.currentTimeMillis() / 1000L);
        int picked = 0, missing = 0, substituted = 0, candidates = 0;
        double total = 0;
        for (JsonObject item : objects(arr(payload, "items"))) {
            JsonObject orderItem = null;
            for (JsonObject i : itemsOf(unit)) if (str(i, "id").equals(str(item, "id"))) orderItem = i;
            JsonObject product = product(num(orderItem, "sku", 0));
            JsonObject substitute = item.has("substitute") ? item.getAsJsonObject("substitute") : null;
            double weight = 0;
            for (String w : strings(arr(item, "weightEans"))) weight += Double.parseDouble(w);
            if (bool(item, "isCandidate")) candidates++;
            else if (substitute != null) substituted++;
            else if (bool(item, "skipped")) missing++;
            else if (bool(item, "picked")) picked++;
            total += amount(product, num(item, "quantity_picked", 0), weight);
            if (substitute != null) {
                JsonObject replacement = productByCode(str(substitute, "ean"));
                if (replacement != null) total += amount(replacement, num(substitute, "quantity", 0), 0);
                for (String code : strings(arr(substitute, "pickedEans"))) {
                    JsonObject p = str(substitute, "ean") == null ? productByCode(code) : null;
                    if (p != null) total += amount(p, 1, 0);
                }
            }
        }
        for (JsonObject order : ordersOf(unit)) {
            JsonObject result = order == unit ? unit.getAsJsonObject("picked") : order.has("picked") ? order.getAsJsonObject("picked") : obj("id", num(order, "id", 0), "items", new JsonArray(), "baskets", new JsonArray());
            if (order != unit) {
                JsonArray items = arr(result, "items");
                for (JsonObject item : objects(arr(payload, "items"))) {
                    if (orderOfItem(str(item, "id")) != order) continue;
                    for (int i = items.size() - 1; i >= 0; i--) if (str(items.get(i).getAsJsonObject(), "id").equals(str(item, "id"))) items.remove(i);
                    items.add(item.deepCopy());
                }
                result.add("items", items);
                JsonArray baskets = arr(result, "baskets");
                for (JsonObject basket : objects(arr(payload, "basketMap"))) {
                    if (str(order, "id").equals(str(basket, "order")) && !strings(baskets).contains(str(basket, "code"))) baskets.add(str(basket, "code"));
                }
                result.add("baskets", baskets);
                if (payload.has("time_elapsed_picking")) result.add("time_elapsed_picking", payload.get("time_elapsed_picking"));
                order.add("picked", result);
                order.addProperty("picker", employee);
            }
            List<String> done = new ArrayList<>();
            for (JsonObject item : objects(arr(result, "items"))) done.add(str(item, "id"));
            boolean complete = true;
            for (JsonObject item : objects(arr(order, "items"))) complete &= done.contains(str(item, "id"));
            order.addProperty("status", !complete ? PICKING_COMPLETION : hasSubstitutes(result) ? WAITING_CLIENT : PICKED);
        }
        return json(200, obj("code", 1, "message", "Preparación finalizada", "id", num(unit, "id", 0), "status", PICKED,
                "picked", picked, "missing", missing, "substituted", substituted, "candidates", candidates,
                "total", Math.round(total * 100) / 100d, "total_str", money(store(str(unit, "store")), total)));
    }

    private Res roundStatus(Req req) {
        JsonArray rounds = new JsonArray();
        for (String id : (req.param("id") == null ? "" : req.param("id")).split(",")) {
            JsonObject round = find("rounds", "id", id.trim());
            if (round == null) continue;
            int status = status(round);
            rounds.add(obj("id", str(round, "id"), "name", str(round, "name"),
                    "status", status >= PICKED ? "picked" : status == PENDING ? "picking_pending" : "picking"));
        }
        return json(200, obj("code", 1, "message", "OK", "pickingRounds", rounds));
    }

    private Res search(Req req) {
        String query = req.param("seqId");
        JsonObject employee = employee(req.param("employeeId") != null ? req.param("employeeId") : req.header("Janis-Employee-Id"));
        String storeId = employee == null ? null : str(employee, "store");
        String code = employee == null ? null : str(employee, "code");
        JsonObject rounds = new JsonObject();
        JsonObject order = orderByAnyId(query);
        if (order != null && storeId != null && !storeId.equals(str(order, "store"))) order = null;
        if (order != null && roundsOf(order).isEmpty()) {
            if (status(order) < WAITING_CLIENT) return json(200, obj("code", 1, "message", "OK", "order", orderJson(order, false, code)));
        } else if (order != null) {
            for (JsonObject round : roundsOf(order)) if (status(round) < PICKED) rounds.add(str(round, "id"), roundJson(round, false, code));
        }
        for (JsonObject round : list("rounds")) {
            if (query != null && (query.equals(str(round, "id")) || query.equalsIgnoreCase(str(round, "seq_id"))) && status(round) < PICKED
                    && (storeId == null || storeId.equals(str(round, "store")))) rounds.add(str(round, "id"), roundJson(round, false, code));
        }
        if (rounds.size() == 0) return json(200, message(10, "No se encontraron pedidos para " + query));
        return json(200, obj("code", 1, "message", "OK", "pickingRounds", rounds));
    }

    // ---------------------------------------------------------------------------------------------
    // Prepicking rounds

    private JsonObject prePickingJson(JsonObject round, boolean withItems, String picker) {
        JsonObject store = store(str(round, "store"));
        JsonObject j = obj("id", num(round, "id", 0), "picking_type", 1, "seq_id", str(round, "seq_id"), "name", str(round, "name"),
                "status", str(round, "status"), "picker", str(round, "picker") == null ? "0" : str(round, "picker"),
                "token", picker != null && picker.equals(str(round, "picker")) ? str(round, "token") : null,
                "product_qty", arr(round, "items").size(), "storeName", str(store, "name"), "store", str(round, "store"));
        if (withItems) {
            JsonArray items = new JsonArray();
            for (JsonObject item : objects(arr(round, "items"))) {
                JsonObject p = product(num(item, "sku", 0));
                JsonObject json = productJson(p, num(item, "sku", 0), num(item, "quantity", 1), store);
                json.addProperty("item_index", num(item, "sku", 0));
                json.addProperty("prepicking", true);
                items.add(json);
            }
            j.add("items", items);
        }
        return j;
    }

    private Res getPrePickingRound(Req req) {
        String picker = req.param("picker") != null ? req.param("picker") : req.header("Janis-Employee-Id");
        JsonObject employee = employee(picker);
        if (employee == null) return envelope(401, 11, "El código de empleado " + picker + " no existe");
        String storeId = str(employee, "store");
        List<JsonObject> rounds = new ArrayList<>();
        for (JsonObject round : list("prepickingRounds")) {
            String owner = str(round, "picker");
            if (storeId.equals(str(round, "store")) && (owner == null || owner.equals(picker)) && Arrays.asList("1", "2").contains(str(round, "status"))) rounds.add(round);
        }
        JsonObject main = null;
        if (req.param("prepickingRound") != null) {
            main = find("prepickingRounds", "id", req.param("prepickingRound"));
            if (main == null || !storeId.equals(str(main, "store"))) return envelope(400, 14, "Ronda de prepicking inexistente");
            if (str(main, "picker") != null && !picker.equals(str(main, "picker"))) return envelope(400, 15, "La ronda está asignada a otro empleado");
        } else {
            for (JsonObject round : rounds) if (main == null && "2".equals(str(round, "status"))) main = round;
            if (main == null && !rounds.isEmpty()) main = rounds.get(0);
        }
        if (main == null) return json(200, obj("code", 10, "message", "No hay rondas de prepicking", "user", user(employee), "stats", stats(storeId)));
        JsonArray feed = new JsonArray();
        for (JsonObject round : rounds) if (round != main) feed.add(prePickingJson(round, false, picker));
        return json(200, obj("code", 1, "message", "OK", "main", prePickingJson(main, true, picker), "feed", feed,
                "user", user(employee), "stats", stats(storeId), "settings", store(storeId).get("settings").deepCopy()));
    }

    private Res startPrePickingRound(Req req) {
        String employee = req.header("Janis-Employee-Id");
        if (employee == null) return envelope(401, 12, "Falta el encabezado Janis-Employee-Id");
        JsonObject round = find("prepickingRounds", "id", req.param("prepickingRound"));
        if (round == null) return envelope(400, 14, "Ronda de prepicking inexistente");
        if (str(round, "picker") != null && !employee.equals(str(round, "picker"))) return envelope(400, 15, "La ronda está asignada a otro empleado");
        if ("3".equals(str(round, "status"))) return envelope(400, 15, "La ronda ya fue prepickeada");
        round.addProperty("picker", employee);
        round.addProperty("status", "2");
        if (!round.has("token")) round.addProperty("token", newToken());
        return json(200, obj("code", 1, "message", "Prepicking iniciado", "token", str(round, "token")));
    }

    /** Finishing a prepicking round stores where each product was left. */
    private Res prePickingRoundPicked(Req req) {
        JsonObject payload = req.object("prepickingRound");
        if (payload == null) return envelope(400, 13, "Faltan los datos de la ronda");
        String employee = req.header("Janis-Employee-Id") != null ? req.header("Janis-Employee-Id") : str(payload, "picker");
        JsonObject round = find("prepickingRounds", "id", str(payload, "id"));
        if (round == null) return envelope(400, 14, "Ronda de prepicking inexistente");
        if (!round.has("token") || !str(round, "token").equals(str(payload, "token"))) return envelope(401, 11, "Token de sesión inválido");
        if (!"2".equals(str(round, "status")) || !Objects.equals(employee, str(round, "picker"))) return envelope(400, 15, "La ronda no está en prepicking por este empleado");
        List<String> skus = new ArrayList<>();
        for (JsonObject item : objects(arr(round, "items"))) skus.add(str(item, "sku"));
        for (JsonObject item : objects(arr(payload, "items"))) {
            String sku = str(item, "item_index");
            if (!skus.contains(sku)) return envelope(400, 14, "El producto " + sku + " no pertenece a la ronda");
        }
        for (JsonObject item : objects(arr(payload, "items"))) {
            JsonObject product = product(num(item, "item_index", 0));
            String warehouse = str(item, "warehouseName"), location = str(item, "locationInWarehouse");
            if (warehouse != null && !warehouse.isEmpty()) product.addProperty("warehouse", warehouse);
            if (location != null && !location.isEmpty()) product.addProperty("location", location);
        }
        round.add("picked", payload.deepCopy());
        round.addProperty("status", "3");
        return json(200, obj("code", 1, "message", "Prepicking finalizado", "id", num(round, "id", 0)));
    }

    // ---------------------------------------------------------------------------------------------
    // Products, packages, warehouses, route

    private Res productCodes(Req req, String storeId) {
        JsonObject store = store(storeId);
        if (store == null) return envelope(404, 14, "Tienda inexistente: " + storeId);
        boolean alpha = !"integer".equals(str(store, "productCodeFormat"));
        boolean withPrice = "1".equals(req.param("price")), v2 = "v2".equals(req.param("schema"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (JsonObject p : list("products")) {
            List<String> codes = strings(arr(p, "ean"));
            if (alpha) codes.addAll(strings(arr(p, "code128")));
            for (String code : codes) {
                if (!alpha && !code.matches("[0-9]{13}")) continue;
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                // EAN13.EAN is an int64 whose text drops its first digit, so a leading 1 keeps the zeros.
                if (alpha) Proto.bytes(record, 1, code.getBytes(StandardCharsets.UTF_8));
                else Proto.varint(record, 1, Long.parseLong("1" + code));
                if (withPrice) Proto.fixed64(record, 2, dbl(p, "price", 0));
                if (v2) {
                    Proto.bytes(record, 3, str(p, "mu").getBytes(StandardCharsets.UTF_8));
                    Proto.bytes(record, 4, str(p, "name").getBytes(StandardCharsets.UTF_8));
                }
                Proto.bytes(out, 1, record.toByteArray());
            }
        }
        Res res = new Res(200, "application/octet-stream", out.toByteArray());
        res.headers.put("Content-Disposition", alpha ? "alpha" : "integer");
        return res;
    }

    private Res packages(Req req) {
        List<String> groups = req.param("pickingGroup") == null ? null : strings(JsonParser.parseString(req.param("pickingGroup")).getAsJsonArray());
        JsonArray packages = new JsonArray();
        for (JsonObject p : list("packages")) {
            List<String> own = strings(arr(p, "pickingGroup"));
            if (groups != null && own.stream().noneMatch(groups::contains)) continue;
            JsonArray pickingGroups = new JsonArray();
            for (String id : own) pickingGroups.add(obj("id", id, "name", str(find("pickingGroups", "id", id), "name")));
            packages.add(obj("id", num(p, "id", 0), "name", str(p, "name"), "type", str(p, "type"), "pickingGroup", pickingGroups));
        }
        return json(200, obj("code", 1, "message", "OK", "packages", packages));
    }

    private Res warehouses(Req req) {
        JsonObject store = store(req.param("store"));
        if (store == null) return envelope(400, 14, "Tienda inexistente: " + req.param("store"));
        return json(200, obj("code", 1, "message", "OK", "items", arr(store, "warehouses").deepCopy()));
    }

    /** The codes scanned walking the store become its route: items are then listed in that order. */
    private Res mapping(Req req) {
        String storeId = req.param("storeId");
        if (store(storeId) == null) return envelope(400, 14, "Tienda inexistente: " + storeId);
        JsonArray route = new JsonArray();
        List<String> unknown = new ArrayList<>();
        for (String code : strings(arr(req.params, "eans"))) {
            JsonObject product = productByCode(code);
            if (product == null) unknown.add(code);
            else if (!strings(route).contains(str(product, "sku"))) route.add(str(product, "sku"));
        }
        if (route.size() == 0) return envelope(400, 13, "Ningún código escaneado corresponde a un producto");
        routes.add(storeId, route);
        return json(200, obj("code", 1, "message", "Recorrido guardado", "mapped", route.size(), "unknown", array(unknown)));
    }

    // ---------------------------------------------------------------------------------------------
    // Baskets, calls, files, pending orders, app info

    private List<String> basketsInUse(JsonObject except) {
        List<String> used = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            if (o == except || bool(o, "packed")) continue;
            used.addAll(strings(arr(o, "baskets")));
            if (o.has("picked")) used.addAll(strings(arr(o.getAsJsonObject("picked"), "baskets")));
        }
        return used;
    }

    private Res assignBaskets(Req req) {
        JsonObject order = orderByAnyId(req.param("orderId"));
        if (order == null) return envelope(400, 14, "Pedido inexistente: " + req.param("orderId"));
        List<String> baskets = strings(arr(req.params, "baskets"));
        if (baskets.isEmpty()) return envelope(400, 13, "No se indicaron canastos");
        List<String> valid = strings(arr(store(str(order, "store")), "baskets"));
        List<String> used = basketsInUse(order);
        for (String basket : baskets) {
            if (!valid.contains(basket)) return envelope(400, 14, "El canasto " + basket + " no existe");
            if (used.contains(basket)) return envelope(400, 15, "El canasto " + basket + " está asignado a otro pedido");
        }
        order.add("baskets", array(baskets));
        return json(200, obj("code", 1, "message", "Canastos asignados", "orderId", num(order, "id", 0), "baskets", array(baskets)));
    }

    private Res clientCall(Req req) {
        JsonObject order = order(req.param("orderId"));
        if (order == null) return envelope(400, 14, "Pedido inexistente: " + req.param("orderId"));
        JsonObject phone = req.object("phoneNumber");
        if (phone == null || str(phone, "phone") == null || str(phone, "phone").isEmpty()) return envelope(400, 13, "Falta el teléfono del dispositivo");
        JsonObject call = obj("id", calls.size() + 1, "orderId", num(order, "id", 0), "customerPhone", str(order.getAsJsonObject("customer"), "phone"),
                "deviceAreaCode", str(phone, "areaCode"), "devicePhone", str(phone, "phone"), "employee", req.header("Janis-Employee-Id"),
                "at", System.currentTimeMillis() / 1000L);
        calls.add(call);
        return json(200, obj("code", 1, "message", "Llamando al cliente", "callId", num(call, "id", 0)));
    }

    private Res file(Req req, JsonArray uploaded) {
        JsonObject order = order(req.param("orderId"));
        if (order == null) return envelope(400, 14, "Pedido inexistente: " + req.param("orderId"));
        if (uploaded.isEmpty()) return envelope(400, 13, "No se recibió ningún archivo");
        for (JsonObject file : objects(uploaded)) {
            file.addProperty("id", files.size() + 1);
            file.addProperty("orderId", num(order, "id", 0));
            put(file, "fileType", req.param("fileType"));
            files.add(file);
        }
        return json(200, obj("code", 1, "message", "Archivo recibido", "fileId", files.size()));
    }

    private JsonObject candidateJson(JsonObject o) {
        JsonObject store = store(str(o, "store"));
        JsonObject shipping = o.getAsJsonObject("shipping");
        JsonArray window = arr(shipping, "window");
        JsonObject picked = o.getAsJsonObject("picked");
        JsonArray items = new JsonArray();
        int original = 0, pickedCount = 0;
        boolean substitutes = false, candidates = false;
        for (JsonObject item : objects(arr(o, "items"))) {
            JsonObject p = product(num(item, "sku", 0));
            JsonObject result = null;
            for (JsonObject r : objects(arr(picked, "items"))) if (str(r, "id").equals(str(item, "id"))) result = r;
            long quantity = num(item, "quantity", 1), quantityPicked = num(result, "quantity_picked", 0);
            original += quantity;
            pickedCount += quantityPicked;
            items.add(obj("id", str(item, "id"), "substituteOf", "", "sku", str(p, "sku"), "product", str(p, "sku"), "refId", str(p, "ref_id"),
                    "name", str(p, "name"), "price", dbl(p, "list_price", 0), "sellingPrice", dbl(p, "price", 0), "quantity", quantity,
                    "quantityPicked", quantityPicked, "imageUrl", url() + "/img/" + str(p, "sku") + ".png", "warehouseId", str(store, "id")));
            JsonObject substitute = result != null && result.has("substitute") ? result.getAsJsonObject("substitute") : null;
            if (substitute == null) continue;
            Map<String, Integer> counts = new LinkedHashMap<>();
            if (str(substitute, "ean") != null) counts.put(str(substitute, "ean"), (int) num(substitute, "quantity", 1));
            else for (String code : strings(arr(substitute, "pickedEans"))) counts.merge(code, 1, Integer::sum);
            int k = 1;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                JsonObject sp = productByCode(entry.getKey());
                boolean candidate = bool(result, "isCandidate");
                substitutes |= !candidate;
                candidates |= candidate;
                pickedCount += entry.getValue();
                items.add(obj("id", str(item, "id") + "-" + k++, "substituteOf", str(item, "id"), "isCandidate", candidate,
                        "sku", str(sp, "sku"), "product", str(sp, "sku"), "refId", str(sp, "ref_id"), "name", sp == null ? entry.getKey() : str(sp, "name"),
                        "price", dbl(sp, "list_price", 0), "sellingPrice", dbl(sp, "price", 0), "quantity", entry.getValue(), "quantityPicked", entry.getValue(),
                        "imageUrl", url() + "/img/" + str(sp, "sku") + ".png", "warehouseId", str(store, "id")));
            }
        }
        double total = 0;
        for (JsonObject item : objects(arr(o, "items"))) total += amount(product(num(item, "sku", 0)), num(item, "quantity", 1), dbl(item, "weight", 0));
        String start = window.size() > 0 ? window.get(0).getAsString() : "", end = window.size() > 1 ? window.get(1).getAsString() : "";
        return obj("id", num(o, "id", 0), "seqId", num(o, "seq_id", 0), "status", status(o),
                "statusName", status(o) == WAITING_CLIENT ? "Esperando confirmación del cliente" : status(o) == CLIENT_CONFIRMED ? "Confirmado por el cliente" : "Embalado",
                "picker", num(o, "picker", 0), "hasSubstitutes", substitutes, "hasCandidates", candidates,
                "customer", o.get("customer").deepCopy(), "totalOriginal", money(store, total), "quantityItemsOriginal", original,
                "quantityItemsPicked", pickedCount, "carrierName", str(shipping, "carrier"), "receiverName", str(o.getAsJsonObject("customer"), "fullname"),
                "storeName", str(store, "name"), "items", items,
                "shippings", array(List.of(obj("shippingDateFormat", date(o, null, "dd/MM/yyyy"), "shippingWindowFormat", start + " - " + end,
                        "shippingName", str(shipping, "name"), "shippingAddress", str(shipping, "address"),
                        "shippingNeighborhood", str(shipping, "neighborhood"), "shippingWindowStart", start, "shippingWindowEnd", end))));
    }

    private Res candidates(Req req) {
        boolean packedToo = !"false".equals(req.param("packedCandidates"));
        JsonObject employee = employee(req.header("Janis-Employee-Id"));
        JsonArray orders = new JsonArray();
        for (JsonObject o : list("orders")) {
            boolean candidate = status(o) == WAITING_CLIENT || status(o) == CLIENT_CONFIRMED || bool(o, "packed") && packedToo;
            if (candidate && (employee == null || str(employee, "store").equals(str(o, "store")))) orders.add(candidateJson(o));
        }
        return json(200, obj("code", 1, "message", "OK", "orders", orders));
    }

    private Res confirmPacking(Req req) {
        JsonObject order = find("orders", "seq_id", req.param("orderSeqId"));
        if (order == null) return envelope(400, 14, "Pedido inexistente: " + req.param("orderSeqId"));
        if (status(order) == WAITING_CLIENT) return envelope(400, 15, "El cliente todavía no confirmó los cambios del pedido " + str(order, "seq_id"));
        if (status(order) != CLIENT_CONFIRMED) return envelope(400, 15, "El pedido " + str(order, "seq_id") + " no está pendiente de embalaje");
        order.addProperty("packed", true);
        order.addProperty("status", PICKED);
        return json(200, obj("code", 1, "message", "Embalaje confirmado", "orderSeqId", str(order, "seq_id")));
    }

    private Res appsInfo() {
        JsonArray apps = new JsonArray();
        for (JsonObject app : list("appsInfo")) {
            JsonObject copy = app.deepCopy();
            copy.addProperty("url", url() + str(app, "apk"));
            apps.add(copy);
        }
        return json(200, apps);
    }

    // ---------------------------------------------------------------------------------------------
    // Printers

    private void print(Req req, String printer, String key, List<String> missing) {
        prints.add(obj("printer", printer, "key", key, "params", req.params.deepCopy(), "at", System.currentTimeMillis() / 1000L, "accepted", missing.isEmpty()));
    }

    private static List<String> missing(Req req, String... names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) if (req.param(name) == null || req.param(name).isEmpty() || req.param(name).equals("0")) missing.add(name);
        return missing;
    }

    private Res printBig(Req req) {
        List<String> missing = missing(req, "codigoPedido", "qtdEtiquetas");
        print(req, "big", req.header("Authorization"), missing);
        if (!missing.isEmpty()) return json(400, obj("success", false, "error", "Faltan datos: " + String.join(", ", missing)));
        return json(200, obj("success", true, "payload", req.param("qtdEtiquetas") + " etiqueta(s) del pedido " + req.param("codigoPedido") + " enviadas a la impresora"));
    }

    private Res printOrder(Req req) {
        List<String> missing = missing(req, "seqId", "qtdEtiquetas");
        print(req, "order", req.header("janiskey"), missing);
        if (!missing.isEmpty()) return json(400, obj("success", false, "error", "Faltan datos: " + String.join(", ", missing)));
        return json(200, obj("success", true, "payload", req.param("qtdEtiquetas") + " etiqueta(s) del pedido " + req.param("seqId") + " enviadas a la impresora"));
    }

    private Res printQuery(Req req) {
        List<String> missing = missing(req, "cBar", "N_Etiq");
        print(req, "query", null, missing);
        if (!missing.isEmpty()) return text(400, "Faltan datos: " + String.join(", ", missing));
        return text(200, "OK " + req.param("N_Etiq") + " etiqueta(s) " + req.param("cBar"));
    }

    // ---------------------------------------------------------------------------------------------
    // Product images and shipping labels

    private Res image(String path) {
        JsonObject product = find("products", "sku", path.replaceAll("[^0-9]", ""));
        if (product == null) return text(404, "Imagen inexistente");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(str(product, "name").hashCode(), 360) / 360f, 0.5f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return text(500, e.toString());
        }
        return new Res(200, "image/png", out.toByteArray());
    }

    private Res shippingLabel(String path) {
        JsonObject order = order(path.replaceAll("[^0-9]", ""));
        if (order == null) return text(404, "Etiqueta inexistente");
        JsonObject shipping = order.getAsJsonObject("shipping");
        String text = "Pedido " + str(order, "seq_id") + " - " + str(order.getAsJsonObject("customer"), "fullname") + " - " + str(shipping, "address");
        String stream = "BT /F1 12 Tf 20 100 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        Res res = new Res(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        res.headers.put("Content-Disposition", "attachment; filename=\"etiqueta-" + str(order, "seq_id") + ".pdf\"");
        return res;
    }

    // ---------------------------------------------------------------------------------------------

    /** Protocol Buffers wire format: varint, 64-bit and length-delimited fields. */
    private static final class Proto {
        static void rawVarint(ByteArrayOutputStream out, long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) ((value & 0x7F) | 0x80));
                value >>>= 7;
            }
            out.write((int) value);
        }

        static void varint(ByteArrayOutputStream out, int field, long value) {
            rawVarint(out, (long) field << 3);
            rawVarint(out, value);
        }

        static void fixed64(ByteArrayOutputStream out, int field, double value) {
            rawVarint(out, ((long) field << 3) | 1);
            long bits = Double.doubleToLongBits(value);
            for (int i = 0; i < 8; i++) out.write((int) (bits >>> (8 * i)) & 0xFF);
        }

        static void bytes(ByteArrayOutputStream out, int field, byte[] value) {
            rawVarint(out, ((long) field << 3) | 2);
            rawVarint(out, value.length);
            out.write(value, 0, value.length);
        }
    }
}
