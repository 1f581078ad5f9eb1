/*
 * Unit tests for the box classes: each test builds boxes from descriptors made by the desc and
 * unplaced helpers, then asserts on port descriptors, params and flags. They cover how
 * constructors apply memory-bank constraint indexes, how calcOutputDescriptor and calcInputs move
 * base, meminc and the unsigned flag between ports, how copy and the equality checks behave, and
 * how split, unite and slice keep dim indexes and addresses. Every test creates its own boxes and
 * descriptors, so no state passes from one test to another.
 */
package dsp.etdmodel.boxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoxesTest {

    /** A [4,3] vector tensor of the given bits (256-bit vectors) with a shared 8-bit exponent. */
    private static EtensorDescriptor desc(int bits, Integer base, MemBankNames bank) {
        // Lanes per vector follow from the 256-bit width: 8 bits give 32 lanes and 16 bits give
        // 16. The meminc [1,4] here is the value later expected to reach an out port through
        // calcOutputDescriptor.
        TensorDescriptor mant = new TensorDescriptor(new Shape(Arrays.asList(4, 3)), Arrays.asList(1, 4), bits,
                256 / bits, 0, bank, new ArrayList<>(), base, false);
        // A [1,1] exponent holds one value for the whole tensor; its base is always null, so the
        // exp base checks below start from null unless a test sets one.
        TensorDescriptor exp = new TensorDescriptor(new Shape(Arrays.asList(1, 1)), Arrays.asList(1, 1), 8, 32, 0,
                bank, new ArrayList<>(), null, false);
        return new EtensorDescriptor(mant, exp, EtensorType.FLP_VIRTUAL);
    }

    @Test
    void startReluCopyChainAppliesBanksUnsignedAndParams() {
        // The caller asks for bank NONE, so the L2 read back from the port shows that the start
        // box placed it there itself.
        EtensorDescriptor callerOut = desc(8, 0, MemBankNames.NONE);
        StartTdb start = new StartTdb("start", callerOut);
        EtensorDescriptor startOut = start.getPortData(StartTdb.outPort);
        assertEquals(MemBankNames.L2, startOut.getMant().getMemBankName());
        // The box keeps its own copy: the caller's descriptor is left alone.
        assertEquals(MemBankNames.NONE, callerOut.getMant().getMemBankName());
        assertEquals(true, start.isMemConstraint());
        assertEquals(false, start.isRealEngine());

        EtensorDescriptor reluIn = new EtensorDescriptor(startOut);
        EtensorDescriptor reluOut = desc(8, 40, MemBankNames.NONE);
        // The constraint index is the last argument; the 3 before it ends up as the shiftMlOut
        // param.
        ReluTdb relu = new ReluTdb("relu", reluIn, reluOut, 127, 1, 0, 0, "relu", true, 3,
                ReluTdb.MEM_CONSTRAINTS_L1_TO_L2);
        EtensorDescriptor out = relu.getPortData(relu.getOutPortName());
        assertEquals(MemBankNames.L1_SDSPA, relu.getPortData(relu.getInPortName(0)).getMant().getMemBankName());
        assertEquals(MemBankNames.L2, out.getMant().getMemBankName());
        assertEquals(MemBankNames.VIRTUAL, out.getExp().getMemBankName());
        // The constructor marks only the caller's output; the port copy gets it from calcOutputDescriptor.
        assertEquals(false, out.getMant().getUnsigned());
        // out is the object held by the port, so this call changes what out shows without reading
        // the port again.
        relu.calcOutputDescriptor();
        assertEquals(true, out.getMant().getUnsigned());
        assertEquals("relu", relu.getFuncName());
        assertEquals(1.0, relu.getAlpha());
        assertEquals(3, relu.getParamData(ReluTdb.shiftMlOut).getInt());

        // The copy's output is placed in L1_SDSPA with base 7, while its input comes from the relu
        // output in L2.
        EtensorDescriptor copyOut = desc(8, 7, MemBankNames.L1_SDSPA);
        CopyEngTdb copy = new CopyEngTdb("copy", new EtensorDescriptor(out), copyOut);
        EtensorDescriptor copyOutPort = copy.getPortData(CopyEngTdb.outPort);
        // copyOut was built without the unsigned flag, so true here comes from the unsigned relu
        // output the copy was built from.
        assertEquals(true, copyOutPort.getMant().getUnsigned());
        assertEquals(MemBankNames.L1_SDSPA, copyOutPort.getMant().getMemBankName());
        assertEquals(MemBankNames.L2, copy.getPortData(CopyEngTdb.inPort).getMant().getMemBankName());
        // simdOut is 256 / 8 = 32 lanes for the 8-bit output.
        assertEquals(32, copy.getParamData("simdOut").getInt());
        assertEquals(false, copy.getParamData(CopyEngTdb.zpadSliceFlag).getBoolean());
    }

    @Test
    void bypassPortsCarryBaseAndMemincBothWays() {
        // Base 100 and the unsigned flag on the input are the values expected to reach the out
        // port later.
        EtensorDescriptor in = desc(8, 100, MemBankNames.L2);
        in.getMant().setUnsigned(true);
        // The final true makes the box bypass its input to its output, which the next asserts
        // check through the shared object and the bypass name lookups.
        IdentityTdb identity = new IdentityTdb("id", in, desc(8, null, MemBankNames.L2), true);
        // setPortBypass hands the in port's object to the out port.
        assertSame(identity.getPortData("input0"), identity.getPortData("output0"));
        assertEquals("output0", identity.getBypassOutPort("input0"));
        assertTrue(identity.isBypassOutPort("output0"));

        // With its own out descriptor, calcOutputDescriptor copies base and meminc and, for a
        // non-real engine, the unsigned flag.
        identity.setOutPort("output0", desc(8, null, MemBankNames.L2));
        identity.calcOutputDescriptor();
        EtensorDescriptor out = identity.getPortData("output0");
        assertEquals(100, out.getMant().getBase());
        assertEquals(Arrays.asList(1, 4), out.getMant().getMeminc());
        assertEquals(true, out.getMant().getUnsigned());
        // The input's exp base is null too, so a null here shows the exp base is copied as it
        // stands rather than filled in.
        assertNull(out.getExp().getBase());

        // calcInputs runs the other way.
        out.getMant().setBase(300);
        out.getMant().setMeminc(Arrays.asList(1, 8));
        out.getExp().setBase(5);
        // Mant base and meminc and exp base set on the output must now appear on input0.
        identity.calcInputs();
        EtensorDescriptor inPort = identity.getPortData("input0");
        assertEquals(300, inPort.getMant().getBase());
        assertEquals(Arrays.asList(1, 8), inPort.getMant().getMeminc());
        assertEquals(5, inPort.getExp().getBase());

        // Unsigned moves only when every port on the source side is unsigned.
        TdBox mixed = new TdBox("mixed");
        mixed.setRealEngine(false);
        EtensorDescriptor signedIn = desc(8, null, MemBankNames.L2);
        EtensorDescriptor unsignedIn = desc(8, null, MemBankNames.L2);
        unsignedIn.getMant().setUnsigned(true);
        mixed.setInPort("a", unsignedIn);
        mixed.setInPort("b", signedIn);
        mixed.setOutPort("out", desc(8, null, MemBankNames.L2));
        // Input b is still signed, so out stays signed even though a is unsigned.
        mixed.calcOutputDescriptor();
        assertEquals(false, mixed.getPortData("out").getMant().getUnsigned());
        signedIn.getMant().setUnsigned(true);
        mixed.calcOutputDescriptor();
        // With both inputs now unsigned the same call marks out unsigned.
        assertEquals(true, mixed.getPortData("out").getMant().getUnsigned());
    }

    @Test
    void balanceMemConstraintsFillsEmptyDataPathDimsAndTakesPort2Bank() {
        // Port one has a mant data path dim and port two an exp one; each empty list takes the
        // other port's list.
        TdBox box = new TdBox("box");
        EtensorDescriptor one = desc(8, null, MemBankNames.L2);
        one.getMant().addDataPathDim(2);
        EtensorDescriptor two = desc(8, null, MemBankNames.L1_SDSPA);
        two.getExp().addDataPathDim(1);
        box.setInPort("one", one);
        box.setInPort("two", two);
        // Argument order matters: one's mant ends up in two's L1_SDSPA bank, while one's exp keeps
        // L2.
        box.balanceMemConstraints("one", "two");
        assertEquals(Arrays.asList(2), two.getMant().getDataPathDims());
        assertEquals(Arrays.asList(1), one.getExp().getDataPathDims());
        assertEquals(MemBankNames.L1_SDSPA, one.getMant().getMemBankName());
        assertEquals(MemBankNames.L2, one.getExp().getMemBankName());
    }

    @Test
    void checkEqualPortsAndParamsTellBoxesApart() {
        ReluTdb relu = new ReluTdb("relu", desc(8, 0, MemBankNames.L2), desc(8, 40, MemBankNames.L2), 127, 1, 0, 0,
                "relu", false, 3);
        // The copy starts equal in ports and params, so each change below is what makes the checks
        // fail.
        ReluTdb copy = relu.copy();
        assertTrue(relu.checkEqualPorts(copy));
        assertTrue(relu.checkEqualParams(copy));
        // The copy is deep: changing its port leaves the original alone.
        assertNotSame(relu.getPortData("input0"), copy.getPortData("input0"));
        // Output base moves from 40 to 41 on the copy alone.
        copy.getPortData("output0").getMant().setBase(41);
        assertFalse(relu.checkEqualPorts(copy));

        // Alpha goes from 1 to 2 on the copy.
        copy.setParamData(ReluTdb.alpha, 2);
        assertFalse(relu.checkEqualParams(copy));
        // A param that only the other box has makes them differ.
        ReluTdb extra = relu.copy();
        extra.setParamData("extra", true);
        assertFalse(relu.checkEqualParams(extra));
        // So does a port that only the other box has.
        extra.setInPort("input1", desc(8, 0, MemBankNames.L2));
        assertFalse(relu.checkEqualPorts(extra));
        // Other node types never compare equal.
        StartTdb start = new StartTdb("relu", desc(8, 0, MemBankNames.L2));
        assertFalse(relu.checkEqualPorts(start));
        assertFalse(relu.checkEqualParams(start));
    }

    /** An unplaced, dense 8-bit tensor of the given mant and exp shapes, in no bank. */
    private static EtensorDescriptor unplaced(List<Integer> mantDims, List<Integer> expDims) {
        // No meminc or base is given, and the bank is NONE, so the unite and slice tests fill in
        // addresses themselves.
        return new EtensorDescriptor(new TensorDescriptor(new Shape(mantDims), 8, 32, 0, MemBankNames.NONE,
                new ArrayList<>()), new TensorDescriptor(new Shape(expDims), 8, 32, 0, MemBankNames.NONE,
                new ArrayList<>()));
    }

    @Test
    void appendBalancesInputsAgainstTheNewOutput() {
        // Appending two [4,3] tensors on dim 1 gives [4,6]; only the second input has a data path
        // dim, and the output takes its [1].
        EtensorDescriptor second = desc(8, null, MemBankNames.L2);
        second.getMant().addDataPathDim(1);
        AppendTdb append = new AppendTdb("append", 1, desc(8, null, MemBankNames.L2), second);
        EtensorDescriptor out = append.getPortData("output");
        assertEquals(Arrays.asList(4, 6), out.getMant().getShape().getDimSizes());
        assertEquals(Arrays.asList(1), out.getMant().getDataPathDims());
    }

    @Test
    void copiesKeepFieldOnlySettings() {
        ConvPsumTdb psum = new ConvPsumTdb("psum", desc(8, null, MemBankNames.L2), desc(8, null, MemBankNames.L2),
                desc(8, null, MemBankNames.L2), desc(8, null, MemBankNames.L2), 0, 0, 1,
                ConvPsumTdb.HwBusConfig.TIGER_BUS_CONFIG);
        ConvPsumTdb psumCopy = psum.copy();
        // Constraints are applied to the copy only; ending in L1_SDSPC_PSUM shows the copy carried
        // what applyConstraints needs.
        psumCopy.applyConstraints();
        assertEquals(MemBankNames.L1_SDSPC_PSUM, psumCopy.getPortData(ConvCommonTdb.psumPort).getMant().getMemBankName());

        // The 5 given to the constructor must survive copy().
        assertEquals(5, new SimdRemoveZpTdb("remove", 5, desc(8, null, MemBankNames.L2),
                desc(8, null, MemBankNames.L2), 0).copy().getDim0WithotZp());
        // 5 and 7 are read back as dim0 without zero point and dim1 value after copying.
        SimdAddZpTdb add = new SimdAddZpTdb("add", 5, 7, desc(8, null, MemBankNames.L2),
                desc(8, null, MemBankNames.L2), 0).copy();
        assertEquals(5, add.getDim0WithotZp());
        assertEquals(7, add.getDim1value());

        ReluCommonTdb relu = new ReluCommonTdb("relu", desc(8, 0, MemBankNames.L2), desc(8, 40, MemBankNames.L2),
                100, 4, 0);
        // outLutExp is set only through the setter, so the copy must carry it over while ofmapExp
        // 4 comes from the constructor.
        relu.setOutLutExp(6);
        ReluCommonTdb reluCopy = relu.copy();
        assertEquals(4, reluCopy.getOfmapExp());
        assertEquals(6, reluCopy.getOutLutExp());
    }

    @Test
    void constructorsKeepTheCallersSettings() {
        List<Integer> zeros = Arrays.asList(0, 0);
        // Of the five leading flags only the fifth is true, and it is the one read back as the
        // data manip flag.
        CopyEngTdb manip = new CopyEngTdb("manip", false, false, false, false, true, zeros, zeros,
                Arrays.asList(false, false), zeros, zeros, zeros, zeros, zeros, zeros, zeros, 0, 0, 0, zeros,
                desc(8, null, MemBankNames.L2), desc(8, null, MemBankNames.L2));
        assertTrue(manip.getDataManipFlag());

        // The value 5 just before the descriptors is read back as the out-of-bounds value; the
        // two-descriptor form below does the same with 7.
        CropResizeTdb four = new CropResizeTdb("four", 0, 0, 1, 1, 4, 3, 4, 3, false, 5, desc(8, null, MemBankNames.L2),
                desc(8, null, MemBankNames.L2), desc(8, null, MemBankNames.L2), desc(8, null, MemBankNames.L2),
                desc(8, null, MemBankNames.L2));
        assertEquals(5, four.getOobValue());
        CropResizeTdb one = new CropResizeTdb("one", 0, 0, 1, 1, 4, 3, 4, 3, true, 7, desc(8, null, MemBankNames.L2),
                desc(8, null, MemBankNames.L2));
        assertEquals(7, one.getOobValue());

        // All three descriptors start in NONE, so an L2 scratch port shows the constructor places
        // it.
        IspFormatTdb isp = assertDoesNotThrow(() -> new IspFormatTdb("isp", desc(8, null, MemBankNames.NONE), desc(8, null, MemBankNames.NONE),
                desc(8, null, MemBankNames.NONE), 0));
        assertEquals(MemBankNames.L2, isp.getPortData(IspFormatTdb.scratchPort).getMant().getMemBankName());
    }

    @Test
    void constraintIndexesPickTheNamedBanks() {
        // Reduction over dim 1 for each reduce box below.
        List<Integer> dims = Arrays.asList(1);
        // MEM_CONSTRAINTS_IN_L1_OUT_L1 moves both ports from NONE to L1_SDSPA.
        ReduceTdb reduce = new ReduceTdb("reduce", desc(8, null, MemBankNames.NONE), desc(8, null, MemBankNames.NONE),
                desc(8, null, MemBankNames.NONE), dims, false, 0, 0, 0, 1, 3, 1, ReduceTdb.MEM_CONSTRAINTS_IN_L1_OUT_L1,
                "sum", false, 0, 3);
        assertEquals(MemBankNames.L1_SDSPA, reduce.getPortData("input0").getMant().getMemBankName());
        assertEquals(MemBankNames.L1_SDSPA, reduce.getPortData("output0").getMant().getMemBankName());

        ReduceSumTdb sum = new ReduceSumTdb("sum", desc(8, null, MemBankNames.NONE), desc(8, null, MemBankNames.NONE),
                dims, false, 0, 0, 0, 1, 3, 1, ReduceSumTdb.MEM_CONSTRAINTS_IN_L1_OUT_L1, "sum", false, 0, 3);
        assertEquals(MemBankNames.L1_SDSPA, sum.getPortData("input0").getMant().getMemBankName());
        assertEquals(MemBankNames.L1_SDSPA, sum.getPortData("output0").getMant().getMemBankName());

        SumAbsSquaredTdb inL1 = new SumAbsSquaredTdb("sq1", desc(8, null, MemBankNames.NONE),
                Arrays.asList(desc(8, null, MemBankNames.NONE)), dims, false, 0, 0, 3, 1,
                SumAbsSquaredTdb.MEM_CONSTRAINTS_IN_L1_OUT_L1, "sq", false, 0, 3);
        assertEquals(MemBankNames.L1_SDSPA, inL1.getPortData("input0").getMant().getMemBankName());
        // MEM_CONSTRAINTS_IN_L2_OUT_L2 puts the output in L2 instead.
        SumAbsSquaredTdb inL2 = new SumAbsSquaredTdb("sq2", desc(8, null, MemBankNames.NONE),
                Arrays.asList(desc(8, null, MemBankNames.NONE)), dims, false, 0, 0, 3, 1,
                SumAbsSquaredTdb.MEM_CONSTRAINTS_IN_L2_OUT_L2, "sq", false, 0, 3);
        assertEquals(MemBankNames.L2, inL2.getPortData("output0").getMant().getMemBankName());
    }

    @Test
    void splitUniteAndSliceKeepDimIndexesAndAddresses() {
        // Shape [2,6,5] with simd index 2 and data path dim 2; splitting dim 1 into 3 adds one dim
        // in front of dim 2, so both indexes become 3.
        TensorDescriptor toSplit = new TensorDescriptor(new Shape(Arrays.asList(2, 6, 5)), 8, 32, 2, MemBankNames.L2,
                Arrays.asList(2));
        TensorDescriptor split = SplitDimTdb.splitDim(toSplit, 1, 3);
        assertEquals(Arrays.asList(3), split.getDataPathDims());
        assertEquals(3, split.getSimdIdx());

        // Uniting dims 0 and 1 of [1,3,4] removes one dim before dim 2, so the data path dim
        // becomes 1.
        EtensorDescriptor toUnite = unplaced(Arrays.asList(1, 3, 4), Arrays.asList(1, 1, 1));
        toUnite.getMant().addDataPathDim(2);
        UniteDimTdb unite = new UniteDimTdb("unite", 0, toUnite);
        EtensorDescriptor united = unite.getPortData(UniteDimTdb.outPort);
        assertEquals(Arrays.asList(1), united.getMant().getDataPathDims());
        // Backward: the size-1 united dim gets its stride back on both parts.
        united.getMant().setBase(50);
        // After uniting, the mant has two meminc entries, [4,12]; calcInputs gives back three,
        // [4,4,12], with the size-1 dim 0 taking stride 4, and the exp [2,2] becomes [2,2,2].
        united.getMant().setMeminc(Arrays.asList(4, 12));
        united.getExp().setBase(7);
        united.getExp().setMeminc(Arrays.asList(2, 2));
        unite.calcInputs();
        assertEquals(50, toUnite.getMant().getBase());
        assertEquals(Arrays.asList(4, 4, 12), toUnite.getMant().getMeminc());
        assertEquals(Arrays.asList(2, 2, 2), toUnite.getExp().getMeminc());

        // The exponent is broadcast on dim 1, so only the dim 0 offset moves its address.
        SliceTdb slice = new SliceTdb("slice", new Shape(Arrays.asList(1, 2)), new Shape(Arrays.asList(1, 1)),
                new Shape(Arrays.asList(2, 4)), unplaced(Arrays.asList(4, 8), Arrays.asList(4, 1)));
        slice.getPortData(SliceTdb.outPort).getExp().setBase(100);
        slice.calcInputs();
        assertEquals(99, slice.getPortData(SliceTdb.inPort).getExp().getBase());
    }

    @Test
    void sizeConstraintClassesNameThePortsAndMarkEmptiness() {
        // Even the tag-only constructor names one input, input0, and the output, output0.
        ReluTdb relu = new ReluTdb("relu");
        assertEquals(Arrays.asList("input0"), relu.getInPortNames());
        assertEquals("output0", relu.getOutPortName());

        // With no parts given, the constraints are empty, while one TdConstraints with a bank is
        // enough to make them non-empty.
        assertTrue(new EtdConstraints().isEmpty());
        assertFalse(new EtdConstraints(new TdConstraints(MemBankNames.L2)).isEmpty());
        // Empty only when both parts are empty.
        assertFalse(new EtdConstraints(new TdConstraints(), new TdConstraints(MemBankNames.L1_SDSPA, 2)).isEmpty());
    }
}
