/*
 * Defines string keys naming the high and low int8 saturation thresholds used after a downcast.
 */
package dsp.etdmodel.params;

public class CastParams {

    /**
     * 当向下转换dtype到int8类型后，数据超过int8的值时，饱和至这个值
     */
    public static final String castThHighName = "castThHighName";

    /**
     * 当向下转换dtype到int8类型后，数据低于int8的值时，饱和至这个值
     */
    public static final String castThLowName = "castThLowName";
}
