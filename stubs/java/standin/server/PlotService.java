/*
 * The SDK server of the stand-in (retail-api.calravik.example): POST /storeEvents keeps the events it is sent,
 * POST /storeEventsAndLoadNotifications keeps them too and answers with the campaigns of the map tiles around
 * the posted location as a FlatBuffers Container, in the layout the SDK's catalog readers read. Campaigns, cooldowns and
 * regions are held in memory, seeded from stubs/server/campaigns.tsv. Requests need the public token as the
 * Basic auth password; errors are answered in the X-Plot-ErrorCode and X-Plot-ErrorMessage headers. Its quick-sync
 * pushes are handed to the app's messaging service by the caller, as Firebase Messaging would.
 */
package standin.server;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public final class PlotService {
    static final String PUBLIC_TOKEN = "nukta-member-public-token";
    private static final int TILE_PRECISION = 5;
    private static final double NEARBY_METERS = 20000;

    public static final class Campaign {
        final int id;
        final String serverId, trigger, message, data, segment, openingHours;
        final byte handlerType;
        final long start, end;

        Campaign(String[] f) {
            id = Integer.parseInt(f[1]);
            serverId = f[2];
            handlerType = Byte.parseByte(f[3]);
            trigger = f[4];
            message = f[5];
            data = f[6];
            segment = f[7];
            openingHours = f[8];
            start = f.length > 9 && !f[9].equals("-") ? Long.parseLong(f[9]) : -1;
            end = f.length > 10 && !f[10].equals("-") ? Long.parseLong(f[10]) : -1;
        }
    }

    public static final class Region {
        final int campaign;
        public final String id, label, triggerProperty;
        final double latitude, longitude;
        final int radius;

        Region(String[] f) {
            campaign = Integer.parseInt(f[1]);
            id = f[2];
            latitude = Double.parseDouble(f[3]);
            longitude = Double.parseDouble(f[4]);
            radius = Integer.parseInt(f[5]);
            label = f[6];
            triggerProperty = f[7];
        }
    }

    private final Map<Integer, Campaign> campaigns = new LinkedHashMap<>();
    public final List<Region> regions = new ArrayList<>();
    private final Map<String, Integer> cooldowns = new LinkedHashMap<>();
    /** The types of the events received, oldest first, and the JSON bodies of the load requests. */
    public final List<String> eventTypes = new ArrayList<>();
    public final List<String> loadRequests = new ArrayList<>();
    /** When set, every request is answered with a server error. */
    public volatile boolean failing;
    public volatile int refusedRequests;
    private int dataVersion = 1;

    PlotService(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("campaign")) {
                campaigns.put(Integer.parseInt(f[1]), new Campaign(f));
            } else if (f[0].equals("region")) {
                regions.add(new Region(f));
            } else if (f[0].equals("cooldown")) {
                cooldowns.put(f[1], Integer.parseInt(f[2]));
            }
        }
    }

    /** Removes a region, as the campaign's owner would; the next load no longer has it. */
    public synchronized void removeRegion(String regionId) {
        regions.removeIf(region -> region.id.equals(regionId));
        dataVersion++;
    }

    /**
     * The data of a quick-sync push, as the server sends it to the app's messaging topic: the Container of the tiles
     * around the location, flagged as quick sync, gzipped and Base64-encoded.
     */
    public synchronized String quickSyncPush(double latitude, double longitude) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(container(latitude, longitude, new ArrayList<>(), true));
        }
        return Base64.getEncoder().encodeToString(zipped.toByteArray());
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "METHOD_NOT_ALLOWED", "Use POST.");
            return;
        }
        if (!("Basic " + Base64.getEncoder().encodeToString((":" + PUBLIC_TOKEN).getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "INVALID_PUBLIC_TOKEN", "The public token is missing or unknown.");
            return;
        }
        if (failing) {
            error(exchange, 503, "UNAVAILABLE", "The server is unavailable.");
            return;
        }
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (this) {
            for (JsonElement event : request.getAsJsonArray("events")) {
                eventTypes.add(event.getAsJsonObject().get("eventType").getAsString());
            }
        }
        if (path.equals("/storeEvents")) {
            StandInServer.send(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/storeEventsAndLoadNotifications")) {
            JsonObject location = request.getAsJsonObject("location");
            byte[] container;
            synchronized (this) {
                loadRequests.add(request.toString());
                List<String> loadedTiles = new ArrayList<>();
                for (JsonElement tile : request.getAsJsonArray("loadedTiles")) {
                    loadedTiles.add(tile.getAsJsonObject().get("id").getAsString());
                }
                container = container(location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble(), loadedTiles,
                        false);
            }
            StandInServer.send(exchange, 200, "application/octet-stream", container);
        } else {
            error(exchange, 404, "NOT_FOUND", "Unknown path.");
        }
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        refusedRequests++;
        exchange.getResponseHeaders().set("X-Plot-ErrorCode", code);
        exchange.getResponseHeaders().set("X-Plot-ErrorMessage", message);
        StandInServer.send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The tiles with a region within reach of the location and the tiles the device has loaded, each with all its
     * current regions (none when they were all removed), and their campaigns.
     */
    private byte[] container(double latitude, double longitude, List<String> loadedTiles, boolean quickSync) {
        Map<String, List<Region>> tiles = new TreeMap<>();
        for (String tile : loadedTiles) {
            tiles.put(tile, new ArrayList<>());
        }
        Map<Integer, Campaign> used = new LinkedHashMap<>();
        for (Region region : regions) {
            if (distance(latitude, longitude, region.latitude, region.longitude) <= NEARBY_METERS) {
                tiles.putIfAbsent(geohash(region.latitude, region.longitude), new ArrayList<>());
            }
        }
        for (Region region : regions) {
            List<Region> tile = tiles.get(geohash(region.latitude, region.longitude));
            if (tile != null) {
                tile.add(region);
                used.put(region.campaign, campaigns.get(region.campaign));
            }
        }
        FlatBufferBuilder b = new FlatBufferBuilder();
        b.forceDefaults(true);
        int[] groups = new int[tiles.size()];
        int g = 0;
        for (Map.Entry<String, List<Region>> tile : tiles.entrySet()) {
            int[] records = new int[tile.getValue().size()];
            for (int i = 0; i < records.length; i++) {
                records[i] = record(b, tile.getValue().get(i));
            }
            int recordVector = vector(b, records);
            int label = b.createString(tile.getKey());
            b.startTable(4);
            b.addOffset(0, label, 0);
            b.addLong(1, dataVersion, 0);
            b.addOffset(3, recordVector, 0);
            groups[g++] = b.endTable();
        }
        int[] catalogs = new int[used.size()];
        int c = 0;
        for (Campaign campaign : used.values()) {
            catalogs[c++] = catalog(b, campaign);
        }
        int[] counters = new int[cooldowns.size()];
        int n = 0;
        for (Map.Entry<String, Integer> cooldown : cooldowns.entrySet()) {
            int name = b.createString(cooldown.getKey());
            b.startTable(2);
            b.addOffset(0, name, 0);
            b.addInt(1, cooldown.getValue(), -1);
            counters[n++] = b.endTable();
        }
        int counterVector = vector(b, counters);
        int groupVector = vector(b, groups);
        int catalogVector = vector(b, catalogs);
        b.startTable(10);
        b.addBoolean(0, quickSync, false);
        b.addOffset(1, groupVector, 0);
        b.addOffset(3, catalogVector, 0);
        b.addOffset(4, counterVector, 0);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    private int record(FlatBufferBuilder b, Region region) {
        int source = b.createString(region.id);
        int target = b.createString(region.label);
        int openingHours = openingHours(b, campaigns.get(region.campaign).openingHours);
        int badges = 0;
        if (!region.triggerProperty.equals("-")) {
            String[] property = region.triggerProperty.split("=", 2);
            int key = b.createString(property[0]);
            int value = b.createString(property[1]);
            b.startTable(2);
            b.addOffset(0, key, 0);
            b.addOffset(1, value, 0);
            badges = vector(b, new int[]{b.endTable()});
        }
        b.startTable(13);
        b.addInt(0, region.campaign, 0);
        b.addOffset(1, source, 0);
        b.addOffset(2, target, 0);
        b.prep(4, 8);
        b.putFloat((float) region.longitude);
        b.putFloat((float) region.latitude);
        b.addStruct(6, b.offset(), 0);
        b.addInt(7, region.radius, -1);
        if (openingHours != 0) {
            b.addOffset(8, openingHours, 0);
        }
        if (badges != 0) {
            b.addOffset(12, badges, 0);
        }
        return b.endTable();
    }

    /** The same hours every day, each day packed as start hour, start minute, end hour, end minute, a byte each. */
    private static int openingHours(FlatBufferBuilder b, String hours) {
        if (hours.equals("-")) {
            return 0;
        }
        String[] t = hours.split("[-:]");
        int packed = Integer.parseInt(t[0]) | Integer.parseInt(t[1]) << 8 | Integer.parseInt(t[2]) << 16 | Integer.parseInt(t[3]) << 24;
        b.startTable(7);
        for (int day = 0; day < 7; day++) {
            b.addInt(day, packed, 0);
        }
        return b.endTable();
    }

    private static int catalog(FlatBufferBuilder b, Campaign campaign) {
        int items = 0;
        if (!campaign.segment.equals("-")) {
            String[] rule = campaign.segment.split("=", 2);
            int key = b.createString(rule[0].substring(2));
            int value = b.createString(rule[1]);
            b.startTable(6);
            b.addOffset(0, key, 0);
            b.addOffset(1, value, 0);
            b.addByte(2, (byte) 2, 0);
            b.addByte(3, (byte) 1, 0);
            items = vector(b, new int[]{b.endTable()});
        }
        int name = b.createString(campaign.serverId);
        int title = b.createString(campaign.message);
        int description = b.createString(campaign.data);
        boolean dwell = campaign.trigger.startsWith("dwell:");
        b.startTable(14);
        b.addInt(0, campaign.id, 0);
        b.addOffset(1, name, 0);
        b.addOffset(2, title, 0);
        b.addOffset(3, description, 0);
        b.addByte(4, campaign.handlerType, 0);
        b.addBoolean(5, campaign.trigger.equals("exit"), false);
        b.addInt(7, dwell ? Integer.parseInt(campaign.trigger.substring(6)) : 0, -1);
        b.addLong(10, campaign.start, -1);
        b.addLong(11, campaign.end, -1);
        if (items != 0) {
            b.addOffset(12, items, 0);
        }
        return b.endTable();
    }

    private static int vector(FlatBufferBuilder b, int[] tables) {
        b.startVector(4, tables.length, 4);
        for (int i = tables.length - 1; i >= 0; i--) {
            b.addOffset(tables[i]);
        }
        return b.endVector();
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String geohash(double latitude, double longitude) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] lat = {-90, 90}, lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        int bit = 0, ch = 0;
        boolean even = true;
        while (hash.length() < TILE_PRECISION) {
            double[] range = even ? lon : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(base32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
