/*
 * Maps each network's static tensors to byte offsets in binary files under dirPath, and reads and
 * writes them there. L2-bank tensors live in l2staticData.bin at base*32 minus the L2 static start
 * address. Virtual-bank tensors live in virtualStaticData.bin at base*32 plus a virtual start
 * offset. The virtual offset is copied from EtdModel when the model is constructed, and each
 * virtual write pushes the end of the written tensor back into EtdModel, so construction order
 * relative to other writes matters. Readers unpack little-endian or sub-byte packed integers with
 * sign handling; floating-point constants come from a separate file and are scaled by per-element
 * multipliers.
 */
package dsp.etdmodel.general;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.FileTools;
import dsp.common.IndexGenerator;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.chip.ChipSettings;
import dsp.common.enums.EtdType;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.flns.FlnSpecifics;
import dsp.logic.NetworkInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import services.graph.vis.GraphVis;

/**
 * network model represents the memory layout of dsp model static data; maps node tags
 * to addresses inside L2 or the virtual static data
 */
public class NwModel {

    /**
     * Selects the per-network folder flnSingles/net<netId> that holds the functionality JSON
     * files.
     */
    private Integer netId;
    /**
     * Subtracted from descriptor byte addresses to get the offset inside l2staticData.bin and
     * l2staticDataFlp.bin.
     */
    private Integer l2StaticStartAddress; // byte address where static data starts in l2
    public NetworkInfo networkInfo;
    public static final String l2StaticDataFileName = "l2staticData.bin";
    public static final String l2StaticDataFlpFileName = "l2staticDataFlp.bin";
    public static final String virtualStaticDataFileName = "virtualStaticData.bin";
    
    /**
     * Added to base*32 for virtual-bank tensors; it is copied from EtdModel, and this instance
     * does not follow later EtdModel updates.
     */
    private int startVirtualByteOffset = 0; // virtualStaticData start file offset in bytes
    /**
     * Indexed by flnId through getFln and the readers, so list position acts as the functionality
     * id.
     */
    public List<FlnSingleDesc> flns; // NN functionalities
    public transient String dirPath; // directory of the network models

    /**
     * Defaults the L2 static start to L2_BYTE_SIZE and netId to 0, and does not create the
     * flnSingles directory.
     */
    public NwModel(String dirPath) {
        this.flns = new ArrayList<>();
        this.setDirPath(dirPath);
        this.networkInfo = new NetworkInfo();
        this.netId = 0;
        this.l2StaticStartAddress = ChipSettings.L2_BYTE_SIZE;
        setStartVirtualByteOffset(EtdModel.getStartVirtualByteOffset());
    }

    /**
     * Overrides the defaults set by this(dirPath), then creates flnSingles/net<netId>; netId must
     * already be assigned here or the directory gets the wrong name.
     */
    public NwModel(String dirPath, NetworkInfo networkInfo, Integer l2StaticStartAddress, int netId) {
        this(dirPath);
        this.networkInfo = networkInfo;
        this.netId = netId;
        this.l2StaticStartAddress = l2StaticStartAddress;
        setStartVirtualByteOffset(EtdModel.getStartVirtualByteOffset());
        generateFlnsDir();
    }

    public NwModel(String dirPath, NetworkInfo networkInfo) {
        this(dirPath, networkInfo, ChipSettings.L2_BYTE_SIZE, 0);
    }


    /**
     * Takes every field as given: it neither reads the offset from EtdModel nor creates any
     * directory.
     */
    public NwModel(List<FlnSingleDesc> flns, String dirPath, Integer netId, Integer l2StaticStartAddress, NetworkInfo networkInfo, int startVirtualByteOffset) {
        this.flns = flns;
        this.dirPath = dirPath;
        this.netId = netId;
        this.l2StaticStartAddress = l2StaticStartAddress;
        this.networkInfo = networkInfo;
        this.startVirtualByteOffset = startVirtualByteOffset;
        
    }

    public Integer getNetId() {
        return netId;
    }

    public void addFln(FlnSingleDesc flnSingleDesc) {
        this.flns.add(flnSingleDesc);
    }
    
    public int getStartVirtualByteOffset() {
        return startVirtualByteOffset;
    }

    public void setStartVirtualByteOffset(int byteOffset) {
        this.startVirtualByteOffset = byteOffset;
    }

