/*
 * Part of the stand-in for the app's content server (see ContentServer): no mapsforge map writer
 * is served, so this writes the smallest valid mapsforge binary map file (format version 3) from
 * the public format: the header with its bounding box and map date, one zoom interval, and a tile
 * index whose tiles are all empty. org.mapsforge.map.reader.MapFile opens it and reads the date.
 */
package com.beldario.contentserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MapFileWriter {

    private static final double MAX_LATITUDE = 85.05112877980659;

    private MapFileWriter() {
    }

    /**
     * Writes the map file of the bounding box (degrees) dated mapDate (ms since 1970), with one
     * zoom interval minZoom..maxZoom whose tiles are those of baseZoom.
     */
    public static void write(File file, double minLat, double minLon, double maxLat, double maxLon,
                             long mapDate, int baseZoom, int minZoom, int maxZoom) throws IOException {
        long blocks = (long) (tileX(maxLon, baseZoom) - tileX(minLon, baseZoom) + 1)
                * (tileY(minLat, baseZoom) - tileY(maxLat, baseZoom) + 1);

        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        header.writeInt(3);                       // file version
        header.writeLong(0);                      // file size, set below
        header.writeLong(mapDate);
        header.writeInt(microdegrees(minLat));
        header.writeInt(microdegrees(minLon));
        header.writeInt(microdegrees(maxLat));
        header.writeInt(microdegrees(maxLon));
        header.writeShort(256);                   // tile size
        writeString(header, "Mercator");
        header.writeByte(0);                      // flags: no optional fields
        header.writeShort(0);                     // POI tags
        header.writeShort(0);                     // way tags
        header.writeByte(1);                      // zoom intervals
        header.writeByte(baseZoom);
        header.writeByte(minZoom);
        header.writeByte(maxZoom);
        header.writeLong(0);                      // sub-file start, set below
        header.writeLong(blocks * 5);             // sub-file size: the index alone
        byte[] bytes = headerBytes.toByteArray();

        byte[] magic = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
        long subFileStart = magic.length + 4 + bytes.length;
        long fileSize = subFileStart + blocks * 5;
        putLong(bytes, 4, fileSize);
        putLong(bytes, bytes.length - 16, subFileStart);

        try (OutputStream out = new FileOutputStream(file)) {
            DataOutputStream data = new DataOutputStream(out);
            data.write(magic);
            data.writeInt(bytes.length);
            data.write(bytes);
            // every index entry points at the end of the index: each tile is empty, not water
            for (long i = 0; i < blocks; i++) {
                long pointer = blocks * 5;
                data.writeByte((int) (pointer >>> 32));
                data.writeInt((int) pointer);
            }
            data.flush();
        }
    }

    /** Writes a world map for the app's assets: MapFileWriter OUT_FILE MAP_DATE_SECONDS. */
    public static void main(String[] args) throws IOException {
        write(new File(args[0]), -MAX_LATITUDE, -180, MAX_LATITUDE, 180,
                Long.parseLong(args[1]) * 1000, 0, 0, 7);
    }

    private static int microdegrees(double degrees) {
        return (int) Math.round(degrees * 1000000);
    }

    private static int tileX(double longitude, int zoom) {
        long tiles = 1L << zoom;
        return (int) Math.max(0, Math.min(tiles - 1, (long) ((longitude + 180) / 360 * tiles)));
    }

    private static int tileY(double latitude, int zoom) {
        long tiles = 1L << zoom;
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return (int) Math.max(0, Math.min(tiles - 1, (long) (y * tiles)));
    }

    /** A mapsforge string: its UTF-8 length as an unsigned variable-byte number, then the bytes. */
    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        int length = utf8.length;
        while (length > 0x7f) {
            out.writeByte((length & 0x7f) | 0x80);
            length >>>= 7;
        }
        out.writeByte(length);
        out.write(utf8);
    }

    private static void putLong(byte[] bytes, int offset, long value) {
        for (int i = 7; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
