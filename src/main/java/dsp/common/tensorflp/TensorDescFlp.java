package dsp.common.tensorflp;

import dsp.common.Calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description of a float tensor and of its integer form: logical shape, ml (full-scale magnitude,
 * exponent = (int) log2(ml)), bit widths, axis order in memory, serialization pads, and where its
 * float static data is kept. Written and read by plain Gson; the field names are the JSON keys. A
 * key missing from a file keeps the default given here: the derived getters treat an empty list
 * as "not stored".
 */
public class TensorDescFlp {
    /** logical shape, logical axis order, without pads */
    private List<Integer> shape = new ArrayList<>();
    /** one ml for the whole tensor, or one per ml-shape cell in row-major order */
    private List<Double> ml = new ArrayList<>(Arrays.asList(1.0));
    /** ml entries per logical axis (1 or the shape's size); empty = derived from ml */
    private List<Integer> mlShape = new ArrayList<>();
    private int nBits = 8;
    private int mlNBits = 8;
    private boolean unsigned = false;
    /** physical axis d holds logical axis axisList[d], physical axis 0 fastest; empty = identity */
    private List<Integer> axisList = new ArrayList<>();
    /** logical index of the SIMD axis; negative = none, the whole tensor is one SIMD run */
    private int simdAxis = -1;
    /** serialization pads per logical axis; empty = zeros */
    private List<Integer> prePad = new ArrayList<>();
    private List<Integer> postPad = new ArrayList<>();
    /** exponents that replace the computed ones at the end, one per ml entry; empty = none */
    private int[] exp = new int[0];
    /** byte address of the float static data in the L2 address space */
    private int staticAddr = 0;
    /** LUT of recurrent values; non-empty means the static data are LUT indices */
    private List<Double> recurrentValues = new ArrayList<>();
    /** the LUT as the integers the indices expand to */
    private List<Integer> fixedRecurrentValues = new ArrayList<>();

    /**
     * For Gson, which starts from these defaults.
     */
    public TensorDescFlp() {
    }

    /**
     * Independent copy: every list and the exp array are copied.
     */
    public TensorDescFlp(TensorDescFlp other) {
        this.shape = new ArrayList<>(other.shape);
        this.ml = new ArrayList<>(other.ml);
        this.mlShape = new ArrayList<>(other.mlShape);
        this.nBits = other.nBits;
        this.mlNBits = other.mlNBits;
        this.unsigned = other.unsigned;
        this.axisList = new ArrayList<>(other.axisList);
        this.simdAxis = other.simdAxis;
        this.prePad = new ArrayList<>(other.prePad);
        this.postPad = new ArrayList<>(other.postPad);
        this.exp = other.exp.clone();
        this.staticAddr = other.staticAddr;
        this.recurrentValues = new ArrayList<>(other.recurrentValues);
        this.fixedRecurrentValues = new ArrayList<>(other.fixedRecurrentValues);
    }

    public List<Integer> getShape() {
        return shape;
    }

    public List<Double> getMl() {
        return ml;
    }

    /**
     * The ml of float data element arrayIdx (row-major index over getShape()). The index is
     * broadcast through getMlShape(): an ml axis of size 1 always uses entry 0. E.g. shape [2,3]
     * with ml shape [2,1] gives ml[0] for elements 0..2 and ml[1] for 3..5.
     */
    public double getMl(int arrayIdx) {
        if (ml.size() == 1) {
            return ml.get(0);
        }
        List<Integer> curMlShape = getMlShape();
        int mlIdx = 0;
        int mlStride = 1;
        int rest = arrayIdx;
        for (int axis = shape.size() - 1; axis >= 0; axis--) {
            int idx = rest % shape.get(axis);
            rest /= shape.get(axis);
            mlIdx += (idx % curMlShape.get(axis)) * mlStride;
            mlStride *= curMlShape.get(axis);
        }
        return ml.get(mlIdx);
    }

    public void setMl(List<Double> ml) {
        this.ml = ml;
    }

    /**
     * A new list on every call (callers reverse it in place). When not stored: all ones for a
     * single ml, otherwise the shape (one ml per element).
     */
    public List<Integer> getMlShape() {
        if (!mlShape.isEmpty()) {
            return new ArrayList<>(mlShape);
        }
        if (ml.size() == 1) {
            return Calc.getConstList(shape.size(), 1);
        }
        return new ArrayList<>(shape);
    }

    public int getNBits() {
        return nBits;
    }

    public int getMlNBits() {
        return mlNBits;
    }

    public boolean getUnsigned() {
        return unsigned;
    }

    /**
     * When not stored: the identity [0, 1, ..., n-1].
     */
    public List<Integer> getAxisList() {
        if (axisList.isEmpty()) {
            return Calc.getSeries(0, 1, shape.size());
        }
        return axisList;
    }

    public int getSimdAxis() {
        return simdAxis;
    }

    /**
     * When not stored: zeros, one per axis.
     */
    public List<Integer> getPrePad() {
        if (prePad.isEmpty()) {
            return Calc.getConstList(shape.size(), 0);
        }
        return prePad;
    }

    /**
     * When not stored: zeros, one per axis.
     */
    public List<Integer> getPostPad() {
        if (postPad.isEmpty()) {
            return Calc.getConstList(shape.size(), 0);
        }
        return postPad;
    }

    /**
     * The shape in physical axis order: physicalShape[d] = shape[axisList[d]].
     */
    public List<Integer> getPhysicalShape() {
        return Calc.reorder(shape, getAxisList());
    }

    /**
     * The stored exponents, one per ml entry in ml order; empty when none are stored.
     */
    public int[] getExp() {
        return exp;
    }

    public int getStaticAddr() {
        return staticAddr;
    }

    public List<Double> getRecurrentValues() {
        return recurrentValues;
    }

    public List<Integer> getFixedRecurrentValues() {
        return fixedRecurrentValues;
    }

    /**
     * Row-major flat index of a logical multi-index: for shape [2,3,4], [1,2,3] gives
     * 1*12 + 2*4 + 3 = 23.
     */
    public int indicesToArrayIdx(List<Integer> indices) {
        int arrayIdx = 0;
        for (int axis = 0; axis < shape.size(); axis++) {
            arrayIdx = arrayIdx * shape.get(axis) + indices.get(axis);
        }
        return arrayIdx;
    }
}
