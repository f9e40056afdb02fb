/*
 * Replacement of the vendor's HTTP JSON API server for local runs and tests, written from the
 * app's callers (MainActivity and StoreDatabase); not the vendor's code. Accounts, companies,
 * members, staff, jobs and attendance come from stubs/vendor-data.json; sign-in codes are made
 * per challenge and printed on stdout; register keeps the pushed records per company in memory
 * with sequence numbers. Every company is unpaid unless a test adds its id to `paid`.
 */
package com.zennezo.dusunpos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VendorServer {
    /** Company fields that are not store settings: never shown as settings, never changed by "company". */
    private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("id", "members", "staff", "jobs", "attendance", "payroll"));
    private static final String PERIOD = "[0-9]{4}-(0[1-9]|1[0-2])";

    public final JSONObject data;
    public final Set<Long> paid = new HashSet<>();
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> challenges = new HashMap<>();  // id -> {user, email, code}
    private final Map<String, JSONObject> sessions = new HashMap<>();    // token -> {user, expires}
    private final Map<Long, List<JSONObject>> records = new HashMap<>(); // company -> accepted records in seq order

    private VendorServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static VendorServer start(int port) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "vendor-data.json")), StandardCharsets.UTF_8);
        try {
            return new VendorServer(new JSONObject(text), port);
        } catch (JSONException e) {
            throw new IOException("stubs/vendor-data.json: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized String code(String challengeId) {
        JSONObject challenge = challenges.get(challengeId);
        return challenge == null ? null : challenge.optString("code");
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        VendorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        System.out.println("DusunPOS vendor stand-in on http://127.0.0.1:" + server.port());
    }

    /** A refused request: HTTP status and the error code the client reads. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Refusal(400, "invalid");
            }
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
            reply = route(path, token, body).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (JSONException e) {
            status = 422;
            reply = "{\"error\":\"invalid\"}";
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = "{\"error\":\"error\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, String token, JSONObject body) throws Refusal, JSONException {
        switch (path) {
            case "auth/login": return login(body);
            case "auth/otp/verify": return verify(body);
            case "auth/otp/resend": return resend(body);
            case "auth/logout":
                if (token != null) sessions.remove(token);
                return new JSONObject();
            default: break;
        }
        JSONObject session = token == null ? null : sessions.get(token);
        if (session == null || !Instant.parse(session.getString("expires")).isAfter(Instant.now())) {
            if (token != null) sessions.remove(token);
            throw new Refusal(401, "unauthorized");
        }
        long user = session.getLong("user");
        if (path.equals("overview")) return overview(user);
        if (!path.matches("register|dashboard|staff|payroll/(read|post|history)|jobs/(list|add)|attendance/history|employment|profit-loss|company"))
            throw new Refusal(404, "not_found");
        JSONObject company = company(body.optLong("company_id", -1));
        JSONObject member = company == null ? null : member(company, user);
        if (member == null) throw new Refusal(403, "member_required");
        if (!paid.contains(company.getLong("id"))) throw new Refusal(402, "subscription_required");
        boolean ceo = "CEO".equals(member.optString("role"));
        if (path.matches("staff|payroll/.*|jobs/.*|employment") && !ceo) throw new Refusal(403, "role_required");
        if (path.equals("attendance/history") && !ceo && !holds(member, "attendanceUse")
                || path.equals("profit-loss") && !ceo && !holds(member, "profitLossView")
                || path.equals("company") && !ceo && !holds(member, "storeSettings"))
            throw new Refusal(403, "role_required");
        switch (path) {
            case "register": return register(company, member, body);
            case "dashboard": return dashboard(company);
            case "staff": return new JSONObject().put("staff", array(company, "staff"));
            case "payroll/read": return payrollRead(company, body);
            case "payroll/post": return payrollPost(company, body);
            case "payroll/history": return payrollHistory(company);
            case "jobs/list": return new JSONObject().put("jobs", array(company, "jobs"));
            case "jobs/add": return jobsAdd(company, body);
            case "attendance/history": return attendance(company, body, ceo ? null : user);
            case "employment": return employment(company, body);
            case "profit-loss": return profitLoss(company, body);
            default: return saveCompany(company, body);
        }
    }

    // ---- sign-in ----

    private JSONObject login(JSONObject body) throws Refusal, JSONException {
        String email = body.optString("email").trim();
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("email").equalsIgnoreCase(email)
                    && account.getString("password").equals(body.optString("password"))) {
                String id = randomId();
                challenges.put(id, new JSONObject().put("user", account.getLong("id")).put("email", account.getString("email")));
                newCode(id);
                return new JSONObject().put("challengeId", id);
            }
        }
        throw new Refusal(401, "invalid_credentials");
    }

    private JSONObject verify(JSONObject body) throws Refusal, JSONException {
        String id = body.optString("challengeId");
        JSONObject challenge = challenges.get(id);
        if (challenge == null || !challenge.getString("code").equals(body.optString("code").trim()))
            throw new Refusal(401, "invalid_code");
        challenges.remove(id);
        JSONObject account = account(challenge.getLong("user"));
        String token = randomId() + randomId();
        String expires = Instant.now().plus(Duration.ofHours(12)).toString();
        sessions.put(token, new JSONObject().put("user", account.getLong("id")).put("expires", expires));
        return new JSONObject().put("token", token).put("expiresAt", expires).put("user", new JSONObject()
                .put("id", account.getLong("id")).put("name", account.getString("name")).put("email", account.getString("email")));
    }

    private JSONObject resend(JSONObject body) throws Refusal, JSONException {
        String id = body.optString("challengeId");
        if (!challenges.containsKey(id)) throw new Refusal(401, "invalid_code");
        newCode(id);
        return new JSONObject().put("challengeId", id);
    }

    private void newCode(String challengeId) throws JSONException {
        JSONObject challenge = challenges.get(challengeId);
        String code = String.format("%06d", random.nextInt(1_000_000));
        challenge.put("code", code);
        System.out.println("DusunPOS vendor stand-in: code for " + challenge.getString("email") + " is " + code);
    }

    private String randomId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    // ---- data lookups ----

    private JSONObject account(long id) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).getLong("id") == id) return accounts.getJSONObject(i);
        throw new JSONException("no account " + id);
    }

    private JSONObject company(long id) throws JSONException {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) if (companies.getJSONObject(i).getLong("id") == id) return companies.getJSONObject(i);
        return null;
    }

    private static JSONObject member(JSONObject company, long user) throws JSONException {
        JSONArray members = array(company, "members");
        for (int i = 0; i < members.length(); i++) if (members.getJSONObject(i).optLong("user", -1) == user) return members.getJSONObject(i);
        return null;
    }

    private static boolean holds(JSONObject member, String permission) {
        JSONArray listed = member.optJSONArray("permissions");
        for (int i = 0; listed != null && i < listed.length(); i++) if (permission.equals(listed.optString(i))) return true;
        return false;
    }

    /** The company's array field, created empty when the data holds none. */
    private static JSONArray array(JSONObject company, String name) throws JSONException {
        if (company.optJSONArray(name) == null) company.put(name, new JSONArray());
        return company.getJSONArray(name);
    }

    private static JSONObject staffMember(JSONObject company, Object id) throws Refusal, JSONException {
        JSONArray staff = array(company, "staff");
        for (int i = 0; id != null && i < staff.length(); i++)
            if (String.valueOf(staff.getJSONObject(i).opt("id")).equals(String.valueOf(id))) return staff.getJSONObject(i);
        throw new Refusal(422, "invalid");
    }

    private static JSONObject publicFields(JSONObject company) throws JSONException {
        JSONObject fields = new JSONObject().put("id", company.getLong("id"));
        JSONArray names = company.names();
        for (int i = 0; i < names.length(); i++)
            if (!INTERNAL.contains(names.getString(i))) fields.put(names.getString(i), company.get(names.getString(i)));
        return fields;
    }

    private static Object jobTitle(JSONObject member) {
        return "CEO".equals(member.optString("role")) || member.isNull("job_title") ? JSONObject.NULL : member.opt("job_title");
    }

    // ---- overview and register ----

    private JSONObject overview(long user) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            JSONObject member = member(company, user);
            if (member != null) list.put(publicFields(company).put("role", member.optString("role")).put("job_title", jobTitle(member)));
        }
        return new JSONObject().put("companies", list);
    }

    /** The permission a non-CEO role needs to write a kind; "" for CEO only, null for an unknown kind. */
    private static String writePermission(String kind, boolean edit) {
        switch (kind) {
            case "product": case "category": case "supplier": case "myKasihProduct":
            case "stockIn": case "stockReturn": return edit ? "stockEdit" : "stockAdd";
            case "customer": case "sale": return "cashiering";
            case "debtPayment": return "customerDebtPay";
            case "customerPrice": return "cashierPrice";
            case "loyaltyPolicy": return "loyaltyManage";
            case "quotation": return "quotations";
            case "settlement": return "settlementClose";
            case "loan": return "staffInfo";
            case "saleReturn": return "invoiceReturn";
            case "invoiceRequest": return "invoiceRequest";
            case "supplierPayment": return "stockPay";
            case "invoiceAdjustment": return "";
            default: return null;
        }
    }

    private List<JSONObject> records(JSONObject company) throws JSONException {
        return records.computeIfAbsent(company.getLong("id"), key -> new ArrayList<>());
    }

    /** The latest accepted version of each entity of a kind (all kinds when kind is null). */
    private Map<String, JSONObject> current(JSONObject company, String kind) throws JSONException {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject record : records(company))
            if (kind == null || kind.equals(record.getString("kind"))) latest.put(record.getString("entity"), record);
        return latest;
    }

    /** Accepts one change or throws the refusal; the accepted record gets the next seq. */
    private void accept(JSONObject company, JSONObject member, JSONObject change) throws Refusal, JSONException {
        String id = change.optString("id");
        for (JSONObject record : records(company)) if (record.getString("id").equals(id)) return;
        String kind = change.optString("kind");
        String entity = change.optString("entity");
        String previous = change.optString("previous");
        String permission = writePermission(kind, !previous.isEmpty());
        if (permission == null || id.isEmpty() || entity.isEmpty() || change.optJSONObject("body") == null)
            throw new Refusal(422, "invalid");
        if (!"CEO".equals(member.optString("role")) && (permission.isEmpty() || !holds(member, permission)))
            throw new Refusal(403, "role_required");
        JSONObject head = current(company, null).get(entity);
        if (head == null ? !previous.isEmpty() : !head.getString("id").equals(previous))
            throw new Refusal(409, "record_conflict");
        List<JSONObject> list = records(company);
        long seq = list.isEmpty() ? 1 : list.get(list.size() - 1).getLong("seq") + 1;
        list.add(new JSONObject().put("id", id).put("entity", entity).put("kind", kind)
                .put("previous", previous).put("body", change.getJSONObject("body")).put("seq", seq));
    }

    private JSONObject register(JSONObject company, JSONObject member, JSONObject body) throws Refusal, JSONException {
        JSONObject reply = new JSONObject();
        JSONArray changes = body.optJSONArray("changes");
        if (changes != null) {
            JSONArray results = new JSONArray();
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.optJSONObject(i);
                Object error = JSONObject.NULL;
                try {
                    if (change == null) throw new Refusal(422, "invalid");
                    accept(company, member, change);
                } catch (Refusal refusal) {
                    error = refusal.getMessage();
                }
                results.put(new JSONObject().put("id", change == null ? JSONObject.NULL : change.opt("id")).put("error", error));
            }
            reply.put("results", results);
        } else if (body.optJSONObject("change") != null) {
            accept(company, member, body.getJSONObject("change"));
        }
        long cursor = body.optLong("cursor");
        JSONArray page = new JSONArray();
        boolean more = false;
        for (JSONObject record : records(company)) {
            if (record.getLong("seq") <= cursor) continue;
            if (page.length() == 100) { more = true; break; }
            page.put(record);
        }
        JSONArray permissions = member.optJSONArray("permissions");
        return reply.put("role", member.optString("role")).put("job_title", jobTitle(member))
                .put("permissions", permissions == null ? new JSONArray() : permissions)
                .put("register_batch_supported", true).put("customer_receipt_allocations_supported", true)
                .put("customer_debt_limit_supported", true).put("records", page).put("more", more);
    }

    // ---- reports ----

    private List<JSONObject> sales(JSONObject company, String period) throws JSONException {
        List<JSONObject> sales = new ArrayList<>();
        for (JSONObject sale : current(company, "sale").values()) {
            JSONObject body = sale.getJSONObject("body");
            if (!body.optBoolean("voided") && (period == null || body.optString("at").startsWith(period))) sales.add(body);
        }
        return sales;
    }

    private JSONObject dashboard(JSONObject company) throws JSONException {
        long revenue = 0;
        List<JSONObject> sales = sales(company, null);
        for (JSONObject sale : sales) revenue += sale.optLong("total");
        return new JSONObject().put("sales", sales.size()).put("revenue", revenue)
                .put("products", current(company, "product").size()).put("customers", current(company, "customer").size());
    }

    private JSONObject profitLoss(JSONObject company, JSONObject body) throws Refusal, JSONException {
        String period = body.optString("period");
        if (!period.matches(PERIOD)) throw new Refusal(422, "invalid");
        Map<String, JSONObject> products = current(company, "product");
        long revenue = 0;
        long cost = 0;
        List<JSONObject> sales = sales(company, period);
        for (JSONObject sale : sales) {
            revenue += sale.optLong("total");
            JSONArray lines = sale.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                JSONObject product = products.get(line.optString("product"));
                long unitCost = line.has("cost") ? line.optLong("cost")
                        : product == null ? 0 : product.getJSONObject("body").optLong("cost");
                // qty is in thousandths of a unit, as in StoreDatabase.prepareSale.
                cost += (line.optLong("qty") * unitCost + 500) / 1000;
            }
        }
        return new JSONObject().put("period", period).put("sales", sales.size()).put("revenue", revenue)
                .put("cost", cost).put("profit", revenue - cost);
    }

    // ---- staff, payroll, jobs, attendance ----

    private JSONObject payrollRead(JSONObject company, JSONObject body) throws Refusal, JSONException {
        String month = body.optString("month");
        if (!month.matches(PERIOD)) throw new Refusal(422, "invalid");
        JSONArray lines = new JSONArray();
        long total = 0;
        JSONArray staff = array(company, "staff");
        for (int i = 0; i < staff.length(); i++) {
            JSONObject person = staff.getJSONObject(i);
            if (!person.optBoolean("enabled")) continue;
            total += person.optLong("salary");
            lines.put(new JSONObject().put("staff", person.get("id")).put("name", person.optString("name"))
                    .put("salary", person.optLong("salary")).put("posted", posted(company, month, person.get("id")) != null));
        }
        return new JSONObject().put("month", month).put("lines", lines).put("total", total);
    }

    private static JSONObject posted(JSONObject company, String month, Object staff) throws JSONException {
        JSONArray history = array(company, "payroll");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if (entry.optString("month").equals(month) && String.valueOf(entry.opt("staff")).equals(String.valueOf(staff))) return entry;
        }
        return null;
    }

    private JSONObject payrollPost(JSONObject company, JSONObject body) throws Refusal, JSONException {
        String month = body.optString("month");
        if (!month.matches(PERIOD)) throw new Refusal(422, "invalid");
        JSONObject person = staffMember(company, body.opt("staff"));
        if (!person.optBoolean("enabled")) throw new Refusal(422, "invalid");
        if (posted(company, month, person.get("id")) != null) throw new Refusal(409, "already_posted");
        JSONObject entry = new JSONObject().put("month", month).put("staff", person.get("id"))
                .put("name", person.optString("name")).put("amount", person.optLong("salary"))
                .put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        array(company, "payroll").put(entry);
        return new JSONObject().put("posted", entry);
    }

    private JSONObject payrollHistory(JSONObject company) throws JSONException {
        JSONArray history = array(company, "payroll");
        JSONArray newest = new JSONArray();
        for (int i = history.length() - 1; i >= 0; i--) newest.put(history.get(i));
        return new JSONObject().put("records", newest);
    }

    private JSONObject jobsAdd(JSONObject company, JSONObject body) throws Refusal, JSONException {
        String title = body.optString("title").trim();
        if (title.isEmpty()) throw new Refusal(422, "invalid");
        JSONArray jobs = array(company, "jobs");
        long id = 0;
        for (int i = 0; i < jobs.length(); i++) id = Math.max(id, jobs.getJSONObject(i).optLong("id"));
        JSONObject job = new JSONObject().put("id", id + 1).put("title", title);
        jobs.put(job);
        return new JSONObject().put("job", job);
    }

    /** Attendance rows, filtered by staff when given; a non-CEO (user set) sees only rows of staff linked to them. */
    private JSONObject attendance(JSONObject company, JSONObject body, Long user) throws Refusal, JSONException {
        String wanted = body.has("staff") && !body.isNull("staff") && !body.optString("staff").isEmpty() ? body.optString("staff") : null;
        JSONArray rows = array(company, "attendance");
        JSONArray list = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject person = staffMember(company, row.opt("staff"));
            if (wanted != null && !wanted.equals(String.valueOf(row.opt("staff")))) continue;
            if (user != null && person.optLong("user", -1) != user) continue;
            list.put(new JSONObject().put("staff", row.opt("staff")).put("name", person.optString("name"))
                    .put("date", row.optString("date")).put("in", row.opt("in")).put("out", row.opt("out")));
        }
        return new JSONObject().put("records", list);
    }

    private JSONObject employment(JSONObject company, JSONObject body) throws Refusal, JSONException {
        JSONObject person = staffMember(company, body.opt("staff"));
        if (body.has("salary") && (!(body.get("salary") instanceof Number) || body.getLong("salary") < 0))
            throw new Refusal(422, "invalid");
        if (body.has("salary")) person.put("salary", body.getLong("salary"));
        if (body.has("job")) person.put("job", body.optString("job"));
        if (body.has("payroll_self")) person.put("payroll_self", body.getBoolean("payroll_self"));
        if (body.has("enabled")) person.put("enabled", body.getBoolean("enabled"));
        return new JSONObject().put("staff", person);
    }

    // ---- store settings ----

    private JSONObject saveCompany(JSONObject company, JSONObject body) throws Refusal, JSONException {
        JSONArray names = body.names();
        for (int i = 0; i < names.length(); i++)
            if (!names.getString(i).equals("company_id") && INTERNAL.contains(names.getString(i))) throw new Refusal(422, "invalid");
        if (body.has("store_name") && body.optString("store_name").trim().isEmpty()) throw new Refusal(422, "invalid");
        for (int i = 0; i < names.length(); i++)
            if (!names.getString(i).equals("company_id")) company.put(names.getString(i), body.get(names.getString(i)));
        return new JSONObject().put("company", publicFields(company));
    }
}
