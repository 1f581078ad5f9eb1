package dsp.common;

/**
 * Bit widths of the ISP raw formats, looked up by mode name.
 */
public class IspMode {

    /**
     * Bits per input element: 12 for "IRGBproprietaryRAW12", 10 for "IRGBproprietaryRAW10".
     */
    public static int getInNumOfBits(String ispMode) {
        switch (ispMode) {
            case "IRGBproprietaryRAW12":
                return 12;
            case "IRGBproprietaryRAW10":
                return 10;
            default:
                throw new IllegalArgumentException("no input bit width for isp mode " + ispMode);
        }
    }

    /**
     * Logic bits per output element: 8 for "IRGBproprietaryRAW12R".
     */
    public static int getOutNumOfBits(String ispMode) {
        switch (ispMode) {
            case "IRGBproprietaryRAW12R":
                return 8;
            default:
                throw new IllegalArgumentException("no output bit width for isp mode " + ispMode);
        }
    }
}
