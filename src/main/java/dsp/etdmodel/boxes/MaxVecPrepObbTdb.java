/*
 * Describes a box whose inputs are class, vector and element index tensors, SQR a, b, c and scov
 * tensors, coordinates and angles. Its outputs are the selected coordinate, SQR, class index and
 * angle, plus an IoU temporary tensor. The tag constructor marks the box as a real engine and a
 * memory-write engine, and the full constructor chains to it before attaching nine input
 * descriptors and five output descriptors. The full constructor then calls applyConstraints, which
 * pins every exponent to VIRTUAL, puts each mantissa in either L2 or L1_SDSPA and flags the box as
 * memory-constrained.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class MaxVecPrepObbTdb extends TdBox {
    public static String inMaxClassIndexPort = "inMaxClassIndex";
    public static String inMaxVectorIndexPort = "inMaxVectorIndex";
    public static String inMaxElementIndexPort = "inMaxElementIndex";
    public static String inSQRPort_a = "inSQR_a";
    public static String inSQRPort_b = "inSQR_b";
    public static String inSQRPort_c = "inSQR_c";
    public static String inSQRPort_scov = "inSQR_scov";
    public static String inCordinatePort = "inCordinate";
    public static String outMaxCordinatePort = "outMaxCordinate";
    public static String outMaxSQRPort = "outMaxSQR";
    public static String outMaxClassIndexPort = "outMaxClassIndex";
    public static String inAnglesPort="inAngles";
    public static String outMaxAnglePort="outMaxAngle";
    public static String outIoUTempPort="outIoUTemp";

    public MaxVecPrepObbTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    /**
     * The argument order differs from the port order: input3 feeds inSQR_a and input4 feeds
     * inCordinate, while input_b, input_c and input_scov come last, after temp, which feeds
     * outIoUTemp. output0, output1 and output2 are the max coordinate, max SQR and max class
     * index.
     */
    public MaxVecPrepObbTdb(String tag,
                            EtensorDescriptor input0,
                            EtensorDescriptor input1,
                            EtensorDescriptor input2,
                            EtensorDescriptor input3, EtensorDescriptor input4,
                            EtensorDescriptor output0, EtensorDescriptor output1, EtensorDescriptor output2,
                            EtensorDescriptor inAngles, EtensorDescriptor outMaxAngle
    ,EtensorDescriptor temp,EtensorDescriptor input_b,EtensorDescriptor input_c
            ,EtensorDescriptor input_scov) {
        // Chaining to the tag constructor sets the real-engine and memory-write flags before any
        // port is attached.
        this(tag);
        this.setInPort(MaxVecPrepObbTdb.inMaxClassIndexPort, input0);
        this.setInPort(MaxVecPrepObbTdb.inMaxVectorIndexPort, input1);
        this.setInPort(MaxVecPrepObbTdb.inMaxElementIndexPort, input2);
        this.setInPort(MaxVecPrepObbTdb.inSQRPort_a, input3);
        this.setInPort(MaxVecPrepObbTdb.inSQRPort_b, input_b);
        this.setInPort(MaxVecPrepObbTdb.inSQRPort_c, input_c);
        this.setInPort(MaxVecPrepObbTdb.inSQRPort_scov, input_scov);
        this.setInPort(MaxVecPrepObbTdb.inCordinatePort, input4);
        this.setOutPort(MaxVecPrepObbTdb.outMaxCordinatePort, output0);
        this.setOutPort(MaxVecPrepObbTdb.outMaxSQRPort, output1);
        this.setOutPort(MaxVecPrepObbTdb.outMaxClassIndexPort, output2);
        this.setInPort(MaxVecPrepObbTdb.inAnglesPort,inAngles);
        this.setOutPort(MaxVecPrepObbTdb.outMaxAnglePort,outMaxAngle);
        this.setOutPort(MaxVecPrepObbTdb.outIoUTempPort,temp);
        // Runs last because it reads back each of the fourteen port descriptors attached above.
        applyConstraints();
    }

    /**
     * Delegates entirely to super(other) and does not pass through the tag constructor, so the
     * copy's engine flags and port constraints are whatever the TdBox copy constructor carries
     * over.
     */
    public MaxVecPrepObbTdb(MaxVecPrepObbTdb other) {
        super(other);
    }

    public MaxVecPrepObbTdb copy() {
        return new MaxVecPrepObbTdb(this);
    }

    @Override
    public void applyConstraints() {
        // Mantissa placement splits by port: inSQR_a, inSQR_scov, inCordinate and inAngles go to
        // L2, while the three index inputs, inSQR_b, inSQR_c and all five outputs go to L1_SDSPA.
        EtensorDescriptor inMaxClassIndex = this.getPortData(MaxVecPrepObbTdb.inMaxClassIndexPort);
        inMaxClassIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxClassIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inMaxVectorIndex = this.getPortData(MaxVecPrepObbTdb.inMaxVectorIndexPort);
        inMaxVectorIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxVectorIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inMaxElementIndex = this.getPortData(MaxVecPrepObbTdb.inMaxElementIndexPort);
        inMaxElementIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxElementIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // inSQR_a sits in L2 while its siblings inSQR_b and inSQR_c are placed in L1_SDSPA;
        // changing one SQR port's bank does not move the others.
        EtensorDescriptor inSQR_a = this.getPortData(MaxVecPrepObbTdb.inSQRPort_a);
        inSQR_a.getMant().setMemBankName(MemBankNames.L2);
        inSQR_a.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inSQR_b = this.getPortData(MaxVecPrepObbTdb.inSQRPort_b);
        inSQR_b.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inSQR_b.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inSQR_c = this.getPortData(MaxVecPrepObbTdb.inSQRPort_c);
        inSQR_c.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inSQR_c.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inSQR_scov = this.getPortData(MaxVecPrepObbTdb.inSQRPort_scov);
        inSQR_scov.getMant().setMemBankName(MemBankNames.L2);
        inSQR_scov.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inCordinate = this.getPortData(MaxVecPrepObbTdb.inCordinatePort);
        inCordinate.getMant().setMemBankName(MemBankNames.L2);
        inCordinate.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxCordinate = this.getPortData(MaxVecPrepObbTdb.outMaxCordinatePort);
        outMaxCordinate.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxCordinate.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxSQR = this.getPortData(MaxVecPrepObbTdb.outMaxSQRPort);
        outMaxSQR.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxSQR.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxIndex = this.getPortData(MaxVecPrepObbTdb.outMaxClassIndexPort);
        outMaxIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inAngles = this.getPortData(MaxVecPrepObbTdb.inAnglesPort);
        inAngles.getMant().setMemBankName(MemBankNames.L2);
        inAngles.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outAngles = this.getPortData(MaxVecPrepObbTdb.outMaxAnglePort);
        outAngles.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outAngles.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outTemp = this.getPortData(MaxVecPrepObbTdb.outIoUTempPort);
        outTemp.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outTemp.getExp().setMemBankName(MemBankNames.VIRTUAL);


        // Set after all fourteen ports are placed, so the flag is raised only once every bank
        // assignment has been made.
        setMemConstraint(true);
    }

}
