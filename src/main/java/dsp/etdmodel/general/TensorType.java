package dsp.etdmodel.general;

/**
 * An enum class representing the type of tensor descriptor
 */
public enum TensorType {
    /**
     * Order is Mant then Exp; reordering changes the ordinal() values.
     */
    Mant,
    Exp
}
