package com.zallara.vision2020.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallara.vision2020.server.StandInServer.Call;
import com.zallara.vision2020.server.StandInServer.Reply;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.zallara.vision2020.server.StandInServer.text;

/**
 * The stand-in web service's calls for one area of the app (see StandInServer): settlements, their
 * orders and documents, and pending summaries, from settlements.json. A settlement given as
 * "daysAgo" gets its checkDate counted back from today when the server starts, so the app's
 * default six-week search finds it.
 */
class SettlementsService {

    static void register(StandInServer server) {
        for (JsonObject settlement : all(server, "settlements")) {
            if (!settlement.has("daysAgo")) continue;
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -settlement.remove("daysAgo").getAsInt());
            settlement.addProperty("checkDate", format().format(day.getTime()));
        }
        // The paths are the app's strings settlements_search_url, settlements_detail_url,
        // pending_search_url, pending_detail_url, settlement_summary_doc_url,
        // tractor_summary_doc_url and driver_doc_url.
        server.signedIn("settlements", call -> search(server, call));
        server.signedIn("settlements/detail", call -> orders(server, call));
        server.signedIn("pending", call -> pending(server, call));
        server.signedIn("pending/detail", call -> pendingDetail(server, call));
        server.signedIn("documents/settlement", call -> document(server, call, "Settlement Summary"));
        server.signedIn("documents/tractor", call -> document(server, call, "Tractor Summary"));
        server.signedIn("documents/driver", call -> document(server, call, "Driver Summary"));
    }

    private static Reply search(StandInServer server, Call call) throws ParseException {
        if (call.param("payeeId").isEmpty() && call.param("terminalId").isEmpty())
            return Reply.text(400, "A payee ID or a terminal is required to search settlements.");
        SimpleDateFormat format = format();
        List<String> types = call.params("tractorTypes");
        JsonArray answer = new JsonArray();
        for (JsonObject settlement : mine(server, call, "settlements")) {
            long date = format.parse(settlement.get("checkDate").getAsString()).getTime();
            if (!call.param("checkDateFrom").isEmpty() && date < format.parse(call.param("checkDateFrom")).getTime()) continue;
            if (!call.param("checkDateTo").isEmpty() && date > format.parse(call.param("checkDateTo")).getTime()) continue;
            if (!is(call, "checkNum", settlement, "checkNum")) continue;
            boolean paid = types.isEmpty() && call.param("orderId").isEmpty() && call.param("waybill").isEmpty()
                    && call.param("driverId").isEmpty() && call.param("tractorId").isEmpty() && call.param("carrierInvoiceNum").isEmpty();
            for (JsonElement element : settlement.getAsJsonArray("orders")) {
                JsonObject order = element.getAsJsonObject();
                paid |= is(call, "orderId", order, "orderId") && is(call, "waybill", order, "waybill")
                        && is(call, "driverId", order, "driverId") && is(call, "tractorId", order, "tractorId")
                        && is(call, "carrierInvoiceNum", order, "carrierInvoiceNum")
                        && (types.isEmpty() || types.contains(order.get("tractorType").getAsString()));
            }
            if (!paid) continue;
            JsonObject row = settlement.deepCopy();
            row.remove("orders");
            answer.add(row);
        }
        return Reply.json(answer);
    }

    private static Reply orders(StandInServer server, Call call) {
        for (JsonObject settlement : mine(server, call, "settlements"))
            if (settlement.get("checkNum").getAsString().equals(call.param("checkNum")))
                return Reply.json(settlement.getAsJsonArray("orders"));
        return Reply.text(404, "No settlement with check number " + call.param("checkNum") + ".");
    }

    private static Reply pending(StandInServer server, Call call) {
        JsonArray answer = new JsonArray();
        for (JsonObject summary : mine(server, call, "pendingSummaries")) {
            JsonObject row = summary.deepCopy();
            for (String list : new String[]{"pendingDeductionsList", "pendingOnHoldDeducList", "pendingEarningsList"})
                row.remove(list);
            answer.add(row);
        }
        return Reply.json(answer);
    }

    private static Reply pendingDetail(StandInServer server, Call call) {
        for (JsonObject summary : mine(server, call, "pendingSummaries")) {
            if (!summary.get("payeeId").getAsString().equals(call.param("payeeId"))) continue;
            JsonObject detail = new JsonObject();
            for (String list : new String[]{"pendingDeductionsList", "pendingOnHoldDeducList", "pendingEarningsList"})
                detail.add(list, summary.get(list));
            return Reply.json(detail);
        }
        return Reply.text(404, "No pending summary for payee " + call.param("payeeId") + ".");
    }

    /** The payee's settlement paid on checkDate, as a PDF; 417 with the reason when there is none. */
    private static Reply document(StandInServer server, Call call, String title) {
        for (JsonObject s : mine(server, call, "settlements")) {
            if (!s.get("checkDate").getAsString().equals(call.param("checkDate"))) continue;
            JsonArray orders = s.getAsJsonArray("orders");
            if (!title.startsWith("Settlement") && orders.size() == 0)
                return Reply.text(417, "There is no " + title.toLowerCase() + " for check " + text(s, "checkNum") + ": no orders were paid on it.");
            List<String> lines = new ArrayList<>(Arrays.asList("Payee: " + text(s, "payeeName") + " (" + text(s, "payeeId") + ")",
                    "Check " + text(s, "checkNum") + " of " + text(s, "checkDate")));
            if (title.startsWith("Settlement"))
                lines.addAll(Arrays.asList("Gross " + text(s, "grossAmt"), "Deductions " + text(s, "deductions"),
                        "Reimbursements " + text(s, "reimbursements"), "Net " + text(s, "net")));
            for (JsonElement element : orders) {
                JsonObject o = element.getAsJsonObject();
                String who = title.startsWith("Tractor") ? "Tractor " + text(o, "tractorId") + " " + text(o, "tractorType")
                        : title.startsWith("Driver") ? "Driver " + text(o, "driverDisplay") : "Waybill " + text(o, "waybill");
                lines.add("Order " + text(o, "orderId") + "  " + who + "  " + text(o, "grossAmt"));
            }
            return Reply.pdf(Pdf.make(title, lines));
        }
        return Reply.text(417, "No settlement was paid to payee " + call.param("payeeId") + " on " + call.param("checkDate") + ".");
    }

    /**
     * The records of the caller, narrowed by payeeId (one id or a comma list) and terminalId when
     * sent: an Employee sees all, an Agent those of its terminals and payees, others their payees'.
     */
    private static List<JsonObject> mine(StandInServer server, Call call, String key) {
        List<String> payees = new ArrayList<>();
        for (JsonElement payee : call.user.getAsJsonArray("payeeIds")) payees.add(payee.getAsString());
        List<String> terminals = new ArrayList<>();
        for (JsonElement terminal : call.user.getAsJsonArray("terminals"))
            terminals.add(terminal.getAsJsonObject().get("id").getAsString());
        String role = call.user.get("role").getAsString();
        List<String> asked = Arrays.asList(call.param("payeeId").split("\\s*,\\s*"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : all(server, key)) {
            String payee = record.get("payeeId").getAsString();
            boolean own = role.equals("Employee") || payees.contains(payee)
                    || (role.equals("Agent") && terminals.contains(record.get("terminalId").getAsString()));
            if (own && (call.param("payeeId").isEmpty() || asked.contains(payee)) && is(call, "terminalId", record, "terminalId"))
                found.add(record);
        }
        return found;
    }

    private static List<JsonObject> all(StandInServer server, String key) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement element : server.data().getAsJsonArray(key)) records.add(element.getAsJsonObject());
        return records;
    }

    /** Whether the parameter was not sent or equals the record's field. */
    private static boolean is(Call call, String param, JsonObject record, String field) {
        return call.param(param).isEmpty() || call.param(param).equals(text(record, field));
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        format.setLenient(false);
        return format;
    }
}
