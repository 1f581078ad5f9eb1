/*
 * Defines two qinfo kind constants, REGULAR and TIGHT_ML, without extra data.
 */
package dsp.etdmodel.newdesc;

public enum QInfoType {
    REGULAR,
    TIGHT_ML,
}
