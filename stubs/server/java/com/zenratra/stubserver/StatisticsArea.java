/* Part of the stand-in for the app's kiosk server (stubs/server), which cannot be had here. */
package com.zenratra.stubserver;

import com.zenratra.stubserver.Dispatcher.Reply;
import com.zenratra.stubserver.Dispatcher.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Part of the kiosk server stand-in: the statistics server. track_visit.php takes one event as a
 * form; track_import.php takes the events a device kept offline as a multipart form: the app
 * version "vn", the checksum "cs" (the hex MD5 of vn, the CSV and the salt the app adds) and
 * "offtrackfile", a zip holding offtrackfile.txt with one "owner|magazine|type|unix time|content"
 * line per event. Each checks what it receives, answers {@code <response success="true"/>} or a
 * 400 with the reason, and keeps what it accepted in memory.
 */
public class StatisticsArea {

    private static final String SALT = "3DZ";
    private static final String[] VISIT_FIELDS = {"uid", "magid", "ref", "client", "client_version"};

    /** The visits accepted, each as its form fields. */
    public final List<Map<String, String>> visits = Collections.synchronizedList(new ArrayList<>());
    /** The offline events accepted, each as the five fields of its CSV line. */
    public final List<String[]> importedEvents = Collections.synchronizedList(new ArrayList<>());

    public void register(Dispatcher dispatcher) {
        dispatcher.add("POST", "/1.0/api/track_visit.php", this::trackVisit);
        dispatcher.add("POST", "/1.0/api/track_import.php", this::trackImport);
    }

    private Reply trackVisit(Request request) {
        for (String field : VISIT_FIELDS) {
            if (request.form.get(field) == null || request.form.get(field).isEmpty()) {
                return refuse("Missing " + field);
            }
        }
        if (!request.form.get("ref").matches("\\d+")) {
            return refuse("Malformed ref");
        }
        visits.add(new HashMap<>(request.form));
        return xml(200, "<response success=\"true\"/>");
    }

    private Reply trackImport(Request request) throws IOException {
        Map<String, byte[]> parts = parseMultipart(request);
        if (parts == null || !parts.containsKey("vn") || !parts.containsKey("cs") || !parts.containsKey("offtrackfile")) {
            return refuse("Expected the parts vn, cs and offtrackfile");
        }
        String version = new String(parts.get("vn"), StandardCharsets.UTF_8);
        String csv = unzip(parts.get("offtrackfile"));
        if (csv == null) {
            return refuse("No offtrackfile.txt in offtrackfile");
        }
        if (!md5(version + csv + SALT).equals(new String(parts.get("cs"), StandardCharsets.UTF_8))) {
            return refuse("Checksum mismatch");
        }
        List<String[]> events = new ArrayList<>();
        for (String line : csv.split("\r\n")) {
            String[] fields = line.split("\\|", 5);
            if (fields.length != 5 || !fields[2].matches("\\d+") || !fields[3].matches("\\d+")) {
                return refuse("Malformed line: " + line);
            }
            events.add(fields);
        }
        importedEvents.addAll(events);
        return xml(200, "<response success=\"true\"/>");
    }

    /** The parts of a multipart/form-data body by name, or null if the body is not one. */
    private static Map<String, byte[]> parseMultipart(Request request) {
        String type = request.header("Content-Type");
        Matcher boundary = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(type == null ? "" : type);
        if (!boundary.matches()) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so binary parts survive the split.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String section : body.split("\r\n--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]+)\"").matcher(section);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), section.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /** The text of offtrackfile.txt in the zip, or null if it holds none. */
    private static String unzip(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("offtrackfile.txt")) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply refuse(String reason) {
        return xml(400, "<response success=\"false\"><message>" + reason + "</message></response>");
    }

    private static Reply xml(int status, String body) {
        return new Reply(status, body.getBytes(StandardCharsets.UTF_8), "text/xml");
    }
}
