package dsp.etdmodel.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.logic.NetworkInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import services.graph.basic.EdgeInfo;
import services.graph.basic.NodeGraph;

class FlnSingleTest {

    /** A [4,2] 8-bit tensor (simd 32) at mantBase with a shared exponent in VIRTUAL at expBase. */
    static EtensorDescriptor desc(MemBankNames bank, Integer mantBase, Integer expBase) {
        TensorDescriptor mant = new TensorDescriptor(new Shape(Arrays.asList(4, 2)), Arrays.asList(1, 4), 8, 32, 0,
                bank, new ArrayList<>(), mantBase, false);
        TensorDescriptor exp = new TensorDescriptor(new Shape(Arrays.asList(1, 1)), Arrays.asList(1, 1), 8, 32, 0,
                MemBankNames.VIRTUAL, new ArrayList<>(), expBase, false);
        return new EtensorDescriptor(mant, exp, EtensorType.FLP_VIRTUAL);
    }

    /**
     * Start -> Relu -> Copy (L2 to L1_SDSPA) -> End, plus a Const the Relu waits for (and the
     * Start, which already feeds it). The graph is changed in place by FlnSingle.
     */
    static FlnSingle buildFln(int flnId) {
        StartTdb start = new StartTdb("start", desc(MemBankNames.L2, 100, 0));
        ReluTdb relu = new ReluTdb("relu", desc(MemBankNames.L2, 100, 0), desc(MemBankNames.L2, 200, 1), 127, 1, 0,
                0, "relu", false, 0);
        List<Integer> zeros = Arrays.asList(0, 0);
        CopyEngTdb copy = new CopyEngTdb("copy", zeros, zeros, Arrays.asList(false, false), zeros,
                Arrays.asList(1, 1), Arrays.asList(4, 2), desc(MemBankNames.L2, 200, 1),
                desc(MemBankNames.L1_SDSPA, 0, 1), 0, false);
        EndTdb end = new EndTdb("end", desc(MemBankNames.L1_SDSPA, 0, 1));
        ConstTdb cnst = new ConstTdb("const", desc(MemBankNames.L2, 300, 2));

        NodeGraph graph = new NodeGraph();
        for (TdBox box : Arrays.asList(start, relu, copy, end, cnst)) {
            graph.addNode(box);
        }
        graph.addEdge(start, relu, new EdgeInfo(StartTdb.outPort, "input0"));
        graph.addEdge(relu, copy, new EdgeInfo("output0", CopyEngTdb.inPort));
        graph.addEdge(copy, end, new EdgeInfo(CopyEngTdb.outPort, EndTdb.inPort));
        Map<String, NodeDependencies> dependencyMap = new HashMap<>();
        dependencyMap.put("relu", new NodeDependencies(Arrays.asList("const", "start")));
        FlnSingleDesc flnDesc = new FlnSingleDesc(flnId, FlnType.NULL, 7, new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), true, true);
        return new FlnSingle(flnDesc, graph, dependencyMap);
    }

    private static List<String> tags(List<TdBox> nodes) {
        List<String> tags = new ArrayList<>();
        for (TdBox node : nodes) {
            tags.add(node.getTag());
        }
        return tags;
    }

    private static long giveWaitEdges(NodeGraph graph) {
        return graph.edges().stream().filter(e -> e.getSrcPort().equals("give") && e.getDstPort().equals("wait"))
                .count();
    }

    @Test
    void flnGraphIsOrderedNumberedAndReadBackWithItsBoxClasses(@TempDir Path dir) {
        FlnSingle fln = buildFln(1);

        // DFS logic order over data and dependency edges: the Relu waits for the Const, so the
        // Const comes before it (without the dependency it would be last).
        assertEquals(Arrays.asList("start", "const", "relu", "copy", "end"), tags(fln.getNodes()));
        // etdId from EtdType (Start 88, Const 19, Relu 78, End 44) and the copy id L2->L1_SDSPA =
        // 100 + 2; etdCnt is 0 for the first node of each type in process 0.
        int[] etdIds = {88, 19, 78, 102, 44};
        for (int idx = 0; idx < etdIds.length; idx++) {
            TdBox node = fln.getNodes().get(idx);
            assertEquals(etdIds[idx], node.getParamData(FlnSingle.etdIdName).getInt());
            assertEquals(0, node.getParamData(FlnSingle.etdCntName).getInt());
        }
        assertSame(fln.getTdBoxByTag("copy"), fln.getTdBoxById(102, 0));
        assertEquals(3, fln.getIndexOfNode("copy"));

        // Only data edges are stored; the give->wait edge const->relu is re-added by
        // getGraphWidthDependencies, and start->relu gets none since a data edge links them.
        assertEquals(3, fln.getEdgeObjects().size());
        assertEquals(0, giveWaitEdges(fln.getGraph()));
        NodeGraph withDeps = fln.getGraphWidthDependencies();
        assertEquals(4, withDeps.edges().size());
        assertEquals(1, giveWaitEdges(withDeps));
        EdgeInfo dep = withDeps.edges().get(3);
        assertEquals("const", withDeps.getSrcNode(dep).getTag());
        assertEquals("relu", withDeps.getDstNode(dep).getTag());
        fln.checkConnectivity();

        NwModel nwModel = new NwModel(dir.toString(), new NetworkInfo(), 4096, 2);
        fln.toJson(nwModel.getFlnSinglePath(1));
        FlnSingle read = nwModel.readFlnSingle(1);

        assertEquals(Arrays.asList("start", "const", "relu", "copy", "end"), tags(read.getNodes()));
        assertEquals(7, read.getDnnConvFlnId());
        CopyEngTdb readCopy = assertInstanceOf(CopyEngTdb.class, read.getTdBoxById(102, 0));
        assertSame(readCopy, read.getTdBoxByTag("copy"));
        assertFalse(readCopy.getZpadSliceFlag());
        assertEquals(Arrays.asList(4, 2), readCopy.getLengthSrc());
        assertEquals(MemBankNames.L1_SDSPA,
                readCopy.getPortData(CopyEngTdb.outPort).getMant().getMemBankName());
        assertInstanceOf(ReluTdb.class, read.getTdBoxByTag("relu"));
        assertInstanceOf(ConstTdb.class, read.getTdBoxByTag("const"));
        assertEquals(1, giveWaitEdges(read.getGraphWidthDependencies()));
        read.checkConnectivity();

        // An edge whose ends disagree (copy.output at L1_SDSPA base 0, end.in moved to 5) fails.
        read.getTdBoxByTag("end").getPortData(EndTdb.inPort).getMant().setBase(5);
        RuntimeException error = assertThrows(RuntimeException.class, read::checkConnectivity);
        assertTrue(error.getMessage().contains("srcTdBox=copy"), error.getMessage());
        assertTrue(error.getMessage().contains("type=Mant"), error.getMessage());
    }

    private static CopyEngTdb copy(MemBankNames srcMant, MemBankNames dstMant, MemBankNames srcExp,
            MemBankNames dstExp) {
        CopyEngTdb copy = new CopyEngTdb("copy");
        copy.setInPort(CopyEngTdb.inPort, new EtensorDescriptor(bank(srcMant), bank(srcExp)));
        copy.setOutPort(CopyEngTdb.outPort, new EtensorDescriptor(bank(dstMant), bank(dstExp)));
        return copy;
    }

    private static TensorDescriptor bank(MemBankNames bank) {
        TensorDescriptor desc = new TensorDescriptor();
        desc.setMemBankName(bank);
        return desc;
    }

    @Test
    void copyIdsFollowTheBankRulesInOrder() {
        MemBankNames v = MemBankNames.VIRTUAL;
        // HwIdManager: ids 100..107 by (source, destination) bank, first matching rule wins.
        assertEquals(100, HwIdManager.getHwId(copy(MemBankNames.L2, MemBankNames.L1_SDSPC, v, v)));
        assertEquals(104, HwIdManager.getHwId(copy(MemBankNames.L1_SDSPC_PSUM, MemBankNames.L2, v, v)));
        assertEquals(107, HwIdManager.getHwId(copy(MemBankNames.L1_SDSPA, MemBankNames.L1_SDSPA, v, v)));
        // The exponent pair alone matches, and L2->L2 (106) is tried before L1_SDSPA->L1_SDSPA.
        assertEquals(105, HwIdManager.getHwId(copy(v, v, MemBankNames.L1_SDSPA, MemBankNames.L2)));
        assertEquals(106, HwIdManager.getHwId(copy(MemBankNames.L1_SDSPA, MemBankNames.L1_SDSPA,
                MemBankNames.L2, MemBankNames.L2)));
        // No rule for L1_SDSPC -> L1_SDSPA: the assert fires (surefire runs with -ea).
        assertThrows(AssertionError.class,
                () -> HwIdManager.getHwId(copy(MemBankNames.L1_SDSPC, MemBankNames.L1_SDSPA, v, v)));

        // "ConvPsumTdb nodes share the ConvTdb id"; other types use their EtdType value.
        TdBox psum = new TdBox("psum");
        psum.setNodeType("ConvPsumTdb");
        assertEquals(27, HwIdManager.getHwId(psum));
        psum.setNodeType("NoSuchTdb");
        assertThrows(IllegalArgumentException.class, () -> HwIdManager.getHwId(psum));
    }

    @Test
    void etdCountersRunPerTypeAndProcess() {
        EtdIdManager ids = new EtdIdManager();
        // "The first call per type and process yields 0, the next 1."
        assertEquals(0, ids.getAndNewTaskId(102, 0).etdIndex);
        assertEquals(1, ids.getAndNewTaskId(102, 0).etdIndex);
        assertEquals(0, ids.getAndNewTaskId(78, 0).etdIndex);
        assertEquals(0, ids.getAndNewTaskId(102, 3).etdIndex);
        assertEquals(2, ids.getAndNewTaskId(102, 0).etdIndex);
        assertEquals(1, ids.getAndNewTaskId(102, 3).etdIndex);
        // getTaskId only reads: an unseen type is index 0; flnCounter moves with incTaskCounter.
        assertEquals(0, ids.getTaskId(44, 1).etdIndex);
        ids.incTaskCounter();
        TaskId taskId = ids.getTaskId(102, 0);
        assertEquals(1, taskId.flnCounter);
        assertEquals(3, taskId.etdIndex);
        // processIdx must lie in 0..NUM_OF_PROCESS-1 (4 processes).
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ids.getAndNewTaskId(102, 4));
    }
}
