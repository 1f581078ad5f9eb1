/*
 * Merges several dim pairs by chaining throw-away UniteDimBox instances, each fed the previous
 * one's output descriptor, and keeps only the last output. Each tuple is merged at the smaller of
 * its two indices, in the default rightward direction. Indices refer to the shape left by the
 * earlier merges: shape [2,3,4,5] with pairs (0,1) then (2,1) becomes [6,4,5] and then [6,20].
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReshapeTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

/*
 UniteDimsBox: merges a list of dims to one dim
 */
public class UniteDimsBox extends DBox1In1Out {

    private static String dimsToUnitParam = "dimsToUnit";

    public UniteDimsBox(String sboxName, DTensorDesc inPort, List<Tuple2<Integer, Integer>> dimsToUnit) {
        super(sboxName);
        setDimsToUnit(dimsToUnit);
        setInPort(getInPortName(), inPort);
        calcOutDesc();
    }

    public List<Tuple2<Integer,Integer>>getDimsToUnit(){
        return getParamData(dimsToUnitParam).getTupleIntList();
    }

    public void setDimsToUnit(List<Tuple2<Integer,Integer>> dimsToUnit){
        setParamData(dimsToUnitParam, new Param(dimsToUnit));
    }

    public UniteDimsBox(String tag) {
        super(tag);
    }

    @Override
    public void calcOutDesc() {

        DTensorDesc in = getPortData(getInPortName());
        String tag = getTag();
        // Each intermediate box runs its own stride-continuity assertion, so every pair must be
        // contiguous in the descriptor it receives.
        for(Tuple2<Integer,Integer> dimsToUnit : getDimsToUnit()){
            UniteDimBox uniteBox  = new UniteDimBox(tag + "_un_" + dimsToUnit.first,
                    Calc.min(dimsToUnit.first, dimsToUnit.second), in);
            in = uniteBox.getPortData(getOutPortName());
        }
        setOutPort(getOutPortName(), in);
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        // The whole chain is emitted as a single ReshapeTdb rather than as one box per pair.
        ReshapeTdb tdb = new ReshapeTdb(getTag());
        tdb.setAllPorts(tdBox);
        return tdb;
    }
}
