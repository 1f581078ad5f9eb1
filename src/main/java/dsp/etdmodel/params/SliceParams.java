/*
 * String keys for a slice: a start offset, an increment and a length.
 */
package dsp.etdmodel.params;

public class SliceParams {

    // 表示起始索引
    public static final String sliceOffset = "sliceOffset";

    // 表示增长数量
    public static final String sliceInc = "sliceInc";

    // 表示从起始索引开始增长多少的长度
    public static final String sliceLength = "sliceLength";
}
