/*
 * Holds one Fln as a list of TdBox nodes plus edge records keyed by node tags, so it can be
 * written to JSON with Gson and later rebuilt into a NodeGraph. The graph-taking constructor first
 * adds the give/wait dependency edges from dependencyMap to the supplied graph, which changes that
 * graph. It then takes the nodes in the graph's DFS logic order and stamps each with an etdId from
 * HwIdManager and an etdCnt from EtdIdManager. getGraph rebuilds a graph from the stored nodes and
 * tag-based edges, and checkConnectivity compares the tensor descriptors at both ends of each
 * stored edge.
 */
package dsp.etdmodel.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.EtdType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.flns.FlnSpecifics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Represents a single Fln in the Etd document. Includes methods for Etd
 * specific manipulation (such as setting node ids and meta data) as well as
 * json serialization and deserialization.
 */
public class FlnSingle {

    /**
     * After graph-based construction this holds the DFS-sorted order, so getIndexOfNode positions
     * reflect that order.
     */
    private List<TdBox> nodes;
    /**
     * Holds graph edges as source and destination tags plus EdgeInfo; give->wait dependency edges
     * are left out when built from a graph.
     */
    private List<EdgeObj> edgeObjects;
    /**
     * Maps the tag of a waiting node to a NodeDependencies whose getDependencies lists the tags of
     * the nodes it waits on.
     */
    public Map<String, NodeDependencies> dependencyMap;
    private FlnSingleDesc flnSingleDesc;

    /**
     * Starts with empty lists so the graph constructor can append to them.
     */
    public FlnSingle() {
        nodes = new ArrayList<TdBox>();
        edgeObjects = new ArrayList<EdgeObj>();
    }

    public FlnSingle(FlnSingleDesc flnSingleDesc, NodeGraph graph, Map<String, NodeDependencies> dependencyMap) {
        this();
        this.flnSingleDesc = flnSingleDesc;
        // dependencyMap must be assigned before setSortedNodes, because getGraphWidthDependencies
        // iterates it and a null map would throw.
        this.dependencyMap = dependencyMap;
        setSortedNodes(graph);
    }

    /**
     * Param keys under which each node's etdId and etdCnt are stored; getTdBoxById reads them back
     * as strings.
     */
    public static final String etdIdName = "etdId";
    public static final String etdCntName = "etdCnt";

    private void setSortedNodes(NodeGraph graph) {
        // A new EtdIdManager is made on each call, so the etdCnt numbering depends only on this
        // Fln's nodes.
        EtdIdManager idManager = new EtdIdManager();
        // The returned graph is the same object as graph, now holding the added dependency edges
        // as well.
        NodeGraph sortedGraph = this.getGraphWidthDependencies(graph);
        List<Node> sortedNodes = sortedGraph.getNodesDfsLogicSorted();
        for (int nodeIdx = 0; nodeIdx < sortedNodes.size(); nodeIdx++) {
            TdBox tdBox = (TdBox) sortedNodes.get(nodeIdx);
            int etdId = etdTypeToEtdId(tdBox);
            int processIdx = tdBox.getProcessIdx();
            // etdCnt is the etdIndex that idManager returns for this etdId and processIdx pair.
            int etdCnt = idManager.getAndNewTaskId(etdId, processIdx).etdIndex;
            tdBox.setParamData(etdIdName, new Param<Integer>(etdId));
            tdBox.setParamData(etdCntName, new Param<Integer>(etdCnt));
            nodes.add(tdBox);
        }

        // These edges include the give->wait edges just added from dependencyMap.
        List<EdgeInfo> edges = graph.edges();
        for (int edgeIdx = 0; edgeIdx < edges.size(); edgeIdx++) {
            EdgeInfo curEdgeInfo = edges.get(edgeIdx);
            TdBox srcBox = (TdBox) graph.getSrcNode(curEdgeInfo);
            TdBox dstBox = (TdBox) graph.getDstNode(curEdgeInfo);
            EdgeObj edgeObj = new EdgeObj(srcBox.getTag(), dstBox.getTag(), curEdgeInfo);
            // give->wait edges can be rebuilt from dependencyMap by getGraphWidthDependencies, so
            // they are not stored.
            if (curEdgeInfo.getSrcPort().equals("give") && curEdgeInfo.getDstPort().equals("wait")) {
                continue; // dependencies were already added to the graph
            }
            edgeObjects.add(edgeObj);
        }

    }

