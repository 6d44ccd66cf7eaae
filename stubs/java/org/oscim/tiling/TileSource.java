/*
 * Stand-in for org.oscim.tiling.TileSource of the VTM map renderer (org.mapsforge:vtm), which
 * needs OpenGL natives that no served jar has for these machines. Plain stand-in: a source of map
 * data that is opened and closed.
 */
package org.oscim.tiling;

public abstract class TileSource {

    /**
     * Outcome of open(): success, or the reason of the failure.
     */
    public static class OpenResult {
        public static final OpenResult SUCCESS = new OpenResult(null);

        private final String errorMessage;

        public OpenResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return errorMessage == null;
        }
    }

    public abstract OpenResult open();

    public abstract void close();
}
