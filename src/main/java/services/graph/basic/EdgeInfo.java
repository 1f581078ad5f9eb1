package services.graph.basic;

/**
 * Port names at the two ends of a graph edge. Each EdgeInfo object is one edge: the graph tells
 * edges apart by identity, so two edges with the same port names stay separate.
 */
public class EdgeInfo {

    private String srcPort;
    private String dstPort;

    public EdgeInfo(String srcPort, String dstPort) {
        this.srcPort = srcPort;
        this.dstPort = dstPort;
    }

    public String getSrcPort() {
        return srcPort;
    }

    public String getDstPort() {
        return dstPort;
    }
}
