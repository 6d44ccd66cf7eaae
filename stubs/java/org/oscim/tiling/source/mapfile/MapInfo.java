/*
 * Stand-in for org.oscim.tiling.source.mapfile.MapInfo of the VTM map renderer
 * (org.mapsforge:vtm), which needs OpenGL natives that no served jar has for these machines.
 * Plain stand-in: the date in the header of a mapsforge .map file.
 */
package org.oscim.tiling.source.mapfile;

public class MapInfo {

    /** Date of the map data, in milliseconds since the epoch. */
    public final long mapDate;

    public MapInfo(long mapDate) {
        this.mapDate = mapDate;
    }
}