    public static int etdTypeToEtdId(TdBox tdBox) {
        return HwIdManager.getHwId(tdBox);
    }

    public int getDnnConvFlnId() {
        return flnSingleDesc.getDnnConvFlnId();
    }

    /**
     * Nodes are added first so getNodeByTag can resolve both ends of every stored edge. Each call
     * builds a new graph over the same TdBox objects, and the result has no dependency edges.
     */
    public NodeGraph getGraph() {
        NodeGraph graph = new NodeGraph();
        for (int nodeIdx = 0; nodeIdx < nodes.size(); nodeIdx++) {
            TdBox tdBox = nodes.get(nodeIdx);
            graph.addNode(tdBox);
        }

        for (int edgeIdx = 0; edgeIdx < edgeObjects.size(); edgeIdx++) {
            EdgeInfo curEdgeInfo = edgeObjects.get(edgeIdx).getEdgeInfo();
            String srcTag = edgeObjects.get(edgeIdx).getSrcTag();
            String dstTag = edgeObjects.get(edgeIdx).getDstTag();
            Node srcNode = graph.getNodeByTag(srcTag);
            Node dstNode = graph.getNodeByTag(dstTag);
            graph.addEdge(srcNode, dstNode, curEdgeInfo);
        }
        return graph;
    }

    /**
     * Replaces the list as given, without assigning etdId or etdCnt params.
     */
    public void setSortedNodes(List<TdBox> sortedNodes) {
        nodes = sortedNodes;
    }

    public void setEdgeObjects(List<EdgeObj> edgeObjects) {
        this.edgeObjects = edgeObjects;
    }

    public List<TdBox> getNodes() {
        return nodes;
    }

    public List<EdgeObj> getEdgeObjects() {
        return edgeObjects;
    }

    public FlnSingleDesc getFlnSingleDesc() {
        return flnSingleDesc;
    }

    public int getFlnId() {
        return flnSingleDesc.getFlnId();
    }

    public FlnType getFlnType() {
        return flnSingleDesc.getFlnType();
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        return dependencyMap;
    }

    public TdBox getTdBoxById(int etdId, int etdCnt) {
        for (TdBox tdBox : nodes) {
            // Params are compared as strings, so etdId 100 and etdCnt 2 match a node whose params
            // read "100" and "2".
            if (tdBox.getParamData(etdIdName).equals(Integer.toString(etdId))
                    && tdBox.getParamData(etdCntName).equals(Integer.toString(etdCnt))) {
                return tdBox;
            }
        }
        // With assertions disabled, a miss falls through to a new placeholder TdBox instead of
        // failing.
        assert (false) : "no such etd: etdId=" + etdId + " etdCnt=" + etdCnt;
        return new TdBox("");
    }

    public TdBox getTdBoxByTag(String nodeTag) {
        for (TdBox tdBox : nodes) {
            if (tdBox.getTag().equals(nodeTag)) {
                return tdBox;
            }
        }
        // With assertions disabled, a miss returns a new TdBox tagged "empty".
        assert (false) : "no such tag:" + nodeTag;
        return new TdBox("empty");

    }

    public Map<String, TensorDescFlp> getInputMap() {
        return flnSingleDesc.getInputMap();

    }

    public Map<String, TensorDescFlp> getOutputMap() {
        return flnSingleDesc.getOutputMap();
    }

    public Map<String, TensorDescFlp> getConstMap() {
        return flnSingleDesc.getConstMap();
    }

