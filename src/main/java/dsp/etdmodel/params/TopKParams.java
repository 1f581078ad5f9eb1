/*
 * Keys for top-k selection; stored strings are "axis" and "kSize".
 */
package dsp.etdmodel.params;

public class TopKParams {
    // 代表轴
    public static final String axisName = "axis";
    // 代表需要的k大小
    public static final String kSizeName = "kSize";
}
