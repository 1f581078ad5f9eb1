package services.graph.vis;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Writes a graph as Graphviz DOT text. No outside program is run.
 */
public class GraphVis {

    /**
     * Writes dirPath/name/name.dot, creating missing folders and replacing an existing file. Each
     * node is labelled with its tag and node type, each edge with "srcPort->dstPort".
     */
    public static void writeGraph(NodeGraph graph, String dirPath, String name) throws IOException {
        Path graphDir = Paths.get(dirPath, name);
        Files.createDirectories(graphDir);
        Path dotFile = graphDir.resolve(name + ".dot");

        List<Node> nodes = graph.nodes();
        Map<Node, String> nodeIds = new IdentityHashMap<Node, String>();
        try (Writer writer = Files.newBufferedWriter(dotFile, StandardCharsets.UTF_8)) {
            writer.write("digraph " + quote(name) + " {\n");
            for (Node node : nodes) {
                String nodeId = "n" + nodeIds.size();
                nodeIds.put(node, nodeId);
                writer.write("    " + nodeId + " [label=" + quote(node.getTag() + "\n" + node.getNodeType())
                             + "];\n");
            }
            for (EdgeInfo edgeInfo : graph.edges()) {
                String srcId = nodeIds.get(graph.getSrcNode(edgeInfo));
                String dstId = nodeIds.get(graph.getDstNode(edgeInfo));
                writer.write("    " + srcId + " -> " + dstId + " [label="
                             + quote(edgeInfo.getSrcPort() + "->" + edgeInfo.getDstPort()) + "];\n");
            }
            writer.write("}\n");
        }
    }

    /**
     * DOT string literal: backslashes and quotes are escaped, line breaks become \n.
     */
    private static String quote(String text) {
        String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        return "\"" + escaped + "\"";
    }
}
