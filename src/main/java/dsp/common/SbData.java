package dsp.common;

/**
 * Per-port data of an L2Tdb port map, from which the port's EtensorDescriptor is built. It carries
 * no fields.
 */
public class SbData {
}
