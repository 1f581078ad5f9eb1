/*
 * Defines the string key for a permute's output shape list.
 */
package dsp.etdmodel.params;

public class TransformParams {

    /**
     * permute后的输出形状， 同输出Tensor， 最大长度为8
     */
    public static final String permuteList = "permuteList";
}
