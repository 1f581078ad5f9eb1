/*
 * Describes a box with five inputs and four outputs. The inputs are class, vector and element
 * index tensors, an SQR tensor and coordinates; the outputs are the max coordinate, max SQR, max
 * class index and scores indices. The tag constructor marks the box as a real engine and a
 * memory-write engine, and the full constructor chains to it, attaches the nine descriptors and
 * applies memory constraints. applyConstraints puts every exponent in VIRTUAL, puts the mantissas
 * of the SQR and coordinate inputs in L2 and the rest in L1_SDSPA, then flags the box as
 * memory-constrained.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class MaxVecPrepTdb extends TdBox {
    public static String inMaxClassIndexPort="inMaxClassIndex";
    public static String inMaxVectorIndexPort="inMaxVectorIndex";
    public static String inMaxElementIndexPort="inMaxElementIndex";
    public static String inSQRPort="inSQR";
    public static String inCordinatePort="inCordinate";
    public static String outMaxCordinatePort="outMaxCordinate";
    public static String outMaxSQRPort="outMaxSQR";
    public static String outMaxClassIndexPort="outMaxClassIndex";
    public static String outScoresIndicesPort="outScoresIndices";

    public MaxVecPrepTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    /**
     * input0 to input4 map in order to class index, vector index, element index, SQR and
     * coordinate. output0 to output2 map to max coordinate, max SQR and max class index, and
     * outScoresIndices is the fourth output.
     */
    public MaxVecPrepTdb(String tag,
                         EtensorDescriptor input0,
                         EtensorDescriptor input1,
                         EtensorDescriptor input2,
                         EtensorDescriptor input3, EtensorDescriptor input4,
                         EtensorDescriptor output0, EtensorDescriptor output1, EtensorDescriptor output2, EtensorDescriptor outScoresIndices) {
        // Chaining first sets the engine flags, before any port is attached.
        this(tag);
        this.setInPort(MaxVecPrepTdb.inMaxClassIndexPort, input0);
        this.setInPort(MaxVecPrepTdb.inMaxVectorIndexPort, input1);
        this.setInPort(MaxVecPrepTdb.inMaxElementIndexPort, input2);
        this.setInPort(MaxVecPrepTdb.inSQRPort, input3);
        this.setInPort(MaxVecPrepTdb.inCordinatePort, input4);
        this.setOutPort(MaxVecPrepTdb.outMaxCordinatePort, output0);
        this.setOutPort(MaxVecPrepTdb.outMaxSQRPort, output1);
        this.setOutPort(MaxVecPrepTdb.outMaxClassIndexPort, output2);
        this.setOutPort(MaxVecPrepTdb.outScoresIndicesPort, outScoresIndices);
        // Must follow the port assignments, since it reads each descriptor back by port name.
        applyConstraints();
    }

    /**
     * Only delegates to super(other); unlike the path through the tag constructor, it does not set
     * the engine flags again.
     */
    public MaxVecPrepTdb(MaxVecPrepTdb other) {
        super(other);
    }

    public MaxVecPrepTdb  copy(){
        return new MaxVecPrepTdb (this);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor inMaxClassIndex= this.getPortData(MaxVecPrepTdb.inMaxClassIndexPort);
        inMaxClassIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxClassIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inMaxVectorIndex= this.getPortData(MaxVecPrepTdb.inMaxVectorIndexPort);
        inMaxVectorIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxVectorIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inMaxElementIndex= this.getPortData(MaxVecPrepTdb.inMaxElementIndexPort);
        inMaxElementIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxElementIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // The SQR and coordinate inputs are the only two mantissas in this box placed in L2; all
        // the others go to L1_SDSPA.
        EtensorDescriptor inSQR= this.getPortData(MaxVecPrepTdb.inSQRPort);
        inSQR.getMant().setMemBankName(MemBankNames.L2);
        inSQR.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inCordinate= this.getPortData(MaxVecPrepTdb.inCordinatePort);
        inCordinate.getMant().setMemBankName(MemBankNames.L2);
        inCordinate.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxCordinate= this.getPortData(MaxVecPrepTdb.outMaxCordinatePort);
        outMaxCordinate.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxCordinate.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxSQR= this.getPortData(MaxVecPrepTdb.outMaxSQRPort);
        outMaxSQR.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxSQR.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxIndex= this.getPortData(MaxVecPrepTdb.outMaxClassIndexPort);
        outMaxIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Like the other three outputs, scores indices go to L1_SDSPA; this port has no
        // counterpart in MaxVecPrepObbTdb.
        EtensorDescriptor outScoresIndices= this.getPortData(MaxVecPrepTdb.outScoresIndicesPort);
        outScoresIndices.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outScoresIndices.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

}
