package dsp.etdmodel.newboxes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.EtdType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.boxes.SliceTdb;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.FlnSingleDesc;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.CpServices;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.BatchNormBox;
import dsp.etdmodel.newboxes.boxes.BroadcastSizeConstriansBox;
import dsp.etdmodel.newboxes.boxes.ConstBox;
import dsp.etdmodel.newboxes.boxes.CopyMaskBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.CpPermutIntBox;
import dsp.etdmodel.newboxes.boxes.CropResizeBox;
import dsp.etdmodel.newboxes.boxes.EndBox;
import dsp.etdmodel.newboxes.boxes.GatherBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.MirrorPadBothBox;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;
import dsp.etdmodel.newboxes.boxes.ReluBox;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newboxes.boxes.Vquant2to1Box;
import dsp.etdmodel.newboxes.boxes.YMultXBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

class NewBoxesTest {

    /** 8-bit signed tensor with one min/max pair [-8,64], no pads and the given SIMD axis. */
    private static DTensorDesc desc(List<Integer> shape, DSimdAxis simd, DMemInfo mem) {
        List<Integer> zeros = new ArrayList<>(Collections.nCopies(shape.size(), 0));
        DQinfo qinfo = new DQinfo(new ArrayList<>(List.of(new DMinMax(-8, 64))), new ArrayList<>(), 8, false);
        DLogicInfo logic = new DLogicInfo(new ArrayList<>(List.of(simd)), zeros, new ArrayList<>(zeros));
        return new DTensorDesc(new ArrayList<>(shape), qinfo, mem, logic);
    }

    private static Tuple2<Integer, Integer> pair(int first, int second) {
        return new Tuple2<>(first, second);
    }

    private static List<Integer> pairList(Tuple2<Integer, Integer> pair) {
        return List.of(pair.first, pair.second);
    }

    /** Joins two subgraph ports, as returned by toTdboxSg, with a data edge. */
    private static void link(NodeGraph graph, Map<String, Tuple2<Node, String>> src, String srcPort,
            Map<String, Tuple2<Node, String>> dst, String dstPort) {
        graph.addEdge(src.get(srcPort).first, dst.get(dstPort).first,
                new EdgeInfo(src.get(srcPort).second, dst.get(dstPort).second));
    }

    @Test
    void startReluSliceEndBoxesBecomeAnFlnSingle() {
        // [4,6]: axis 0 holds 4 full vectors of 16 lanes, memInc [1,4], L2 at vector 100.
        DSimdAxis simd = new DSimdAxis(0, 16, 16, 4);
        StartBox start = new StartBox("in", desc(List.of(4, 6), simd, new DMemInfo(true, MemBankNames.L2, List.of(1, 4), 100)));
        ReluBox relu = new ReluBox("relu", start.getPortData(StartBox.outPort), 127, 1, 0, 2, "relu", 3, true);
        // The caller places relu's output; calcOutDesc keeps an allocated output memInfo.
        relu.getOutPortData().setMemInfo(new DMemInfo(true, MemBankNames.L1_SDSPA, List.of(1, 4), 200));
        relu.calcOutDesc();
        // Columns 1, 3, 5: address 200 + 1*4 = 204 and stride 2*4 = 8 (SliceBox.calcOutMemInfo example).
        SliceBox slice = new SliceBox("slice", relu.getOutPortData(), 1, 1, 2, 3);
        EndBox end = new EndBox("out", slice.getOutPort());
        List<DBox> boxes = List.of(start, relu, slice, end);
        for (DBox box : boxes) {
            box.calcOutDesc();
        }
        // ReluBox: unsigned from isOutput8U, range [-max, max] * 2^-inputShift = [-16, 16].
        assertEquals(true, relu.getOutPortData().getQinfo().isUnsigned());
        assertEquals(new DMinMax(-16, 16), relu.getOutPortData().getQinfo().getMinMaxList().get(0));

        NodeGraph graph = new NodeGraph();
        List<Map<String, Tuple2<Node, String>>> ports = new ArrayList<>();
        for (DBox box : boxes) {
            Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> sg = box.toTdboxSg();
            for (Object node : sg.first.nodes()) {
                graph.addNode((Node) node);
            }
            for (EdgeInfo edge : sg.first.edges()) {
                graph.addEdge(sg.first.getSrcNode(edge), sg.first.getDstNode(edge), edge);
            }
            ports.add(sg.second);
        }
        link(graph, ports.get(0), StartBox.outPort, ports.get(1), relu.getInPortName(0));
        link(graph, ports.get(1), relu.getOutPortName(0), ports.get(2), slice.getInPortName());
        link(graph, ports.get(2), slice.getOutPortName(), ports.get(3), EndBox.inPort);
        FlnSingleDesc flnDesc = new FlnSingleDesc(0, FlnType.NULL, 0, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), true, true);
        FlnSingle fln = new FlnSingle(flnDesc, graph, new HashMap<>());

