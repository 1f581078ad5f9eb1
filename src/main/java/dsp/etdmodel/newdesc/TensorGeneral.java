/*
 * Holds an n-dimensional array of any element type as a flat array plus a list of axis sizes, with
 * the first axis varying fastest: the stride of axis k is the product of the sizes before it.
 * Element access turns a multi-index into a flat position through getDimDistance. The shape-only
 * operations splitDim and uniteDim reinterpret the same flat data. slice, permute, padding, concat
 * and rep build new tensors by walking index patterns with IndexGenerator and moving elements one
 * at a time through getDataElement and setDataElement, and the static copy method is the step that
 * pairs a source pattern list with a target pattern list. Most rank and bound checks are Java
 * assertions, so they run only when the JVM enables them.
 */
package dsp.etdmodel.newdesc;

import dsp.common.Calc;
import dsp.common.IndexGenerator;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * New arrays here are built as Object[] and cast to T[], so the runtime array type of a tensor
 * created by this class is Object[].
 */
public class TensorGeneral<T> {
    /**
     * Axis sizes in order; every flat position reachable from them must lie inside data, and the
     * list may be shared with callers because the constructors and setShape store it without
     * copying.
     */
    private List<Integer> shape;
    private T[] data;

    /**
     * Stores both arguments by reference, so later changes the caller makes to the list or array
     * show through in this tensor.
     */
    public TensorGeneral(List<Integer> shape, T[] data) {
        this.shape = shape;
        this.data = data;
    }

    /**
     * Shallow copy: the shape list and the array are new, but the elements are the same objects as
     * in a.
     */
    public TensorGeneral(TensorGeneral<T> a) {
        this.shape = new ArrayList<>(a.getShape());
        // The array is created as Object[], so storing getData() of this copy in a concrete array
        // type such as Integer[] fails with ClassCastException at runtime.
        data = (T[]) new Object[a.data.length];
        for (int i = 0; i < a.data.length; i++) {
            data[i] = a.data[i];
        }
    }

    public List<Integer> getShape() {
        return shape;
    }

    public T[] getData() {
        return data;
    }

    /**
     * Copies every slot of data, which can differ from getDataList when data is longer than the
     * product of the shape.
     */
    public ArrayList<T> getDataAsList() {
        ArrayList<T> dataAsList = new ArrayList<>();
        for (T val : data)
            dataAsList.add(val);
        return dataAsList;
    }

    // like numpy: a[2,1,3]
    public T getDataElement(List<Integer> indexList) {
        assert (indexList.size() == shape.size()) : "IndexList length is not equal to shape.NumOfDim";

        // Example with shape [2,3,4]: the strides are 1, 2 and 6, so index [1,2,3] maps to 1 + 2*2
        // + 3*6 = 23, the last slot.
        int data_idx = 0;
        for (int i = 0; i < indexList.size(); i++) {
            assert (indexList.get(i) < shape.get(i)) : "index is out of bound";
            //dimDistances[2] = it's the number of elements in (3-1)D tensor
            data_idx += indexList.get(i) * getDimDistance(i);
        }
        return data[data_idx];
    }

    // operator []
    public T getDataElement(int index) {
        // Flat access with no shape arithmetic; rep uses it with a position built by List2index.
        assert (index < getTotalSize()) : "index must be smaller that data length";
        return data[index];
    }


    /**
     * Uses the same address arithmetic as getDataElement(List) and writes in place into the array,
     * which may be shared with other tensors.
     */
    public void setDataElement(List<Integer> indexList, T value) {
        assert (indexList.size() == shape.size()) : "IndexList length is not equal to shape.NumOfDim";
        int data_idx = 0;
        for (int i = 0; i < indexList.size(); i++) {
            assert (indexList.get(i) < shape.get(i)) : "index is out of bound";
            data_idx += indexList.get(i) * getDimDistance(i);
        }
        data[data_idx] = value;
    }

