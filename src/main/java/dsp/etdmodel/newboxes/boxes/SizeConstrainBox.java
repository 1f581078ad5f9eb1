/*
 * Describes a processing box with a set number of input and output ports, and records which tensor
 * dimensions may be united or sliced and the input and output shapes before slicing. The slice and
 * unite queries first pick a main port: input 0 for LUT, the output for BROADCAST, otherwise the
 * input with the largest total size. Each input's slices or unite dims are then derived from that
 * main port. updateListsAfterUnite keeps the dimension lists and both pre-slice shapes in step
 * after two dimensions merge. The padding flag decides the allowed dimension count.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the slice and the shape constraint source, returning itself from getDBox so
 * constraint tools can reach the underlying box.
 */
public class SizeConstrainBox extends DBoxMultipleInMultipleOut implements DSizeConstrainSliceInterface,  DSizeConstrainShapeInterface {
    /**
     * Chooses how the main port and each input's slices are found: LUT and BROADCAST change the
     * main port, and CONCAT and LAYER_NORMAL copy the main slices to every input; GENERIC and LUT
     * fall to the default branch.
     */
    public enum MultiInputsType {
        GENERIC,
        BROADCAST,
        CONCAT,
        LUT,
        LAYER_NORMAL
    }
    //Multiple inputs
    protected MultiInputsType multiInputsType;
    protected int nofInputs;
    protected int nofOutputs;
    /**
     * Each inner list is one group of dimension indices that may be merged; it is rewritten by
     * updateListsAfterUnite after every unite.
     */
    protected List<List<Integer>> ListOfUnitableDims;
    protected List<Integer> ListOfSliceableDims;
    /**
     * Both pre-slice shapes are kept at the same rank as the lists above, because
     * updateListsAfterUnite merges the same index in each.
     */
    protected List<Integer> inputShapeBeforeSlices;
    protected List<Integer> outputShapeBeforeSlices;

    /**
     * Selects between the padding and no-padding dimension limits in getMaxNumOfDim.
     */
    protected boolean paddingFlag;

    public static final int MAX_NUM_OF_DIMS_PADDING = ChipSettings.COPY_MAX_NUM_OF_DIMS_PADDING;
    public static final int MAX_NUM_OF_DIMS_NO_PADDING = ChipSettings.COPY_MAX_NUM_OF_DIMS_NO_PADDING;


