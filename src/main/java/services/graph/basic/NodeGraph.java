package services.graph.basic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directed multigraph of nodes. Each EdgeInfo object is one edge, told apart by identity, so a
 * pair of nodes may have several edges. Nodes and edges keep the order they were added in.
 */
public class NodeGraph {

    private List<Node> nodeList = new ArrayList<Node>();
    private Set<Node> nodeSet = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());
    private List<EdgeInfo> edgeList = new ArrayList<EdgeInfo>();
    private Map<EdgeInfo, Node> srcNodes = new IdentityHashMap<EdgeInfo, Node>();
    private Map<EdgeInfo, Node> dstNodes = new IdentityHashMap<EdgeInfo, Node>();

    /**
     * A node that is already in the graph is not added again.
     */
    public void addNode(Node node) {
        if (nodeSet.add(node))
            nodeList.add(node);
    }

    public void addEdge(Node srcNode, Node dstNode, EdgeInfo edgeInfo) {
        edgeList.add(edgeInfo);
        srcNodes.put(edgeInfo, srcNode);
        dstNodes.put(edgeInfo, dstNode);
    }

    /**
     * The first node added with this tag, or null if there is none.
     */
    public Node getNodeByTag(String tag) {
        for (Node node : nodeList) {
            if (node.getTag().equals(tag))
                return node;
        }
        return null;
    }

    public boolean containsEdge(Node srcNode, Node dstNode) {
        for (EdgeInfo edgeInfo : edgeList) {
            if (srcNodes.get(edgeInfo) == srcNode && dstNodes.get(edgeInfo) == dstNode)
                return true;
        }
        return false;
    }

    /**
     * The nodes in the order they were added, as a new list.
     */
    public List nodes() {
        return new ArrayList<Node>(nodeList);
    }

    /**
     * The edges in the order they were added, as a new list.
     */
    public List<EdgeInfo> edges() {
        return new ArrayList<EdgeInfo>(edgeList);
    }

    public Node getSrcNode(EdgeInfo edgeInfo) {
        return srcNodes.get(edgeInfo);
    }

    public Node getDstNode(EdgeInfo edgeInfo) {
        return dstNodes.get(edgeInfo);
    }

    /**
     * Topological order, built depth first. Nodes without incoming edges are started from in the
     * order they were added. A node is emitted once all its incoming edges have been walked, and
     * the walk then goes on from it at once, through its outgoing edges in the order they were
     * added. So every node comes after all its predecessors, and a chain is listed in one run.
     * Nodes on a cycle are never emitted.
     */
    public List<Node> getNodesDfsLogicSorted() {
        Map<Node, Integer> inEdgesLeft = new IdentityHashMap<Node, Integer>();
        Map<Node, List<Node>> successors = new IdentityHashMap<Node, List<Node>>();
        for (Node node : nodeList) {
            inEdgesLeft.put(node, 0);
            successors.put(node, new ArrayList<Node>());
        }
        for (EdgeInfo edgeInfo : edgeList) {
            Node dstNode = dstNodes.get(edgeInfo);
            successors.get(srcNodes.get(edgeInfo)).add(dstNode);
            inEdgesLeft.put(dstNode, inEdgesLeft.get(dstNode) + 1);
        }

        // The start nodes are picked before the walk, which lowers the counts.
        List<Node> startNodes = new ArrayList<Node>();
        for (Node node : nodeList) {
            if (inEdgesLeft.get(node) == 0)
                startNodes.add(node);
        }

        List<Node> sorted = new ArrayList<Node>();
        Deque<Iterator<Node>> stack = new ArrayDeque<Iterator<Node>>();
        for (Node startNode : startNodes) {
            sorted.add(startNode);
            stack.push(successors.get(startNode).iterator());
            while (!stack.isEmpty()) {
                Iterator<Node> next = stack.peek();
                if (!next.hasNext()) {
                    stack.pop();
                    continue;
                }
                Node node = next.next();
                int left = inEdgesLeft.get(node) - 1;
                inEdgesLeft.put(node, left);
                if (left == 0) {
                    sorted.add(node);
                    stack.push(successors.get(node).iterator());
                }
            }
        }
        return sorted;
    }
}
