/*
 * Keeps a local SQLite store of versioned JSON records, split by a scope string, and builds sales,
 * returns, stock lines, debt payments, quotations and settlements on top of it. Each version of an
 * entity is its own row in entries, and its seq gives its sync state: 0 waits for upload, -1 was
 * written as already accepted, and positive values are sequences received through apply. The
 * current version of an entity is the newest local row by rowid if any exists, otherwise the row
 * with the highest positive seq. pending feeds upload batches, apply and reject record their
 * outcome and merge incoming records while moving the per-scope cursor, and resetProjection clears
 * everything except unsent rows. Every non-private method is synchronized on the helper, so a
 * validation and the write that follows it never interleave with another call.
 */
package com.zennezo.dusunpos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every query filters on scope, so one database file holds several independent data sets side by
 * side.
 */
final class StoreDatabase extends SQLiteOpenHelper {
    StoreDatabase(Context context) {
        // Schema version 2 with write-ahead logging; a file created at version 1 passes through
        // onUpgrade once.
        super(context, "dusunpos.db", null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is (scope,id), and every saved version gets a fresh id, so versions of one
        // entity share only the entity column; a non-null issue holds a rejection code and hides
        // the row from most reads.
        db.execSQL("CREATE TABLE entries(scope TEXT NOT NULL,id TEXT NOT NULL,entity TEXT NOT NULL,"
                + "kind TEXT NOT NULL,seq INTEGER NOT NULL,search TEXT NOT NULL,doc TEXT NOT NULL,"
                + "issue TEXT,PRIMARY KEY(scope,id))");
        // Supports the per-entity latest-version lookups that compare seq within one entity.
        db.execSQL("CREATE INDEX entry_versions ON entries(scope,entity,seq)");
        db.execSQL("CREATE INDEX entry_kinds ON entries(scope,kind,seq)");
        // A partial index that covers only seq=0 rows, the set read by pending, stats and
        // syncDetails and updated by apply and reject.
        db.execSQL("CREATE INDEX entry_pending ON entries(scope,seq) WHERE seq=0");
        // One row per scope with the highest seq merged so far; cursor() reads it back.
        db.execSQL("CREATE TABLE progress(scope TEXT PRIMARY KEY,cursor INTEGER NOT NULL)");
        createDebtHistory(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; any other pair of versions throws, so
        // raising the schema version needs a new branch here.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Unsupported schema upgrade");
        createDebtHistory(db);
    }

    private static void createDebtHistory(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE debt_history(scope TEXT PRIMARY KEY,ready INTEGER NOT NULL)");
    }

    /**
     * Returns true only after markDebtHistory has run for the scope. The first call for a scope
     * deletes its progress row, so cursor() drops to 0 and the next sync starts from the
     * beginning, and it stores ready=0. Later calls return false until the scope is marked. The
     * delete and the insert share one transaction, so the marker cannot exist without the cursor
     * reset.
     */
    synchronized boolean ensureDebtHistory(String scope) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT ready FROM debt_history WHERE scope=?", new String[]{scope})) {
            if (cursor.moveToFirst()) return cursor.getInt(0) == 1;
        }
        db.beginTransaction();
        try {
            db.delete("progress", "scope=?", new String[]{scope});
            db.execSQL("INSERT INTO debt_history(scope,ready) VALUES(?,0)", new Object[]{scope});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * INSERT OR REPLACE sets ready=1 whether or not ensureDebtHistory created the row first.
     */
    synchronized void markDebtHistory(String scope) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO debt_history(scope,ready) VALUES(?,1)",
                new Object[]{scope});
    }

