/*
 * The permission names a role holds in a store, and which of them each record kind needs for
 * listing and for saving.
 */
package com.zennezo.dusunpos;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobilePermissions {
    static final String[] ALL = { "cashiering", "cashierPrice", "customerDebtView", "customerDebtPay",
            "invoicePrint", "quotations", "stockView", "stockBookView", "deliveryOrder", "settlementView",
            "settlementClose", "syncView", "storeSettings", "invoiceView", "invoiceReturn", "invoiceRequest",
            "stockAdd", "stockEdit", "stockPay", "staffInfo", "loyaltyManage", "attendanceUse", "profitLossView" };

    private MobilePermissions() {}

    /** The CEO holds every permission; other roles hold the names listed in the reply. */
    static Set<String> read(String role, JSONObject response) {
        if ("CEO".equals(role)) return new HashSet<>(Arrays.asList(ALL));
        Set<String> names = new HashSet<>();
        JSONArray listed = response.optJSONArray("permissions");
        for (int index = 0; listed != null && index < listed.length(); index += 1) names.add(listed.optString(index));
        return names;
    }

    /** Unknown kinds give null, which no role holds. */
    static String listPermission(String kind) {
        switch (kind) {
            case "product": case "category": case "supplier": case "myKasihProduct":
            case "stockIn": case "stockReturn": return "stockView";
            case "customer": return "cashiering";
            case "sale": case "invoiceAdjustment": return "invoiceView";
            case "debtPayment": return "customerDebtView";
            case "customerPrice": return "cashierPrice";
            case "loyaltyPolicy": return "loyaltyManage";
            case "quotation": return "quotations";
            case "settlement": return "settlementView";
            case "loan": return "staffInfo";
            case "saleReturn": return "invoiceReturn";
            case "invoiceRequest": return "invoiceRequest";
            case "supplierPayment": return "stockPay";
            default: return null;
        }
    }

    static String writePermission(String kind, boolean edit) {
        switch (kind) {
            case "product": case "category": case "supplier": case "myKasihProduct":
            case "stockIn": case "stockReturn": return edit ? "stockEdit" : "stockAdd";
            case "customer": case "sale": return "cashiering";
            case "debtPayment": return "customerDebtPay";
            case "settlement": return "settlementClose";
            default: return listPermission(kind);
        }
    }
}
