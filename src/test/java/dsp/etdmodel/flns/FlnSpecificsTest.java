package dsp.etdmodel.flns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.Gson;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.math.Services;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FlnSpecificsTest {

    /** A description as the front end delivers it: JSON read by Gson (' stands for "). */
    private static TensorDescFlp desc(String json) {
        return new Gson().fromJson(json.replace('\'', '"'), TensorDescFlp.class);
    }

    private static Shape shape(Integer... dims) {
        return new Shape(new ArrayList<>(Arrays.asList(dims)));
    }

    /** Values 0, 1, 2, ... in flat (axis 0 fastest) order. */
    private static Tensor series(int nofBits, Integer... dims) {
        Shape shape = shape(dims);
        int[] data = new int[shape.getTotalSize()];
        for (int i = 0; i < data.length; i++) {
            data[i] = i;
        }
        return new Tensor(shape, data, nofBits);
    }

    private static int el(Tensor t, Integer... idx) {
        return t.getDataElement(Arrays.asList(idx));
    }

    private static int exp(TensorDescFlp desc, int i) {
        return (int) Calc.log2(desc.getMl(i));
    }

    @Test
    void calcStartAndCalcEndTakeAFloatInputToItsSimdLayoutAndBack() {
        // One ml for the tensor, then one per element (3.0 has exponent 1: (int) log2 truncates).
        StringBuilder perElement = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            perElement.append(i == 0 ? "" : ",").append(i % 4 == 0 ? 3.0 : Math.pow(2, i % 5 - 2));
        }
        for (String ml : Arrays.asList("[4.0]", "[" + perElement + "]")) {
            TensorDescFlp desc = desc("{'shape':[3,5],'ml':" + ml + ",'nBits':8,'simdAxis':1}");
            boolean perElem = desc.getMl().size() > 1;
            Random rnd = new Random(7);
            double[] data = new double[15];
            for (int i = 0; i < 15; i++) {
                data[i] = (rnd.nextDouble() * 2 - 1) * 0.99 * Math.pow(2, exp(desc, i));
            }
            // 8-bit mantissas give 32 lanes on physical axis 1 (= logical 1, identity axis list):
            // the 5 elements fill one vector, 27 lanes are padding.
            TensorDescriptor mantDesc = new TensorDescriptor(shape(3, 1), 8, 32, 1, MemBankNames.L2, new ArrayList<>());
            TensorDescriptor expDesc = new TensorDescriptor(shape(3, 1), 8, 32, 1, MemBankNames.VIRTUAL, new ArrayList<>());
            EtensorDescriptor descFxp = new EtensorDescriptor(mantDesc, expDesc, EtensorType.FLP_VIRTUAL);

            Etensor start = FlnSpecifics.calcStart(FlnType.NULL, 0, "in", new TensorFlp(desc, data), descFxp);
            // SIMD layout = the descriptor's scalar shape [simd, d0, d1]; one ml keeps one exponent,
            // one ml per element repeats the exponent to the mantissa layout.
            assertEquals(mantDesc.getScalarShape(), start.getMant().getShape());
            assertEquals(perElem ? expDesc.getScalarShape() : Shape.getConst(3, 1), start.getExp().getShape());
            for (int r = 0; r < 3; r++) {
                for (int lane = 0; lane < 32; lane++) {
                    int mant = el(start.getMant(), lane, r, 0);
                    if (lane >= 5) {
                        assertEquals(0, mant, "padding lane " + lane);
                        continue;
                    }
                    int e = exp(desc, r * 5 + lane);
                    assertEquals(e, perElem ? el(start.getExp(), lane, r, 0) : el(start.getExp(), 0, 0, 0));
                    // value = mant * 2^exp / 2^7, rounded to the nearest LSB
                    assertEquals(data[r * 5 + lane], mant * Math.pow(2, e) / 128, Math.pow(2, e) / 256);
                }
            }

            TensorFlp end = FlnSpecifics.calcEnd(FlnType.NULL, "in", start, descFxp, desc);
            assertEquals(15, end.getData().length);
            for (int i = 0; i < 15; i++) {
                assertEquals(data[i], end.getData()[i], Math.pow(2, exp(desc, i)) / 128, "element " + i);
            }

            // calcEndNms: "ofmapClasses" takes one exponent from the descriptor's ml (16 -> 4), not
            // the tensor's, and keeps the row-major element order.
            TensorDescFlp classesDesc = desc("{'shape':[3,5],'ml':[16.0],'nBits':8,'simdAxis':1}");
            TensorFlp classes = FlnSpecifics.calcEnd(FlnType.NMS, "ofmapClasses", start, descFxp, classesDesc);
            for (int i = 0; i < 15; i++) {
                assertEquals(el(start.getMant(), i % 5, i / 5, 0) * 16.0 / 128, classes.getData()[i], 0.0);
            }
        }

        // calcEndSerInfo with a DTensorDesc: 16 lanes, 6 vectors on axis 1, vectors 2 and 5 hold 5
        // lanes, so each row keeps 16+16+5 then 16+16+5 = 74 values. One exponent per element
        // travels with its mantissa through the join of the two runs.
        int[] mant = new int[16 * 2 * 6];
        int[] expData = new int[mant.length];
        for (int i = 0; i < mant.length; i++) {
            mant[i] = i * 37 % 2000 - 1000;
            expData[i] = i % 4;
        }
        Etensor simdEt = new Etensor(new Tensor(shape(16, 2, 6), mant, 16), new Tensor(shape(16, 2, 6), expData, 8));
        StringBuilder ml = new StringBuilder();
        double[] expected = new double[148];
        for (int i = 0; i < 148; i++) {
            int col = i % 74 < 37 ? i % 74 : i % 74 - 37 + 48;
            int flat = col % 16 + 16 * (i / 74) + 32 * (col / 16);
            ml.append(i == 0 ? "" : ",").append(Math.pow(2, expData[flat]));
            expected[i] = mant[flat] * Math.pow(2, expData[flat]) / 32768;
        }
        DTensorDesc dDesc = new DTensorDesc(new ArrayList<>(List.of(2, 74)), new DQinfo(), new DMemInfo(),
                new DLogicInfo(new ArrayList<>(List.of(new DSimdAxis(1, 5, 16, 2, 3, 2))), Arrays.asList(0, 0), Arrays.asList(0, 0)));
        TensorFlp joined = FlnSpecifics.calcEndSerInfo(simdEt, 1,
                desc("{'shape':[2,74],'ml':[" + ml + "],'nBits':16,'simdAxis':1}"), dDesc);
        assertArrayEquals(expected, joined.getData(), 0.0);
    }

    @Test
    void etensorPaddingPermuteAndSimdRoundTripsCarryTheExponent() {
        Etensor et = new Etensor(series(8, 4, 3), new Tensor(shape(1, 3), new int[] {0, 1, 2}, 8));
        // padding, one axis: 1 before and 2 after on axis 0 hold mantPadVal; padExp false leaves
        // the exponent as it is.
        Etensor pad = Etensor.padding(et, 0, 1, 2, 7, 9, false);
        assertEquals(shape(7, 3), pad.getMant().getShape());
        assertEquals(7, el(pad.getMant(), 0, 1));
        assertEquals(el(et.getMant(), 3, 2), el(pad.getMant(), 4, 2));
        assertEquals(7, el(pad.getMant(), 6, 2));
        assertEquals(shape(1, 3), pad.getExp().getShape());
        // padding, per axis: an exponent axis is padded (with expPadVal) only where its flag is true.
        Etensor pad2 = Etensor.padding(et, Arrays.asList(1, 1), Arrays.asList(2, 0), 7, 9, Arrays.asList(false, true));
        assertEquals(shape(7, 4), pad2.getMant().getShape());
        assertEquals(7, el(pad2.getMant(), 1, 0));
        assertEquals(el(et.getMant(), 2, 1), el(pad2.getMant(), 3, 2));
        assertEquals(shape(1, 4), pad2.getExp().getShape());
        assertArrayEquals(new int[] {9, 0, 1, 2}, pad2.getExp().getData());

        // permute: output axis k is input axis outDimMap[k]; [2,3,4] with [2,0,1] gives [4,2,3]
        // (Etensor.permute comment); the inverse map [1,2,0] restores the data.
        Etensor cube = new Etensor(series(8, 2, 3, 4), new Tensor(shape(1, 3, 1), new int[] {5, 6, 7}, 8));
        Etensor perm = Etensor.permute(cube, Arrays.asList(2, 0, 1));
        assertEquals(shape(4, 2, 3), perm.getMant().getShape());
        assertEquals(el(cube.getMant(), 1, 2, 3), el(perm.getMant(), 3, 1, 2));
        assertEquals(shape(1, 1, 3), perm.getExp().getShape());
        Etensor unperm = Etensor.permute(perm, Arrays.asList(1, 2, 0));
        assertEquals(cube.getMant().getShape(), unperm.getMant().getShape());
        assertArrayEquals(cube.getMant().getData(), unperm.getMant().getData());
        assertArrayEquals(new int[] {5, 6, 7}, unperm.getExp().getData());

        // scalar2simd: 8 bits give 32 lanes; index i of axis 1 goes to lane i % 32, vector i / 32
        // (axis 2), the lanes in front: [3,64] -> [32,3,2]. A per-element exponent moves alike.
        int[] expData = new int[192];
        for (int i = 0; i < 192; i++) {
            expData[i] = i % 5;
        }
        Etensor flat = new Etensor(series(8, 3, 64), new Tensor(shape(3, 64), expData, 8));
        Etensor simd = Etensor.scalar2simd(flat, 1);
        assertEquals(shape(32, 3, 2), simd.getMant().getShape());
        assertEquals(el(flat.getMant(), 2, 33), el(simd.getMant(), 1, 2, 1));
        assertEquals(el(flat.getExp(), 2, 33), el(simd.getExp(), 1, 2, 1));
        // simd2scalar(x, k + 1) undoes scalar2simd(x, k).
        Etensor scalar = Etensor.simd2scalar(simd, 2);
        assertEquals(shape(3, 64), scalar.getMant().getShape());
        assertArrayEquals(flat.getMant().getData(), scalar.getMant().getData());
        assertArrayEquals(expData, scalar.getExp().getData());
        // 16 bits give 16 lanes; a single exponent stays one element on every axis.
        Etensor simd16 = Etensor.scalar2simd(new Etensor(series(16, 3, 64)), 1);
        assertEquals(shape(16, 3, 4), simd16.getMant().getShape());
        Etensor scalar16 = Etensor.simd2scalar(simd16, 2);
        assertArrayEquals(series(16, 3, 64).getData(), scalar16.getMant().getData());
        assertEquals(shape(1, 1), scalar16.getExp().getShape());
    }

    @Test
    void flpToIntRoundsHalvesAwayFromZeroAndSaturatesToTheBitRange() {
        TensorFlp flp = new TensorFlp(desc("{}"), new double[0]);
        // Signed: value * 2^(nofBits-1) / 2^exp; 8 bits, exp 0: 1.0 gives 128, clipped to 127
        // (TensorFlp.flpToInt comment); 2.5 rounds to 3 and -2.5 to -3.
        assertArrayEquals(new int[] {127, -128, -128, 64, 3, -3},
                flp.flpToInt(new double[] {1.0, -1.0, -2.0, 0.5, 2.5 / 128, -2.5 / 128}, 0, 8, false, true));
        assertArrayEquals(new int[] {128, -256}, flp.flpToInt(new double[] {1.0, -2.0}, 0, 8, false, false));
        // 16 bits with exp 2: 4.0 is full scale (32768 -> 32767), -6.0 clips to -32768.
        assertArrayEquals(new int[] {32767, -32768, 24576},
                flp.flpToInt(new double[] {4.0, -6.0, 3.0}, 2, 16, false, true));
        // Unsigned: value * 2^nofBits, clipped to [0, 255] for 8 bits.
        assertArrayEquals(new int[] {255, 0, 128}, flp.flpToInt(new double[] {1.0, -0.1, 0.5}, 0, 8, true, true));
        // One exponent per element: always saturated.
        assertArrayEquals(new int[] {127, -128, 64},
                flp.flpToInt(new double[] {1.0, -3.0, 0.25}, new int[] {0, 1, -1}, 8, false));
        assertArrayEquals(new int[] {255, 0, 64},
                flp.flpToInt(new double[] {2.0, -1.0, 0.5}, new int[] {0, 0, 1}, 8, true));
    }

    @Test
    void servicesMapLogicalAxesToPhysicalAndRepeatTheExponent() {
        // Physical axis d holds logical axis axisList[d]: logical 0 is physical 1; -1 stands for the
        // last axis (3 -> physical 2); other negatives are not in the list, so -1 (Services comments).
        TensorDescFlp d = desc("{'shape':[2,3,4,5],'axisList':[2,0,3,1],'simdAxis':1}");
        assertEquals(1, Services.logicIdxToPhyIdx(d, 0));
        assertEquals(2, Services.logicIdxToPhyIdx(d, -1));
        assertEquals(-1, Services.logicIdxToPhyIdx(d, -2));
        assertEquals(3, Services.getPhySimdIndex(d));
        // Without an axis list the order is the identity.
        assertEquals(2, Services.logicIdxToPhyIdx(desc("{'shape':[2,3,4]}"), 2));

        // repeatExp example: mant (W x H), exp (W x 1), repExpDim 1 -> exp (W x H); the mantissa is
        // passed through as is.
        Tensor mant = series(8, 4, 3);
        Etensor rep = Services.repeatExp(new Etensor(mant, new Tensor(shape(4, 1), new int[] {0, 1, 2, 3}, 8)), 1);
        assertSame(mant, rep.getMant());
        assertEquals(shape(4, 3), rep.getExp().getShape());
        assertArrayEquals(new int[] {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3}, rep.getExp().getData());
        // Only axis repExpDim takes the mantissa size; the others keep their own: (1 x 1) -> (1 x 3).
        Etensor one = Services.repeatExp(new Etensor(mant, new Tensor(shape(1, 1), new int[] {5}, 8)), 1);
        assertEquals(shape(1, 3), one.getExp().getShape());
        assertArrayEquals(new int[] {5, 5, 5}, one.getExp().getData());
    }
}