    /**
     * Product of the sizes of all axes before axis, so axis 0 has distance 1. It is recomputed on
     * every call, so each multi-index access costs time quadratic in the rank.
     */
    public int getDimDistance(int axis) {
        int distance = 1;
        for (int i = 0; i < axis; i++) {
            distance *= shape.get(i);
        }

        return distance;
    }

    /**
     * Follows the current shape, not data.length.
     */
    public int getTotalSize() {
        return Calc.vecProduct(shape);
    }

    /**
     * Replaces the axis of size N at dimIdx with two axes, newDimSizeLeft then N / newDimSizeLeft,
     * without touching data. Because the left part has the lower stride, old position p on that
     * axis becomes (p % left, p / left). Example: shape [6,4] with splitDim(0, 2) gives [2,3,4].
     */
    public void splitDim(int dimIdx, int newDimSizeLeft) {
        assert (Math.floorMod(shape.get(dimIdx), newDimSizeLeft) == 0) : "dimIdx=" + dimIdx + " Cant be divided to " + newDimSizeLeft;
        List<Integer> outDimSizes = new ArrayList<>(shape);
        int newDimSizeRight = shape.get(dimIdx) / newDimSizeLeft;
        outDimSizes.add((dimIdx + 1), newDimSizeRight);
        outDimSizes.set(dimIdx, newDimSizeLeft);
        shape = outDimSizes;
    }


    /**
     * Keeps every axis whole except dim, where it takes length elements starting at offset with
     * step inc, then delegates to the list form.
     */
    public TensorGeneral<T> slice(int dim, int offset, int inc, int length) {
        List<Integer> offsetList = Calc.getConstList(getShape().size(), 0);
        offsetList.set(dim, offset);
        List<Integer> incList = Calc.getConstList(getShape().size(), 1);
        incList.set(dim, inc);
        List<Integer> lenList = new ArrayList<>(getShape());
        lenList.set(dim, length);
        return slice(offsetList, incList, lenList);
    }

    /**
     * simple copy TensorGeneral<T> slice
     */
    public TensorGeneral<T> slice(List<Integer> offset, List<Integer> inc, List<Integer> length) {
        List<Pattern> patternList = new ArrayList<>();
        assert (offset.size() == inc.size() && offset.size() == length.size()) : "list must have the same length";
        // Builds one Pattern per axis from the offset, increment and length at the same position
        // of the three lists.
        for (int dimIdx = 0; dimIdx < offset.size(); dimIdx++) {
            Pattern curPattern = new Pattern(offset.get(dimIdx), inc.get(dimIdx), length.get(dimIdx));
            patternList.add(dimIdx, curPattern);
        }
        int numOfDim = patternList.size();
        assert (numOfDim == shape.size()) : "patternList length is not equal to shape.NumOfDim";
        // The output holds exactly the product of the lengths and is filled in the order in which
        // the generator yields source indices.
        int totalSize = Calc.vecProduct(length);
        T[] outData = (T[]) new Object[totalSize];
        IndexGenerator sourceIndexGenerator = new IndexGenerator(patternList);
        for (int i = 0; i < totalSize; i++) {
            ArrayList<Integer> curIndex = new ArrayList<>(sourceIndexGenerator.incIndex());
            outData[i] = getDataElement(curIndex);
        }
        // The returned tensor uses the caller's length list itself as its shape.
        return new TensorGeneral<>(length, outData);
    }


    /**
     * Copies only the first getTotalSize() slots, so it follows the shape rather than the array
     * length.
     */
    public List<T> getDataList() {
        List<T> outDataList = new ArrayList<>();
        for (int i = 0; i < getTotalSize(); i++)
            outDataList.add(data[i]);
        return outDataList;
    }