    public FlnSingleDesc getFln(int flnId) {
        return flns.get(flnId);
    }

    public List<FlnSingleDesc> getFlns() {
        return flns;
    }

    public void setFlnModels(List<FlnSingleDesc> flnModels) {
        this.flns = flnModels;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * Converts the byte address to 32-byte vector units, e.g. 65536 / 32 = 2048; integer division
     * drops any remainder.
     */
    public int getL2StaticDataVectorAddr() {
        return l2StaticStartAddress / 32;
    }

    public int getL2StaticStartAddress() {
        return l2StaticStartAddress;
    }

    public void setL2StaticStartAddress(int l2StaticStartAddress) {
        this.l2StaticStartAddress = l2StaticStartAddress;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public List<TensorUniqueId> getStaticIds() {
        return StaticData.getRelevanteUniqueTensorIds(this);
    }

    /**
     * Reads only the exponent part of the start descriptor from static storage; the mantissa is
     * not touched.
     */
    public Tensor getStartExpData(int flnId, String tag) throws RuntimeException {
        TensorDescriptor descriptor = flns.get(flnId).getStartEtensordescMap().get(tag).getExp();
        Tensor exp = readStaticTensor(descriptor);
        return exp;
    }

    /**
     * Keeps the mantissa computed from the input data but replaces its exponent with the one
     * stored in static data for this tag.
     */
    public Etensor getStart(int flnId, String tag, double[] data) {
        FlnSingleDesc flnSingleDesc = getFln(flnId);
        Etensor etensor = calcStart(flnId, tag, data);

        EtensorDescriptor descriptor = flnSingleDesc.getStartEtensordescMap().get(tag);
        Tensor exp = readStaticTensor(descriptor.getExp());
        Etensor etensorWithFixedExp = new Etensor(etensor.getMant(), exp);
        return etensorWithFixedExp;
    }

    /**
     * Wraps raw data in a floating-point tensor using the functionality's input descriptor, then
     * lets FlnSpecifics convert it according to the functionality type.
     */
    public Etensor calcStart(int flnId, String nodeTag, double[] data) {
        FlnSingleDesc flnSingleDesc = flns.get(flnId);
        TensorDescFlp startDescFlp = flnSingleDesc.getInputMap().get(nodeTag);
        TensorFlp startFlp = new TensorFlp(startDescFlp, data);

        EtensorDescriptor startDesc = flnSingleDesc.getStartEtensordescMap().get(nodeTag);
        return FlnSpecifics.calcStart(flnSingleDesc.getFlnType(), flnId, nodeTag, startFlp, startDesc);
    }

    // for debug
    public void writeDebugInfo(FlnSingle flnSingle) throws RuntimeException, IOException {
        // Writes a port-info CSV and two graph dumps, with and without dependencies, all prefixed
        // fln_<id> under the debug FinalResults folder.
        int flnId = flnSingle.getFlnId();
        String finalResultsDirPath = Calc.fullfile(TestOptions.getInstance().getDebugDir(), "FinalResults");
        String fileName = "fln_" + flnId + "_portinfo.csv";
        String csvPath = Calc.fullfile(finalResultsDirPath, fileName);
        flnSingle.writeInOutPortInfo(csvPath);
        String graphDirName = "fln_" + flnId + "_graph";
        GraphVis.writeGraph(flnSingle.getGraph(), finalResultsDirPath, graphDirName);
        String graphDependenciesDirName = "fln_" + flnId + "_graphWithDependencies";
        GraphVis.writeGraph(flnSingle.getGraphWidthDependencies(), finalResultsDirPath, graphDependenciesDirName);
    }

    public void writeStaticTensor(TensorDescriptor descriptor, Tensor tensor) {
        String binaryFilePath;
        int byteOffset=0;
        // Only L2 and VIRTUAL banks are written; tensors of any other bank are silently skipped by
        // the return below.
        if (descriptor.getMemBankName().equals(MemBankNames.L2)) {
            binaryFilePath = Calc.fullfile(dirPath, l2StaticDataFileName);
            // Example: base 100 with a static start of 2048 gives 100*32 - 2048 = 1152 bytes into
            // the file.
            byteOffset = descriptor.getBase() * 32 - l2StaticStartAddress;
        } else if (descriptor.getMemBankName().equals(MemBankNames.VIRTUAL)) {  
            binaryFilePath = Calc.fullfile(dirPath, virtualStaticDataFileName);
            byteOffset = descriptor.getBase() * 32 + getStartVirtualByteOffset();
            // Advances the shared EtdModel offset to just past this tensor (totalSize vectors of
            // 32 bytes), so the next NwModel built picks up after it.
            EtdModel.setStartVirtualByteOffset(byteOffset+descriptor.getShape().getTotalSize()*32);
        } else {
            return;
        }
        // Mode "rw" creates the file if absent, and seeking past its end lets the write extend it.
        try (RandomAccessFile raf = new RandomAccessFile(binaryFilePath, "rw")) {
            raf.seek(byteOffset);
            byte[] byteArr = StaticData.Tensor2ByteArr(tensor);
            raf.write(byteArr);
            raf.close();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public Tensor readStaticTensor(TensorDescriptor descriptor) {
        String binaryFilePath;
        int byteOffset;
        // Unlike writeStaticTensor, every non-L2 bank is read from the virtual file.
        if (descriptor.getMemBankName().equals(MemBankNames.L2)) {
            binaryFilePath = Calc.fullfile(dirPath, l2StaticDataFileName);
            byteOffset = descriptor.getBase() * 32 - l2StaticStartAddress;
        } else {
            binaryFilePath = Calc.fullfile(dirPath, virtualStaticDataFileName);
            byteOffset = descriptor.getBase() * 32 + getStartVirtualByteOffset();
        }

        try (RandomAccessFile raf = new RandomAccessFile(binaryFilePath, "r")) {
            int nofBits = descriptor.getBits();
            // SIMD lanes multiply the element count, so each shape entry holds getSimd() values.
            int nofElements = descriptor.getShape().getTotalSize()*descriptor.getSimd();
            int[] data = Calc.getConstArray(nofElements, 0);
            // Whole-byte widths are stored little-endian, one element after another.
            if (nofBits>=8) {
                int nofBytesPerElement = nofBits/8;
                int byteLength = nofElements*nofBytesPerElement;
                raf.seek(byteOffset);
                byte[] byteArr = new byte[byteLength];
                raf.read(byteArr);
                raf.close();
                boolean unsignedFlag = descriptor.getUnsigned();
                int unsignedFactor = (int)Math.pow(2, nofBits);
                int curByteOffset = 0;
                for (int dataIdx = 0; dataIdx<nofElements; dataIdx++)  {
                    for (int byteIdx = 0; byteIdx<nofBytesPerElement; byteIdx++)  {
                        // Example for 16 bits: bytes 0x34,0x12 give 0x1234 = 4660.
                        data[dataIdx] |= (byteArr[curByteOffset+byteIdx]&0xff)<<(byteIdx*8);
                    }
                    if (unsignedFlag&&(data[dataIdx]<0)) {
                        data[dataIdx]+=unsignedFactor;
                    }
                    // Sign extension for signed data: bytes 0xFE,0xFF give 65534, which exceeds
                    // 32767, so 65536 is subtracted to give -2.
                    if ((!unsignedFlag)&&(data[dataIdx]>(long)Math.pow(2, nofBits-1)-1)) {
                        data[dataIdx]-=unsignedFactor;
                    }
                    curByteOffset+=nofBytesPerElement;
                }
            }
            else{
                // Sub-byte widths pack several elements per byte, lowest bits first; byteLength
                // truncates any partial trailing byte.
                int bitLength = nofElements*nofBits;
                int byteLength = bitLength/8;
                raf.seek(byteOffset);
                byte[] byteArr = new byte[byteLength];
                raf.read(byteArr);
                raf.close();
                boolean unsignedFlag = descriptor.getUnsigned();
                int unsignedFactor = (int)Math.pow(2, nofBits);
                int elementsPerByte = 8/nofBits;
                int maskVal = (int)(Math.pow(2, nofBits)-1);
                int dataIdx = 0;
                for (int byteIdx = 0; byteIdx<byteLength; byteIdx++) {
                    for (int elementInByteIdx = 0; elementInByteIdx < elementsPerByte; elementInByteIdx++) {
                        int shiftVal = elementInByteIdx*nofBits;
                        byte curByteVal = byteArr[byteIdx];
                        // The mask keeps curVal in [0, 2^bits-1] even though the byte is signed.
                        // Example, 2 bits, byte 0xE4 (11100100): shifts 0,2,4,6 give 0,1,2,3, and
                        // signed reading turns these into 0,1,-2,-1.
                        int curVal = (curByteVal >> shiftVal)&maskVal;
                        if (unsignedFlag && (curVal < 0)) {
                            curVal += unsignedFactor;
                        }
                        if ((!unsignedFlag) && (curVal > (int)Math.pow(2, nofBits - 1) - 1)) {
                            curVal -= unsignedFactor;
                        }
                        data[dataIdx] = curVal;
                        dataIdx++;
                    }
                }
            }
            // The result uses the descriptor's scalar shape, not its vector shape, and copies the
            // unsigned flag.
            Tensor outTensor = new Tensor(descriptor.getScalarShape(), data, nofBits);
            outTensor.setUnsigned(descriptor.getUnsigned());
            return outTensor;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the exponent of the start descriptor; in debug mode a hex text copy is also written,
     * but only for L2-bank exponents.
     */
    public void setStartExpData(FlnSingleDesc flnSingleDesc, String tag, Tensor tensor) throws RuntimeException {
        TensorDescriptor descriptor = flnSingleDesc.getStartEtensordescMap().get(tag).getExp();
        int flnId = flnSingleDesc.getFlnId();
        if (TestOptions.getInstance().isDebugMode()) {
            if (descriptor.getMemBankName().equals(MemBankNames.L2)) {
                String expFilePath = getDataFilePath(flnId, tag, false);
                tensor.writeDataToFileHexFormat(expFilePath);
            }
        }
        writeStaticTensor(descriptor, tensor);
    }

    private void generateFlnsDir() {
        FileTools.createDir(getFlnSinglesDirPath());
    }

    private String getFlnSinglesDirPath() {
        // Example: netId 1 gives dirPath/flnSingles/net1.
        return Calc.fullfile(dirPath, "flnSingles", "net" + netId);
    }

    public String getFlnSinglePath(int flnId) {
        // Example: flnId 4 gives .../fln_4.json inside the net folder.
        return Calc.fullfile(getFlnSinglesDirPath(), "fln_" + Integer.toString(flnId) + ".json");
    }

    public FlnSingle readFlnSingle(int flnId) {
        String flnSinglePath = getFlnSinglePath(flnId);
        return FlnSingle.fromJson(flnSinglePath);
    }

    /**
     * mantOrExp true selects "Mant", false selects "Exp"; e.g. flnId 3, tag w, false gives
     * debugDir/tensors/fln_3_w_Exp.txt.
     */
    private String getDataFilePath(int flnId, String tag, boolean mantOrExp) {
        String fileNamePrefix = "fln_" + flnId;
        String constPrefix = fileNamePrefix + "_" + tag + "_";
        String mantOrExpStr = "Mant";
        if (!mantOrExp) {
            mantOrExpStr = "Exp";
        }
        String fileName = constPrefix + mantOrExpStr + ".txt";
        String directory = Calc.fullfile(TestOptions.getInstance().getDebugDir(), "tensors");
        String filePath = Calc.fullfile(directory, fileName);
        return filePath;
    }

    public void setConstData(int flnId, TdBox tdBox, Etensor etensor) throws RuntimeException {
        String tag = tdBox.getTag();
        // The node-type check runs only when Java assertions are enabled.
        assert tdBox.getNodeType().equals(EtdType.ConstTdb.toString()) : "node: " + tag + " is Not const Node";
        EtensorDescriptor descriptor = tdBox.getPortData(ConstTdb.outPort);

        // The mantissa is always written; the exponent only for non-FXP tensors, since FXP data
        // carries no exponent.
        writeStaticTensor(descriptor.getMant(), etensor.getMant());
        if (TestOptions.getInstance().isDebugMode()) {
            String mantFilePath = getDataFilePath(flnId, tag, true);
            etensor.getMant().writeDataToFileHexFormat(mantFilePath);

        }
        if (descriptor.getType().equals(EtensorType.FXP)) {
            return;
        }
        if (TestOptions.getInstance().isDebugMode()) {
            String expFilePath = getDataFilePath(flnId, tag, false);
            etensor.getExp().writeDataToFileHexFormat(expFilePath);
        }
        writeStaticTensor(descriptor.getExp(), etensor.getExp());
    }


    /**
     * Looks the descriptor up in the functionality's const map by tag, not in a graph node.
     */
    public Etensor getConstData(int flnId, String tag) throws RuntimeException {
        return getStaticDataConst(getFln(flnId), tag);
    }

    public Etensor getStaticDataConst(FlnSingleDesc flnSingleDesc, String tag) throws RuntimeException {
        EtensorDescriptor descriptor = flnSingleDesc.getConstEtensordescMap().get(tag);
        Tensor mant = readStaticTensor(descriptor.getMant());
        // FXP descriptors yield a mantissa-only Etensor; other types read the exponent as a second
        // tensor.
        if (descriptor.getType().equals(EtensorType.FXP)) {
            Etensor etensor = new Etensor(mant);
            return etensor;
        }
        Tensor exp = readStaticTensor(descriptor.getExp());
        Etensor etensor = new Etensor(mant, exp);
        return etensor;
    }

    public Etensor getStaticData(FlnSingle flnSingle, String tag, String port) throws RuntimeException {
        // Same read as getStaticDataConst, but the descriptor comes from the given port of a graph
        // node found by tag.
        EtensorDescriptor descriptor = flnSingle.getTdBoxByTag(tag).getPortData(port);
        Tensor mant = readStaticTensor(descriptor.getMant());
        if (descriptor.getType().equals(EtensorType.FXP)) {
            Etensor etensor = new Etensor(mant);
            return etensor;
        }
        Tensor exp = readStaticTensor(descriptor.getExp());
        Etensor etensor = new Etensor(mant, exp);
        return etensor;
    }

    /**
     * Treats each 2- or 4-bit code as an index into the recurrent-value table, e.g. table [5,-3,7]
     * and codes [2,0] give [7,5]; codes outside the table fail the assertion.
     */
    private int[] data2or4bitsTo8bitsWithLut(List<Integer> recurrentValues, int[] data2or4bits) {
        List<Integer> recurrentValuesInt = new ArrayList<>();
        int[] data8bits = Calc.getConstArray(data2or4bits.length, 0);
        for (Integer val : recurrentValues) {
            recurrentValuesInt.add(val);
        }
        int i = 0;
        for (int data : data2or4bits) {
            TestOptions.getInstance().assertion(recurrentValuesInt.size()>data && data >= 0, "data not in recurrent values");
            data8bits[i++] = recurrentValuesInt.get(data);
        }
        return data8bits;
    }

    public TensorFlp getConstFlpData(TensorDescFlp descriptor) {
        String binaryFilePath = Calc.fullfile(dirPath, l2StaticDataFlpFileName);
        // getStaticAddr is already a byte address here, so no *32 scaling is applied, unlike
        // readStaticTensor.
        int byteOffset = descriptor.getStaticAddr() - l2StaticStartAddress;
        // A non-empty recurrent-value table means stored codes are table indices rather than
        // values, so they are later read as unsigned.
        boolean isRecurrentValues = !descriptor.getRecurrentValues().isEmpty();
        try (RandomAccessFile raf = new RandomAccessFile(binaryFilePath, "r")) {
            int nofBits = descriptor.getNBits();
            int origNofBits = nofBits;
            int nofElements = Calc.vecProduct(descriptor.getShape());
            int[] data = Calc.getConstArray(nofElements, 0);
            // 12 and 10 bit values are stored as groups of 2 bit elements
            if ((nofBits == 12) || (nofBits == 10)) {
                // Example: 4 values of 12 bits become 4*6 = 24 two-bit pieces, reassembled after
                // reading.
                nofElements *= (nofBits / 2);
                data = Calc.getConstArray(nofElements, 0);
                nofBits = 2;
            }

            if (nofBits < 8) {
                int bitLength = nofElements * nofBits;
                // Rounds up so a partial last byte is read; e.g. 5 four-bit elements need 20 bits,
                // so 3 bytes.
                int byteLength = (int) Math.ceil(bitLength / 8.0);
                raf.seek(byteOffset);
                byte[] byteArr = new byte[byteLength];
                raf.read(byteArr);
                raf.close();
                boolean unsignedFlag = descriptor.getUnsigned();
                int unsignedFactor = (int) Math.pow(2, nofBits);
                int elementsPerByte = 8 / nofBits;
                int maskVal = (int) (Math.pow(2, nofBits) - 1);
                int dataIdx = 0;
                byteLoop:
                for (int byteIdx = 0; byteIdx < byteLength; byteIdx++) {
                    for (int elementInByteIdx = 0; elementInByteIdx < elementsPerByte; elementInByteIdx++) {
                        int shiftVal = elementInByteIdx * nofBits;
                        int curVal = (byteArr[byteIdx] >> shiftVal) & maskVal;
                        if ((unsignedFlag || isRecurrentValues) && (curVal < 0)) {
                            curVal += unsignedFactor;
                        }
                        // Recurrent-value codes are never sign-extended, since they index the
                        // table.
                        if ((!unsignedFlag) && (!isRecurrentValues) && (curVal > (int) Math.pow(2, nofBits - 1) - 1)) {
                            curVal -= unsignedFactor;
                        }
                        data[dataIdx] = curVal;
                        dataIdx++;
                        if (dataIdx == nofElements) {
                            // Stops once nofElements values are collected, so padding bits in the
                            // last byte are ignored.
                            break byteLoop;
                        }
                    }
                }
            } else {
                int nofBytesPerElement = nofBits / 8;
                int byteLength = nofElements * nofBytesPerElement;
                raf.seek(byteOffset);
                byte[] byteArr = new byte[byteLength];
                raf.read(byteArr);
                raf.close();
                boolean unsignedFlag = descriptor.getUnsigned();
                long unsignedFactor = (long)Math.pow(2, nofBits);
                // Threshold above which a signed value wraps negative, e.g. 32768 for signed
                // 16-bit, where 40000 becomes 40000 - 65536 = -25536.
                int twoPowN = unsignedFlag ? (int) Math.pow(2, nofBits) : (int) Math.pow(2, nofBits-1);
                int curByteOffset = 0;
                for (int dataIdx = 0; dataIdx < nofElements; dataIdx++) {
                    for (int byteIdx = 0; byteIdx < nofBytesPerElement; byteIdx++) {
                        data[dataIdx] |= (byteArr[curByteOffset + byteIdx] & 0xff) << (byteIdx * 8);
                    }
                    if ((!unsignedFlag) && (data[dataIdx]>=twoPowN)) {
                        data[dataIdx] = (int)(data[dataIdx]-unsignedFactor);
                    }
                    curByteOffset += nofBytesPerElement;
                }
            }

            // Table lookup happens before 2-bit reassembly, and the looked-up values count as
            // 8-bit.
            if (isRecurrentValues) {
                nofBits = 8;
                data = data2or4bitsTo8bitsWithLut(descriptor.getFixedRecurrentValues(), data);
            }
            // Rebuilds each 10- or 12-bit value from its 2-bit pieces and restores the original
            // width.
            if ((origNofBits == 12) || (origNofBits == 10)) {
                data = StaticData.convertFrom2bit(data, origNofBits);
                nofBits = origNofBits;
            }
            List<Integer> shape = descriptor.getShape();
            Tensor tensor = new Tensor(new Shape(shape), data, nofBits);
            tensor.setUnsigned(descriptor.getUnsigned());

            // Maps integers to fractions: unsigned divides by 2^bits, signed by 2^(bits-1); e.g.
            // signed 8-bit 64 gives 64/128 = 0.5.
            double normFactor = descriptor.getUnsigned() ? Math.pow(2, nofBits) : Math.pow(2, nofBits-1);
            double[] outData = new double[data.length];
            IndexGenerator outIdxGen = IndexGenerator.getNativeIdxGen(shape);
            for (int idx = 0; idx < data.length; idx++) {
                // The generator is advanced before the indices are read, once per element, to walk
                // the native shape.
                outIdxGen.incIndex();
                List<Integer> outIndices = outIdxGen.getCurIndices();
                // The descriptor's index mapping decides both which multiplier applies and where
                // the scaled value lands in outData.
                int arrIdx = descriptor.indicesToArrayIdx(outIndices);
                double curDataVal = tensor.getDataElement(outIndices);
                double fracVal = curDataVal / normFactor;
                double ml = descriptor.getMl(arrIdx);
                // Example: fraction 0.5 with multiplier 3.0 stores 1.5.
                double outVal = fracVal * ml;
                outData[arrIdx] = outVal;
            }
            TensorFlp outTensor = new TensorFlp(descriptor, outData);
            return outTensor;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
