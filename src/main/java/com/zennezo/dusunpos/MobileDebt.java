/*
 * Customer debt arithmetic: receipt numbers for sales and a customer's balance with the open
 * receipts left to pay, built from the current debt sales and debt payments of one customer.
 */
package com.zennezo.dusunpos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileDebt {
    private MobileDebt() {}

    /** A sale keeps its own reference; one without gets "R-" and ten uppercase characters of its id. */
    static String receiptNumber(String reference, String id) {
        return reference != null && !reference.isEmpty() ? reference
                : "R-" + id.substring(0, Math.min(10, id.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Sums debt sales minus payments. A payment naming a receipt, or receipt allocations, pays
     * those receipts; any other payment pays the oldest open receipts first.
     */
    static JSONObject account(JSONObject customer, List<JSONObject> records) throws Exception {
        List<JSONObject> ordered = new ArrayList<>(records);
        ordered.sort(Comparator.comparing((JSONObject r) -> r.optJSONObject("body").optString("at"))
                .thenComparingLong(r -> r.optLong("sequence")));
        Map<String, JSONObject> receipts = new LinkedHashMap<>();
        List<JSONObject> payments = new ArrayList<>();
        long balance = 0;
        for (JSONObject record : ordered) {
            JSONObject body = record.getJSONObject("body");
            if (record.getString("kind").equals("sale")) {
                String entity = record.getString("entity");
                receipts.put(entity, StoreDatabase.json("receipt", entity,
                        "reference", receiptNumber(body.optString("reference"), entity),
                        "at", body.optString("at"), "total", body.getLong("total"),
                        "remaining", body.getLong("total")));
                balance += body.getLong("total");
            } else {
                payments.add(body);
                balance -= body.getLong("total");
            }
        }
        for (JSONObject payment : payments) {
            long left = payment.getLong("total");
            JSONArray allocations = payment.optJSONArray("receiptAllocations");
            if (allocations == null && payment.has("receipt")) allocations = new JSONArray()
                    .put(StoreDatabase.json("receipt", payment.getString("receipt"), "amount", left));
            if (allocations != null) {
                for (int index = 0; index < allocations.length(); index += 1) {
                    JSONObject receipt = receipts.get(allocations.getJSONObject(index).getString("receipt"));
                    long amount = allocations.getJSONObject(index).getLong("amount");
                    if (receipt != null) receipt.put("remaining", receipt.getLong("remaining") - amount);
                }
                continue;
            }
            for (JSONObject receipt : receipts.values()) {
                long amount = Math.min(left, Math.max(0, receipt.getLong("remaining")));
                receipt.put("remaining", receipt.getLong("remaining") - amount);
                left -= amount;
            }
        }
        JSONArray open = new JSONArray();
        for (JSONObject receipt : receipts.values()) if (receipt.getLong("remaining") > 0) open.put(receipt);
        return StoreDatabase.json("customer", customer.getString("entity"),
                "name", customer.getJSONObject("body").getString("name"),
                "balance", balance, "receipts", open);
    }
}
