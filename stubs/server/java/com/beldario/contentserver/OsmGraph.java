/*
 * Part of the stand-in for the app's content server (see ContentServer): builds the GraphHopper
 * 0.10.3 routing graph of the offline map from a small OSM XML file. graphhopper-core has no OSM
 * reader (that is another module), so the reader here turns each node of an accepted way into a
 * graph node and each way segment into an edge, with the flags of the car and foot encoders.
 */
package com.beldario.contentserver;

import com.carrotsearch.hppc.LongArrayList;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.DataReader;
import com.graphhopper.reader.ReaderWay;
import com.graphhopper.reader.dem.ElevationProvider;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.storage.GraphHopperStorage;
import com.graphhopper.util.CmdArgs;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.Helper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class OsmGraph extends GraphHopper {

    /**
     * Builds the graph of osmFile into folder (the app's "<map name>-gh"), with contraction
     * hierarchies for the fastest car and foot weightings, as GraphHopper.forMobile().load expects.
     */
    static void build(File osmFile, File folder) {
        OsmGraph hopper = new OsmGraph();
        hopper.init(new CmdArgs()
                .put("graph.location", folder.getAbsolutePath())
                .put("datareader.file", osmFile.getAbsolutePath())
                .put("graph.flag_encoders", "car,foot")
                // the whole city is one small network: keep it, in small files
                .put("prepare.min_network_size", 0)
                .put("prepare.min_one_way_network_size", 0)
                .put("graph.dataaccess.segment_size", 1 << 12));
        hopper.importOrLoad();
        hopper.close();
    }

    @Override
    protected DataReader createReader(GraphHopperStorage storage) {
        return initDataReader(new Reader(storage, getEncodingManager()));
    }

    private static final class Reader implements DataReader {
        private final GraphHopperStorage graph;
        private final EncodingManager encodingManager;
        private File file;

        Reader(GraphHopperStorage graph, EncodingManager encodingManager) {
            this.graph = graph;
            this.encodingManager = encodingManager;
        }

        @Override
        public void readGraph() throws IOException {
            Document osm;
            try {
                osm = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            } catch (Exception e) {
                throw new IOException("Cannot read " + file, e);
            }
            Map<Long, double[]> coordinates = new HashMap<>();
            NodeList nodes = osm.getElementsByTagName("node");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                coordinates.put(Long.parseLong(node.getAttribute("id")), new double[]{
                        Double.parseDouble(node.getAttribute("lat")), Double.parseDouble(node.getAttribute("lon"))});
            }
            graph.create(1000);
            Map<Long, Integer> graphNodes = new HashMap<>();
            NodeList ways = osm.getElementsByTagName("way");
            for (int i = 0; i < ways.getLength(); i++) {
                Element element = (Element) ways.item(i);
                ReaderWay way = new ReaderWay(Long.parseLong(element.getAttribute("id")));
                NodeList refs = element.getElementsByTagName("nd");
                for (int j = 0; j < refs.getLength(); j++) {
                    way.getNodes().add(Long.parseLong(((Element) refs.item(j)).getAttribute("ref")));
                }
                NodeList tags = element.getElementsByTagName("tag");
                for (int j = 0; j < tags.getLength(); j++) {
                    Element tag = (Element) tags.item(j);
                    way.setTag(tag.getAttribute("k"), tag.getAttribute("v"));
                }
                long accepted = encodingManager.acceptWay(way);
                if (accepted == 0) {
                    continue;
                }
                long flags = encodingManager.handleWayTags(way, accepted, 0);
                LongArrayList ids = way.getNodes();
                for (int j = 1; j < ids.size(); j++) {
                    double[] from = coordinates.get(ids.get(j - 1));
                    double[] to = coordinates.get(ids.get(j));
                    EdgeIteratorState edge = graph.edge(graphNode(graphNodes, ids.get(j - 1), from),
                            graphNode(graphNodes, ids.get(j), to))
                            .setDistance(Helper.DIST_EARTH.calcDist(from[0], from[1], to[0], to[1]))
                            .setFlags(flags)
                            .setName(way.getTag("name", ""));
                    encodingManager.applyWayTags(way, edge);
                }
            }
        }

        private int graphNode(Map<Long, Integer> graphNodes, long osmId, double[] coordinate) {
            Integer index = graphNodes.get(osmId);
            if (index == null) {
                index = graphNodes.size();
                graphNodes.put(osmId, index);
                graph.getNodeAccess().setNode(index, coordinate[0], coordinate[1]);
            }
            return index;
        }

        @Override
        public DataReader setFile(File file) {
            this.file = file;
            return this;
        }

        @Override
        public DataReader setElevationProvider(ElevationProvider provider) {
            return this;
        }

        @Override
        public DataReader setWorkerThreads(int threads) {
            return this;
        }

        @Override
        public DataReader setWayPointMaxDistance(double distance) {
            return this;
        }

        @Override
        public DataReader setSmoothElevation(boolean smooth) {
            return this;
        }

        @Override
        public Date getDataDate() {
            return null;
        }
    }
}
