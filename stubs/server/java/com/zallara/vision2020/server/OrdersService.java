package com.zallara.vision2020.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.zallara.vision2020.server.StandInServer.text;

/**
 * The stand-in web service's calls for the orders screens (see StandInServer): the orders search,
 * an order's detail and map, and the order document. Each order in orders.json is the whole
 * detail the app reads, plus its waybill, invoice, parent customer, tractor positions and
 * documents; the search answers a summary made from it (shipper = first stop, consignee = last).
 */
class OrdersService {

    /** The status codes the filter sends, and the status each stands for. */
    private static final Map<String, String> STATUS = Map.of("A", "Available", "P", "In Transit", "D", "Delivered", "V", "Cancelled");

    /** A search must be narrowed by at least one of these. */
    private static final List<String> LIMITS = Arrays.asList("pickupFromDate", "deliveryToDate", "orderIds", "waybills",
            "invoices", "tractorId", "driverId", "carrierInv");

    private final StandInServer server;

    private OrdersService(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        // An order paid "settlementDaysAgo" gets its settlementDate counted back from today, as
        // SettlementsService does for the check that paid it
        for (JsonElement order : server.data().getAsJsonArray("orders")) {
            if (!order.getAsJsonObject().has("settlementDaysAgo")) continue;
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -order.getAsJsonObject().remove("settlementDaysAgo").getAsInt());
            order.getAsJsonObject().addProperty("settlementDate", new SimpleDateFormat("MM/dd/yyyy").format(day.getTime()));
        }
        OrdersService service = new OrdersService(server);
        server.signedIn("orders", service::search);
        server.signedIn("orders/detail", service::detail);
        server.signedIn("orders/map", service::map);
        server.signedIn("documents/order", service::document);
    }

    private JsonArray orders() {
        return server.data().getAsJsonArray("orders");
    }

    private JsonObject find(String orderId) {
        return StandInServer.find(orders(), "orderId", orderId);
    }

    private StandInServer.Reply search(StandInServer.Call call) throws ParseException {
        boolean limited = false;
        for (String limit : LIMITS) limited |= !call.param(limit).isEmpty();
        if (!limited)
            return StandInServer.Reply.text(400, "A pickup date, delivery date, or order, waybill, invoice, tractor, driver or carrier invoice number is required.");

        int start = call.param("startIndex").isEmpty() ? 0 : Integer.parseInt(call.param("startIndex"));
        int max = call.param("maxResults").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(call.param("maxResults"));
        JsonArray answer = new JsonArray();
        int matched = 0;
        for (JsonElement element : orders()) {
            JsonObject order = element.getAsJsonObject();
            if (!ownedBy(order, call.user) || !matches(order, call)) continue;
            if (matched++ >= start && answer.size() < max) answer.add(summary(order));
        }
        return StandInServer.Reply.json(answer);
    }

    /** Whether the caller may see the order: by role, through terminals, payee or driver ids, or customer account. */
    private boolean ownedBy(JsonObject order, JsonObject user) {
        switch (user.get("role").getAsString()) {
            case "Employee":
                return true;
            case "Agent":
            case "Broker":
                for (JsonElement terminal : user.getAsJsonArray("terminals"))
                    if (terminal.getAsJsonObject().get("id").getAsString().equals(text(order, "terminalId"))) return true;
                return false;
            case "Driver":
                if (hasDriver(order, user.get("driverId").getAsString())) return true;
                // falls through: a driver also sees the orders he is paid for
            case "Owner":
            case "Carrier":
                for (JsonElement payee : user.getAsJsonArray("payeeIds"))
                    if (payee.getAsString().equals(text(order, "payeeId"))) return true;
                return false;
            case "Customer":
                // a customer owns his account's orders and those of the accounts under it
                return customerMatches(order, account(user), true);
            default:
                return false;
        }
    }

    private boolean matches(JsonObject order, StandInServer.Call call) throws ParseException {
        JsonObject first = stop(order, 0), last = stop(order, -1);
        boolean children = call.param("includeChildAccts").equals("Y");
        // a customer's own search takes the accounts under his only with includeChildAccts
        if ("Customer".equals(call.user.get("role").getAsString()) && !customerMatches(order, account(call.user), children))
            return false;
        List<String> statuses = new ArrayList<>();
        for (String code : call.params("status")) statuses.add(STATUS.get(code));
        return is(call, "terminalId", text(order, "terminalId"))
                && (call.param("customerId").isEmpty() || customerMatches(order, call.param("customerId"), children))
                && in(call, "orderIds", text(order, "orderId"))
                && in(call, "waybills", text(order, "waybill"))
                && in(call, "invoices", text(order, "invoice"))
                && (statuses.isEmpty() || statuses.contains(text(order, "status")))
                && is(call, "tractorId", text(order.getAsJsonObject("tractor"), "tractorId"))
                && (call.param("driverId").isEmpty() || hasDriver(order, call.param("driverId")))
                && is(call, "carrierInv", text(order, "carrierInv"))
                && contains(call, "shipperName", text(first, "name"))
                && cityState(call, "shipperCityState", first)
                && contains(call, "consigneeName", text(last, "name"))
                && cityState(call, "consigneeCityState", last)
                && (call.param("pickupFromDate").isEmpty() || !day(text(first, "schedArrivalDate")).before(day(call.param("pickupFromDate"))))
                && (call.param("deliveryToDate").isEmpty() || !day(text(last, "schedArrivalDate")).after(day(call.param("deliveryToDate"))));
    }

    /** The customer account a customer's login stands for, or "" for none. */
    private String account(JsonObject user) {
        JsonElement account = server.data().getAsJsonObject("customerLogins").get(user.get("username").getAsString());
        return account == null ? "" : account.getAsString();
    }

    /** The order's customer is the account, or with children, an account under it. */
    private static boolean customerMatches(JsonObject order, String customerId, boolean children) {
        return !customerId.isEmpty() && (customerId.equals(text(order, "customerId")) || children && customerId.equals(text(order, "parentCustomerId")));
    }

    private static boolean hasDriver(JsonObject order, String driverId) {
        return StandInServer.find(order.getAsJsonArray("drivers"), "driverId", driverId) != null;
    }

    private static boolean is(StandInServer.Call call, String name, String value) {
        return call.param(name).isEmpty() || call.param(name).equals(value);
    }

    /** A comma-separated list of ids, which the value must be among. */
    private static boolean in(StandInServer.Call call, String name, String value) {
        if (call.param(name).isEmpty()) return true;
        Set<String> ids = new HashSet<>();
        for (String id : call.param(name).split(",")) ids.add(id.trim());
        return ids.contains(value);
    }

    private static boolean contains(StandInServer.Call call, String name, String value) {
        return value.toUpperCase().contains(call.param(name).toUpperCase());
    }

    /** "CITY ST", or a state code alone, or a city alone. */
    private static boolean cityState(StandInServer.Call call, String name, JsonObject stop) {
        String wanted = call.param(name).toUpperCase();
        String city = text(stop, "city").toUpperCase(), state = text(stop, "state").toUpperCase();
        return wanted.isEmpty() || wanted.equals(city + " " + state) || wanted.equals(state) || wanted.equals(city);
    }

    /** The date part of "MM/dd/yyyy" or "MM/dd/yyyy HH:mm". */
    private static java.util.Date day(String date) throws ParseException {
        return new SimpleDateFormat("MM/dd/yyyy").parse(date.split(" ")[0]);
    }

    /** The stop at index, counted from the end when negative. */
    private static JsonObject stop(JsonObject order, int index) {
        JsonArray stops = order.getAsJsonArray("stops");
        return stops.get(index < 0 ? stops.size() + index : index).getAsJsonObject();
    }

    /** The fields of the app's Order, made from the whole order. */
    private static JsonObject summary(JsonObject order) {
        JsonObject summary = new JsonObject();
        for (String field : new String[]{"terminalId", "haulingTerminalId", "orderId", "status", "customerId", "customerName",
                "customerCity", "customerState", "carrierInv", "settlementChk", "settlementDate", "carrierPay", "payeeId"})
            summary.add(field, order.get(field));
        for (String[] end : new String[][]{{"shipper", "0"}, {"consignee", "-1"}}) {
            JsonObject stop = stop(order, Integer.parseInt(end[1]));
            summary.add(end[0] + "Name", stop.get("name"));
            summary.add(end[0] + "City", stop.get("city"));
            summary.add(end[0] + "State", stop.get("state"));
            summary.add(end[0] + "Zip", stop.get("zip"));
            summary.add(end[0] + "ArrivalDate", stop.get("schedArrivalDate"));
        }
        summary.add("totalCharge", order.get("totalCharges"));
        return summary;
    }

    private StandInServer.Reply detail(StandInServer.Call call) {
        JsonObject order = find(call.param("orderId"));
        if (order == null) return StandInServer.Reply.text(404, "No order " + call.param("orderId"));
        return StandInServer.Reply.json(order);
    }

    private StandInServer.Reply map(StandInServer.Call call) {
        JsonObject order = find(call.param("orderId"));
        if (order == null) return StandInServer.Reply.text(404, "No order " + call.param("orderId"));
        JsonObject answer = new JsonObject();
        answer.add("tractorPositions", order.get("tractorPositions"));
        answer.add("stops", order.get("stops"));
        return StandInServer.Reply.json(answer);
    }

    /** The order's documents as one PDF made from the order, or the app's "none" text. */
    private StandInServer.Reply document(StandInServer.Call call) {
        JsonObject order = find(call.param("orderId"));
        if (order == null) return StandInServer.Reply.text(404, "No order " + call.param("orderId"));
        JsonArray documents = order.getAsJsonArray("documents");
        if (documents.size() == 0) return StandInServer.Reply.text(200, "No Documents Found.");
        JsonObject first = stop(order, 0), last = stop(order, -1);
        List<String> lines = new ArrayList<>();
        lines.add("Status: " + text(order, "status"));
        lines.add("Customer: (" + text(order, "customerId") + ") " + text(order, "customerName"));
        lines.add("Shipper: " + text(first, "name") + ", " + text(first, "city") + " " + text(first, "state") + " " + text(first, "schedArrivalDate"));
        lines.add("Consignee: " + text(last, "name") + ", " + text(last, "city") + " " + text(last, "state") + " " + text(last, "schedArrivalDate"));
        lines.add("Total charges: " + text(order, "totalCharges"));
        for (JsonElement document : documents) lines.add("Attached: " + document.getAsString());
        return StandInServer.Reply.pdf(Pdf.make("Order " + text(order, "orderId"), lines));
    }
}
