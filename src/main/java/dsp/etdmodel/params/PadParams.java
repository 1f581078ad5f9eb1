package dsp.etdmodel.params;

public class PadParams {

    /**
     * Pre keys cover dimensions without a pad value and post keys those with one; before and after
     * stay separate.
     */
    public static final String prePadBefore = "prePadBefore"; // 表示没有pad value的输入维度自己的pad值, 数量一般和输入Tensor维度相同，6维
    public static final String postPadBefore ="postPadBefore"; // 表示有pad value的输入维度pad值
    public static final String prePadAfter = "prePadAfter"; // 表示没有pad value的输入维度pad值
    public static final String postPadAfter = "postPadAfter"; // 表示有pad value的输入维度pad值

    public static String padValue = "padValue";        // 如果有，表示pad值，一般为一个值，表示8bit的char

}
