package com.zallara.vision2020.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in web service's calls for one area of the app (see StandInServer): registration, the
 * Request Information form, the contact list, the terminals and the terminal and customer lookups.
 * Data: core.json's contacts, terminals, customers, and the stored registrations and infoRequests.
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

    /** A new user id is stored as a pending request; one that is taken gets 409 and why. */
    private static StandInServer.Reply register(StandInServer server, StandInServer.Call call) {
        String userId = call.param("userId");
        boolean taken = server.findUser("username", userId) != null;
        for (JsonElement element : server.data().getAsJsonArray("registrations"))
            taken |= element.getAsJsonObject().get("userId").getAsString().equals(userId);
        if (taken)
            return StandInServer.Reply.text(409, "The user id \"" + userId + "\" is already in use. Please choose another user id.");
        JsonObject registration = record(call);
        registration.addProperty("status", "Pending");
        server.data().getAsJsonArray("registrations").add(registration);
        return StandInServer.Reply.text(200, "Pending");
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
