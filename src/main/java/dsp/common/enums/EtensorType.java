package dsp.common.enums;

/**
 * How a tensor's exponent is held: FXP has no stored exponent, FLP_MEMORY keeps it in memory and
 * FLP_VIRTUAL in the VIRTUAL bank.
 */
public enum EtensorType {
    FXP,
    FLP_MEMORY,
    FLP_VIRTUAL
}
