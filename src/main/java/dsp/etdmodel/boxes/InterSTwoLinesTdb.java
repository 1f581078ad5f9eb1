/*
 * Describes a box that takes a coordinate tensor and a max-coordinate tensor and writes an
 * intersection tensor. Construction registers the three ports, and then applyConstraints assigns
 * memory banks and a data-path dimension. getInstanceSeperationPorts names the ports that are
 * split across instances.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.Arrays;
import java.util.List;

public class InterSTwoLinesTdb extends TdBox {

    public static String inCordinatePort = "inCordinate";
    public static String inMaxCordinatePort = "inMaxCordinate";
    public static String outIntersectionPort = "outIntersection";



    public InterSTwoLinesTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }


    public InterSTwoLinesTdb(String tag,
                             EtensorDescriptor inCordinate,
                             EtensorDescriptor inMaxCordinate,
                             EtensorDescriptor outIntersection) {
        this(tag);
        setInPort(inCordinatePort, inCordinate);
        setInPort(inMaxCordinatePort, inMaxCordinate);
        setOutPort(outIntersectionPort, outIntersection);
        applyConstraints();
    }

    public InterSTwoLinesTdb(InterSTwoLinesTdb other) {
        super(other);
    }

    @Override
    public InterSTwoLinesTdb copy() {
        return new InterSTwoLinesTdb(this);
    }

    @Override
    public void applyConstraints() {

        EtensorDescriptor inCordinateDesc = getPortData(inCordinatePort);
        inCordinateDesc.getMant().setMemBankName(MemBankNames.L2);
        // Adds dimension 2 as a data-path dimension on the coordinate mantissa only; the other
        // ports get no such setting.
        inCordinateDesc.getMant().addDataPathDim(2);
        inCordinateDesc.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inMaxCordinateDesc = getPortData(inMaxCordinatePort);
        // The max-coordinate input is the only port in L1_SDSPA; the other two stay in L2.
        inMaxCordinateDesc.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxCordinateDesc.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outIntersectionDesc = getPortData(outIntersectionPort);
        outIntersectionDesc.getMant().setMemBankName(MemBankNames.L2);
        outIntersectionDesc.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);

    }

    @Override
    public List<String> getInstanceSeperationPorts() {
        // Lists the coordinate input and the intersection output but not the max-coordinate input,
        // which is left out of the separation the caller performs.
        return Arrays.asList(inCordinatePort, outIntersectionPort);
    }
}
