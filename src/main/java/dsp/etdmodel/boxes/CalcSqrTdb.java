/*
 * Describes a box with one coordinate input and one outSqr output, running on the real engine with
 * memory writes enabled. Both mantissas are placed in L2 and both exponents in VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CalcSqrTdb extends TdBox {

    public static String cordinatePort = "Cordinate";
    public static String outSqrPort = "outSqr";



    /**
     * Sets only the engine flags; ports exist once the two-descriptor constructor registers them.
     */
    public CalcSqrTdb(String tag) {
        super(tag);


        setRealEngine(true);
        setMemWrEngine(true);
    }

    public CalcSqrTdb(String tag, EtensorDescriptor Cordinate, EtensorDescriptor outSqr) {
        this(tag);
        setInPort(cordinatePort, Cordinate);
        setOutPort(outSqrPort, outSqr);
        applyConstraints();
    }

    public CalcSqrTdb(CalcSqrTdb other) {
        super(other);

    }

    @Override
    public CalcSqrTdb copy() {
        return new CalcSqrTdb(this);
    }




    /**
     * Both mantissas go to L2 rather than L1_SDSPA.
     */
    @Override
    public void applyConstraints() {
        EtensorDescriptor cordinateBLX = getPortData(cordinatePort);
        cordinateBLX.getMant().setMemBankName(MemBankNames.L2);
        cordinateBLX.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outSqr = getPortData(outSqrPort);
         outSqr.getMant().setMemBankName(MemBankNames.L2);
        outSqr.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

}
