package dsp.etdmodel.general;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.StartTdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In-memory image of l2staticData.bin, plus the byte layout shared by the static data writers
 * and readers of NwModel.
 */
public class StaticData {

    /**
     * 32-byte vector address of byte 0 of the image.
     */
    private int l2StaticDataVectorAddr;
    private byte[] data;

    public StaticData(int l2StaticDataVectorAddr) {
        this.l2StaticDataVectorAddr = l2StaticDataVectorAddr;
        this.data = new byte[0];
    }

    /**
     * Loads the whole file. On an IO error the exception is printed and the image stays as it
     * was, like the other static data readers.
     */
    public void readDataFromBinary(String binaryFilePath) {
        try {
            data = Files.readAllBytes(Paths.get(binaryFilePath));
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /**
     * Ids of the tensors NwModel keeps in static data: per fln, each const's mant and, unless
     * FXP, its exp at the ConstTdb out port, then each start's exp at the StartTdb out port.
     * Only L2 and VIRTUAL tensors count, since writeStaticTensor stores no other bank.
     */
    public static List<TensorUniqueId> getRelevanteUniqueTensorIds(NwModel nwModel) {
        List<TensorUniqueId> ids = new ArrayList<>();
        for (FlnSingleDesc flnSingleDesc : nwModel.getFlns()) {
            int flnId = flnSingleDesc.getFlnId();
            for (Map.Entry<String, EtensorDescriptor> entry : flnSingleDesc.getConstEtensordescMap().entrySet()) {
                EtensorDescriptor descriptor = entry.getValue();
                if (isStatic(descriptor.getMant())) {
                    ids.add(new TensorUniqueId(flnId, entry.getKey(), ConstTdb.outPort, TensorType.Mant));
                }
                if (!descriptor.getType().equals(EtensorType.FXP) && isStatic(descriptor.getExp())) {
                    ids.add(new TensorUniqueId(flnId, entry.getKey(), ConstTdb.outPort, TensorType.Exp));
                }
            }
            for (Map.Entry<String, EtensorDescriptor> entry : flnSingleDesc.getStartEtensordescMap().entrySet()) {
                if (isStatic(entry.getValue().getExp())) {
                    ids.add(new TensorUniqueId(flnId, entry.getKey(), StartTdb.outPort, TensorType.Exp));
                }
            }
        }
        return ids;
    }

    private static boolean isStatic(TensorDescriptor descriptor) {
        MemBankNames memBankName = descriptor.getMemBankName();
        return MemBankNames.L2.equals(memBankName) || MemBankNames.VIRTUAL.equals(memBankName);
    }

    /**
     * The bytes NwModel.readStaticTensor reads back. Elements of 8 bits or more take nofBits/8
     * bytes each, little endian. Smaller elements are packed 8/nofBits per byte, lowest bits
     * first; the last byte may be partly filled.
     */
    public static byte[] Tensor2ByteArr(Tensor tensor) {
        int[] data = tensor.getData();
        int nofBits = tensor.getNofBits();
        byte[] byteArr;
        if (nofBits >= 8) {
            int nofBytesPerElement = nofBits / 8;
            byteArr = new byte[data.length * nofBytesPerElement];
            int curByteOffset = 0;
            for (int dataIdx = 0; dataIdx < data.length; dataIdx++) {
                for (int byteIdx = 0; byteIdx < nofBytesPerElement; byteIdx++) {
                    byteArr[curByteOffset + byteIdx] = (byte) (data[dataIdx] >> (byteIdx * 8));
                }
                curByteOffset += nofBytesPerElement;
            }
        } else {
            int elementsPerByte = 8 / nofBits;
            int maskVal = (1 << nofBits) - 1;
            byteArr = new byte[(data.length + elementsPerByte - 1) / elementsPerByte];
            for (int dataIdx = 0; dataIdx < data.length; dataIdx++) {
                int shiftVal = (dataIdx % elementsPerByte) * nofBits;
                byteArr[dataIdx / elementsPerByte] |= (byte) ((data[dataIdx] & maskVal) << shiftVal);
            }
        }
        return byteArr;
    }

    /**
     * Joins each run of origNofBits/2 two-bit entries into one value, least significant entry
     * first. Entries are masked to 2 bits, since they may arrive sign-converted to -2..1. A
     * negative top entry means the entries were read signed, so the value is sign-extended.
     */
    public static int[] convertFrom2bit(int[] data, int origNofBits) {
        int entriesPerValue = origNofBits / 2;
        int[] values = new int[data.length / entriesPerValue];
        for (int valIdx = 0; valIdx < values.length; valIdx++) {
            int firstEntryIdx = valIdx * entriesPerValue;
            int val = 0;
            for (int entryIdx = 0; entryIdx < entriesPerValue; entryIdx++) {
                val |= (data[firstEntryIdx + entryIdx] & 3) << (entryIdx * 2);
            }
            if (data[firstEntryIdx + entriesPerValue - 1] < 0) {
                val -= 1 << origNofBits;
            }
            values[valIdx] = val;
        }
        return values;
    }
}
