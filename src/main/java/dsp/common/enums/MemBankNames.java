package dsp.common.enums;

/**
 * Memory banks a tensor part can live in. NONE means no bank has been chosen yet.
 */
public enum MemBankNames {
    NONE,
    L0,
    L2,
    VIRTUAL,
    PIPE,
    L1_SDSPA,
    L1_SDSPA_INPLACE,
    L1_SDSPA_BIAS,
    L1_SDSPA_LUT,
    L1_SDSPC,
    L1_SDSPC_PSUM,
    L1_SDSPC_COEFF
}