        List<EtdType> types = List.of(EtdType.StartTdb, EtdType.ReluTdb, EtdType.SliceTdb, EtdType.EndTdb);
        for (int idx = 0; idx < types.size(); idx++) {
            TdBox tdb = fln.getNodes().get(idx);
            assertEquals(boxes.get(idx).getTag(), tdb.getTag());
            assertEquals(types.get(idx).toString(), tdb.getNodeType());
            assertEquals(types.get(idx).getValue(), tdb.getParamData(FlnSingle.etdIdName).getInt());
            // realSb/dynamicSb are DBox params only; DBox.toTdbox drops them.
            assertNull(tdb.getParamData("realSb"));
        }
        // Every data edge joins equal descriptors on both ends.
        fln.checkConnectivity();

        ReluTdb reluTdb = (ReluTdb) fln.getTdBoxByTag("relu");
        EtensorDescriptor reluIn = reluTdb.getPortData(reluTdb.getInPortName(0));
        EtensorDescriptor reluOut = reluTdb.getPortData(reluTdb.getOutPortName());
        assertEquals(List.of(MemBankNames.L2, MemBankNames.L1_SDSPA),
                List.of(reluIn.getMant().getMemBankName(), reluOut.getMant().getMemBankName()));
        assertEquals(List.of(100, 200), List.of(reluIn.getMant().getBase(), reluOut.getMant().getBase()));
        assertEquals(true, reluOut.getMant().getUnsigned());
        assertEquals(16, reluOut.getMant().getSimd());
        // Exponent: min/max shape [1,1,1] without its leading dim, at least 8 bits, VIRTUAL, no base.
        assertEquals(List.of(1, 1), reluOut.getExp().getShape().getDimSizes());
        assertEquals(MemBankNames.VIRTUAL, reluOut.getExp().getMemBankName());
        assertNull(reluOut.getExp().getBase());
        assertEquals(true, reluTdb.getParamData(ReluTdb.isOutputUnsigned).getBoolean());
        assertEquals(2, reluTdb.getParamData(ReluTdb.inputShift).getInt());