    public int getIndexOfNode(String nodeTag) {
        // Returns the position in nodes, which after graph-based construction is the node's place
        // in the sorted order.
        for (int idx = 0; idx < nodes.size(); idx++) {
            TdBox curNode = nodes.get(idx);
            if (curNode.getTag().equals(nodeTag)) {
                return idx;
            }
        }
        assert (false) : "nodeTag:" + nodeTag + " is not a member of this Fln";
        // Reached only with assertions disabled; a missing tag then yields 0.
        return 0;

    }

    // debug
    public void writeInOutPortInfo(String filePath) throws RuntimeException, IOException {
        // Uses getGraph, so the written port info covers stored edges only and not dependency
        // edges.
        TdBoxDebug.writeInOutPortsInfo(this.getGraph(), filePath);
    }

    public NodeGraph getGraphWidthDependencies() {
        return this.getGraphWidthDependencies(this.getGraph());
    }

    /**
     * For each waiting tag in dependencyMap and each tag it depends on, adds a give->wait edge
     * unless any edge already joins the two nodes. The passed graph is changed and returned. For
     * example, an entry "b" -> ["a"] adds a->b with ports give and wait unless a->b already
     * exists.
     */
    public NodeGraph getGraphWidthDependencies(NodeGraph graph) {
        for (Map.Entry<String, NodeDependencies> entry : this.dependencyMap.entrySet()) {
            String waitTag = entry.getKey();
            for (String giveTag : entry.getValue().getDependencies()) {
                TdBox srcTdbox = (TdBox) graph.getNodeByTag(giveTag);
                TdBox dstTdbox = (TdBox) graph.getNodeByTag(waitTag);
                if (graph.containsEdge(srcTdbox, dstTdbox)) {
                    continue; // edge exists
                }
                // adding new edge to the graph
                EdgeInfo edgeInfo = new EdgeInfo("give", "wait");
                graph.addEdge(srcTdbox, dstTdbox, edgeInfo);
            }
        }
        return graph;
    }

    public void checkConnectivity() {
        // Only stored edges are checked; dependency edges are not, since getGraph does not add
        // them.
        NodeGraph graph = getGraph();

        for (EdgeInfo edgeInfo : graph.edges()) {
            TdBox srcTdBox = (TdBox) graph.getSrcNode(edgeInfo);
            TdBox dstTdBox = (TdBox) graph.getDstNode(edgeInfo);
            String srcPortName = edgeInfo.getSrcPort();
            String dstPortName = edgeInfo.getDstPort();

            TensorDescriptor srcMant = srcTdBox.getPortData(srcPortName).getMant();
            TensorDescriptor srcExp = srcTdBox.getPortData(srcPortName).getExp();
            TensorDescriptor dstMant = dstTdBox.getPortData(dstPortName).getMant();
            TensorDescriptor dstExp = dstTdBox.getPortData(dstPortName).getExp();

            // Mantissa and exponent are checked separately, so one edge can report two mismatches,
            // each tagged with its type.
            if (!checkTensorEquals(srcMant, dstMant)) {
                TestOptions.getInstance().assertion(false,
                        "connectivity mismatch" + " flnId=" + getFlnId() + ",dnnConvFlnId=" + getDnnConvFlnId()
                                + ",flnType=" + getFlnType() + ",srcTdBox=" + srcTdBox.getTag() + ",srcPort="
                                + srcPortName + " ,dstTdBox=" + dstTdBox.getTag() + ",dstPort=" + dstPortName
                                + ",type=Mant");
            }
            if (!checkTensorEquals(srcExp, dstExp)) {
                TestOptions.getInstance().assertion(false,
                        "connectivity mismatch" + " flnId=" + getFlnId() + ",dnnConvFlnId=" + getDnnConvFlnId()
                                + ",flnType=" + getFlnType() + ",srcTdBox=" + srcTdBox.getTag() + ",srcPort="
                                + srcPortName + " ,dstTdBox=" + dstTdBox.getTag() + ",dstPort=" + dstPortName
                                + ",type=Exp");
            }
        }
    }

