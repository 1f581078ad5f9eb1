/*
 * Describes how a tensor is quantized: an info type, either per-value ranges or quantization axes,
 * a bit count, signedness and compression details. In the default constructor, unset values are
 * marked as nBits -1, unsigned null and empty lists. copyIfNull fills those from another instance.
 * The assertions reject any instance where both the range list and the axes list are non-empty.
 * equals and hashCode cover every field, and range lists compare element by element through
 * DMinMax.equals.
 */
package dsp.etdmodel.newdesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DQinfo {
    QInfoType type;
    List<DMinMax> minMaxList;
    List<Integer> axes;
    Integer nBits;
    Boolean unsigned;
    CompressionInfo compressionInfo;
    private static final boolean shortToStringMode = true;

    /**
     * Stores the lists and compression info by reference. nBits and unsigned may be null here.
     */
    public DQinfo(QInfoType qInfoType, List<DMinMax> minMaxList, List<Integer> axes, Integer nBits, Boolean unsigned, CompressionInfo compressionInfo) {
        this.type = qInfoType;
        this.minMaxList = minMaxList;
        this.axes = axes;
        this.nBits = nBits;
        this.unsigned = unsigned;
        this.compressionInfo = compressionInfo;
        assert(axes.size()<=0 || minMaxList.size()<=0) : "no ml vec support";
    }

    public DQinfo() {
        this.type = QInfoType.REGULAR;
        this.minMaxList = new ArrayList<>();
        this.axes = new ArrayList<>();
        this.nBits = -1;
        this.unsigned = null;
        this.compressionInfo = new CompressionInfo();
    }

    public DQinfo(List<DMinMax> minMaxList, List<Integer> axes, Integer nBits, Boolean unsigned) {
        this(QInfoType.REGULAR, minMaxList, axes, nBits, unsigned, new CompressionInfo());
    }

    /**
     * Deep-copies the ranges and compression info, so changes to the copy never reach other.
     */
    public DQinfo(DQinfo other) {
        this.type = other.getType();
        this.minMaxList = new ArrayList<>();
        for (DMinMax minMax:other.getMinMaxList()) {
            this.minMaxList.add(new DMinMax(minMax.min,minMax.max));
        }
        this.axes = new ArrayList<>(other.getAxes());
        this.nBits = other.getnBits();
        this.unsigned = other.isUnsigned();
        this.compressionInfo = new CompressionInfo(other.getCompressionInfo());
        assert(axes.size()<=0 || minMaxList.size()<=0) : "no ml vec support";
    }

    /**
     * Unlike the copy constructor, the range and axis lists are shared with other rather than
     * copied. The compression info is still duplicated. The nBits check uses Integer equality with
     * -1, which works because small boxed values are cached.
     */
    public DQinfo copyIfNull(DQinfo other) {
        if (this.type == null) {
            this.type = other.getType();
        }
        if (this.minMaxList.isEmpty()) {
            this.minMaxList = other.getMinMaxList();
        }
        if (this.axes.isEmpty()) {
            this.axes = other.getAxes();
        }
        if (this.nBits == -1) {
            this.nBits = other.getnBits();
        }
        if (this.unsigned == null) {
            this.unsigned = other.isUnsigned();
        }
        if (this.compressionInfo == null) {
            this.compressionInfo = new CompressionInfo(other.getCompressionInfo());
        }
        assert(axes.size()<=0 || minMaxList.size()<=0) : "no ml vec support";
        return this;
    }

    public QInfoType getType() {
        return type;
    }

    public void setType(QInfoType type) {
        this.type = type;
    }

    public List<DMinMax> getMinMaxList() {
        return minMaxList;
    }

    public void setMinMaxList(List<DMinMax> minMaxList) {
        this.minMaxList = minMaxList;
    }

    public List<Integer> getAxes() {
        return axes;
    }

    public void setAxes(List<Integer> axes) {
        this.axes = axes;
    }

    /**
     * Unboxing throws a NullPointerException if nBits was passed as null.
     */
    public int getnBits() {
        return nBits;
    }

    public void setnBits(int nBits) {
        this.nBits = nBits;
    }

    public Boolean isUnsigned() {
        return unsigned;
    }

    public void setUnsigned(Boolean unsigned) {
        this.unsigned = unsigned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DQinfo dQinfo = (DQinfo) o;
        return type == dQinfo.type &&
                Objects.equals(minMaxList, dQinfo.minMaxList) &&
                Objects.equals(axes, dQinfo.axes) &&
                Objects.equals(nBits, dQinfo.nBits) &&
                Objects.equals(unsigned, dQinfo.unsigned) &&
                Objects.equals(compressionInfo, dQinfo.compressionInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, minMaxList, axes, nBits, unsigned, compressionInfo);
    }

    public CompressionInfo getCompressionInfo() {
        return compressionInfo;
    }

    public void setCompressionInfo(CompressionInfo compressionInfo) {
        this.compressionInfo = compressionInfo;
    }

    /**
     * Any quantization axes mark the value as a vector of per-axis ranges.
     */
    public boolean isMlVec(){
        if(axes.size()>0){
            return true;
        }
        return false;
    }

    /**
     * Prints only each range's max, up to 20 entries. For example, 25 ranges give
     * "Symetric[25](m0,...,m19,...)", while an empty list gives "Symetric[0]()".
     */
    @Override
    public String toString() {
        String minMaxListString;
        int origSize = minMaxList.size();
        minMaxListString = "Symetric[" + origSize + "](";
        int listMaxLength = 20;
        int listLengthStr = Math.min(listMaxLength, origSize);
        String endOfLine = "";
        for (int idx = 0; idx < listLengthStr; idx++) {
            if (idx != listLengthStr - 1) {
                endOfLine = ",";
            } else {
                endOfLine = "";
            }
            minMaxListString += minMaxList.get(idx).max + endOfLine;
        }
        if (listLengthStr < origSize) {
            minMaxListString += ",...";
        }
        minMaxListString += ")";
        return "DQinfo{" +
                "type=" + type +
                ", minMaxList=" + minMaxListString +
                ", axes=" + axes +
                ", nBits=" + nBits +
                ", unsigned=" + unsigned +
                ", compressionInfo=" + compressionInfo +
                '}';
    }
}
