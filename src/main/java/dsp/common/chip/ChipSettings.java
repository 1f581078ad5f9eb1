package dsp.common.chip;

/**
 * Fixed chip parameters.
 */
public class ChipSettings {

    /**
     * Byte address where L2 static data starts by default. A multiple of the 32-byte vector size.
     */
    public static final int L2_BYTE_SIZE = 4096;

    /**
     * Number of processes; a node's processIdx lies in 0 to NUM_OF_PROCESS-1.
     */
    public static final int NUM_OF_PROCESS = 4;

    /**
     * Most dims a copy engine pass handles with padding, and without it (the AGU walks a 4D
     * tensor).
     */
    public static final int COPY_MAX_NUM_OF_DIMS_PADDING = 3;
    public static final int COPY_MAX_NUM_OF_DIMS_NO_PADDING = 4;
}
