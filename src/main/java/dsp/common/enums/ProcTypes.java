package dsp.common.enums;

/**
 * Processor type of a node. Params store it by name(), so toString is not overridden.
 */
public enum ProcTypes {
    UNDEFINED
}
