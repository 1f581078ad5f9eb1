/*
 * Unit tests that build tensor descriptors, SIMD axis and logic info, quantization info and
 * generic tensors, then check derived shapes, min/max tensors, equality, a JSON round trip and
 * tensor reshaping against hand-computed values. Each test builds its own inputs, so no state
 * passes between tests. The only shared piece is the series helper, whose elements equal their
 * flat positions, so each expected value can be traced back to an index.
 */
package dsp.etdmodel.newdesc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewDescTest {

    /**
     * Fills a tensor with 0, 1, 2, … in flat order, on a copy of the shape list; the assertions
     * below show that the first axis varies fastest, so in a [2,3] tensor element [i,j] is i +
     * 2*j.
     */
    private static TensorGeneral<Integer> series(List<Integer> shape) {
        int size = 1;
        for (int dim : shape) {
            size *= dim;
        }
        Integer[] data = new Integer[size];
        for (int i = 0; i < size; i++) {
            data[i] = i;
        }
        return new TensorGeneral<>(new ArrayList<>(shape), data);
    }

    @Test
    void simdDescriptorGivesLogicScalarAndMinMaxShapes() {
        // Axis 0 holds 6 vectors of 8 lanes: one pre and one post pad vector, and a last data
        // vector with 5 elements, so 3*8 + 5 = 29 logic elements.
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(0, 5, 8, 4)),
                Arrays.asList(1, 0), Arrays.asList(1, 0));
        DMemInfo memInfo = new DMemInfo(MemBankNames.L2);
        DQinfo perAxis = new DQinfo(new ArrayList<>(), Arrays.asList(1), 8, false);
        // The shape counts vectors on axis 0, so the scalar shape puts the 8 lanes in front.
        DTensorDesc desc = new DTensorDesc(Arrays.asList(6, 3), perAxis, memInfo, logicInfo);

        assertEquals(Arrays.asList(29, 3), desc.getLogicShape());
        assertEquals(Arrays.asList(8, 6, 3), desc.getScalarShape());
        // 6 vectors minus the one pre and one post pad vector leaves 4 on axis 0.
        assertEquals(Arrays.asList(4, 3), desc.getShapeWithoutPad());
        // Axis 0 steps by 1, and axis 1 steps by 6, the size of axis 0.
        assertEquals(Arrays.asList(1, 6), desc.getNativeMemInc());
        // Per-axis quantization: SIMD size first, then 1 on the other axes and the axis size on
        // the quantized one. Without a min/max list the shape has no entries.
        assertEquals(Arrays.asList(8, 1, 3), desc.getMinMaxTensor().getShape());
        // The exponent tensor of the converted descriptor has the min/max shape without its
        // leading 8.
        assertEquals(Arrays.asList(1, 3),
                DBox.dTensorDescToEtensorDesc(desc).getExp().getShape().getDimSizes());
        // With a list, one min/max pair per entry.
        List<DMinMax> perAxisMinMax = new ArrayList<>();
        // 24 = 8*1*3 pairs fill the per-axis shape exactly; pair i is (-i, i), so each value shows
        // its flat index.
        for (int i = 0; i < 24; i++) {
            perAxisMinMax.add(new DMinMax(-i, i));
        }
        desc.getQinfo().setMinMaxList(perAxisMinMax);
        TensorGeneral<DMinMax> perAxisTensor = desc.getMinMaxTensor();
        assertEquals(Arrays.asList(8, 1, 3), perAxisTensor.getShape());
        assertEquals(24, perAxisTensor.getData().length);
        // With axis 0 fastest, [7,0,2] is flat 7 + 8*0 + 8*1*2 = 23, hence (-23, 23).
        assertEquals(new DMinMax(-23, 23), perAxisTensor.getDataElement(Arrays.asList(7, 0, 2)));

        // One min/max pair and no quantized axes, so one min/max element covers the whole tensor.
        DQinfo single = new DQinfo(Arrays.asList(new DMinMax(-2, 4)), new ArrayList<>(), 8, false);
        DTensorDesc scalarQ = new DTensorDesc(Arrays.asList(6, 3), single, memInfo, logicInfo);
        TensorGeneral<DMinMax> minMax = scalarQ.getMinMaxTensor();
        assertEquals(Arrays.asList(1, 1, 1), minMax.getShape());
        assertEquals(new DMinMax(-2, 4), minMax.getDataElement(0));
        assertEquals(2, minMax.getDataElement(0).getExp());
    }

    @Test
    void simdAxesEqualWithoutNonFullVectorsHashAlike() {
        // Offset and step place no vector when there are no non-full vectors, and the step none
        // with a single one.
        DSimdAxis full = new DSimdAxis(0, 8, 8, 3, 4, 0);
        DSimdAxis fullAtZero = new DSimdAxis(0, 8, 8, 0, 0, 0);
        DSimdAxis lastOfFour = new DSimdAxis(0, 5, 8, 4);
        DSimdAxis lastStepOne = new DSimdAxis(0, 5, 8, 3, 1, 1);
        // These pairs differ in their trailing arguments yet must compare equal, so equals and
        // hashCode must treat those fields alike or the hash contract breaks here.
        assertEquals(full, fullAtZero);
        assertEquals(full.hashCode(), fullAtZero.hashCode());
        assertEquals(lastOfFour, lastStepOne);
        assertEquals(lastOfFour.hashCode(), lastStepOne.hashCode());
    }

    @Test
    void logicInfoFollowsSimdSizeChange() {
        // 16 lanes with 9 in the last vector, now 8 lanes: the last vector keeps 1 element.
        DLogicInfo halved = new DLogicInfo(Arrays.asList(new DSimdAxis(0, 9, 8, 3)),
                Arrays.asList(0, 0), Arrays.asList(0, 0));
        // Going from 16 lanes to 8, the 9 elements of the old last vector fill one full vector and
        // leave 9 - 8 = 1 in the new last one.
        halved.setUpdateLastVecNofElements(16, 9, Arrays.asList(0, 0));
        assertEquals(1, halved.getSimdAxis(0).lastVecNofElements);
        assertEquals(Arrays.asList(0, 0), halved.getPostPad());

        // Non-full vectors 1 and 3 of 8 lanes with 3 elements each: at 4 lanes they are 2 and 6.
        DLogicInfo shrunk = new DLogicInfo(Arrays.asList(new DSimdAxis(0, 3, 8, 1, 2, 2)),
                Arrays.asList(0), Arrays.asList(0));
        // Halving the lanes doubles vector positions: offset 1 and step 2 become 2 and 4. Each
        // non-full vector keeps 3 elements, and the post pad grows from 0 to 1.
        shrunk.updateSimdAxisOnSimdSizeChange(4, 4);
        assertEquals(new DSimdAxis(0, 3, 4, 2, 4, 2), shrunk.getSimdAxis(0));
        assertEquals(Arrays.asList(1), shrunk.getPostPad());
    }

    @Test
    void nwQinfoFileKeepsBoxMinMaxPairsAndTypes(@TempDir Path dir) {
        DBoxQinfo box = new DBoxQinfo();
        box.addInput("in", new DMinMax[] {new DMinMax(-1, 1), new DMinMax(0, 4)}, QInfoType.TIGHT_ML);
        // No type is given here, yet the output reads back as REGULAR, so the file keeps a type
        // for each port.
        box.addOutput("out", new DMinMax[] {new DMinMax(-0.5, 0.25)});
        DFlnQinfo fln = new DFlnQinfo();
        fln.addBox("relu", box);
        DNwQinfo nw = new DNwQinfo();
        nw.addFln(3, fln);
        // JUnit creates this directory for the test and removes it afterwards.
        String path = dir.resolve("qinfo.json").toString();
        nw.toJson(path);

        // On reading back, the network is keyed by the index given to addFln and the box by its
        // name.
        DNwQinfo read = DNwQinfo.fromJson(path);
        assertEquals(true, read.isFlnExist(3));
        DBoxQinfo readBox = read.flnQinfos.get(3).getBoxQinfo("relu");
        // Each port holds a pair: first is the min/max array, compared element by element through
        // DMinMax equality, and second is its type.
        assertArrayEquals(box.inputPorts.get("in").first, readBox.inputPorts.get("in").first);
        assertEquals(QInfoType.TIGHT_ML, readBox.inputPorts.get("in").second);
        assertArrayEquals(box.outputPorts.get("out").first, readBox.outputPorts.get("out").first);
        assertEquals(QInfoType.REGULAR, readBox.outputPorts.get("out").second);
    }

    @Test
    void tensorGeneralOperationsFollowTheirExamples() {
        // permute: input [a,b,c] lands at [c,a,b] for map [2,0,1].
        TensorGeneral<Integer> in = series(Arrays.asList(2, 3, 4));
        // Map [2,0,1] puts input axis 2 first, so [2,3,4] becomes [4,2,3].
        TensorGeneral<Integer> perm = in.permute(Arrays.asList(2, 0, 1));
        assertEquals(Arrays.asList(4, 2, 3), perm.getShape());
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 3; b++) {
                for (int c = 0; c < 4; c++) {
                    assertEquals(in.getDataElement(Arrays.asList(a, b, c)),
                            perm.getDataElement(Arrays.asList(c, a, b)));
                }
            }
        }

        // padding: [3] with 1 before and 2 after.
        TensorGeneral<Integer> padded = series(Arrays.asList(3)).padding(Arrays.asList(1), Arrays.asList(2), -1);
        assertEquals(Arrays.asList(-1, 0, 1, 2, -1, -1), padded.getDataList());

        // concat: A [2,3] and B [2,5] on axis 1 give [2,8] with B at 3..7.
        TensorGeneral<Integer> tensorA = series(Arrays.asList(2, 3));
        TensorGeneral<Integer> tensorB = series(Arrays.asList(2, 5));
        // Axis 1 sizes add, 3 + 5 = 8, and B's column j lands at column 3 + j.
        TensorGeneral<Integer> cat = tensorA.concat(1, tensorB);
        assertEquals(Arrays.asList(2, 8), cat.getShape());
        assertEquals(tensorA.getDataElement(Arrays.asList(1, 2)), cat.getDataElement(Arrays.asList(1, 2)));
        assertEquals(tensorB.getDataElement(Arrays.asList(1, 4)), cat.getDataElement(Arrays.asList(1, 7)));
        assertEquals(tensorB.getDataElement(Arrays.asList(0, 0)), cat.getDataElement(Arrays.asList(0, 3)));

        // rep: [2,3] repeated by [2,1] gives [4,3], tiled.
        TensorGeneral<Integer> rep = series(Arrays.asList(2, 3)).rep(Arrays.asList(2, 1));
        assertEquals(Arrays.asList(4, 3), rep.getShape());
        assertEquals(Arrays.asList(0, 1, 0, 1, 2, 3, 2, 3, 4, 5, 4, 5), rep.getDataList());

        // slice of axis 1: offset 1, step 2, length 2 keeps columns 1 and 3.
        TensorGeneral<Integer> slice = series(Arrays.asList(2, 4)).slice(1, 1, 2, 2);
        assertEquals(Arrays.asList(2, 2), slice.getShape());
        assertEquals(Arrays.asList(2, 3, 6, 7), slice.getDataList());
    }
}
