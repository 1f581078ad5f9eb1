package dsp.common.chip;

/**
 * Name of the hardware description a model is built for.
 */
public enum HwDescName {
    CARACAL
}
