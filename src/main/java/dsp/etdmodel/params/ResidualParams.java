/*
 * Defines string keys controlling a residual add: whether one is used, whether it precedes the
 * activation, and the exponents of the residual, the sum and the activation output.
 */
package dsp.etdmodel.params;

public class ResidualParams {

    /**
     * 表示改算子是否有残差值参与运算
     */
    public static final String resFlag = "resFlag"; // 是否使用残差功能

    /**
     * 1: 此时残差值在激活函数之前，需要移动到distributor, 0: 表示没有或者残差在激活函数之后
     */
    public static final String resBeforeReluFlag = "resBeforeReluFlag"; // 1: 表示移动残差到distributor

    /**
     * 残差值的exp
     */
    public static final String residualExp = "residualExp";

    /**
     * conv输出值loadClip成8bit后的exp， 表示的是和残差值相加后，最后输出的int8 count的exp值
     */
    public static final String addOutputExp = "addOutputExp";

    /**
     * 激活函数输出值误差的exp值
     */
    public static final String reluOutputExp = "reluOutputExp";

}
