/* Part of the stand-in for the app's kiosk server (stubs/server), which cannot be had here. */
package com.zenratra.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zenratra.stubserver.Dispatcher.Reply;
import com.zenratra.stubserver.Dispatcher.Request;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Part of the kiosk server stand-in: the covers of the magazines in covers.json. A category lists
 * the newest issue of each magazine group in it; a group lists all its issues; a branded app lists
 * the magazines kept for its app token; a showroom lists its magazines to its customer with the
 * password. Lists are newest first, paged by page_start and page_length (0: to the end). Each cover
 * is the magazine's entry with its publish time, whether its group has other issues and its cover
 * image, magazines/{ownerId}/{magId}/cover.png, as a URL on this server. Without covers.json there
 * are no magazines.
 */
public class CoverArea {

    private final AuthArea mAuth;
    private final JsonObject mData;
    private final List<JsonObject> mMagazines = new ArrayList<>();

    public CoverArea(File dataDir, AuthArea auth) throws IOException {
        mAuth = auth;
        File covers = new File(dataDir, "covers.json");
        mData = covers.exists() ? Dispatcher.readJson(covers)
                : JsonParser.parseString("{\"branded\": {}, \"showrooms\": {}, \"magazines\": []}").getAsJsonObject();
        for (JsonElement magazine : mData.getAsJsonArray("magazines")) {
            mMagazines.add(magazine.getAsJsonObject());
        }
        mMagazines.sort(Comparator.comparing((JsonObject m) -> m.get("published").getAsString()).reversed());
    }

    public void register(Dispatcher dispatcher) {
        dispatcher.add("GET", "/clientapi/v1/categories/{categoryId}/magazines", this::category);
        dispatcher.add("GET", "/clientapi/v1/groups/{groupId}/magazines",
                request -> list(request, m -> m.get("group_external_id").getAsString().equals(request.path.get("groupId"))));
        dispatcher.add("GET", "/clientapi/v1/magazines", request -> list(request, branded(request)));
        dispatcher.add("GET", "/clientapi/v1/magazines/size", this::size);
        dispatcher.add("GET", "/clientapi/v1/magazines/{externalId}/info", this::info);
        dispatcher.add("GET", "/clientapi/v1/showroom/magazines", this::showroom);
    }

    private Reply category(Request request) {
        int categoryId = Integer.parseInt(request.path.get("categoryId"));
        Set<String> groups = new HashSet<>();
        // newest first, so the first issue of each group seen is its newest
        return list(request, m -> m.getAsJsonArray("categories").contains(new JsonPrimitive(categoryId))
                && groups.add(m.get("group_external_id").getAsString()));
    }

    private Reply info(Request request) {
        return list(request, m -> m.get("magazine_external_id").getAsString().equals(request.path.get("externalId")));
    }

    private Reply showroom(Request request) {
        JsonObject showroom = showroomOf(request);
        return showroom == null ? Reply.error(403, "Unknown customer or wrong password")
                : list(request, inShowroom(showroom));
    }

    /** The size of the showroom's list with a customer, else of the branded app's list. */
    private Reply size(Request request) {
        Reply refused = mAuth.refuseToken(request.header(AuthArea.APP_TOKEN_HEADER));
        if (refused != null) {
            return refused;
        }
        JsonObject showroom = showroomOf(request);
        if (request.query.containsKey("customer") && showroom == null) {
            return Reply.error(403, "Unknown customer or wrong password");
        }
        Predicate<JsonObject> inList = showroom != null ? inShowroom(showroom) : branded(request);
        return Reply.json(200, Map.of("size", mMagazines.stream().filter(inList).count()));
    }

    private Predicate<JsonObject> branded(Request request) {
        JsonElement list = mData.getAsJsonObject("branded").get(request.header(AuthArea.APP_TOKEN_HEADER));
        return m -> list != null && list.getAsJsonArray().contains(m.get("magazine_id"));
    }

    private static Predicate<JsonObject> inShowroom(JsonObject showroom) {
        return m -> showroom.getAsJsonArray("magazines").contains(m.get("magazine_id"));
    }

    /** The showroom of the customer named in the query, or null if unknown or the password is wrong. */
    private JsonObject showroomOf(Request request) {
        JsonElement showroom = mData.getAsJsonObject("showrooms").get(String.valueOf(request.query.get("customer")));
        return showroom != null && showroom.getAsJsonObject().get("password").getAsString().equals(request.query.get("password"))
                ? showroom.getAsJsonObject() : null;
    }

    /** The page asked for of the magazines that pass the filter, as covers; 404 for an unknown single one. */
    private Reply list(Request request, Predicate<JsonObject> filter) {
        Reply refused = mAuth.refuseToken(request.header(AuthArea.APP_TOKEN_HEADER));
        if (refused != null) {
            return refused;
        }
        List<JsonObject> magazines = new ArrayList<>();
        for (JsonObject magazine : mMagazines) {
            if (filter.test(magazine)) {
                magazines.add(magazine);
            }
        }
        if (magazines.isEmpty() && request.path.containsKey("externalId")) {
            return Reply.error(404, "Unknown magazine " + request.path.get("externalId"));
        }
        int start = Math.min(number(request, "page_start"), magazines.size());
        int length = number(request, "page_length");
        JsonArray covers = new JsonArray();
        for (JsonObject magazine : magazines.subList(start, length == 0 ? magazines.size() : Math.min(magazines.size(), start + length))) {
            covers.add(cover(magazine, request.header("Host")));
        }
        return new Reply(200, covers.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private JsonObject cover(JsonObject magazine, String host) {
        JsonObject cover = magazine.deepCopy();
        cover.remove("categories");
        cover.remove("published");
        cover.addProperty("publish_timestamp", LocalDate.parse(magazine.get("published").getAsString()).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        String group = magazine.get("group_external_id").getAsString();
        cover.addProperty("has_other_issues", mMagazines.stream().filter(m -> m.get("group_external_id").getAsString().equals(group)).count() > 1);
        String image = "http://" + host + "/files/" + magazine.get("owner_id").getAsInt() + "/" + magazine.get("magazine_id").getAsString() + "/cover.png";
        for (String size : new String[] {"xsmall", "small", "medium", "large", "xlarge"}) {
            cover.addProperty(size + "_cover_img_url", image);
        }
        return cover;
    }

    private static int number(Request request, String name) {
        String value = request.query.get(name);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
