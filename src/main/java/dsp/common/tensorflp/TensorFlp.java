package dsp.common.tensorflp;

import java.util.List;

/**
 * Float data with its description. The data is row-major over getShape(): the last axis varies
 * fastest, unlike Tensor, where axis 0 does.
 */
public class TensorFlp {
    private TensorDescFlp desc;
    private double[] data;

    /**
     * Keeps both references as given.
     */
    public TensorFlp(TensorDescFlp desc, double[] data) {
        this.desc = desc;
        this.data = data;
    }

    public TensorDescFlp getDesc() {
        return desc;
    }

    public double[] getData() {
        return data;
    }

    public List<Integer> getShape() {
        return desc.getShape();
    }

    public int getNBits() {
        return desc.getNBits();
    }

    public List<Double> getMl() {
        return desc.getMl();
    }

    /**
     * Integer form of every value with one exponent: value * normFactor / 2^exp, where normFactor
     * is 2^(nofBits-1), or 2^nofBits when unsigned. Halves are rounded away from zero. With
     * saturate the result is clipped to the nofBits range, e.g. 8 bits signed: 1.0 with exp 0
     * gives 128, clipped to 127.
     */
    public int[] flpToInt(double[] data, int exp, int nofBits, boolean unsigned, boolean saturate) {
        double scale = getNormFactor(nofBits, unsigned) / Math.pow(2, exp);
        int[] intData = new int[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            intData[idx] = toInt(data[idx] * scale, nofBits, unsigned, saturate);
        }
        return intData;
    }

    /**
     * As the single exponent form with saturation, exps[i] being the exponent of data[i].
     */
    public int[] flpToInt(double[] data, int[] exps, int nofBits, boolean unsigned) {
        double normFactor = getNormFactor(nofBits, unsigned);
        int[] intData = new int[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            intData[idx] = toInt(data[idx] * normFactor / Math.pow(2, exps[idx]), nofBits, unsigned, true);
        }
        return intData;
    }

    private static double getNormFactor(int nofBits, boolean unsigned) {
        return unsigned ? Math.pow(2, nofBits) : Math.pow(2, nofBits - 1);
    }

    /**
     * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
     */
    private static int toInt(double value, int nofBits, boolean unsigned, boolean saturate) {
        long rounded = (value >= 0) ? Math.round(value) : -Math.round(-value);
        if (saturate) {
            long min = unsigned ? 0 : -(1L << (nofBits - 1));
            long max = unsigned ? (1L << nofBits) - 1 : (1L << (nofBits - 1)) - 1;
            rounded = Math.max(min, Math.min(max, rounded));
        }
        return (int) rounded;
    }
}
