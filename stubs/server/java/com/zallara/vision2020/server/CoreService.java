package com.zallara.vision2020.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in web service's calls for one area of the app (see StandInServer): registration, the
 * Request Information form, the contact list, the terminals and the terminal and customer lookups.
 * Data: core.json's contacts, terminals, customers, and the stored registrations and infoRequests;
 * a registration of a known account adds a user (a customer's also to orders.json's customerLogins).
 */
class CoreService {

    static void register(StandInServer server) {
        JsonObject data = server.data();
        server.open("registration", call -> register(server, call));
        server.open("requestinfo", call -> {
            data.getAsJsonArray("infoRequests").add(record(call));
            return StandInServer.Reply.text(200, "Sent");
        });
        server.open("contacts", call -> {
            List<JsonElement> sorted = new ArrayList<>();
            data.getAsJsonArray("contacts").forEach(sorted::add);
            sorted.sort(Comparator.comparingInt(contact -> contact.getAsJsonObject().get("sequence").getAsInt()));
            JsonArray contacts = new JsonArray();
            sorted.forEach(contacts::add);
            return StandInServer.Reply.json(contacts);
        });
        server.open("terminals", call -> StandInServer.Reply.json(data.getAsJsonArray("terminals")));
        // Terminals whose number or name holds the text, as {id, label} e.g. "110 - CHICAGO IL"
        server.signedIn("terminals/lookup", call -> {
            JsonArray found = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("terminals")) {
                JsonObject terminal = element.getAsJsonObject();
                String number = terminal.get("terminalNumber").getAsString();
                String name = terminal.get("terminalDescr").getAsString();
                if (contains(number, call.param("searchStr")) || contains(name, call.param("searchStr"))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", number);
                    item.addProperty("label", number + " - " + name);
                    found.add(item);
                }
            }
            return StandInServer.Reply.json(found);
        });
        server.signedIn("customers/lookup", call -> {
            JsonArray found = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("customers")) {
                JsonObject customer = element.getAsJsonObject();
                if (contains(customer.get("id").getAsString(), call.param("searchStr"))
                        || contains(customer.get("label").getAsString(), call.param("searchStr")))
                    found.add(customer);
            }
            return StandInServer.Reply.json(found);
        });
    }

    /** The role a registration's user type (Customer, Owner Operator, Fleet Owner) makes of a known account. */
    private static final Map<String, String> ROLES = Map.of("CU", "Customer", "OD", "Owner", "FO", "Owner");

    /**
     * A taken user id gets 409 and a mismatched password confirmation 400, each with why. One that
     * names an account the data knows (a customer id among the customers, a payee id among the
     * payees' pending summaries) becomes a user at once and is answered "Active"; any other is
     * stored as a pending request.
     */
    private static StandInServer.Reply register(StandInServer server, StandInServer.Call call) {
        String userId = call.param("userId");
        JsonObject data = server.data();
        if (server.findUser("username", userId) != null || StandInServer.find(data.getAsJsonArray("registrations"), "userId", userId) != null)
            return StandInServer.Reply.text(409, "The user id \"" + userId + "\" is already in use. Please choose another user id.");
        if (!call.param("password").equals(call.param("passwordConfirm")))
            return StandInServer.Reply.text(400, "The passwords do not match.");
        String role = ROLES.get(call.param("userType"));
        boolean known = "Customer".equals(role) ? StandInServer.find(data.getAsJsonArray("customers"), "id", call.param("customerId")) != null
                : role != null && StandInServer.find(data.getAsJsonArray("pendingSummaries"), "payeeId", call.param("payeeId")) != null;
        if (known) {
            addUser(server, call, role);
            return StandInServer.Reply.text(200, "Active");
        }
        JsonObject registration = record(call);
        registration.addProperty("status", "Pending");
        data.getAsJsonArray("registrations").add(registration);
        return StandInServer.Reply.text(200, "Pending");
    }

    /**
     * Stores the user a known account's registration makes, shaped like those in users.json: a
     * customer sees his account's orders, an owner his payee's orders and settlements.
     */
    private static void addUser(StandInServer server, StandInServer.Call call, String role) {
        boolean customer = role.equals("Customer");
        JsonObject user = new JsonObject();
        user.addProperty("username", call.param("userId"));
        user.addProperty("password", call.param("password"));
        user.addProperty("token", "tok-" + call.param("userId") + "-" + UUID.randomUUID().toString().substring(0, 4));
        user.addProperty("role", role);
        user.addProperty("firstName", call.param("firstName"));
        user.addProperty("tractorSearch", "N");
        for (String flag : new String[]{"loadBoard", "settlements"}) user.addProperty(flag, customer ? "N" : "Y");
        user.addProperty("orders", "Y");
        user.add("terminals", new JsonArray());
        JsonArray payeeIds = new JsonArray();
        if (!customer) payeeIds.add(call.param("payeeId"));
        user.add("payeeIds", payeeIds);
        user.addProperty("driverId", call.param("driverId"));
        JsonObject property = new JsonObject();
        property.addProperty("allowsNotifications", "Y");
        property.addProperty("loadboardOptIn", "N");
        user.add("property", property);
        server.data().getAsJsonArray("users").add(user);
        if (customer) server.data().getAsJsonObject("customerLogins").addProperty(call.param("userId"), call.param("customerId"));
    }

    /** The request's parameters as a JSON object. */
    private static JsonObject record(StandInServer.Call call) {
        JsonObject record = new JsonObject();
        for (Map.Entry<String, List<String>> param : call.params.entrySet())
            record.addProperty(param.getKey(), param.getValue().get(0));
        return record;
    }

    private static boolean contains(String value, String text) {
        return value.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US));
    }
}