    /**
     * outDimMap[d] names the input axis that becomes output axis d, and each axis must appear in
     * it once. Example: shape [2,3] with map [1,0] gives shape [3,2], and the element at [1,2]
     * moves to [2,1].
     */
    public TensorGeneral<T> permute(List<Integer> outDimMap) throws RuntimeException {
        List<Integer> inputShape = shape;
        int numOfDim = inputShape.size();
        //create output TensorGeneral<T> with just swapped shape4DimsOrder
        List<Integer> outShape = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < numOfDim; dimIdx++)
            outShape.add(inputShape.get(outDimMap.get(dimIdx)));
        // The copy constructor supplies a new array of the right length, and the loop then writes
        // one element per source index, so the result does not share data with this tensor.
        TensorGeneral<T> outTensor = new TensorGeneral<>(this);
        outTensor.setShape(outShape);

        // parg - pattern list for generation of source indexes
        ArrayList<Integer> srcStartIdx = new ArrayList<>(Calc.getConstList(numOfDim, 0));
        ArrayList<Integer> srcInc = new ArrayList<>(Calc.getConstList(numOfDim, 1));
        ArrayList<Integer> srcLength = new ArrayList<>(inputShape);//full TensorGeneral<T> shape
        //parglist - mapping for generation of source and sink indexes
        List<Pattern> patternList = Pattern.getPatternList(srcStartIdx, srcInc, srcLength);


        IndexGenerator srcIndexGenerator = new IndexGenerator(patternList);
        //permute full TensorGeneral<T> (thats why size is gotten from inputTensor total size)
        int nofElementsToCopy = getTotalSize();

