/*
 * Describes a dataflow box that takes thirty input tensors, one output tensor and two scalar
 * parameters (an integer IoU threshold and a double stored under mlBoxes), and assigns each tensor
 * a memory bank. The full constructor first sets the real-engine and memory-write-engine flags
 * through the tag-only constructor. It then binds every port and parameter, and only after that
 * calls applyConstraints, which looks each port up again by the same key. applyConstraints places
 * every exponent in VIRTUAL, splits mantissas between L1_SDSPA and L2, and then marks the box as
 * memory-constrained.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class ThrIOUValueObbTdb extends TdBox {

    /**
     * Port and parameter keys. The constructor stores each descriptor under one of these strings
     * and applyConstraints reads it back by the same string, so a key must stay identical for both
     * lookups.
     */
    public static String maxXPort = "maxX";
    public static String maxYPort = "maxY";
    public static String targetXPort = "targetX";
    public static String targetYPort = "targetY";
    public static String inSqrPort_a = "inSqr_a";
    public static String inSqrPort_b = "inSqr_b";
    public static String inSqrPort_c = "inSqr_c";
    public static String inSqrPort_scov = "inSqr_scov";

    public static String ThrIOUParam = "ThrIOU";
    public static String inMaxScoreSqrPort = "inMaxScoreSqr";
    public static String outIOUCondPort = "outIOUCond";
    public static String mlBoxesName = "mlBoxes";
    public static String cordinatePort = "Cordinate";

    /**
     * Keys for the constant and lookup-table inputs. Every one of these, together with iouTemp,
     * gets its mantissa placed in L1_SDSPA by applyConstraints.
     */
    public static String const1Port = "const1_16Bit";
    public static String const0Port = "const0_16Bit";
    public static String const1e7Port = "const1e7_16Bit";
    public static String constminus2Port = "constminus2_16Bit";
    public static String const4Port = "const4_16Bit";
    public static String constminus23Port = "constminus23_16Bit";
    public static String constswh8Port = "constswh8_16Bit";
    public static String constswh4Port = "constswh4_16Bit";
    public static String constswh4_1Port = "constswh4_1_16Bit";
    public static String const7Port = "const7_16Bit";
    public static String const0x4000Port = "const0x4000_16Bit";
    public static String constlog2Port = "constlog2_16Bit";
    public static String const2Port = "const2_16Bit";
    public static String constsxy4Port = "constsxy4_16Bit";
    public static String lutSqrt1Port = "lutSqrt1";
    public static String lutExpMsbPort = "lutExpMsb";
    public static String lutExpLsbPort = "lutExpLsb";
    public static String lutDiv1Port = "lutDiv1";
    public static String lutLogPort = "lutLog";
    public static String iouTempPort = "iouTemp";



    /**
     * Sets the real-engine and memory-write-engine flags but binds no ports. The full constructor
     * chains here, so the flags are in place before any port is bound.
     */
    public ThrIOUValueObbTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    /**
     * Argument order does not follow the port declaration order: inSqr_b and inSqr_c come after
     * iouTemp, inSqr_scov comes near the end and constswh4_1 comes last. A positional call must
     * therefore be checked against the setInPort mapping below, not against the field list.
     */
    public ThrIOUValueObbTdb(String tag, EtensorDescriptor maxX, EtensorDescriptor maxY, EtensorDescriptor targetX, EtensorDescriptor targetY ,
                             EtensorDescriptor inSqr_a, EtensorDescriptor inMaxScoreSqr, EtensorDescriptor outIOUCond,int thrIou,EtensorDescriptor Cordinate,
                             EtensorDescriptor const1,EtensorDescriptor const0,EtensorDescriptor const1e7,
                             EtensorDescriptor lutSqrt1, EtensorDescriptor lutExpMsb ,EtensorDescriptor lutExpLsb,EtensorDescriptor lutDiv1,
                             EtensorDescriptor lutLog, EtensorDescriptor iouTemp, EtensorDescriptor inSqr_b, EtensorDescriptor inSqr_c,
                             double mlBoxes,
                             EtensorDescriptor constminus2, EtensorDescriptor const4, EtensorDescriptor constminus23,
                             EtensorDescriptor constswh8, EtensorDescriptor constswh4, EtensorDescriptor const7,
                             EtensorDescriptor const0x4000, EtensorDescriptor constlog2, EtensorDescriptor const2,
                             EtensorDescriptor inSqr_scov, EtensorDescriptor constsxy4, EtensorDescriptor constswh4_1) {
        this(tag);

        setInPort(maxXPort, maxX);
        setInPort(maxYPort, maxY);
        setInPort(targetXPort,targetX);
        setInPort(targetYPort,targetY);
        setInPort(inSqrPort_a, inSqr_a);
        setInPort(inSqrPort_b, inSqr_b);
        setInPort(inSqrPort_c, inSqr_c);
        setInPort(inSqrPort_scov, inSqr_scov);
        setInPort(inMaxScoreSqrPort, inMaxScoreSqr);
        // The threshold is stored as an int parameter rather than a port, so applyConstraints
        // gives it no memory bank.
        setParamData(ThrIOUParam, thrIou);
        setOutPort(outIOUCondPort, outIOUCond);
        setInPort(cordinatePort, Cordinate);
        setInPort(const1Port, const1);
        setInPort(const0Port, const0);
        setInPort(const1e7Port, const1e7);
        setInPort(constminus2Port, constminus2);
        setInPort(const4Port, const4);
        setInPort(constminus23Port, constminus23);
        setInPort(constswh8Port, constswh8);
        setInPort(constswh4Port, constswh4);
        setInPort(constswh4_1Port, constswh4_1);
        setInPort(const7Port, const7);
        setInPort(const0x4000Port, const0x4000);
        setInPort(constlog2Port, constlog2);
        setInPort(const2Port, const2);
        setInPort(constsxy4Port, constsxy4);
        setInPort(lutSqrt1Port, lutSqrt1);
        setInPort(lutExpMsbPort,lutExpMsb);
        setInPort(lutExpLsbPort,lutExpLsb);
        setInPort(lutDiv1Port,lutDiv1);
        setInPort(lutLogPort,lutLog);
        setInPort(iouTempPort,iouTemp);
        // mlBoxes is stored as a double parameter. applyConstraints runs last because it reads
        // back every port bound above.
        setParamData(mlBoxesName, mlBoxes);
        applyConstraints();
    }


    /**
     * Delegates entirely to the superclass. It does not set the engine flags or call
     * applyConstraints itself.
     */
    public ThrIOUValueObbTdb(ThrIOUValueObbTdb a) {
        super(a);
    }

    /**
     * Builds the copy through the copy constructor, so the copy's runtime type stays
     * ThrIOUValueObbTdb.
     */
    @Override
    public ThrIOUValueObbTdb copy() {
        return new ThrIOUValueObbTdb(this);
    }

    /**
     * Mantissas of maxX, maxY, inSqr_b, inSqr_c, inMaxScoreSqr and all constant, LUT and iouTemp
     * ports go to L1_SDSPA. Those of targetX, targetY, inSqr_a, inSqr_scov, Cordinate and the
     * output go to L2. Each exponent goes to VIRTUAL.
     */
    @Override
    public void applyConstraints() {
        // Each descriptor is dereferenced with no null check, so every port must be bound before
        // this method runs.
        EtensorDescriptor maxX = getPortData(maxXPort);
        maxX.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        maxX.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor maxY = getPortData(maxYPort);
        maxY.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        maxY.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor targetX = getPortData(targetXPort);
        targetX.getMant().setMemBankName(MemBankNames.L2);
        targetX.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor targetY = getPortData(targetYPort);
        targetY.getMant().setMemBankName(MemBankNames.L2);
        targetY.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // The four inSqr inputs are split: a and scov go to L2, while b and c go to L1_SDSPA.
        EtensorDescriptor inSqr_a = getPortData(inSqrPort_a);
        inSqr_a.getMant().setMemBankName(MemBankNames.L2);
        inSqr_a.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor inSqr_b = getPortData(inSqrPort_b);
        inSqr_b.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inSqr_b.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor inSqr_c = getPortData(inSqrPort_c);
        inSqr_c.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inSqr_c.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor inSqr_scov = getPortData(inSqrPort_scov);
        inSqr_scov.getMant().setMemBankName(MemBankNames.L2);
        inSqr_scov.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor inMaxScoreSqr = getPortData(inMaxScoreSqrPort);
        inMaxScoreSqr.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxScoreSqr.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // The single output port follows the same pattern as the L2 inputs: mantissa in L2,
        // exponent VIRTUAL.
        EtensorDescriptor outIOUCond = getPortData(outIOUCondPort);
        outIOUCond.getMant().setMemBankName(MemBankNames.L2);
        outIOUCond.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // The descriptor bound under the Cordinate key is held in a local named cordinateBLX, and
        // its mantissa goes to L2.
        EtensorDescriptor cordinateBLX = getPortData(cordinatePort);
        cordinateBLX.getMant().setMemBankName(MemBankNames.L2);
        cordinateBLX.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const1 = getPortData(const1Port);
        const1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const1.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const0 = getPortData(const0Port);
        const0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const0.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const1e7 = getPortData(const1e7Port);
        const1e7.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const1e7.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constminus2 = getPortData(constminus2Port);
        constminus2.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constminus2.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const4 = getPortData(const4Port);
        const4.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const4.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constminus23 = getPortData(constminus23Port);
        constminus23.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constminus23.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constswh8 = getPortData(constswh8Port);
        constswh8.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constswh8.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constswh4 = getPortData(constswh4Port);
        constswh4.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constswh4.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constswh4_1 = getPortData(constswh4_1Port);
        constswh4_1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constswh4_1.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const7 = getPortData(const7Port);
        const7.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const7.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const0x4000 = getPortData(const0x4000Port);
        const0x4000.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const0x4000.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constlog2 = getPortData(constlog2Port);
        constlog2.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constlog2.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor const2 = getPortData(const2Port);
        const2.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const2.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor constsxy4 = getPortData(constsxy4Port);
        constsxy4.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        constsxy4.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor lutSqrt1 = getPortData(lutSqrt1Port);
        lutSqrt1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutSqrt1.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor lutExpMsb = getPortData(lutExpMsbPort);
        lutExpMsb.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutExpMsb.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor lutExpLsb = getPortData(lutExpLsbPort);
        lutExpLsb.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutExpLsb.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor lutDiv1 = getPortData(lutDiv1Port);
        lutDiv1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutDiv1.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor lutLog = getPortData(lutLogPort);
        lutLog.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutLog.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor iouTemp = getPortData(iouTempPort);
        iouTemp.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        iouTemp.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Raised only after every port has its bank.
        setMemConstraint(true);
    }
}