    /**
     * setNofInputs runs before the fields are set, so an empty descriptor already exists for every
     * input port when the other constructors assign real ones.
     */
    public SizeConstrainBox(String tag, int nofInputs, int nofOutputs,  boolean paddingFlag) {
        super(tag);
        setNofInputs(nofInputs);
        this.multiInputsType = MultiInputsType.GENERIC;
        this.nofInputs = nofInputs;
        this.nofOutputs = nofOutputs;
        this.paddingFlag = paddingFlag;
        this.inputShapeBeforeSlices = new ArrayList<>();
        this.outputShapeBeforeSlices = new ArrayList<>();
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    /**
     * Same as the base constructor but replaces the GENERIC default with the given input type.
     */
    public SizeConstrainBox(String tag, int nofInputs, int nofOutputs,  MultiInputsType multiInputsType, boolean paddingFlag) {
        this(tag,  nofInputs, nofOutputs,  paddingFlag);
        this.multiInputsType = multiInputsType;
        this.inputShapeBeforeSlices = new ArrayList<>();
        this.outputShapeBeforeSlices = new ArrayList<>();
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    /**
     * Single-input, single-output form; the pre-slice shape fields get their own lists, so later
     * unite updates replace these fields without touching the port descriptors' shape lists.
     */
    public SizeConstrainBox(String tag, DTensorDesc inShape, DTensorDesc outShape, boolean paddingFlag) {
        this(tag, 1, 1, paddingFlag);
        setInPort(getInPortName(), inShape);
        setOutPort(getOutPortName(), outShape);
        this.multiInputsType = MultiInputsType.GENERIC;
        this.inputShapeBeforeSlices = new ArrayList<>(inShape.getShape());
        this.outputShapeBeforeSlices  = new ArrayList<>(outShape.getShape());
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    /**
     * inShape must hold at least nofInputs descriptors; each one replaces the empty descriptor
     * that setNofInputs created for the port with the same index.
     */
    public SizeConstrainBox(String tag, int nofInputs, int nofOutputs, List<DTensorDesc> inShape, MultiInputsType multiInputsType, boolean paddingFlag) {
        this(tag, nofInputs, nofOutputs, paddingFlag);
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), inShape.get(idx));
        }
        this.multiInputsType = multiInputsType;
        this.inputShapeBeforeSlices = new ArrayList<>();
        this.outputShapeBeforeSlices = new ArrayList<>();
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    /**
     * Deep copy: both port maps are rebuilt with new DTensorDesc copies, and LinkedHashMap keeps
     * the source's port order, which index-based port lookups rely on.
     */
    public SizeConstrainBox(SizeConstrainBox source) {
        this(source, true);
        inPortsMap = new LinkedHashMap<>();
        outPortsMap = new LinkedHashMap<>();
        for (Map.Entry<String, DTensorDesc> mapEntry : source.getInPortsMap().entrySet()) {
            inPortsMap.put(mapEntry.getKey(), new DTensorDesc(mapEntry.getValue()));
        }
        for (Map.Entry<String, DTensorDesc> mapEntry : source.getOutPortsMap().entrySet()) {
            outPortsMap.put(mapEntry.getKey(), new DTensorDesc(mapEntry.getValue()));
        }
    }

    /**
     * The dimension lists are copied one level deep, so the inner groups of ListOfUnitableDims are
     * shared with the source; with copyOutput false the output ports are dropped by starting an
     * empty map.
     */
    public SizeConstrainBox(SizeConstrainBox source, boolean copyOutput) {
        super(source);
        this.nofOutputs = source.nofOutputs;
        this.nofInputs = source.nofInputs;
        this.multiInputsType = source.multiInputsType;
        this.ListOfUnitableDims = new ArrayList<>(source.getListOfUnitableDims());
        this.ListOfSliceableDims = new ArrayList<>(source.getListOfSliceableDims());
        this.inputShapeBeforeSlices = new ArrayList<>(source.inputShapeBeforeSlices);
        this.outputShapeBeforeSlices = new ArrayList<>(source.outputShapeBeforeSlices);
        this.paddingFlag = source.paddingFlag;
        if (!copyOutput) {
            outPortsMap = new HashMap<>();
        }
    }

    @Override
    public SizeConstrainBox copy() {
        return new SizeConstrainBox(this);
    }

    public int getNofInputs() {
        return nofInputs;
    }

    /**
     * Stores the count as the "nofInputs" parameter and installs an empty descriptor for each port
     * index from 0 to nofInputs - 1.
     */
    public void setNofInputs(int nofInputs) {
        setParamData("nofInputs", new Param(nofInputs));
        this.nofInputs = nofInputs;
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), new DTensorDesc());
        }
    }

    public void setListOfUnitableDims(List<List<Integer>> listOfUnitableDims) {
        this.ListOfUnitableDims = listOfUnitableDims;
    }

    /**
     * Uses the rank of the input pre-slice shape; for rank 4 and Dim 2 the result is a single
     * group [[0, 1, 3]].
     */
    public void setListOfUnitableDimsAllBut1Dim(int Dim) {
        this.ListOfUnitableDims = getListOfUnitableDims(getInputShapeBeforeSlices().size(), Dim);
    }

    @Override
    public List<List<Integer>> getListOfUnitableDims() {
        return ListOfUnitableDims;
    }

    public void setListOfSliceableDims(List<Integer> listOfSliceableDims) {
        this.ListOfSliceableDims = listOfSliceableDims;
    }

    /**
     * For rank 4 and Dim 2 every dimension but 2 may be sliced: [0, 1, 3].
     */
    public void setListOfSliceableDimsAllBut1Dim(int Dim) {
        this.ListOfSliceableDims = getListOfSliceableDims(getInputShapeBeforeSlices().size(), Dim);
    }

    public void setListOfSliceableDimsAllDims() {
        this.ListOfSliceableDims = Calc.getSeries(0, 1, getInputShapeBeforeSlices().size());
    }

    /**
     * A dim outside 0..numOfDims-1 excludes nothing, so every dimension ends up in the group.
     */
    private List<List<Integer>> getListOfUnitableDims(int numOfDims, int dim) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < numOfDims; i++) {
            if (i != dim) {
                unitableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }
    private List<Integer> getListOfSliceableDims(int numOfDims, int dim) {
        List<Integer> sliceableList = new ArrayList<>();
        for (int i = 0; i < numOfDims; i++) {
            if (i != dim) {
                sliceableList.add(i);
            }
        }
        return sliceableList;
    }

    @Override
    public List<Integer> getListOfSliceableDims() {
        return ListOfSliceableDims;
    }
    public MultiInputsType getMultiInputsType() {
        return multiInputsType;
    }

    @Override
    public boolean getPadding() {
        return paddingFlag;
    }

    public DTensorDesc getOutPortData() {
        return getPortData(getOutPortName());
    }

    public DTensorDesc getInPortData(int portIdx) {
        return getPortData(getInPortName(portIdx));
    }

    public void setOutputShapeBeforeSlices(List<Integer> outputShapeBeforeSlices) {
        this.outputShapeBeforeSlices = outputShapeBeforeSlices;
    }
    public void setInputShapeBeforeSlices(List<Integer> inputShapeBeforeSlices) {
        this.inputShapeBeforeSlices = inputShapeBeforeSlices;
    }
    @Override
    public List<Integer> getInputShapeBeforeSlices() {
        return inputShapeBeforeSlices;
    }
    @Override
    public List<Integer> getOutputShapeBeforeSlices() {
        return outputShapeBeforeSlices;
    }

    /**
     * Ties keep the earlier port because the comparison is strict, and the -1 start makes input 0
     * win unless a later input is larger; for example sizes 32, 32 and 16 pick port 0.
     */
    @Override
    public Tuple2<String, DTensorDesc> getMainTupleToSliceBy() {
        if (getMultiInputsType() == MultiInputsType.LUT) {
            return new Tuple2<>(getInPortName(0), getInPortData(0));
        }
        if (getMultiInputsType() == MultiInputsType.BROADCAST) {
            return new Tuple2<>(getOutPortName(), getOutPortData());
        }
        //take shape of input with maximum size
        int numOfInputs = getNofInputs();
        int maxTotalSize = -1;
        int maxTotalSizeInPort = 0;
        DTensorDesc maxTotalSizeDesc = getInPortData(0);

        for (int i = 0; i < numOfInputs; i++) {
            DTensorDesc input = getPortData(getInPortName(i));
            // Total size is the vector count times the SIMD width, so 8 vectors of width 4 and 16
            // vectors of width 2 both give 32.
            int currMaxTotalSize = input.getTotalVecSize() * input.getSimdSize();
            if (currMaxTotalSize > maxTotalSize) {
                maxTotalSizeInPort = i;
                maxTotalSize = currMaxTotalSize;
                maxTotalSizeDesc = input;
            }
        }
        return new Tuple2<>(getInPortName(maxTotalSizeInPort), maxTotalSizeDesc);
}

    @Override
    public Tuple2<String, List<Integer>> getMainShapeToSliceBy() {
        // Reduces the main port's descriptor to its name and shape list; the uniting queries below
        // use the same main port.
        Tuple2<String, DTensorDesc> tupleDesc = getMainTupleToSliceBy();
        return new Tuple2<>(tupleDesc.first, tupleDesc.second.getShape());
    }

    @Override
    public List<Integer> getMainShapeToUniteBy() {
        return getMainShapeToSliceBy().second;
    }

    @Override
    public DTensorDesc getMainDescToUniteBy() {
        return getMainTupleToSliceBy().second;
    }


    @Override
    public Tuple2<Integer, Integer> getInputsDimsToUniteInRelationToMainUnite(String inputName, Tuple2<Integer, Integer> dimsToUnite) {
        if (inputName.contains("lut")) {
            return new Tuple2<>(-1, -1);
        }
        return new Tuple2<>(dimsToUnite.first, dimsToUnite.second);
    }

    @Override
    public NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String inputName, List<Integer> inputShape,  NewShapeParams mainNewShape) {
        if (inputName.contains("lut")) {
            return new NewShapeParams(new Shape(inputShape), new ArrayList<>());
        }
        return new NewShapeParams(inputShape, new ArrayList<>(mainNewShape.dimsToUniteList));
    }

    @Override
    public void updateListsAfterUnite(Tuple2<Integer, Integer> dimsToUnite) {
        ListOfUnitableDims = DSizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(ListOfUnitableDims, dimsToUnite);
        ListOfSliceableDims = DSizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(ListOfSliceableDims, dimsToUnite);
        if (dimsToUnite.first > dimsToUnite.second) {
            outputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(outputShapeBeforeSlices), dimsToUnite.first).getDimSizes();
            inputShapeBeforeSlices =  Shape.uniteDimWithPrev(new Shape(inputShapeBeforeSlices), dimsToUnite.first).getDimSizes();
        } else {
            outputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(outputShapeBeforeSlices), dimsToUnite.second).getDimSizes();
            inputShapeBeforeSlices =  Shape.uniteDimWithPrev(new Shape(inputShapeBeforeSlices), dimsToUnite.second).getDimSizes();
        }
    }

    @Override
    public int getMaxNumOfDim() {
        return getPadding() ? MAX_NUM_OF_DIMS_PADDING : MAX_NUM_OF_DIMS_NO_PADDING;
    }

    @Override
    public DBox getDBox() {
        return this;
    }

    @Override
    public List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName, List<Integer> inputShape, Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        switch (multiInputsType) {
            case CONCAT:
            case LAYER_NORMAL:
                return getMainInputSlicePerDim(mainInputSlice, dim);
            case BROADCAST:
                if (inputName.contains("lut")) {
                    return new ArrayList<>();
                }
                // For BROADCAST the main shape is the output shape, so a mismatch here marks a
                // dimension this input is broadcast along.
                if (inputShape.get(dim).equals(getMainShapeToSliceBy().second.get(dim))) {
                    return getMainInputSlicePerDim(mainInputSlice, dim);
                } else {
                    return mainInputSlice.containsKey(dim) ? SliceParams.getSliceParams(1, mainInputSlice.get(dim).size(), 1, true) : new ArrayList<>();
                }
            default:
                if (inputName.contains("lut")) {
                    return new ArrayList<>();
                }
                return getMainInputSlicePerDim(mainInputSlice, dim);
        }
    }

    /**
     * An empty list means the main port is not sliced in dim; otherwise a new list is returned so
     * callers can change it without altering mainInputSlice.
     */
    protected List<SliceParams> getMainInputSlicePerDim(Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        if (!mainInputSlice.containsKey(dim)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mainInputSlice.get(dim));
    }
}
