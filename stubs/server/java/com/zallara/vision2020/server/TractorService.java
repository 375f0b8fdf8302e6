package com.zallara.vision2020.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.zallara.vision2020.server.StandInServer.text;

/**
 * The stand-in web service's calls for one area of the app (see StandInServer): the tractor search,
 * the trailer type lookup and the tractor call log. Data: tractors.json ("tractors",
 * "trailerTypes", and "tractorCalls" where the calls are stored).
 */
class TractorService {

    /** The status codes the app sends, and the status each stands for in the tractor records. */
    private static final Map<String, String> STATUS = Map.of("D", "Delivered", "P", "In Transit");

    static void register(StandInServer server) {
        server.signedIn("tractors", call -> search(server, call));
        server.signedIn("trailertypes/lookup", call -> trailerTypes(server, call));
        server.signedIn("tractors/calllog", call -> logCall(server, call));
    }

    /**
     * The tractors within radius miles of lat/lon that pass every filter sent, each with its
     * distanceFromShipper in miles, nearest first.
     */
    private static StandInServer.Reply search(StandInServer server, StandInServer.Call call) {
        double lat = Double.parseDouble(call.param("lat"));
        double lon = Double.parseDouble(call.param("lon"));
        double radius = Double.parseDouble(call.param("radius"));
        List<String> statuses = call.params("status");
        List<String> tractorTypes = call.params("tractorTypes");
        String trailerType = trailerTypeDescr(server, call.param("trailerType"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.data().getAsJsonArray("tractors")) {
            JsonObject tractor = element.getAsJsonObject();
            double miles = miles(lat, lon, tractor.get("lat").getAsDouble(), tractor.get("lon").getAsDouble());
            if (miles > radius
                    || !statuses.isEmpty() && statuses.stream().noneMatch(s -> text(tractor, "status").equals(STATUS.get(s)))
                    || !tractorTypes.isEmpty() && !tractorTypes.contains(text(tractor, "tractorType"))
                    || trailerType != null && !trailerType.equals(text(tractor, "trailerType"))
                    || !call.param("terminalId").isEmpty() && !call.param("terminalId").equals(text(tractor, "tractorTerminal"))
                    || call.param("loaded").equals("Y") && !text(tractor, "loaded").equals("Y")
                    || call.param("hazmat").equals("Y") && !text(tractor, "hazmat").equals("Y")
                    || call.param("myTractors").equals("Y") && !text(tractor, "owner").equals(call.user.get("username").getAsString()))
                continue;
            JsonObject answered = tractor.deepCopy();
            answered.remove("owner");
            answered.addProperty("distanceFromShipper", Math.round(miles * 10) / 10.0);
            found.add(answered);
        }
        found.sort(Comparator.comparingDouble(t -> t.get("distanceFromShipper").getAsDouble()));
        JsonArray answer = new JsonArray();
        found.forEach(answer::add);
        return StandInServer.Reply.json(answer);
    }

    /** The trailer types whose description contains searchStr. */
    private static StandInServer.Reply trailerTypes(StandInServer server, StandInServer.Call call) {
        JsonArray answer = new JsonArray();
        for (JsonElement type : server.data().getAsJsonArray("trailerTypes"))
            if (text(type.getAsJsonObject(), "descr").contains(call.param("searchStr").toUpperCase()))
                answer.add(type);
        return StandInServer.Reply.json(answer);
    }

    /** Stores the call (a POST whose values are in the query) for a known tractor. */
    private static StandInServer.Reply logCall(StandInServer server, StandInServer.Call call) {
        if (!call.method.equals("POST"))
            return StandInServer.Reply.text(405, "POST only");
        if (StandInServer.find(server.data().getAsJsonArray("tractors"), "tractorId", call.param("tractorId")) == null)
            return StandInServer.Reply.text(404, "Unknown tractor: " + call.param("tractorId"));
        JsonObject logged = new JsonObject();
        for (String field : new String[]{"tractorId", "userId", "terminal", "terminalPhone"})
            logged.addProperty(field, call.param(field));
        logged.add("caller", call.user.get("username"));
        server.data().getAsJsonArray("tractorCalls").add(logged);
        return StandInServer.Reply.text(200, "success");
    }

    /** The description of the trailer type with this id, or null when no id was sent. */
    static String trailerTypeDescr(StandInServer server, String id) {
        if (id.isEmpty()) return null;
        JsonObject type = StandInServer.find(server.data().getAsJsonArray("trailerTypes"), "id", id);
        return type == null ? "" : text(type, "descr");
    }

    /** Great-circle distance in statute miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
