/*
 * Stand-in for org.oscim.tiling.source.mapfile.MapFileTileSource of the VTM map renderer
 * (org.mapsforge:vtm), which needs OpenGL natives that no served jar has for these machines.
 * It hands on to the served org.mapsforge:mapsforge-map-reader, which reads the .map file's
 * header for real.
 */
package org.oscim.tiling.source.mapfile;

import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.oscim.tiling.TileSource;

import java.io.File;

/**
 * A mapsforge .map file as a source of map data.
 */
public class MapFileTileSource extends TileSource {

    private String mapFileName;
    private MapFile mapFile;
    private MapInfo mapInfo;

    /**
     * @return true when the file exists and can be read
     */
    public boolean setMapFile(String filename) {
        mapFileName = filename;
        File file = new File(filename);
        return file.isFile() && file.canRead();
    }

    /**
     * Opens the file and reads its header; a missing or broken file fails with its reason.
     */
    @Override
    public OpenResult open() {
        close();
        if (mapFileName == null) {
            return new OpenResult("no map file set");
        }
        try {
            mapFile = new MapFile(new File(mapFileName));
        } catch (RuntimeException e) {
            return new OpenResult(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        MapFileInfo info = mapFile.getMapFileInfo();
        mapInfo = new MapInfo(info.mapDate);
        return OpenResult.SUCCESS;
    }

    /**
     * @return the header of the open file, or null when none is open
     */
    public MapInfo getMapInfo() {
        return mapInfo;
    }

    @Override
    public void close() {
        if (mapFile != null) {
            mapFile.close();
            mapFile = null;
        }
        mapInfo = null;
    }
}
