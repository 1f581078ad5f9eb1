/*
 * String keys for convolution kernel size, convolution output exponent and coefficient bit count.
 */
package dsp.etdmodel.params;

public class ConvQReluQParams {
    public static final String kernelW ="kernelW";
    public static final String kernelH ="kernelH";
    public static final String convOutputExp ="convOutputExp";

    public static  String coeffNbits = "coeffNbits";

}
