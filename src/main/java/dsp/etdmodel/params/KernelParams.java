/*
 * String keys for kernel geometry: strides and kernel size per H and W axis, four zp edge values,
 * and stridePPH and stridePPW.
 */
package dsp.etdmodel.params;

public class KernelParams {
    public static final String strideH = "strideH";
    public static final String strideW = "strideW";
    public static final String kernelH = "kernelH";
    public static final String kernelW = "kernelW";
    public static final String zpHTop = "zpHTop";
    public static final String zpHLow = "zpHLow";
    public static final String zpWLeft = "zpWLeft";
    public static final String zpWRight = "zpWRight";

    public static final String stridePPH ="stridePPH";
    public static final String stridePPW = "stridePPW";

}
