package dsp.common;

import dsp.common.enums.EtensorType;

import java.util.Objects;

/**
 * Descriptor of a tensor as a mantissa part and an exponent part, with its type.
 */
public class EtensorDescriptor {
    private TensorDescriptor mant;
    private TensorDescriptor exp;
    private EtensorType type;

    /**
     * Empty mantissa and exponent descriptors, type FLP_VIRTUAL.
     */
    public EtensorDescriptor() {
        this.mant = new TensorDescriptor();
        this.exp = new TensorDescriptor();
        this.type = EtensorType.FLP_VIRTUAL;
    }

    /**
     * Deep copy: new mantissa and exponent descriptors, same type.
     */
    public EtensorDescriptor(EtensorDescriptor other) {
        this.mant = new TensorDescriptor(other.mant);
        this.exp = new TensorDescriptor(other.exp);
        this.type = other.type;
    }

    /**
     * Keeps the given descriptors, type FLP_VIRTUAL.
     */
    public EtensorDescriptor(TensorDescriptor mant, TensorDescriptor exp) {
        this(mant, exp, EtensorType.FLP_VIRTUAL);
    }

    /**
     * Keeps the given descriptors; they are not copied.
     */
    public EtensorDescriptor(TensorDescriptor mant, TensorDescriptor exp, EtensorType type) {
        this.mant = mant;
        this.exp = exp;
        this.type = type;
    }

    /**
     * SbData holds no layout, so this is the same as the empty descriptor.
     */
    public EtensorDescriptor(SbData sbData) {
        this();
    }

    public TensorDescriptor getMant() {
        return mant;
    }

    public void setMant(TensorDescriptor mant) {
        this.mant = mant;
    }

    public TensorDescriptor getExp() {
        return exp;
    }

    public void setExp(TensorDescriptor exp) {
        this.exp = exp;
    }

    public EtensorType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EtensorDescriptor other = (EtensorDescriptor) o;
        return type == other.type &&
                Objects.equals(mant, other.mant) &&
                Objects.equals(exp, other.exp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mant, exp, type);
    }
}
