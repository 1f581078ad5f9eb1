package dsp.common.enums;

/**
 * Kind of fln. NULL is the plain default; NMS has its own end handling.
 */
public enum FlnType {
    NULL,
    NMS
}