    /**
     * Two missing bases count as equal. If only one base is missing or the bases differ, the
     * result is false; otherwise shape and memory increments must match. The bank name is compared
     * only when td1 has one, so td1 with no bank and td2 in L2 still passes.
     */
    private boolean checkTensorEquals(TensorDescriptor td1, TensorDescriptor td2) {
        if (td1.getBase() == null && td2.getBase() == null) { // no tensor
            return true;
        }
        if (td1.getBase() == null || !td1.getBase().equals(td2.getBase())) {
            return false;
        }
        
        if ( ! checkMemIncAndShape(td1, td2)) {
            return false;
        }
        
        if (td1.getMemBankName() != null) {
            if (!td1.getMemBankName().equals(td2.getMemBankName())) { // if memBankName == null, no check
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shapes must be equal first. After that, memory increments must match in every dimension
     * except the last, which is compared only when its size is not 1. For example, shapes [4,1]
     * with meminc [8,1] and [8,5] still match.
     */
    private boolean checkMemIncAndShape(TensorDescriptor desc1, TensorDescriptor desc2) {
        if ( ! desc1.getShape().isEqual(desc2.getShape())) {
            return false;
        }
        
        int nofDim = desc1.getNofDim();

        for (int dimIdx=0;dimIdx < nofDim;dimIdx++) {
            if (dimIdx != nofDim-1) {
                // equals is used because the increments are compared as objects, not with ==.
                if ( ! (desc1.getMeminc().get(dimIdx)).equals((desc2.getMeminc().get(dimIdx)))) {
                    return false;
                }
            }
            else {
                if ((desc1.getShape().getDimSizes(nofDim-1) != 1) && 
                        (!(desc1.getMeminc().get(nofDim-1)).equals(desc2.getMeminc().get(nofDim-1)))) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Only ConstTdb and StartTdb nodes are supported, and the descriptor of their output port is
     * passed to FlnSpecifics with the Fln type and node tag.
     */
    public Etensor getUniqInputs(TdBox tdbox) {
        String nodeType = tdbox.getNodeType();
        EtensorDescriptor desc = null;
        if (nodeType.equals(EtdType.ConstTdb.toString())) {
            desc = tdbox.getPortData(ConstTdb.outPort);
        } else if (nodeType.equals(EtdType.StartTdb.toString())) {
            desc = tdbox.getPortData(StartTdb.outPort);
        } else {
            // With assertions disabled, desc stays null and is passed on as null.
            assert (false) : "this method support only ConstTdb and StartTdb types";
        }
        return FlnSpecifics.getUniqInputs(flnSingleDesc.getFlnType(), tdbox.getTag(), desc);

    }

    /**
     * Returns the boxed value, which may be null.
     */
    public Boolean isComparableFln() {
        return flnSingleDesc.getComparebleFln();
    }
    
    public boolean isRealActionFln() {
        return flnSingleDesc.isRealActionFln();
    }

// serialization
    
    public void toJson(String filePath) throws RuntimeException {
        // Writes this object pretty-printed in UTF-8. A missing or unopenable file becomes a
        // RuntimeException, while a write failure goes to a TestOptions assertion. Closing the
        // writer also closes fos.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            try (OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setPrettyPrinting();
                Gson gson = gsonBuilder.create();

                gson.toJson(this, writer);

                writer.flush();
            } catch (IOException e) {
                TestOptions.getInstance().assertion(false, e.getMessage());
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a file written by toJson, with TdBox entries decoded through InterfaceAdapter. Any
     * IOException, including a missing file, is wrapped in a RuntimeException. The nodes keep
     * their stored etdId and etdCnt params and are not sorted again.
     */
    public static FlnSingle fromJson(String filePath) throws RuntimeException {
        try (FileInputStream fis = new FileInputStream(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(TdBox.class, new InterfaceAdapter());
            Gson gson = gsonBuilder.create();
            return gson.fromJson(reader, FlnSingle.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
