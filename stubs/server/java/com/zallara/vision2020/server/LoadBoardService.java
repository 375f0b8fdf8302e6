package com.zallara.vision2020.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import static com.zallara.vision2020.server.StandInServer.text;

/**
 * The stand-in web service's calls for one area of the app (see StandInServer): the load board and
 * the caller's notification properties. Data: loadboard.json ("loads"; the trailer types are
 * tractors.json's) and the users' "property" records.
 */
class LoadBoardService {

    static void register(StandInServer server) {
        server.signedIn("loadboard", call -> loads(server, call));
        server.signedIn("notifications/properties", call -> updateProperties(call));
    }

    /**
     * Every load that passes each filter sent, all at once: the app pages the list itself. A city
     * filter such as "DALLAS TX", "DALLAS" or "TX" matches a load whose "CITY ST" holds each of
     * its words. Broker filter "PL" (pocket loads) keeps the broker loads and "LBO" (load board
     * orders) the company's own.
     */
    private static StandInServer.Reply loads(StandInServer server, StandInServer.Call call) {
        List<String> tractorTypes = call.params("tractorTypes");
        String trailerType = TractorService.trailerTypeDescr(server, call.param("trailerType"));
        String broker = call.param("brokerLoadFilter");
        JsonArray answer = new JsonArray();
        for (JsonElement element : server.data().getAsJsonArray("loads")) {
            JsonObject load = element.getAsJsonObject();
            boolean brokerLoad = load.get("isBrokerLoad").getAsBoolean();
            if (!inPlace(text(load, "originCityState"), call.param("originCity"))
                    || !inPlace(text(load, "destCityState"), call.param("destCity"))
                    || !tractorTypes.isEmpty() && !tractorTypes.contains(text(load, "tractorType"))
                    || trailerType != null && !trailerType.equals(text(load, "trailerType"))
                    || !call.param("terminal").isEmpty() && !isTerminal(call.param("terminal"), text(load, "terminalDescr"))
                    || call.param("hazmat").equals("Y") && !text(load, "hazmat").equals("Y")
                    || broker.equals("PL") && !brokerLoad
                    || broker.equals("LBO") && brokerLoad)
                continue;
            answer.add(load);
        }
        return StandInServer.Reply.json(answer);
    }

    /** Stores the caller's notification settings sent in the query. */
    private static StandInServer.Reply updateProperties(StandInServer.Call call) {
        if (!call.method.equals("POST"))
            return StandInServer.Reply.text(405, "POST only");
        JsonObject property = call.user.getAsJsonObject("property");
        for (String field : new String[]{"allowsNotifications", "loadboardOptIn"})
            property.addProperty(field, call.param(field));
        return StandInServer.Reply.text(200, "success");
    }

    /** The terminal filter is the terminal lookup's label, e.g. "220 - DALLAS TX", or the name alone. */
    private static boolean isTerminal(String label, String name) {
        return label.equals(name) || label.endsWith(" - " + name);
    }

    private static boolean inPlace(String cityState, String filter) {
        return Arrays.asList(cityState.split(" ")).containsAll(Arrays.asList(filter.trim().split("\\s+")))
                || filter.trim().isEmpty();
    }
}
