/*
 * Holds how a quantized value is compressed: a mode, a bit count and a lookup table from integer
 * to integer. The no-argument constructor gives mode None, zero bits and an empty table. The copy
 * constructor duplicates the table so the copy can change without touching the source. equals and
 * hashCode use all three fields, so two instances with equal table contents match even when the
 * map classes differ.
 */
package dsp.etdmodel.newdesc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CompressionInfo {
    private CompressionMode compressionMode;
    private int nBits;
    private Map<Integer,Integer> lut;

    public CompressionInfo(CompressionMode compressionMode, int nBits, Map<Integer,Integer> lut) {
        this.compressionMode = compressionMode;
        this.nBits = nBits;
        this.lut = lut;
    }

    /**
     * Reads the source's table directly, so a null table makes this constructor throw a
     * NullPointerException.
     */
    public CompressionInfo(CompressionInfo compressionInfo){
        this.compressionMode = compressionInfo.getCompressionMode();
        this.nBits = compressionInfo.nBits;
        this.lut = new HashMap<>(compressionInfo.lut);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompressionInfo that = (CompressionInfo) o;
        return nBits == that.nBits &&
                compressionMode == that.compressionMode &&
                Objects.equals(lut, that.lut);
    }

    @Override
    public int hashCode() {
        return Objects.hash(compressionMode, nBits, lut);
    }

    public CompressionInfo() {
        this(CompressionMode.None, 0, new LinkedHashMap<>());
    }

    public CompressionMode getCompressionMode() {
        return compressionMode;
    }

    public int getnBits() {
        return nBits;
    }

    /**
     * Returns the live table, so callers that modify it change this object and its hash code.
     */
    public Map<Integer, Integer> getLut() {
        return lut;
    }

    @Override
    public String toString() {
        // A None mode prints only "None" and hides nBits and the table, even when they are set.
        if(compressionMode.equals(CompressionMode.None))
            return "None";
        return "CompressionInfo{" +
                "compressionMode=" + compressionMode +
                ", nBits=" + nBits +
                ", lut=" + lut +
                '}';
    }
}