    /**
     * A scope with no progress row reads as 0, which is also the state after resetProjection or
     * the first ensureDebtHistory call.
     */
    synchronized long cursor(String scope) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT cursor FROM progress WHERE scope=?",
                new String[]{scope})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Returns the current, non-rejected version of each entity of one kind whose search text
     * contains query. page is used directly as the row OFFSET, not as a page number, and at most
     * 51 rows come back per call.
     */
    synchronized JSONArray list(String scope, String kind, String query, int page) throws Exception {
        JSONArray rows = new JSONArray();
        // For the four listed kinds, local versions (seq<=0) come first, newest rowid first, then
        // server rows by descending seq. All other kinds sort alphabetically by their search text,
        // ignoring case.
        String order = kind.matches("sale|quotation|settlement|loan")
                ? "CASE WHEN seq<=0 THEN 1 ELSE 0 END DESC,seq DESC,rowid DESC"
                : "search COLLATE NOCASE";
        // '!' is doubled before '%' and '_' are escaped, so the escapes added here are not escaped
        // again; "50%_off" becomes "%50!%!_off%". The query is lowercased because write stores
        // search in lower case.
        String filter = "%" + query.toLowerCase(Locale.ROOT)
                .replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        // The NOT EXISTS clause hides row a when a newer version of the same entity exists: any
        // local version beats a server one, two local ones compare by rowid, and two server ones
        // by seq. Rejected versions never count as newer. Customers with an issue are also left
        // out.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT doc,seq,issue FROM entries a "
                        + "WHERE scope=? AND kind=?"
                        + (kind.equals("customer") ? " AND a.issue IS NULL" : "")
                        + " AND NOT EXISTS(SELECT 1 FROM entries n WHERE n.scope=a.scope "
                        + "AND n.entity=a.entity AND n.issue IS NULL AND "
                        + "((n.seq<=0 AND a.seq>0) OR (n.seq<=0 AND a.seq<=0 AND n.rowid>a.rowid) "
                        + "OR (n.seq>0 AND a.seq>0 AND n.seq>a.seq)))"
                        + " AND search LIKE ? ESCAPE '!' ORDER BY " + order + " LIMIT 51 OFFSET ?",
                new String[]{scope, kind, filter, String.valueOf(page)})) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                // The status is computed at read time and never stored: any issue gives "review",
                // seq 0 gives "pending", and both -1 and positive seq give "synced".
                item.put("sync", !cursor.isNull(2) ? "review" : cursor.getLong(1) == 0 ? "pending" : "synced");
                if (kind.equals("sale")) {
                    item.put("displayNumber", MobileDebt.receiptNumber(
                            item.getJSONObject("body").optString("reference"), item.getString("entity")));
                }
                rows.put(item);
            }
        }
        return rows;
    }

    /**
     * Finds the one current, enabled product whose trimmed barcode equals code, ignoring case. It
     * returns null when nothing matches and throws a 409 when the match is ambiguous.
     */
    synchronized JSONObject checkoutBarcode(String scope, String code) throws Exception {
        JSONObject found = null;
        JSONObject match = null;
        int exact = 0;
        int total = 0;
        String filter = "%" + code.toLowerCase(Locale.ROOT)
                .replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        // LIKE only narrows the rows over the whole search text; the exact barcode comparison
        // happens in Java below.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT doc FROM entries a "
                + "WHERE scope=? AND kind='product' AND issue IS NULL AND search LIKE ? ESCAPE '!'"
                + " AND NOT EXISTS(SELECT 1 FROM entries n WHERE n.scope=a.scope AND n.entity=a.entity "
                + "AND n.issue IS NULL AND ((n.seq<=0 AND a.seq>0) OR "
                + "(n.seq<=0 AND a.seq<=0 AND n.rowid>a.rowid) OR "
                + "(n.seq>0 AND a.seq>0 AND n.seq>a.seq)))", new String[]{scope, filter})) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                if (!active(item)) continue;
                String barcode = item.getJSONObject("body").optString("barcode").trim();
                // The stored barcode is trimmed but code is not, so a code with surrounding spaces
                // never matches.
                if (!barcode.equalsIgnoreCase(code)) continue;
                total += 1;
                if (barcode.equals(code)) {
                    exact += 1;
                    found = item;
                }
                match = item;
            }
        }
        // A single case-sensitive match wins over case-insensitive ones.
        if (exact == 1) return found;
        if (total == 1) return match;
        if (total > 1) throw new ZennezoApi.Failure(409, "barcodeAmbiguous");
        return null;
    }

    /**
     * Returns the current non-rejected version of one entity using the same precedence as list's
     * newer-version check: the newest local row, otherwise the highest seq. Returns null when the
     * entity has no usable version.
     */
    private JSONObject head(String scope, String kind, String entity) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT doc FROM entries WHERE scope=? AND kind=? AND entity=? AND issue IS NULL"
                        + " ORDER BY CASE WHEN seq<=0 THEN 1 ELSE 0 END DESC,MAX(seq,0) DESC,rowid DESC LIMIT 1",
                new String[]{scope, kind, entity})) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    /**
     * Creates an entity when entity is empty, otherwise a new version of it. previous must equal
     * the current version id, so an edit based on an older version fails with 409. Payload fields
     * are merged over the current body, so fields the payload omits keep their earlier values.
     */
    synchronized JSONObject saveRecord(String scope, String kind, String entity, String previous,
            JSONObject payload, boolean create) throws Exception {
        JSONObject existing = entity.isEmpty() ? null : head(scope, kind, entity);
        if (!entity.isEmpty() && (existing == null || !previous.equals(existing.getString("id")))) {
            throw new ZennezoApi.Failure(409, "record_conflict");
        }
        JSONObject body = existing == null ? new JSONObject() : existing.getJSONObject("body");
        JSONArray names = payload.names();
        for (int index = 0; names != null && index < names.length(); index += 1) {
            String name = names.getString(index);
            // debtLimit is never copied from the payload and is only changed through setDebtLimit.
            if (name.equals("debtLimit")) continue;
            // An explicit null for these two fields removes the key instead of storing a JSON
            // null.
            if ((name.equals("initialPaid") || name.equals("initialMethod")) && payload.isNull(name)) {
                body.remove(name);
            } else {
                body.put(name, payload.get(name));
            }
        }
        // A product left without a barcode gets the prefix "22" plus nine uppercase hex characters
        // of a fresh uid, eleven characters in all.
        if (kind.equals("product") && body.optString("barcode").trim().isEmpty()) {
            body.put("barcode", "22" + uid().substring(0, 9).toUpperCase(Locale.ROOT));
        }
        return insertRecord(scope, kind, existing, body, create);
    }

    /**
     * Stamps the body and wraps it in a record with a new id. The entity and previous links come
     * from existing, or the new id and "" for a first version.
     */
    private JSONObject insertRecord(String scope, String kind, JSONObject existing, JSONObject body,
            boolean create) throws Exception {
        String id = uid();
        // The timestamp is replaced on every version and truncated to whole seconds, which keeps
        // Instant.toString in one fixed form for the string comparisons in openSettlement.
        body.put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        if (kind.equals("quotation")) {
            // The quotation reference comes from this version's id, so every saved edit of a
            // quotation gets a new reference.
            body.put("reference", "Q-" + id.substring(0, 10).toUpperCase(Locale.ROOT));
        }
        JSONObject record = json("id", id, "entity", existing == null
                ? id : existing.getString("entity"), "kind", kind,
                "previous", existing == null ? "" : existing.getString("id"), "body", body);
        // create writes the row as already accepted (-1); otherwise it waits for upload with seq
        // 0.
        write(scope, record, create ? -1 : 0);
        // sync is added after write, so the stored doc never contains it; list adds it again when
        // reading.
        record.put("sync", create ? "synced" : "pending");
        return record;
    }

    /**
     * Rebuilds a cart from a quotation using the current customer and product rows together with
     * the quoted qty and price. It fails when the quotation is gone or when the customer or any
     * product is missing or disabled.
     */
    synchronized JSONObject quotationCart(String scope, String id) throws Exception {
        JSONObject quotation = head(scope, "quotation", id);
        if (quotation == null) throw new ZennezoApi.Failure(409, "missing_reference");
        JSONObject body = quotation.getJSONObject("body");
        JSONObject customer = head(scope, "customer", body.getString("party"));
        if (!active(customer)) throw new ZennezoApi.Failure(422, "invalid_customer");
        JSONArray lines = body.getJSONArray("lines");
        JSONArray cart = new JSONArray();
        for (int index = 0; index < lines.length(); index += 1) {
            JSONObject line = lines.getJSONObject(index);
            JSONObject product = head(scope, "product", line.getString("product"));
            if (!active(product)) throw new ZennezoApi.Failure(422, "invalid_product");
            cart.put(json("row", product, "qty", line.getLong("qty"), "price", line.getLong("price")));
        }
        return json("customer", customer, "cart", cart);
    }

    /**
     * Reads every non-rejected row of a kind, or only the current version per entity when all is
     * false, and adds the row's seq to each doc.
     */
    private JSONArray records(String scope, String kind, boolean all) throws Exception {
        JSONArray rows = new JSONArray();
        String current = all ? "" : " AND NOT EXISTS(SELECT 1 FROM entries n WHERE n.scope=a.scope "
                + "AND n.entity=a.entity AND n.issue IS NULL AND ((n.seq<=0 AND a.seq>0) "
                + "OR (n.seq<=0 AND a.seq<=0 AND n.rowid>a.rowid) OR (n.seq>0 AND a.seq>0 AND n.seq>a.seq)))";
        // Ascending order puts server rows first by seq and local rows last by rowid, the reverse
        // of head and list.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT doc,seq FROM entries a "
                + "WHERE scope=? AND kind=? AND issue IS NULL" + current
                + " ORDER BY CASE WHEN seq<=0 THEN 1 ELSE 0 END,seq,rowid", new String[]{scope, kind})) {
            while (cursor.moveToNext()) rows.put(new JSONObject(cursor.getString(0)).put("seq", cursor.getLong(1)));
        }
        return rows;
    }

    /**
     * Filters the current versions of a kind by exact string equality on one body field; a missing
     * field reads as "" and only matches an empty reference.
     */
    synchronized JSONArray related(String scope, String kind, String field, String reference) throws Exception {
        JSONArray all = records(scope, kind, false);
        JSONArray rows = new JSONArray();
        for (int index = 0; index < all.length(); index += 1) {
            JSONObject item = all.getJSONObject(index);
            if (reference.equals(item.getJSONObject("body").optString(field))) rows.put(item);
        }
        return rows;
    }

    /**
     * Lists up to 200 of the newest rows still at seq 0, rejected ones included, with the issue as
     * JSON null when absent.
     */
    synchronized JSONArray syncDetails(String scope) throws Exception {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT doc,issue FROM entries WHERE scope=? AND seq=0 ORDER BY rowid DESC LIMIT 200",
                new String[]{scope})) {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject(cursor.getString(0));
                rows.put(json("kind", record.getString("kind"), "id", record.getString("id"),
                        "at", record.getJSONObject("body").optString("at"),
                        "issue", cursor.isNull(1) ? JSONObject.NULL : cursor.getString(1)));
            }
        }
        return rows;
    }

    /**
     * Gathers the current versions of products, sales, stock-ins and stock returns for one scope
     * in a single call.
     */
    synchronized JSONObject stockBookRecords(String scope) throws Exception {
        return json("products", records(scope, "product", false), "sales", records(scope, "sale", false),
                "stockIn", records(scope, "stockIn", false),
                "stockReturn", records(scope, "stockReturn", false));
    }

    /**
     * Turns a stock-in request for one enabled product into a line. qty must be 1 to 99,999,999,
     * and precise must be 0 to 99,999,999,999,999 in millionths of the price unit. The line
     * records the base product reached through the pack chain, the combined pack factor and the
     * parent versions it used.
     */
    synchronized JSONObject stockLine(String scope, JSONObject input) throws Exception {
        String id = input.getString("id");
        JSONObject product = head(scope, "product", id);
        if (!active(product)) throw new ZennezoApi.Failure(422, "invalid_product");
        JSONObject row = product.getJSONObject("body");
        long total = input.getLong("qty");
        long boxPrice = input.getLong("precise");
        if (total < 1 || total > 99_999_999 || boxPrice < 0 || boxPrice > 99_999_999_999_999L) {
            throw new ZennezoApi.Failure(422, "invalid_amount");
        }
        JSONArray versions = new JSONArray();
        String root = id;
        long units = 1;
        // Walk up to two pack levels to the base product, multiplying pack sizes.
        for (JSONObject sellable = row; true; sellable = head(scope, "product",
                root).getJSONObject("body")) {
            // A carton with packSize 12 whose parent box has packSize 10 gives units 120, root set
            // to the base product and versions holding the box and base version ids. A third
            // parent level throws.
            if (sellable.optString("parent").isEmpty()) break;
            if (versions.length() >= 2) throw new ZennezoApi.Failure(422, "invalid_product");
            // A missing packSize counts as 1, so a pack level without a size leaves the factor
            // unchanged.
            units *= sellable.optLong("packSize", 1);
            root = sellable.getString("parent");
            JSONObject parent = head(scope, "product", root);
            if (parent == null) throw new ZennezoApi.Failure(422, "missing_reference");
            versions.put(parent.getString("id"));
        }
        // The precise cost is split into its whole price and the millionth remainder.
        return json("product", id, "version", product.getString("id"), "name", row.getString("name"),
                "barcode", row.getString("barcode"), "qty", total,
                "price", boxPrice / 1_000_000,
                "costRemainder", boxPrice % 1_000_000,
                "baseProduct", root, "factor", units, "packVersions", versions,
                "book", row.optString("book", "generalBook"),
                "kgUnit", row.optLong("kgUnit", 1000),
                "saleUnit", row.optString("saleUnit", "unit"));
    }

    /**
     * Throws a 403 when an edit to a stock-in changes its paid amount, or when anything is paid
     * and the party or the payment method changed. A new entry, or an id with no current version,
     * is compared with an empty body whose paid amount is 0.
     */
    synchronized void requireUnchangedStockPayment(String scope, String stockId, JSONObject body)
            throws Exception {
        JSONObject previous = stockId.isEmpty() ? null : head(scope, "stockIn", stockId);
        JSONObject previousBody = previous == null ? new JSONObject()
                : previous.getJSONObject("body");
        long newPaid = stockPaid(body);
        long oldPaid = stockPaid(previousBody);
        if (newPaid != oldPaid || (newPaid > 0
                && (!body.optString("party").equals(previousBody.optString("party"))
                || !body.optString("initialMethod", body.optString("method")).equals(
                previousBody.optString("initialMethod", previousBody.optString("method")))))) {
            throw new ZennezoApi.Failure(403, "role_required");
        }
    }

    /**
     * The paid amount is initialPaid when the method is "debt" or absent, otherwise total. For
     * example, {method:"cash", total:5000} pays 5000 and {method:"debt", initialPaid:1000} pays
     * 1000.
     */
    private static long stockPaid(JSONObject body) {
        return body.optLong("debt".equals(body.optString("method", "debt"))
                ? "initialPaid" : "total");
    }

    /**
     * Checks a return request against the current version of its receipt and earlier claims, then
     * writes the refundable total into body. The receipt version must match and the receipt must
     * not be voided. Only claims in state approved or cancelRequested count toward what was
     * already returned.
     */
    synchronized void prepareReturn(String scope, JSONObject body) throws Exception {
        String receiptId = body.getString("receipt");
        JSONObject receipt = head(scope, "sale", receiptId);
        if (receipt == null || !body.getString("receiptVersion").equals(receipt.getString("id"))) {
            throw new ZennezoApi.Failure(409, "record_conflict");
        }
        JSONObject record = receipt.getJSONObject("body");
        if (record.optBoolean("voided")) {
            throw new ZennezoApi.Failure(409, "invoiceLocked");
        }
        JSONArray lines = record.getJSONArray("lines");
        JSONArray requested = body.getJSONArray("items");
        JSONArray claims = related(scope, "saleReturn", "receipt", receiptId);
        // A request may name no more items than the receipt has lines.
        if (requested.length() == 0 || requested.length() > lines.length()) {
            throw new ZennezoApi.Failure(422, "invalid_lines");
        }
        long[] claimed = new long[lines.length()];
        boolean full = true;
        long amount = 0;
        // claimed[i] holds the quantity already returned per receipt line, and amount holds the
        // sum of those claims' totals. Any exchange among them means this return can never be
        // treated as a full refund.
        for (int index = 0; index < claims.length(); index += 1) {
            JSONObject claim = claims.getJSONObject(index).getJSONObject("body");
            if (!claim.optString("state").matches("approved|cancelRequested")) continue;
            amount += claim.optLong("total");
            if ("exchange".equals(claim.optString("resolution"))) full = false;
            JSONArray items = claim.getJSONArray("items");
            for (int item = 0; item < items.length(); item += 1) {
                JSONObject value = items.getJSONObject(item);
                claimed[value.getInt("line")] += value.getLong("qty");
            }
        }
        long gross = 0;
        for (int index = 0; index < requested.length(); index += 1) {
            JSONObject item = requested.getJSONObject(index);
            int line = item.getInt("line");
            JSONObject source = lines.getJSONObject(line);
            long qty = item.getLong("qty");
            long price = source.getLong("price");
            // The same line may appear several times in one request, because claimed[line] grows
            // after each item and the next item is checked against the new value.
            if (qty < 1 || claimed[line] + qty > source.getLong("qty")) {
                throw new ZennezoApi.Failure(409, "returnQuantityChanged");
            }
            // Refund the rounding difference between the cumulative and the earlier claimed amount.
            gross += ((claimed[line] + qty) * price + 500) / 1000 - ((claimed[line] * price + 500) / 1000);
            // With price 125 and line qty 1000, a first return of 500 refunds (62500+500)/1000 =
            // 63, and a second return of 500 refunds 125 - 63 = 62. The two parts add up to the
            // rounded line total.
            claimed[line] += qty;
        }
        // The return is full only when, after this request, every line has been returned in its
        // whole quantity.
        for (int index = 0; index < lines.length(); index += 1) {
            if (claimed[index] != lines.getJSONObject(index).getLong("qty")) full = false;
        }
        // refundable is the receipt total minus earlier counted claims, never below 0. An exchange
        // refunds 0, a full return gets everything left, and a partial return gets gross capped at
        // what is left.
        long refundable = Math.max(0, record.getLong("total") - amount);
        body.put("total", "exchange".equals(body.getString("resolution"))
                ? 0L : full ? refundable : Math.min(gross, refundable));
    }

    /**
     * Collects current sales that no current settlement lists and that are not voided, and sums
     * them in total and per payment method. It also tracks the earliest and latest sale time.
     */
    synchronized JSONObject openSettlement(String scope) throws Exception {
        Set<String> settled = new HashSet<>();
        JSONArray closeRecords = records(scope, "settlement", false);
        for (int record = 0; record < closeRecords.length(); record += 1) {
            JSONArray receipts = closeRecords.getJSONObject(record).getJSONObject("body").getJSONArray("receipts");
            for (int index = 0; index < receipts.length(); index += 1) settled.add(receipts.getString(index));
        }
        JSONArray rows = records(scope, "sale", false);
        JSONArray ids = new JSONArray();
        long total = 0;
        JSONObject methods = json("cash", 0L, "qr", 0L, "transfer", 0L, "debt", 0L);
        String first = "";
        String last = "";
        for (int index = 0; index < rows.length(); index += 1) {
            JSONObject sale = rows.getJSONObject(index);
            JSONObject record = sale.getJSONObject("body");
            String id = sale.getString("entity");
            String method = record.getString("method");
            String at = record.getString("at");
            // Settlements list entity ids, so a sale stays settled even after it gets a later
            // version.
            if (settled.contains(id) || record.optBoolean("voided")) continue;
            ids.put(id);
            long value = record.getLong("total");
            // The sale's method must be one of the four keys seeded above; any other value makes
            // getLong throw.
            methods.put(method, methods.getLong(method) + value);
            total += value;
            // The "at" strings share one ISO form, so comparing them as strings orders them in
            // time; first and last stay "" when there are no open sales.
            if (first.isEmpty() || at.compareTo(first) < 0) first = at;
            if (at.compareTo(last) > 0) last = at;
        }
        return json("receipts", ids, "total", total, "salesByMethod", methods,
                "firstSaleAt", first, "lastSaleAt", last);
    }

    /**
     * Recomputes the open figures and writes them as a new settlement entity only when the
     * caller's receipts, total and per-method sums equal them. A mismatch means sales changed
     * since the preview.
     */
    synchronized JSONObject closeSettlement(String scope, JSONObject body, boolean create) throws Exception {
        JSONObject open = openSettlement(scope);
        JSONArray receipts = open.getJSONArray("receipts");
        if (receipts.length() < 1 || receipts.length() > 250) {
            throw new ZennezoApi.Failure(422, "invalid_receipts");
        }
        // Comparing the JSON strings makes the receipt order and key order significant as well as
        // the values.
        if (!receipts.toString().equals(body.getJSONArray("receipts").toString())
                || open.getLong("total") != body.getLong("total")
                || !open.getJSONObject("salesByMethod").toString()
                .equals(body.getJSONObject("salesByMethod").toString())) {
            throw new ZennezoApi.Failure(409, "balance_changed");
        }
        long countedCash = body.getLong("countedCash");
        if (countedCash < 0 || countedCash > 99_999_999_999L) {
            throw new ZennezoApi.Failure(422, "invalid_payment");
        }
        // The stored body is the freshly computed open snapshot plus countedCash, not the caller's
        // copy.
        return insertRecord(scope, "settlement", null, open.put("countedCash", countedCash), create);
    }

    /**
     * Loads current products and sales together with every saleReturn version for a profit report.
     * month must be "20YY-MM" with a month from 01 to 12. With full set, current stock-ins and
     * stock returns are added and the call returns early.
     */
    synchronized JSONObject profitRecords(String scope, String month, boolean full) throws Exception {
        if (!month.matches("20[0-9]{2}-(0[1-9]|1[0-2])")) {
            throw new ZennezoApi.Failure(422, "invalid_payment");
        }
        JSONObject result = json("products", records(scope, "product", false),
                "sales", records(scope, "sale", false),
                "returns", records(scope, "saleReturn", true));
        if (full) {
            return result.put("stockIn", records(scope, "stockIn", false))
                    .put("stockReturn", records(scope, "stockReturn", false));
        }
        // Otherwise it adds the exact product versions named by lines of non-voided sales whose
        // local date in the Asia/Kuala_Lumpur zone falls in month.
        JSONArray versions = new JSONArray();
        JSONArray sales = result.getJSONArray("sales");
        Set<String> seen = new HashSet<>();
        ZoneId zone = ZoneId.of("Asia/Kuala_Lumpur");
        for (int index = 0; index < sales.length(); index += 1) {
            JSONObject sale = sales.getJSONObject(index).getJSONObject("body");
            if (sale.optBoolean("voided")
                    || !Instant.parse(sale.getString("at")).atZone(zone).toLocalDate()
                    .toString().startsWith(month)) continue;
            JSONArray lines = sale.getJSONArray("lines");
            for (int line = 0; line < lines.length(); line += 1) {
                String version = lines.getJSONObject(line).optString("version");
                // seen makes sure each version is looked up only once; lines without a version are
                // skipped.
                if (version.isEmpty() || !seen.add(version)) continue;
                // This reads the row by its version id rather than the current head, so the report
                // sees the product as it was when sold.
                try (Cursor cursor = getReadableDatabase().rawQuery("SELECT doc FROM entries "
                        + "WHERE scope=? AND kind='product' AND id=? AND issue IS NULL",
                        new String[]{scope, version})) {
                    if (cursor.moveToFirst()) versions.put(new JSONObject(cursor.getString(0)));
                }
            }
        }
        return result.put("versions", versions);
    }

    /**
     * The upload batch holds the 25 oldest rows still at seq 0 and without an issue, in insertion
     * order; apply expects the same array back as pending.
     */
    synchronized JSONArray pending(String scope) throws Exception {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT doc FROM entries WHERE scope=? AND seq=0 AND issue IS NULL ORDER BY rowid LIMIT 25",
                new String[]{scope})) {
            while (cursor.moveToNext()) rows.put(new JSONObject(cursor.getString(0)));
        }
        return rows;
    }

    /**
     * Counts unsent rows and rejected rows for the scope; SUM over boolean expressions counts the
     * rows where each one holds.
     */
    synchronized JSONObject stats(String scope) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT SUM(seq=0 AND issue IS NULL), SUM(issue IS NOT NULL) FROM entries "
                        + "WHERE scope=? AND seq=0",
                new String[]{scope})) {
            cursor.moveToFirst();
            return json("pending", cursor.getInt(0), "review", cursor.getInt(1));
        }
    }

    /**
     * Keeps only rows at seq 0, rejected ones included, and drops server and accepted rows
     * together with the cursor and the debt-history marker. This sends the scope back through
     * ensureDebtHistory and a sync that starts from 0.
     */
    synchronized void resetProjection(String scope) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("entries", "scope=? AND seq<>0", new String[]{scope});
            database.delete("progress", "scope=?", new String[]{scope});
            database.delete("debt_history", "scope=?", new String[]{scope});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Applies one sync response in a single transaction. Pending rows are first settled, then
     * incoming records of the listed kinds are written with their server seq, and the cursor is
     * stored. Any failure rolls back all of it.
     */
    synchronized void apply(String scope, JSONObject response, JSONArray pending,
            boolean consumed) throws Exception {
        JSONArray records = response.getJSONArray("records");
        JSONArray results = consumed ? response.getJSONArray("results") : null;
        // When consumed, results must line up with pending by index; when not consumed, results is
        // null and every pending row is marked -1.
        if (consumed && results.length() != pending.length()) throw new IllegalStateException("Response mismatch");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int index = 0; index < pending.length(); index += 1) {
                String id = pending.getJSONObject(index).getString("id");
                JSONObject result = results == null ? null : results.getJSONObject(index);
                // Each result must carry the same id as its pending row and must have an error
                // key. A null error means accepted and anything else is stored as the issue.
                if (result != null && (!id.equals(result.getString("id")) || !result.has("error"))) {
                    throw new IllegalStateException("Record mismatch");
                }
                ContentValues values = new ContentValues();
                if (result != null && !result.isNull("error")) values.put("issue", result.getString("error"));
                else values.put("seq", -1);
                // The seq=0 condition leaves rows untouched that reject or an earlier apply
                // already settled.
                database.update("entries", values, "scope=? AND id=? AND seq=0", new String[]{scope, id});
            }
            // The cursor only moves forward. It becomes the largest seq among all incoming
            // records, including kinds that are not stored.
            long cursor = cursor(scope);
            for (int index = 0; index < records.length(); index += 1) {
                JSONObject record = records.getJSONObject(index);
                long sequence = record.getLong("seq");
                cursor = Math.max(cursor, sequence);
                String kind = record.getString("kind");
                // Kinds outside this list only advance the cursor. A record whose id is already
                // stored as a local row replaces it with the server seq.
                if (kind.matches("product|category|customer|supplier|myKasihProduct|"
                        + "sale|debtPayment|stockIn|customerPrice|loyaltyPolicy")) {
                    write(scope, record, sequence);
                }
            }
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("cursor", cursor);
            database.insertWithOnConflict("progress", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Marks one pending row as rejected; a row already out of seq 0 is not changed.
     */
    synchronized void reject(String scope, String id, String code) {
        ContentValues values = new ContentValues();
        values.put("issue", code);
        getWritableDatabase().update("entries", values, "scope=? AND id=? AND seq=0",
                new String[]{scope, id});
    }

    /**
     * Collects the current, non-voided debtPayment records and debt-method sales for one customer
     * and hands them to MobileDebt.account. It then adds the customer's debtLimit, or JSON null,
     * and the customer version id.
     */
    synchronized JSONObject debtAccount(String scope, String customerId) throws Exception {
        JSONObject customer = head(scope, "customer", customerId);
        if (customer == null) throw new ZennezoApi.Failure(422, "invalid_customer");
        List<JSONObject> active = new ArrayList<>();
        // instr only narrows the rows to docs that contain the id text anywhere; the exact party
        // check follows in Java.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT doc,seq FROM entries a "
                        + "WHERE scope=? AND issue IS NULL AND kind IN ('sale','debtPayment') "
                        + "AND instr(doc,?)>0 AND NOT EXISTS(SELECT 1 FROM entries n "
                        + "WHERE n.scope=a.scope AND n.entity=a.entity AND n.issue IS NULL AND ((n.seq<=0 AND a.seq>0) "
                        + "OR (n.seq<=0 AND a.seq<=0 AND n.rowid>a.rowid) OR (n.seq>0 AND a.seq>0 AND n.seq>a.seq)))",
                new String[]{scope, customerId})) {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject(cursor.getString(0));
                JSONObject body = record.getJSONObject("body");
                if (!customerId.equals(body.optString("party"))) continue;
                if (body.optBoolean("voided")) continue;
                if (record.getString("kind").equals("sale")
                        && !"debt".equals(body.optString("method"))) continue;
                record.put("sequence", cursor.getLong(1));
                active.add(record);
            }
        }
        // Each record passed on carries its row seq as "sequence".
        JSONObject account = MobileDebt.account(customer, active);
        JSONObject customerBody = customer.getJSONObject("body");
        return account.put("debtLimit", customerBody.isNull("debtLimit")
                        ? JSONObject.NULL : customerBody.get("debtLimit"))
                .put("version", customer.getString("id"));
    }

    /**
     * Writes a new customer version in which only debtLimit and "at" change. The request must name
     * the current customer version, otherwise it fails with 409.
     */
    synchronized JSONObject setDebtLimit(String scope, JSONObject request, boolean create) throws Exception {
        String customerId = request.getString("customer");
        JSONObject customer = head(scope, "customer", customerId);
        if (customer == null) throw new ZennezoApi.Failure(422, "invalid_customer");
        if (!customer.getString("id").equals(request.getString("version"))) {
            throw new ZennezoApi.Failure(409, "record_conflict");
        }
        if (!request.has("debtLimit")) throw new ZennezoApi.Failure(422, "invalid_payment");
        Object debtLimit = request.get("debtLimit");
        // Only JSON null or an integer value from 0 to 99,999,999,999 is accepted; decimals and
        // strings are refused.
        if (debtLimit != JSONObject.NULL
                && (!(debtLimit instanceof Integer) && !(debtLimit instanceof Long)
                || ((Number) debtLimit).longValue() < 0
                || ((Number) debtLimit).longValue() > 99_999_999_999L)) {
            throw new ZennezoApi.Failure(422, "invalid_payment");
        }
        JSONObject body = customer.getJSONObject("body");
        body.put("debtLimit", debtLimit);
        body.put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // This bypasses saveRecord, because saveRecord never copies debtLimit.
        JSONObject record = json("id", uid(), "entity", customerId,
                "previous", customer.getString("id"), "kind", "customer", "body", body);
        write(scope, record, create ? -1 : 0);
        return record;
    }

    /**
     * Records a debt payment for one customer. The allocation across the receipts the caller
     * selected is recomputed and must equal the caller's quoted allocation exactly.
     */
    synchronized JSONObject payDebt(String scope, JSONObject body, boolean create, boolean planGranted)
            throws Exception {
        String customerId = body.getString("customer");
        long requested = body.getLong("total");
        String method = body.getString("method");
        String note = body.optString("note").trim();
        // The amount must be 1 to 99,999,999,999, the method cash, qr or transfer, and the trimmed
        // note at most 400 characters.
        if (requested < 1 || requested > 99_999_999_999L
                || !method.matches("cash|qr|transfer") || note.length() > 400) {
            throw new ZennezoApi.Failure(422, "invalid_payment");
        }
        JSONObject account = debtAccount(scope, customerId);
        Set<String> chosen = new HashSet<>();
        JSONArray selected = body.getJSONArray("selected");
        for (int index = 0; index < selected.length(); index += 1) chosen.add(selected.getString(index));
        JSONArray receipts = account.getJSONArray("receipts");
        JSONArray allocations = new JSONArray();
        long remaining = requested;
        // Receipts are filled in the order the account returns them, each up to its remaining
        // amount. Paying 1500 against selected receipts with 1000 and 800 left gives allocations
        // of 1000 and 500.
        for (int index = 0; index < receipts.length() && remaining > 0; index += 1) {
            JSONObject receipt = receipts.getJSONObject(index);
            String id = receipt.getString("receipt");
            if (!chosen.contains(id)) continue;
            long amount = Math.min(remaining, receipt.getLong("remaining"));
            if (amount > 0) {
                allocations.put(json("receipt", id, "amount", amount));
                remaining -= amount;
            }
        }
        JSONArray expected = body.getJSONArray("allocations");
        // A leftover amount means the payment exceeds the selected debt. The allocations must also
        // match the quoted ones in count, order, receipt and amount.
        if (remaining != 0 || allocations.length() != expected.length()) {
            throw new ZennezoApi.Failure(409, "balance_changed");
        }
        for (int index = 0; index < allocations.length(); index += 1) {
            JSONObject actual = allocations.getJSONObject(index);
            JSONObject quoted = expected.getJSONObject(index);
            if (!actual.getString("receipt").equals(quoted.getString("receipt"))
                    || actual.getLong("amount") != quoted.getLong("amount")) {
                throw new ZennezoApi.Failure(409, "balance_changed");
            }
        }
        // Splitting one payment over several receipts needs planGranted, and more than 500
        // receipts is always refused.
        if (allocations.length() > 500 || (allocations.length() > 1 && !planGranted)) {
            throw new ZennezoApi.Failure(422, "multiDebtUnavailable");
        }
        String id = uid();
        JSONObject record = json("party", customerId, "partyName", account.getString("name"),
                "total", requested, "method", method, "note", note,
                "at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // A single receipt is stored as "receipt", several as "receiptAllocations".
        if (allocations.length() == 1) record.put("receipt", allocations.getJSONObject(0).getString("receipt"));
        else record.put("receiptAllocations", allocations);
        // Every payment is a new entity whose id and entity are the same.
        JSONObject payment = json("id", id, "entity", id, "previous", "",
                "kind", "debtPayment", "body", record);
        write(scope, payment, create ? -1 : 0);
        return payment;
    }

    /**
     * Prices a cart against current product, customer, price-rule and loyalty data. With create
     * false it returns the sale body and its quote hash as a preview. With create true it requires
     * the caller's quote to match a fresh computation, then writes the sale. online decides
     * whether the sale is stored as accepted (-1) or pending (0).
     */
    synchronized JSONObject prepareSale(String scope, JSONObject body, boolean create,
            boolean online, boolean debtHistoryReady, boolean planGranted)
            throws Exception {
        JSONArray requested = body.getJSONArray("items");
        JSONArray lines = new JSONArray();
        if (requested.length() == 0 || requested.length() > 100) {
            throw new ZennezoApi.Failure(422, "invalid_cart");
        }
        boolean wholesale = body.optBoolean("wholesale");
        String customerId = body.optString("customer");
        JSONObject customer = customerId.isEmpty() ? null : head(scope, "customer", customerId);
        if (!customerId.isEmpty() && !active(customer)) {
            throw new ZennezoApi.Failure(422, "invalid_customer");
        }
        boolean member = customer != null && customer.getJSONObject("body").optBoolean("member");
        long total = 0;
        long pointsSpend = 0;
        boolean needsBuyerId = false;
        for (int index = 0; index < requested.length(); index += 1) {
            JSONObject item = requested.getJSONObject(index);
            String productId = item.getString("id");
            long qty = item.getLong("qty");
            if (qty < 1 || qty > 99_999_999) throw new ZennezoApi.Failure(422, "invalid_cart");
            JSONObject row = head(scope, "product", productId);
            if (!active(row)) throw new ZennezoApi.Failure(422, "invalid_product");
            JSONObject product = row.getJSONObject("body");
            String saleUnit = product.optString("saleUnit", "unit");
            // qty is in thousandths; products sold by "unit" must use whole units, so 1500 is
            // refused and 2000 is accepted.
            if ("unit".equals(saleUnit) && qty % 1000 != 0) {
                throw new ZennezoApi.Failure(422, "invalid_cart");
            }
            // Retail prices take the lowest of retail, a positive promo and, for members, a
            // positive memberPrice. Wholesale ignores both.
            long price = product.getLong(wholesale ? "wholesale" : "retail");
            if (!wholesale) {
                long promo = product.optLong("promo");
                long members = product.optLong("memberPrice");
                if (promo > 0) price = Math.min(price, promo);
                if (member && members > 0) price = Math.min(price, members);
            }
            // A customer price rule replaces the price. A fixed rule is refused with 409 once the
            // product cost rises above the cost it was approved at.
            JSONObject rule = customerId.isEmpty() ? null : priceRule(scope, customerId, productId);
            if (rule != null) {
                JSONObject values = rule.getJSONObject("body");
                long cost = product.optLong("cost");
                if ("fixed".equals(values.optString("mode"))) {
                    if (cost > values.optLong("approvedCost")) {
                        throw new ZennezoApi.Failure(409, "customer_price_review");
                    }
                    price = values.getLong("value");
                } else {
                    // Percent markup on cost, in hundredths of a percent.
                    long percent = values.getLong("value");
                    // cost 2200 with value 1500 (15%) gives (25,300,000+5000)/10000 = 2530.
                    price = (cost * (10000 + percent) + 5000) / 10000;
                }
            }
            // A manual price needs planGranted and drops the customer rule, so the line does not
            // reference it.
            boolean manual = item.has("price");
            if (manual) {
                if (!planGranted) throw new ZennezoApi.Failure(403, "role_required");
                price = item.getLong("price");
                rule = null;
            }
            if (price < 0 || price > 99_999_999) {
                throw new ZennezoApi.Failure(422, "invalid_price");
            }
            JSONArray versions = new JSONArray();
            String root = productId;
            long units = 1;
            JSONObject sellable = product;
            // The same pack walk as in stockLine, but here the loop reuses the parent's body
            // instead of reading it again, and a missing parent is reported as invalid_product.
            while (!sellable.optString("parent").isEmpty()) {
                if (versions.length() >= 2) throw new ZennezoApi.Failure(422, "invalid_product");
                units *= sellable.optLong("packSize", 1);
                root = sellable.getString("parent");
                JSONObject parent = head(scope, "product", root);
                if (parent == null) throw new ZennezoApi.Failure(422, "invalid_product");
                versions.put(parent.getString("id"));
                sellable = parent.getJSONObject("body");
            }
            JSONObject line = json("product", productId, "version", row.getString("id"),
                    "name", product.getString("name"), "qty", qty, "price", price,
                    "baseProduct", root, "factor", units, "packVersions", versions,
                    "book", product.optString("book", "generalBook"),
                    "kgUnit", product.optLong("kgUnit", 1000),
                    "myKasih", product.optBoolean("myKasih"));
            // A line in book "mykBook" makes the sale copy the customer's buyerId.
            if ("mykBook".equals(line.getString("book"))) needsBuyerId = true;
            line.put("saleUnit", saleUnit);
            if (manual) {
                line.put("manualPrice", true);
            }
            if (rule != null) {
                line.put("customerPrice", rule.getString("id"));
            }
            lines.put(line);
            // Quantities are in thousandths of a unit.
            long lineTotal = (qty * price + 500) / 1000;
            // qty 1500 at price 333 gives (499,500+500)/1000 = 500.
            total += lineTotal;
            if (product.optBoolean("earnsPoints")) pointsSpend += lineTotal;
        }
        // The limit applies to the unrounded total; a debt sale needs a customer.
        if (total > 99_999_999_999L) throw new ZennezoApi.Failure(422, "invalid_cart");
        String method = body.getString("method");
        if (!method.matches("cash|qr|transfer|debt")
                || (method.equals("debt") && customer == null)) {
            throw new ZennezoApi.Failure(422, "invalid_payment");
        }
        // Cash totals are rounded to the nearest 5 cents.
        long payable = method.equals("cash") ? (total + 2) / 5 * 5 : total;
        // The limit check runs only when the customer has a non-null debtLimit. Offline, it also
        // needs debtHistoryReady, otherwise the sale asks for a sync first.
        if (method.equals("debt") && !customer.getJSONObject("body").isNull("debtLimit")) {
            if (!online && !debtHistoryReady) {
                throw new ZennezoApi.Failure(409, "debtSyncRequired");
            }
            JSONObject debtAccount = debtAccount(scope, customerId);
            if (debtAccount.getLong("balance") + payable
                    > debtAccount.getLong("debtLimit")) {
                throw new ZennezoApi.Failure(409, "customer_debt_limit_exceeded");
            }
        }
        // tendered defaults to payable and may not be less than it.
        long tendered = body.optLong("tendered", payable);
        if (tendered < payable || tendered > 99_999_999_999L) {
            throw new ZennezoApi.Failure(422, "invalid_payment");
        }
        JSONObject saleBody = json("party", customerId,
                "partyName", customer == null ? "" : customer.getJSONObject("body").getString("name"),
                "method", method, "wholesale", wholesale, "lines", lines, "total", payable);
        if (customer != null) {
            saleBody.put("customerVersion", customer.getString("id"));
            if (needsBuyerId) {
                saleBody.put("buyerId", customer.getJSONObject("body").optString("buyerId"));
            }
        }
        // rounding may be negative: a total of 1233 gives payable 1235 and rounding 2, while 1232
        // gives payable 1230 and rounding -2.
        if (method.equals("cash")) {
            saleBody.put("rounding", payable - total);
            saleBody.put("tendered", tendered);
            saleBody.put("change", tendered - payable);
        }
        // Points use the first current loyaltyPolicy in list order and apply only to members who
        // do not pay by debt. The policy must be enabled with a positive centsPerPoint, and
        // wholesale counts only when includeWholesale is set.
        if (member && !method.equals("debt")) {
            JSONArray policies = list(scope, "loyaltyPolicy", "", 0);
            JSONObject policy = policies.optJSONObject(0);
            if (policy != null) {
                JSONObject values = policy.getJSONObject("body");
                long threshold = values.optLong("centsPerPoint");
                if (values.optBoolean("enabled") && threshold > 0
                        && (!wholesale || values.optBoolean("includeWholesale"))
                        && pointsSpend >= threshold) {
                    saleBody.put("loyaltyPolicy", policy.getString("id"));
                    // Points round down: a pointsSpend of 2590 with centsPerPoint 100 earns 25.
                    saleBody.put("loyaltyPoints", pointsSpend / threshold);
                }
            }
        }
        // The quote hash lets the checkout detect price changes between preview and commit.
        String quote = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(saleBody.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The preview is hashed before "at" and "reference" are added, so preview and commit hash
        // the same fields.
        if (!create) return json("body", saleBody, "quote", quote);
        // Any change in prices, customer data or policy between preview and commit changes the
        // serialized body and so the hash.
        if (!quote.equals(body.optString("quote"))) {
            throw new ZennezoApi.Failure(409, "price_changed");
        }
        String saleId = uid();
        saleBody.put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        saleBody.put("reference", MobileDebt.receiptNumber("", saleId));
        JSONObject sale = json("id", saleId, "entity", saleId, "previous", "",
                "kind", "sale", "body", saleBody);
        // The reference comes from the sale id with an empty source reference.
        write(scope, sale, online ? -1 : 0);
        sale.put("sync", online ? "synced" : "pending");
        return sale;
    }

    /**
     * Finds a customer price rule by the "customer/product" search key that write builds. It
     * takes only the current, non-rejected version of the rule, with list's precedence, and
     * accepts only the modes fixed and percent.
     */
    private JSONObject priceRule(String scope, String customerId, String productId) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT doc FROM entries a WHERE scope=? AND kind='customerPrice' AND issue IS NULL "
                        + "AND search=? AND NOT EXISTS(SELECT 1 FROM entries n WHERE n.scope=a.scope "
                        + "AND n.entity=a.entity AND n.issue IS NULL AND ((n.seq<=0 AND a.seq>0) "
                        + "OR (n.seq<=0 AND a.seq<=0 AND n.rowid>a.rowid) OR (n.seq>0 AND a.seq>0 AND n.seq>a.seq))) LIMIT 1",
                new String[]{scope, customerId + "/" + productId})) {
            if (!cursor.moveToFirst()) return null;
            JSONObject rule = new JSONObject(cursor.getString(0));
            String mode = rule.getJSONObject("body").optString("mode");
            return mode.matches("fixed|percent") ? rule : null;
        }
    }

    /**
     * A missing row counts as inactive; a row without an enabled field counts as active.
     */
    private static boolean active(JSONObject row) throws Exception {
        return row != null && row.getJSONObject("body").optBoolean("enabled", true);
    }

    /**
     * Not synchronized itself; every caller is a synchronized method of this class. It stores the
     * record as its JSON text together with the columns needed to find it.
     */
    private void write(String scope, JSONObject record, long seq) throws Exception {
        JSONObject body = record.getJSONObject("body");
        ContentValues row = new ContentValues();
        row.put("scope", scope);
        row.put("id", record.getString("id"));
        row.put("entity", record.getString("entity"));
        String type = record.getString("kind");
        row.put("kind", type);
        row.put("seq", seq);
        // customerPrice rows are keyed "customer/product" for priceRule's exact match. All other
        // kinds join name, barcode, reference, partyName and contact, lowercased for the LIKE
        // searches.
        row.put("search", type.equals("customerPrice")
                ? body.optString("customer") + "/" + body.optString("product")
                : (body.optString("name") + " " + body.optString("barcode") + " "
                        + body.optString("reference") + " " + body.optString("partyName") + " "
                        + body.optString("contact")).toLowerCase(Locale.ROOT));
        row.put("doc", record.toString());
        // Replacing on (scope,id) overwrites an existing row with the same id, which is how apply
        // gives a local row its server seq.
        getWritableDatabase().insertWithOnConflict("entries", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Runs only when the scope has no current product. Every demo row is written with seq 1, so
     * the rows read as synced and are never uploaded.
     */
    synchronized void seedDemo(String scope) throws Exception {
        if (list(scope, "product", "", 0).length() > 0) return;
        String groceries = demo(scope, "category", json("name", "Groceries"));
        demo(scope, "category", json("name", "Beverages"));
        demo(scope, "product", json("name", "Beras Wangi 5 kg", "barcode", "9551001",
                "retail", 2950, "wholesale", 2700, "cost", 2200, "category", groceries));
        demo(scope, "product", json("name", "Kopi Dusun", "barcode", "9551002",
                "retail", 850, "wholesale", 750, "cost", 500));
        demo(scope, "product", json("name", "Susu Segar 1 L", "barcode", "9551003",
                "retail", 790, "wholesale", 700, "cost", 450));
        demo(scope, "product", json("name", "Tepung Gandum 1 kg", "barcode", "9551004",
                "retail", 320, "wholesale", 285, "cost", 220));
        demo(scope, "customer", json("name", "Pelanggan Contoh", "contact", "012 345 6789"));
        demo(scope, "supplier", json("name", "Pembekal Contoh", "contact", "03 4567 8900"));
        demo(scope, "myKasihProduct", json("name", "Beras Wangi 5 kg", "barcode", "9551001"));
    }

    /**
     * Creates a first version whose id and entity are the same and returns that id, which the
     * first product uses as its category.
     */
    private String demo(String scope, String kind, JSONObject body) throws Exception {
        String id = uid();
        write(scope, json("id", id, "entity", id, "previous", "", "kind", kind, "body", body), 1);
        return id;
    }

    /**
     * 32 lowercase hex characters from a random UUID with its dashes removed.
     */
    static String uid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Takes alternating key and value arguments. Keys must be Strings, and an odd number of
     * arguments throws when the last key has no value.
     */
    static JSONObject json(Object... values) throws Exception {
        JSONObject object = new JSONObject();
        for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
        return object;
    }
}
