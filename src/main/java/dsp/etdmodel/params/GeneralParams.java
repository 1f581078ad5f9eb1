/*
 * Defines string keys for general options: one-dimensional SIMD splitting, SIMD input and output
 * indices and sizes, unsigned handling and whether inputs are exponents.
 */
package dsp.etdmodel.params;

public class GeneralParams {

    /**
     * 一维数据使用，表示对一维数据以simd按照1xn的数量进行切分
     */
    public static final String oneDFlag = "oneDFlag";

    // simd 输入数据数量
    public static final String simdInIdx = "simdInIdx";
    /**
     * Each index and size key comes in an input and an output form.
     */
    public static final String simdOutIdx = "simdOutIdx";
    public static final String simdInSize = "simdInSize";
    public static final String simdOutSize = "simdOutSize";
    public static final String simdInLogicSize = "simdInLogicSize";
    public static final String simdOutLogicSize = "simdOutLogicSize";
    public static final String simdInPhySize = "simdInPhySize";
    public static final String simdOutPhySize = "simdOutPhySize";

    public static String unsigned2Signed = "unsigned2Signed"; // 1: 进行 (0~255) -128 2：进行 (0~255) ^ (1<<7)
    public static String unsigned = "unsigned"; //  0~0xff, 扩展或者眼神转回时不加符号


    // 指示相关的输入是exp还是真是的数据，0: 指示数据为真实数，1：指示数据为exp
    public static final String isExpVector = "isExpVector";

    /**
     * The key string is "paddingInLastSimd", without the Name suffix the constant carries.
     */
    public static final String paddingInLastSimdName = "paddingInLastSimd";


}