        SliceTdb sliceTdb = (SliceTdb) fln.getTdBoxByTag("slice");
        EtensorDescriptor sliceOut = sliceTdb.getPortData(SliceTdb.outPort);
        assertEquals(List.of(4, 3), sliceOut.getMant().getShape().getDimSizes());
        assertEquals(204, sliceOut.getMant().getBase());
        assertEquals(List.of(1, 8), sliceOut.getMant().getMeminc());
        assertEquals(MemBankNames.L1_SDSPA, sliceOut.getMant().getMemBankName());
        assertEquals(List.of(0, 1), sliceTdb.getOffsetShape().getDimSizes());
        assertEquals(List.of(1, 2), sliceTdb.getIncShape().getDimSizes());
    }

    @Test
    void uniteHelpersRenumberShapesAndDimLists() {
        // Pairs apply in order, each on the shape the previous one left; the larger index is merged.
        assertEquals(List.of(24, 5), DSizeConstrainsTools.getShapeAfterUnitDims(List.of(2, 3, 4, 5),
                List.of(pair(1, 2), pair(0, 1))));
        assertEquals(List.of(24, 5), new NewShapeParams(List.of(2, 3, 4, 5),
                List.of(pair(2, 1), pair(1, 0))).newShape.getDimSizes());
        // getMapFromOldDimToNewDim comment: 4 dims with [(1,2),(0,1)] give [0,0,0,1].
        assertEquals(List.of(0, 0, 0, 1), DSizeConstrainsTools.getMapFromOldDimToNewDim(List.of(2, 3, 4, 5),
                List.of(pair(1, 2), pair(0, 1))));
        // Neighbours in one list only: 1 and 2 sit in different lists, 0 and 2 are not neighbours.
        List<List<Integer>> lists = List.of(List.of(0, 1), List.of(2, 3));
        assertTrue(DSizeConstrainsTools.twoDimsAreUniteable(new Shape(List.of(2, 3, 4, 5)), lists, 1, 0));
        assertEquals(false, DSizeConstrainsTools.twoDimsAreUniteable(new Shape(List.of(2, 3, 4, 5)), lists, 1, 2));
        assertEquals(false, DSizeConstrainsTools.twoDimsAreUniteable(new Shape(List.of(2, 3, 4)), List.of(List.of(0, 1, 2)), 0, 2));

        // updatelistOfUnitableDimListAfterUnite comment: [1,2,3] after uniting (1,2) becomes [1,2].
        assertEquals(List.of(List.of(0), List.of(1, 2)), DSizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(
                List.of(List.of(0), List.of(1, 2, 3)), pair(1, 2)));
        assertEquals(List.of(0, 1, 2), DSizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(
                List.of(0, 1, 2, 3), pair(3, 2)));
        // Sliceable [1,2,3] (all but dim 0) after uniting (0,1): the merged dim takes dim 0's flag, so
        // old 2,3 become [1,2]; where the merged index sits in the list must not matter (no duplicate 1).
        assertEquals(List.of(1, 2), DSizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(
                List.of(1, 2, 3), pair(0, 1)));
        assertEquals(List.of(List.of(1, 2)), DSizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(
                List.of(List.of(1, 2, 3)), pair(0, 1)));
    }

    @Test
    void uniteSearchSqueezesOnesAndKeepsSimdAxisWithHolesApart() {
        DSimdAxis full = new DSimdAxis(0, 8, 8, 2);
        List<List<Integer>> all3 = List.of(List.of(0, 1, 2));
        // findDimsToSqueez: the size-1 dim comes first; a size-1 dim only pairs inside its list.
        DTensorDesc ones = desc(List.of(3, 1, 4), full, new DMemInfo());
        assertEquals(List.of(1, 0), pairList(DSizeConstrainsTools.findDimsToSqueez(new Shape(ones.getShape()), all3)));
        assertEquals(List.of(1, 2), pairList(DSizeConstrainsTools.findDimsToSqueez(new Shape(ones.getShape()),
                List.of(List.of(0), List.of(1, 2)))));
        assertEquals(List.of(-1, -1), pairList(DSizeConstrainsTools.findDimsToSqueez(new Shape(List.of(3, 4)),
                List.of(List.of(0, 1)))));
        // findMinDimsToUnite comment: sizes [2,3,2] give (0,1).
        assertEquals(List.of(0, 1), pairList(DSizeConstrainsTools.findMinDimsToUnite(
                desc(List.of(2, 3, 2), full, new DMemInfo()), all3)));

        // Shape [2,1,3,1,9], SIMD axis 2 with holes (vectors 0 and 2 non-full): (2,3) is blocked
        // since axis 2 has size 3 > 1; (1,2) is allowed since its left neighbour has size 1.
        DTensorDesc holes = desc(List.of(2, 1, 3, 1, 9), new DSimdAxis(2, 5, 8, 0, 2, 2), new DMemInfo());
        List<List<Integer>> all5 = List.of(List.of(0, 1, 2, 3, 4));
        assertEquals(List.of(0, 1), pairList(DSizeConstrainsTools.findMinDimsToUnite(holes, all5)));
        // findSmallestDimsToUnite prefers dims at or right of the SIMD axis, then strictly left of
        // it, then up to and including it.
        assertEquals(List.of(3, 4), pairList(DSizeConstrainsTools.findSmallestDimsToUnite(holes, all5)));
        assertEquals(List.of(0, 1), pairList(DSizeConstrainsTools.findSmallestDimsToUnite(holes,
                List.of(List.of(0, 1, 2)))));
        assertEquals(List.of(1, 2), pairList(DSizeConstrainsTools.findSmallestDimsToUnite(holes,
                List.of(List.of(1, 2)))));
        // A holed SIMD axis whose non-full vectors end each step (offset == inc-1) may take its
        // right neighbour: axis 2 of [2,1,4,1,9] with vectors 1 and 3 non-full unites with 3.
        DTensorDesc lastOfStep = desc(List.of(2, 1, 4, 1, 9), new DSimdAxis(2, 5, 8, 1, 2, 2), new DMemInfo());
        assertEquals(List.of(2, 3), pairList(DSizeConstrainsTools.findSmallestDimsToUnite(lastOfStep, all5)));
    }

    @Test
    void sliceParamsAndBroadcastInputSlices() {
        // SliceParams comment: dimSize 10 with 3 slices of 4 gives offsets 0,4,8 and lengths 4,4,2.
        List<SliceParams> slices = SliceParams.getSliceParams(10, 3, 4, false);
        assertEquals(List.of(0, 4, 8), slices.stream().map(s -> s.offset).toList());
        assertEquals(List.of(4, 4, 2), slices.stream().map(s -> s.len).toList());
        List<SliceParams> fromZero = SliceParams.getSliceParams(10, 3, 4, true);
        assertEquals(List.of(0, 0, 0), fromZero.stream().map(s -> s.offset).toList());
        assertEquals(List.of(4, 4, 4), fromZero.stream().map(s -> s.len).toList());

        // BROADCAST slices by the output [4,200]; input1 [4,1] is broadcast on dim 1. 200 is above
        // the Integer cache, so the size compare must use equals.
        DSimdAxis simd = new DSimdAxis(0, 8, 8, 4);
        DTensorDesc in0 = desc(List.of(4, 200), simd, new DMemInfo());
        DTensorDesc in1 = desc(List.of(4, 1), simd, new DMemInfo());
        SizeConstrainBox add = new SizeConstrainBox("add", 2, 1, List.of(in0, in1),
                SizeConstrainBox.MultiInputsType.BROADCAST, false);
        add.setOutPort(add.getOutPortName(), desc(List.of(4, 200), simd, new DMemInfo()));
        Map<Integer, List<SliceParams>> main = Map.of(1, SliceParams.getSliceParams(200, 3, 70, false));
        List<SliceParams> same = add.getInputSliceSizeInRelationToMainShape(add.getInPortName(0), in0.getShape(), main, 1);
        assertEquals(List.of(0, 70, 140), same.stream().map(s -> s.offset).toList());
        assertEquals(List.of(70, 70, 60), same.stream().map(s -> s.len).toList());
        List<SliceParams> bcast = add.getInputSliceSizeInRelationToMainShape(add.getInPortName(1), in1.getShape(), main, 1);
        assertEquals(List.of(0, 0, 0), bcast.stream().map(s -> s.offset).toList());
        assertEquals(List.of(1, 1, 1), bcast.stream().map(s -> s.len).toList());
        // A dim the main shape is not sliced on gives no slices.
        assertTrue(add.getInputSliceSizeInRelationToMainShape(add.getInPortName(1), in1.getShape(), main, 0).isEmpty());

        // The broadcast size-constraint box puts its input on in port 0, like its siblings.
        BroadcastSizeConstriansBox bcastBox = new BroadcastSizeConstriansBox("b", in1, List.of(4, 200), List.of(1));
        assertEquals(List.of(4, 1), bcastBox.getInPortData(0).getShape());

        // Slice vectors 1, 3, 5 of 6, all non-full (20 of 32 lanes): in output indices they are
        // 0, 1, 2, so the output pattern is (0, 1, 3), not the input's step.
        DSimdAxis out = new SliceBox("s2", desc(List.of(6, 4), new DSimdAxis(0, 20, 32, 1, 2, 3), new DMemInfo()), 0, 1, 2, 3)
                .getOutPort().getLogicInfo().getSimdAxis(0);
        assertEquals(List.of(0, 1, 3), List.of(out.nonFullVecOffset, out.nonFullVecInc, out.nonFullVecLen));
        // Indices 0, 2, ..., 10 of 12 with pre pad 3 (0..2) and post pad 4 (8..11): 0 and 2 are pre
        // pad, 8 and 10 post pad.
        DTensorDesc padded = desc(List.of(12, 4), new DSimdAxis(1, 32, 32, 4), new DMemInfo());
        padded.getLogicInfo().getPrePad().set(0, 3);
        padded.getLogicInfo().getPostPad().set(0, 4);
        DLogicInfo padOut = new SliceBox("sp", padded, 0, 0, 2, 6).getOutPort().getLogicInfo();
        assertEquals(List.of(2, 0), padOut.getPrePad());
        assertEquals(List.of(2, 0), padOut.getPostPad());
    }

    @Test
    void boxCopiesKeepDataExponentAndDefaults() {
        DTensorDesc in = desc(List.of(4, 4, 3), new DSimdAxis(0, 16, 16, 4), new DMemInfo());
        assertArrayEquals(new int[] {1, 2, 3}, new ConstBox("c", in, new int[] {1, 2, 3}).copy().getData());
        // The copy recomputes its range [-2^expOut, 2^expOut] from the same expOut 3.
        CropResizeBox crop = new CropResizeBox("crop", in, 0, 0, 1, 1, 4, 4, 8, 8, true, 0, false, 3).copy();
        crop.calcOutDesc();
        assertEquals(new DMinMax(-8, 8), crop.getPortData(crop.getOutPortName()).getQinfo().getMinMaxList().get(0));
        // writeOut2In defaults to false when the constructor takes no flag.
        assertEquals(false, new CopyMaskBox("m", in).copy().getWriteOut2In());
    }

    @Test
    void boxOutputsFollowConstructorSettings() {
        // [4,6], axis 0 holds 4 full vectors of 16 lanes, unsigned range [-8,64].
        DTensorDesc in = desc(List.of(4, 6), new DSimdAxis(0, 16, 16, 4), new DMemInfo());
        in.getQinfo().setUnsigned(true);
        List<Integer> zeros = List.of(0, 0);
        // Unsigned to signed costs one right shift: signed, [-4,32].
        DQinfo signed = new CopyZpBox("zp", in, zeros, List.of(1, 1), List.of(4, 6), true).getOutPort().getQinfo();
        assertEquals(List.of(false, new DMinMax(-4, 32)), List.of(signed.isUnsigned(), signed.getMinMaxList().get(0)));
        DQinfo shifted = new CopyZpBox("zs", zeros, zeros, List.of(false, false), zeros, List.of(1, 1), List.of(4, 6), 2, in)
                .getOutPort().getQinfo();
        assertEquals(new DMinMax(-2, 16), shifted.getMinMaxList().get(0));
        // Batch norm keeps the input shape.
        BatchNormBox bn = new BatchNormBox("bn", in, in, in, in, in, 0);
        assertEquals(List.of(4, 6), bn.getPortData(bn.getOutPortName()).getShape());

        // [2,40]: the SIMD axis moves from dim 0 to dim 1 of the input, which the permutation puts
        // first: 40 elements in 2 vectors of 32 (8 in the last); mask 0xFF keeps 8 lanes of dim 0.
        DTensorDesc wide = desc(List.of(2, 40), new DSimdAxis(0, 32, 32, 2), new DMemInfo());
        DTensorDesc perm = new CpPermutIntBox("p", wide, 1, List.of(1, 0), 0xFF).getPortData(CpPermutIntBox.outPort);
        assertEquals(List.of(2, 16), perm.getShape());
        assertEquals(40, perm.getLogicSize(0));

        // Argmax along dim 1 with logic size 100 on the SIMD axis (3 vectors of 32 and 4): the last
        // slice, vectors 2 and 3, holds 32 + 4 = 36 elements.
        ArgMaxBox argMax = new ArgMaxBox("am", desc(List.of(4, 3), new DSimdAxis(0, 4, 32, 4), new DMemInfo()), 1);
        SliceBox last = new SliceBox("s", argMax.getInPortData(0), 0, 2, 1, 2);
        argMax.setSlicedSbCalcOutputParams(Map.of(argMax.getInPortName(), last), 0, 2, 2, 2, 4);
        assertEquals(36, argMax.getParamData("simdInLogicSize").getInt());
    }

    @Test
    void cpServicesListHelpersFollowTheirExamples() {
        assertEquals(List.of(20, 10, 30, 5), CpServices.reorderList(List.of(10, 30, 20, 5), 0, 2));
        assertEquals(List.of(30, 0, 6), CpServices.replaceIndUniqueList(List.of(30, 20, 5), 1, 0));
        assertEquals(List.of(31, 21, 20, 5), CpServices.increaseIndList(List.of(30, 20, 5), 2, 20));
        assertEquals(List.of(30, 5, 20), CpServices.permuteList(List.of(30, 20, 5), List.of(0, 2, 1)));
        assertEquals(List.of(30, 20, 5), CpServices.invPermuteList(List.of(30, 5, 20), List.of(0, 2, 1)));
        // A 3-cycle is not its own inverse: out[i] = in[p[i]], and invPermuteList undoes it.
        List<Integer> cycled = CpServices.permuteList(List.of(30, 20, 5), List.of(2, 0, 1));
        assertEquals(List.of(5, 30, 20), cycled);
        assertEquals(List.of(30, 20, 5), CpServices.invPermuteList(cycled, List.of(2, 0, 1)));
        // Interleaver types 1, 2, 3 keep 16, 8, 4 bits; others keep all; roundUp(10, 4) = 12.
        assertEquals(List.of(0x5678, 0x78, 0x8, 0x12345678), List.of(CpServices.maskBasedInterType(0x12345678, 1),
                CpServices.maskBasedInterType(0x12345678, 2), CpServices.maskBasedInterType(0x12345678, 3),
                CpServices.maskBasedInterType(0x12345678, 0)));
        assertEquals(12, CpServices.roundUp(10, 4));
    }

    @Test
    void shapeBoxesSizeTheirOutputsByTheirOwnParams() {
        // Gather: 100 elements of 8-bit output fill 4 vectors of 256/8 = 32, whatever the 16-bit data's simd.
        DTensorDesc data = desc(List.of(7, 3), new DSimdAxis(0, 4, 16, 7), new DMemInfo());
        DTensorDesc indices = desc(List.of(13, 1), new DSimdAxis(0, 4, 8, 13), new DMemInfo());
        GatherBox gather = new GatherBox("g", data, indices, Map.of(GatherBox.numOfElementsName, new Param(100)), 8);
        assertEquals(List.of(4, 3), gather.getOutPortData().getShape());
        // YMultX with channel index 1 and simd on axis 0: the other (x) dim 0 is halved, order kept.
        DTensorDesc x = desc(List.of(4, 6), new DSimdAxis(0, 32, 32, 4), new DMemInfo());
        DTensorDesc y = desc(List.of(8, 6), new DSimdAxis(0, 16, 16, 8), new DMemInfo());
        YMultXBox ymx = new YMultXBox("y", x, x, y, 1);
        assertEquals(List.of(4, 6), ymx.getPortData(YMultXBox.outputPort).getShape());
        // Vquant2to1 from a tag and an input alone: dim 3 halved, signed output by default.
        DTensorDesc in = desc(List.of(2, 1, 1, 4), new DSimdAxis(0, 16, 16, 2), new DMemInfo());
        assertEquals(false, new Vquant2to1Box("v", in).getOutPort().getQinfo().isUnsigned());
    }

    @Test
    void boxParamsKeepEveryGivenValue() {
        DTensorDesc in = desc(List.of(4, 6), new DSimdAxis(0, 32, 32, 4), new DMemInfo(false, MemBankNames.L2, List.of(1, 4), -1));
        // The plain mask box built from the big-convertor one keeps its mask.
        MaskSubTensorBox mask = new MaskSubTensorBox(new MaskSubTensorForBigConvertorBox("m", in, 5, 2, 1));
        assertEquals(5, mask.getMask());
        assertEquals(5, mask.getParamData("maskVal").getInt());
        // Each of the four mirror pads keeps its own param.
        MirrorPadBothBox pad = new MirrorPadBothBox("p", 1, 2, 3, 4, false, in);
        assertEquals(List.of(1, 2, 3, 4), List.of("prePad", "postPad", "prePadW", "postPadW").stream()
                .map(key -> pad.getParamData(key).getInt()).toList());
        // Without a LUT the output range is 2^outExp, so the given exponent 3 comes back.
        NonLinActFuncBox act = new NonLinActFuncBox("a", in, 3.0, "sigmoid", 0);
        act.calcOutDesc();
        assertEquals(3, act.getOutPortData().getQinfo().getMinMaxList().get(0).getExp());
    }

    @Test
    void splitUniteAndSliceDeriveTheirInputFromTheOutput() {
        // [12,5] split on dim 0 by 4 gives [3,4,5]; out qinfo axes [1,2] (the split's right half and
        // the last dim) are axes [0,1] of the input.
        DQinfo perAxis = new DQinfo(new ArrayList<>(), new ArrayList<>(List.of(1)), 8, false);
        DTensorDesc in = new DTensorDesc(List.of(12, 5), perAxis, new DMemInfo(false, MemBankNames.L2, List.of(1, 12), -1),
                new DLogicInfo(new ArrayList<>(List.of(new DSimdAxis(1, 32, 32, 5))), new ArrayList<>(List.of(0, 0)),
                        new ArrayList<>(List.of(0, 0))));
        SplitDimBox split = new SplitDimBox("s", 0, 4, in);
        split.getOutPort().getQinfo().setAxes(new ArrayList<>(List.of(1, 2)));
        split.getInPort().getQinfo().setAxes(new ArrayList<>());
        split.calcInDesc();
        assertEquals(List.of(0, 1), split.getInPort().getQinfo().getAxes());
        // An input without mem info and no out port yet gets an empty out mem info.
        in.setMemInfo(null);
        assertTrue(new SplitDimBox("s2", 0, 4, in).getOutPort().getMemInfo().getMemInc().isEmpty());

        // [4,3,5] united leftward on dims 1 and 2 gives [4,15] with memInc [1,4]; an input that lost
        // its increments gets them back from the output: dim 2 is 4 * 3 = 12.
        DTensorDesc unIn = desc(List.of(4, 3, 5), new DSimdAxis(0, 32, 32, 4), new DMemInfo(false, MemBankNames.L2, List.of(1, 4, 12), -1));
        UniteDimBox unite = new UniteDimBox("u", 2, false, unIn);
        unIn.getMemInfo().setMemInc(new ArrayList<>());
        unite.calcInDesc();
        assertEquals(List.of(1, 4, 12), unIn.getMemInfo().getMemInc());

        // Slice rows 1, 3, 5 of [8,4]: the output placed at 101 with stride 2 puts the input at 100.
        SliceBox slice = new SliceBox("sl", desc(List.of(8, 4), new DSimdAxis(1, 32, 32, 4),
                new DMemInfo(false, MemBankNames.L2, List.of(1, 8), -1)), 0, 1, 2, 3);
        slice.getOutPort().setMemInfo(new DMemInfo(true, MemBankNames.L2, List.of(2, 8), 101));
        slice.calcInDesc();
        assertEquals(100, slice.getInPort().getMemInfo().getAddress());
    }
}
