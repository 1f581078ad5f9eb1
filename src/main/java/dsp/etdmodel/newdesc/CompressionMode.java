/*
 * Selects how values are compressed, or whether they are compressed at all.
 */
package dsp.etdmodel.newdesc;

public enum CompressionMode{
    None,
    Linear,
    NonLinear
}