        ArrayList<Integer> snkIndex = new ArrayList<>();
        for (int i = 0; i < nofElementsToCopy; i++) {
            ArrayList<Integer> srcIndex = srcIndexGenerator.incIndex();
            // snkIndex is reused across iterations and cleared here; setDataElement only reads it
            // during the call.
            snkIndex.clear();
            for (int dimIdx = 0; dimIdx < numOfDim; dimIdx++) {
                // The sink index is built with the same map as the output shape, which keeps each
                // coordinate within the output sizes.
                snkIndex.add(srcIndex.get(outDimMap.get(dimIdx)));
            }
            outTensor.setDataElement(snkIndex, getDataElement(srcIndex));
        }
        return outTensor;
    }

    /**
     * The output size along each axis is before + size + after. Every cell starts as paddingValue,
     * and the original block is then copied in starting at beforePadding. Example: shape [2] with
     * before [1] and after [2] gives shape [5], with the data at positions 1 and 2.
     */
    public TensorGeneral<T> padding(List<Integer> beforePadding, List<Integer> afterPadding, T paddingValue) throws RuntimeException {
        int nofDims = getShape().size();
        assert (nofDims == beforePadding.size()) : "num of dimensions must be the same as beforePadding size";
        assert (nofDims == afterPadding.size()) : "num of dimensions must be the same as afterPadding size";

        List<Integer> constTensorShape = Calc.vecAdd(shape, Calc.vecAdd(beforePadding, afterPadding));
        TensorGeneral<T> constTensor = getConst(constTensorShape, paddingValue);
        List<Pattern> sourcePatterns = new ArrayList<>();
        List<Pattern> targetPatterns = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < constTensorShape.size(); dimIdx++) {
            // The source pattern covers the whole input; the target pattern has the same length
            // but is shifted by the leading padding.
            Pattern curSrcPattern = new Pattern(0, 1, shape.get(dimIdx));
            sourcePatterns.add(dimIdx, curSrcPattern);
            Pattern curTargetPattern = new Pattern(beforePadding.get(dimIdx), 1, shape.get(dimIdx));
            targetPatterns.add(dimIdx, curTargetPattern);
        }
        return copy(constTensor, targetPatterns, this, sourcePatterns);
    }

    /**
     * Appends tensorB after this tensor along dimIdx, and all other axis sizes must match.
     * Example: A [2,3] and B [2,4] on axis 1 give [2,7], with B written from column 3 onward.
     */
    public TensorGeneral<T> concat(int dimIdx, TensorGeneral tensorB) throws RuntimeException {
        int numDimA = getShape().size();
        assert (tensorB.getShape().size() == numDimA) : "num of dimensions must be the same for input tensors";
        assert (getShape().size() > dimIdx) : "num of dimensions is too small for cat";
        int dimIdxSizeA = getShape().get(dimIdx);
        int dimIdxSizeB = (int) tensorB.getShape().get(dimIdx);
        //first create unite TensorGeneral<T>
        int intshapeU[] = new int[numDimA];
        for (int i = 0; i < numDimA; i++) {
            if (i != dimIdx) {
                assert ((int) getShape().get(i) == (int) tensorB.getShape().get(i)) : "dimensions size must be the same for input tensors (except of unite dimension)";
                intshapeU[i] = getShape().get(i);
            } else
                intshapeU[i] = dimIdxSizeA + dimIdxSizeB;
        }
        T[] outDataArr = (T[]) new Object[Calc.vecProduct(intshapeU)];
        // Temporary fill with B's first element, so B must hold at least one element; the two
        // copies below overwrite A's region and B's region.
        for (int i = 0; i < outDataArr.length; i++)
            outDataArr[i] = (T) tensorB.getData()[0];
        TensorGeneral<T> tensorU = new TensorGeneral<>(Calc.arrayToList(intshapeU), outDataArr);
        List<Integer> patternInc = new ArrayList<>();
        ArrayList<Integer> patternLength = new ArrayList<>();
        List<Integer> patternStartIdx = new ArrayList<>();
        for (int i = 0; i < numDimA; i++) { //init the patterns common for A and B
            patternInc.add(1);
            patternLength.add(getShape().get(i));
            patternStartIdx.add(0);
        }
        List<Pattern> targetPatterns = Pattern.getPatternList(patternStartIdx, patternInc, patternLength);
        // The first copy places A at the origin of the joined tensor.
        tensorU = copy(tensorU, targetPatterns, this, getDefaultPattern());
        for (int i = 0; i < numDimA; i++) { //add rest patterns of the tensor B
            patternLength.set(i, (int) tensorB.getShape().get(i));
            // Only the join axis is shifted, by A's size along it; the other start positions stay
            // 0.
            if (i == dimIdx)
                patternStartIdx.set(dimIdx, dimIdxSizeA);
        }
        targetPatterns = Pattern.getPatternList(patternStartIdx, patternInc, patternLength);
        tensorU = copy(tensorU, targetPatterns, tensorB, tensorB.getDefaultPattern());
        return tensorU;
    }

    //patterns- lists for source and sink indexes
    public static TensorGeneral copy(TensorGeneral targetTensor, List<Pattern> targetPatterns, TensorGeneral sourceTensor, List<Pattern> sourcePatterns) throws RuntimeException {
        // Writes into targetTensor in place and returns it. Both generators advance together for
        // sourceTensor.getTotalSize() steps, so the source patterns must cover the whole source
        // tensor and the target patterns must describe as many positions inside the target.
        assert (targetTensor.getShape().size() == sourceTensor.getShape().size()) : "num of dimensions must be the same for both tensors";
        assert (targetTensor.getShape().size() == targetPatterns.size()) : "num of dimensions must be the same for tensors and patterns";
        IndexGenerator srcIndexGenerator = new IndexGenerator(sourcePatterns);
        IndexGenerator snkIndexGenerator = new IndexGenerator(targetPatterns);
        int nofElementsToCopy = sourceTensor.getTotalSize();
        for (int i = 0; i < nofElementsToCopy; i++) {
            ArrayList<Integer> snkIndex = snkIndexGenerator.incIndex();
            ArrayList<Integer> srcIndex = srcIndexGenerator.incIndex();
            targetTensor.setDataElement(snkIndex, sourceTensor.getDataElement(srcIndex));
        }
        return targetTensor;
    }

    /**
     * Gives every slot a reference to the same value object. It uses nothing from this instance
     * and stores the shape list without copying it.
     */
    public TensorGeneral<T> getConst(List<Integer> shape, T value) throws RuntimeException {
        int totalSize = Calc.vecProduct(shape);
        T[] data = (T[]) new Object[totalSize];
        for (int idx = 0; idx < totalSize; idx++)
            data[idx] = value;
        return new TensorGeneral<>(shape, data);
    }


    // take input and transpose dim1 (before unite) with the latest dim if needed
    public TensorGeneral<T> uniteDim(int firstIdx, int secondIdx) {
        // Moves axis firstIdx to sit just before secondIdx by shifting the axes in between one
        // place left, then merges that pair. Example for four axes with firstIdx 0 and secondIdx
        // 2: the map is [1,0,2,3], the permuted shape is [s1,s0,s2,s3], and merging axis 1 gives
        // [s1, s0*s2, s3].
        int nofDims = getShape().size();
        assert (firstIdx < secondIdx) : "firstDim should be smaller than secondDim";
        assert (secondIdx < nofDims) : "dim index out of range";
        List<Integer> permuteShape = new ArrayList<>();
        for (int idx = 0; idx < nofDims; idx++) {
            if (idx >= firstIdx && idx < secondIdx) {
                if (idx == secondIdx - 1) {
                    permuteShape.add(firstIdx);
                } else {
                    permuteShape.add(idx + 1);
                }
            } else {
                permuteShape.add(idx);
            }
        }
        TensorGeneral<T> permutedTensor = permute(permuteShape);
        // With the first-axis-fastest layout, the merged axis index is i_first + i_second *
        // size_first.
        return permutedTensor.uniteDim(secondIdx - 1);
    }

    /**
     * Merges axis uniteDimIdx with the next axis into one axis of their product size, and returns
     * a new tensor over the same data array with no elements moved. uniteDimIdx must be below the
     * last axis. Example: [2,3,4] with uniteDim(1) gives [2,12].
     */
    public TensorGeneral<T> uniteDim(int uniteDimIdx) {
        List<Integer> outDimSizes = new ArrayList<>();
        int nofDims = getShape().size();
        for (int dimIdx = 0; dimIdx < nofDims; dimIdx++) {
            if (dimIdx != uniteDimIdx) {
                outDimSizes.add(getShape().get(dimIdx));
            } else {
                outDimSizes.add(getShape().get(dimIdx) * getShape().get(dimIdx + 1));
                // Skips the axis that is already folded into the merged size.
                dimIdx++;
            }
        }
        List<Integer> outShape = new ArrayList<>(outDimSizes);
        return new TensorGeneral<>(outShape, getData());
    }


    /**
     * Has no check against the data length; permute relies on this to relabel the copied tensor
     * before filling it.
     */
    public void setShape(List<Integer> shape) {
        this.shape = shape;
    }

    /**
     * Pattern list that walks the whole tensor from index 0 with step 1, used for the sources in
     * concat.
     */
    public List<Pattern> getDefaultPattern() {
        int nofDim = getShape().size();
        // parg - pattern list for generation of source indexes
        ArrayList<Integer> srcStartIdx = new ArrayList<>(Calc.getConstList(nofDim, 0));
        ArrayList<Integer> srcInc = new ArrayList<>(Calc.getConstList(nofDim, 1));
        ArrayList<Integer> srcLength = new ArrayList<>(getShape());
        //parglist - mapping for generation of source and sink indexes
        return Pattern.getPatternList(srcStartIdx, srcInc, srcLength);
    }


    /**
     * Multiplies each axis size by its repeat count; for example, [2,3] with [2,1] gives [4,3].
     */
    private List<Integer> repShape(List<Integer> inShape, List<Integer> repShape) {
        int outSize = 1;
        List<Integer> outShapeList = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < inShape.size(); dimIdx++) {
            outShapeList.add(inShape.get(dimIdx) * repShape.get(dimIdx));
            //какой размер выходного тензора
            outSize *= outShapeList.get(dimIdx);
        }
        return outShapeList;
    }


    //Перевод многомерного индекса в одномерный для координат по разным осям.
    private Integer List2index(List<Integer> offsets, List<Integer> shape) {
        // Sums each offset times the axis distance reported by Shape, turning per-axis offsets
        // into a flat position.
        Integer index = 0;
        Shape shapeAsShape = new Shape(shape);
        for (int i = 0; i < shapeAsShape.getNumOfDim(); i++) {
            index += offsets.get(i) * shapeAsShape.getDimDistances(i);
        }
        return index;
    }

    private List<Integer> ListModuloList(List<Integer> input, List<Integer> modulo) {
        List<Integer> out = new ArrayList<>();
        // Element-wise remainder; a zero in modulo makes % throw ArithmeticException.
        for (int i = 0; i < input.size(); i++)
            out.add(input.get(i) % modulo.get(i));
        return out;
    }

    //One dim index to multidim index
    private List<Integer> index2List(int index, List<Integer> shape) {
        List<Integer> res = new ArrayList<Integer>();
        Shape shapeAsShape = new Shape(shape);
        // Walks from the last axis down, taking the quotient by that axis's distance as its offset
        // and keeping the remainder for lower axes; prepending keeps the result in axis order.
        for (int i = shapeAsShape.getNumOfDim() - 1; i >= 0; i--) {
            int dimOffset = index / shapeAsShape.getDimDistances(i);
            index %= shapeAsShape.getDimDistances(i);
            res.add(0, dimOffset);
        }
        return res;
    }

    //Повтор тензора
    public TensorGeneral<T> rep(List<Integer> repShape) throws RuntimeException {
        // Repeats the whole block repShape[k] times along each axis k.
        TestOptions.getInstance().assertion(
                getShape().size() == repShape.size(),
                "num of dimensions must be the same for input TensorGeneral<T>s"
        );
        List<Integer> outShape = repShape(getShape(), repShape);
        List<Integer> inShape = getShape();
        int totalSize = new Shape(outShape).getTotalSize();
        T[] outData = (T[]) new Object[totalSize];
        TensorGeneral<T> outTensor = new TensorGeneral(outShape, outData);
        // Each output position reads the input at its per-axis offsets modulo the input sizes.
        // Example: input shape [2] with repShape [3] gives shape [6], and output index 4 reads
        // input index 4 % 2 = 0.
        for (int indexOut = 0; indexOut < totalSize; indexOut++) {
            //Out TensorGeneral index in list
            List<Integer> outOffsets = index2List(indexOut, outTensor.getShape());
            //Смещения по отдельным осям для исходного тензора
            List<Integer> inOffsets = ListModuloList(outOffsets, inShape);
            Integer indexIn = List2index(inOffsets, inShape);
            // Recomputes the same multi-index as outOffsets, since outTensor's shape is outShape.
            List<Integer> indexOutList = index2List(indexOut, outShape);
            T value = getDataElement(indexIn);
            outTensor.setDataElement(indexOutList, value);
        }
        return outTensor;
    }

    //Just repeat Input TensorGeneral to shape to create new TensorGeneral that have exactly the same shape
    public TensorGeneral<T> rep(Shape newShape) throws RuntimeException {
        TestOptions.getInstance().assertion(
                getShape().size() == newShape.getNumOfDim(),
                "num of dimensions must be the same for input TensorGeneral<T>s"
        );

        // The repeat counts are the dim sizes of Shape.div applied to the target and current
        // shapes, and rep(List) then does the work.
        List<Integer> repShape = Shape.div(newShape, new Shape(getShape())).getDimSizes();
        return rep(repShape);
    }
}
