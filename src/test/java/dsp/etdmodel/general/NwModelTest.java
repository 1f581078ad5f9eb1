/*
 * Tests how NwModel and EtdModel store networks and constant data on disk. One test writes an
 * EtdModel with two networks to JSON and reads it back. Others write constants through
 * setConstData and read them back, decode packed float constants from the FLP file, and read raw
 * little-endian static tensors. The rest check that file errors surface as RuntimeException and
 * that writeDebugInfo writes the port CSV and two graphs. Static files are addressed in 32-byte
 * vectors: a vector base times 32, minus L2_START, gives the file offset.
 */
package dsp.etdmodel.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.chip.HwDescName;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.logic.NetworkInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NwModelTest {

    /**
     * Base 128 times 32 bytes is 4096, so base 131 maps to offset 131 * 32 - 4096 = 96; every
     * staticAddr in the FLP test is measured from this value too.
     */
    private static final int L2_START = 4096; // byte address; L2 base 128 is file offset 0

    /**
     * The FlnType is always NULL and the third argument is flnId + 10, so fln 0 reads back a
     * dnnConvFlnId of 10.
     */
    private static FlnSingleDesc flnDesc(int flnId, Map<String, TensorDescFlp> constMap,
            Map<String, EtensorDescriptor> constDescs) {
        return new FlnSingleDesc(flnId, FlnType.NULL, flnId + 10, new HashMap<>(), constMap, new HashMap<>(),
                new HashMap<>(), constDescs, new HashMap<>(), true, true);
    }

    /** One 32-byte vector per shape element: simd = 256 / bits. */
    private static TensorDescriptor vec(int bits, boolean unsigned, MemBankNames bank, int base) {
        // Shape [1] and memInc [1]; a 4-bit vector has 64 lanes, an 8-bit one 32 and a 16-bit one
        // 16.
        return new TensorDescriptor(new Shape(Arrays.asList(1)), Arrays.asList(1), bits, 256 / bits, 0, bank,
                new ArrayList<>(), base, unsigned);
    }

    /** Values over the whole range of the type, one per lane of the vector. */
    private static Tensor data(TensorDescriptor desc, int seed) {
        int bits = desc.getBits();
        int[] values = new int[desc.getSimd()];
        for (int idx = 0; idx < values.length; idx++) {
            // The product is taken in long so it cannot overflow, then reduced modulo 2^bits; at
            // idx 0 the raw value is just seed mod 2^bits.
            int val = (int) (((long) idx * 2654435761L + seed) % (1L << bits));
            // Signed types shift the raw value down by 2^(bits-1), so an 8-bit raw 3 becomes -125
            // and the values cover the full signed range.
            values[idx] = desc.getUnsigned() ? val : val - (1 << (bits - 1));
        }
        return new Tensor(desc.getScalarShape(), values, bits, desc.getUnsigned());
    }

    private static void writeBytes(Path file, int offset, byte[] bytes) throws IOException {
        // Mode "rw" creates the file if it is missing; seek then write replaces only these bytes
        // and extends the file as needed, leaving other offsets as they were.
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            raf.seek(offset);
            raf.write(bytes);
        }
    }

    /**
     * Each int is cast to its low 8 bits, so 0xFF is stored as -1 and 0x80 as -128.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int idx = 0; idx < values.length; idx++) {
            out[idx] = (byte) values[idx];
        }
        return out;
    }

    /**
     * Round trip of an EtdModel with networks 0 and 3 through etdModel.json; fln 0 carries one FLP
     * constant "w" and fln 1 carries none.
     */
    @Test
    void etdModelFileKeepsItsNwModelsAndLeavesTheBinaries(@TempDir Path dir) throws IOException {
        EtdModel etdModel = new EtdModel(dir.toString(), HwDescName.CARACAL, 8192);
        TensorDescFlp flp = new Gson().fromJson("{\"shape\":[2,3],\"ml\":[4.0],\"nBits\":16}", TensorDescFlp.class);
        Map<String, EtensorDescriptor> constDescs = Map.of("w", new EtensorDescriptor(
                vec(8, true, MemBankNames.L2, 300), vec(8, false, MemBankNames.VIRTUAL, 4), EtensorType.FLP_MEMORY));
        for (int netId : new int[] {0, 3}) {
            NwModel nwModel = new NwModel(dir.toString(), new NetworkInfo(), 8192, netId);
            nwModel.addFln(flnDesc(0, Map.of("w", flp), constDescs));
            nwModel.addFln(flnDesc(1, new HashMap<>(), new HashMap<>()));
            etdModel.addNwModel(nwModel);
            // Once the network is added, a per-network folder flnSingles/net<netId> exists.
            assertTrue(Files.isDirectory(dir.resolve("flnSingles").resolve("net" + netId)));
        }
        assertTrue(Files.readString(dir.resolve("args_dspconv.json")).contains("\"L2StaticMemPath\":\"l2staticData.bin\""));
        String[] binaries = {EtdModel.l2StaticDataFileName, EtdModel.l2StaticDataFlpFileName,
                EtdModel.virtualStaticDataFileName};
        // Marker bytes 1, 2, 3, idx go into each binary so the read-back can show that fromJson
        // neither recreates nor truncates them.
        for (int idx = 0; idx < binaries.length; idx++) {
            writeBytes(dir.resolve(binaries[idx]), 0, bytes(1, 2, 3, idx));
        }

        etdModel.toJson(dir.toString(), "etdModel.json");
        EtdModel read = EtdModel.fromJson(dir.resolve("etdModel.json").toString());

        // The directory is stored and read back as an absolute path.
        assertEquals(dir.toAbsolutePath().toString(), read.getDirPath());
        assertEquals(8192, read.getL2StaticStartAddress());
        assertEquals(HwDescName.CARACAL, read.getHwDescName());
        assertEquals(2, read.getNwModelList().size());
        // List order is kept, so index 1 is the network added second, id 3.
        NwModel net3 = read.getNwModelList().get(1);
        assertEquals(3, net3.getNetId());
        assertEquals(8192, net3.getL2StaticStartAddress());
        // Each network read back shares the EtdModel's directory and its L2 static start of 8192.
        assertEquals(read.getDirPath(), net3.getDirPath());
        assertEquals(2, net3.getFlns().size());
        FlnSingleDesc fln0 = net3.getFln(0);
        assertEquals(10, fln0.getDnnConvFlnId());
        assertEquals(Arrays.asList(2, 3), fln0.getConstMap().get("w").getShape());
        assertEquals(16, fln0.getConstMap().get("w").getNBits());
        assertEquals(constDescs.get("w"), fln0.getConstEtensordescMap().get("w"));
        assertEquals(1, net3.getFln(1).getFlnId());
        // fromJson builds the models without the file-creating constructors.
        for (int idx = 0; idx < binaries.length; idx++) {
            assertArrayEquals(bytes(1, 2, 3, idx), Files.readAllBytes(dir.resolve(binaries[idx])), binaries[idx]);
        }
    }

    @Test
    void constTensorsReadBackFromL2AndVirtualFiles(@TempDir Path dir) {
        // The EtdModel constructor puts the static data files in the folder; without it reads
        // fail, as in staticDataFileErrorsReachTheCaller.
        new EtdModel(dir.toString());
        NwModel nwModel = new NwModel(dir.toString(), new NetworkInfo(), L2_START, 0);
        // Entries are put into this same map after addFln, so the test depends on the fln seeing
        // them under the tags used by getConstData.
        Map<String, EtensorDescriptor> constDescs = new LinkedHashMap<>();
        nwModel.addFln(flnDesc(0, new HashMap<>(), constDescs));
        MemBankNames l2 = MemBankNames.L2;
        MemBankNames virtual = MemBankNames.VIRTUAL;
        // {bits, unsigned, L2?, mant base}; exponents (8-bit, signed) go to VIRTUAL bases 10..15.
        int[][] consts = {{4, 0, 1, 128}, {4, 1, 0, 0}, {8, 0, 0, 1}, {8, 1, 1, 129}, {16, 0, 1, 130},
                {16, 1, 0, 2}};
        Map<String, Etensor> written = new LinkedHashMap<>();
        // The rows cover 4, 8 and 16 bits, signed and unsigned, in both banks. The L2 bases 128,
        // 129 and 130 land at file offsets 0, 32 and 64.
        for (int idx = 0; idx < consts.length; idx++) {
            int[] c = consts[idx];
            TensorDescriptor mant = vec(c[0], c[1] == 1, c[2] == 1 ? l2 : virtual, c[3]);
            // Each exponent gets its own VIRTUAL vector at 10 + idx, so no two constants share
            // exponent storage.
            TensorDescriptor exp = vec(8, false, virtual, 10 + idx);
            ConstTdb box = new ConstTdb("c" + idx, new EtensorDescriptor(mant, exp, EtensorType.FLP_MEMORY));
            constDescs.put(box.getTag(), box.getPortData(ConstTdb.outPort));
            // The mantissa seed idx and the exponent seed 100 + idx differ, so a mix-up of mant
            // and exp shows in the compare.
            Etensor etensor = new Etensor(data(mant, idx), data(exp, 100 + idx));
            nwModel.setConstData(0, box, etensor);
            written.put(box.getTag(), etensor);
        }
        // FXP: only the mantissa is stored; its exp descriptor points at c3's mantissa (L2 base
        // 129), which must stay as it was.
        TensorDescriptor fxpMant = vec(8, false, l2, 131);
        ConstTdb fxp = new ConstTdb("fxp", new EtensorDescriptor(fxpMant, vec(8, false, l2, 129), EtensorType.FXP));
        constDescs.put("fxp", fxp.getPortData(ConstTdb.outPort));
        // The exponent argument here is ignored on write; it is built from the mantissa descriptor
        // only to fill the Etensor.
        nwModel.setConstData(0, fxp, new Etensor(data(fxpMant, 7), data(fxpMant, 99)));

        for (Map.Entry<String, Etensor> entry : written.entrySet()) {
            Etensor read = nwModel.getConstData(0, entry.getKey());
            for (Tensor[] pair : new Tensor[][] {{entry.getValue().getMant(), read.getMant()},
                    {entry.getValue().getExp(), read.getExp()}}) {
                assertArrayEquals(pair[0].getData(), pair[1].getData(), entry.getKey());
                assertEquals(pair[0].getShape(), pair[1].getShape());
                assertEquals(pair[0].isUnsigned(), pair[1].isUnsigned());
            }
        }
        Etensor readFxp = nwModel.getConstData(0, "fxp");
        assertArrayEquals(data(fxpMant, 7).getData(), readFxp.getMant().getData());
        // An FXP constant reads back an exponent of a single 0 with shape [1, 1], not the data
        // stored at L2 base 129.
        assertArrayEquals(new int[] {0}, readFxp.getExp().getData());
        assertEquals(new Shape(Arrays.asList(1, 1)), readFxp.getExp().getShape());
    }

    @Test
    void floatConstsAreDecodedFromTheFlpFileAndScaledByMl(@TempDir Path dir) throws IOException {
        new EtdModel(dir.toString());
        NwModel nwModel = new NwModel(dir.toString(), new NetworkInfo(), L2_START, 0);
        Path flpFile = dir.resolve(NwModel.l2StaticDataFlpFileName);
        Gson gson = new Gson();

        // 8-bit signed, shape [2,3], one ml per row. The file holds the values axis 0 fastest
        // (Tensor order); the result is row-major (TensorFlp order).
        writeBytes(flpFile, 0, bytes(64, -128, 127, 0, -1, 32));
        // staticAddr 4096 minus L2_START is offset 0. With mlShape [2, 1] there is one ml per row:
        // 1.0 for row 0 and 4.0 for row 1.
        TensorDescFlp desc8 = gson.fromJson("{\"shape\":[2,3],\"ml\":[1.0,4.0],\"mlShape\":[2,1],\"nBits\":8,"
                + "\"staticAddr\":4096}", TensorDescFlp.class);
        // File order (0,0),(1,0),(0,1),(1,1),(0,2),(1,2) gives row 0 = 64, 127, -1 and row 1 =
        // -128, 0, 32. Each value is divided by 2^7 = 128 and times its row's ml.
        double[] expect8 = {64 / 128.0, 127 / 128.0, -1 / 128.0, -128 / 128.0 * 4, 0, 32 / 128.0 * 4};
        assertArrayEquals(expect8, nwModel.getConstFlpData(desc8).getData(), 1e-12);

        // 12-bit signed: each value is six 2-bit entries, least significant first, packed four
        // per byte from the low bits; 4 values = 24 entries = 6 bytes.
        int[] values12 = {-2048, 2047, -1, 5};
        int[] entries = new int[24];
        for (int idx = 0; idx < entries.length; idx++) {
            // Entry idx holds bits 2 * (idx % 6) and the next bit of value idx / 6; the mask 3
            // keeps two's-complement bits for the negatives.
            entries[idx] = (values12[idx / 6] >> (2 * (idx % 6))) & 3;
        }
        // Offset 16 is staticAddr 4112 - 4096.
        writeBytes(flpFile, 16, pack2bit(entries));
        TensorDescFlp desc12 = gson.fromJson("{\"shape\":[4],\"ml\":[2.0],\"nBits\":12,\"staticAddr\":4112}",
                TensorDescFlp.class);
        // Values are divided by 2^11 and times ml 2.0, that is over 1024, so -2048 gives -2.0 and
        // 2047 gives 2047 / 1024.
        double[] expect12 = {-2.0, 2047 / 1024.0, -1 / 1024.0, 5 / 1024.0};
        assertArrayEquals(expect12, nwModel.getConstFlpData(desc12).getData(), 1e-12);

        // LUT: 2-bit indices (never read as signed, so 3 is not -1) expand to the 8-bit values.
        writeBytes(flpFile, 32, pack2bit(new int[] {3, 0, 2, 1, 3}));
        // Offset 32 is staticAddr 4128 - 4096.
        TensorDescFlp descLut = gson.fromJson("{\"shape\":[5],\"ml\":[0.5],\"nBits\":2,\"staticAddr\":4128,"
                + "\"recurrentValues\":[-0.78,0,0.39,0.99],\"fixedRecurrentValues\":[-100,0,50,127]}",
                TensorDescFlp.class);
        // Each index picks from fixedRecurrentValues, which is then scaled by ml 0.5 / 128 = 1 /
        // 256, so index 3 gives 127 / 256. The float recurrentValues play no part in the expected
        // values.
        double[] expectLut = {127 / 256.0, -100 / 256.0, 50 / 256.0, 0, 127 / 256.0};
        assertArrayEquals(expectLut, nwModel.getConstFlpData(descLut).getData(), 1e-12);
    }

    @Test
    void staticDataFileErrorsReachTheCaller(@TempDir Path dir) {
        // The model folder does not exist, so the tensor cannot be written.
        NwModel missing = new NwModel(dir.resolve("missing").toString());
        TensorDescriptor desc = vec(8, false, MemBankNames.L2, 128);
        // The I/O failure comes out unchecked as a RuntimeException.
        assertThrows(RuntimeException.class, () -> missing.writeStaticTensor(desc, data(desc, 0)));
        // The folder holds no static data files, so there is nothing to read.
        NwModel nwModel = new NwModel(dir.toString(), new NetworkInfo(), L2_START, 0);
        assertThrows(RuntimeException.class, () -> nwModel.readStaticTensor(desc));
        TensorDescFlp flp = new Gson().fromJson("{\"shape\":[2],\"ml\":[1.0],\"nBits\":8,\"staticAddr\":4096}",
                TensorDescFlp.class);
        assertThrows(RuntimeException.class, () -> nwModel.getConstFlpData(flp));
    }

    /**
     * Four entries per byte, entry idx at bits 2 * (idx % 4). The length rounds up, so 5 entries
     * take 2 bytes; {3, 0, 2, 1} packs to 3 + 32 + 64 = 99.
     */
    private static byte[] pack2bit(int[] entries) {
        byte[] out = new byte[(entries.length + 3) / 4];
        for (int idx = 0; idx < entries.length; idx++) {
            out[idx / 4] |= (byte) ((entries[idx] & 3) << (2 * (idx % 4)));
        }
        return out;
    }

    @Test
    void debugInfoWritesPortCsvAndBothGraphs(@TempDir Path dir) throws IOException {
        // The fln built here has id 4, which names every output file below.
        FlnSingle fln = FlnSingleTest.buildFln(4);
        NwModel nwModel = new NwModel(dir.resolve("model").toString(), new NetworkInfo(), L2_START, 0);
        Path finalResults = dir.resolve("debug").resolve("FinalResults");
        // The debug directory comes from a system property. It is cleared in finally so other
        // tests never write there, even when writeDebugInfo throws.
        System.setProperty("dsp.debugDir", dir.resolve("debug").toString());
        try {
            nwModel.writeDebugInfo(fln);
        } finally {
            System.clearProperty("dsp.debugDir");
        }

        List<String> lines = Files.readAllLines(finalResults.resolve("fln_4_portinfo.csv"));
        assertEquals("NodeType,Tag,PortName,Direction,EtensorType,Tensor,MemoryBank,Base,Shape,MemInc,Simd,"
                + "nofBits,dataPaths", lines.get(0));
        // Nodes in stored order (start, const, relu, copy, end) with seven ports in all, a mant
        // and an exp row each; the Relu's in port comes before its out port.
        assertEquals(1 + 2 * 7, lines.size());
        // Row 0 is the header, rows 1 to 4 belong to the start and const nodes, so rows 5 and 6
        // are the Relu in port's mant and exp.
        assertEquals("ReluTdb,relu,input0,in,FLP_VIRTUAL,mant,L2,100,\"[4, 2]\",\"[1, 4]\",32,8,[]", lines.get(5));
        assertEquals("ReluTdb,relu,input0,in,FLP_VIRTUAL,exp,VIRTUAL,0,\"[1, 1]\",\"[1, 1]\",32,8,[]", lines.get(6));
        assertEquals("ReluTdb,relu,output0,out,FLP_VIRTUAL,mant,L2,200,\"[4, 2]\",\"[1, 4]\",32,8,[]",
                lines.get(7));

        String graph = Files.readString(finalResults.resolve("fln_4_graph").resolve("fln_4_graph.dot"));
        String withDeps = Files.readString(finalResults.resolve("fln_4_graphWithDependencies")
                .resolve("fln_4_graphWithDependencies.dot"));
        // Only the graph with dependencies has give->wait edges; both have the data edge
        // output->in.
        assertTrue(graph.contains("output->in") && !graph.contains("give->wait"), graph);
        assertTrue(withDeps.contains("output->in") && withDeps.contains("give->wait"), withDeps);
    }

    @Test
    void staticTensorsAreReadLittleEndianWithTheirSign(@TempDir Path dir) throws IOException {
        new EtdModel(dir.toString());
        NwModel nwModel = new NwModel(dir.toString(), new NetworkInfo(), L2_START, 0);
        Path l2File = dir.resolve(NwModel.l2StaticDataFileName);
        // {bits, base} -> raw bytes at (base * 32 - 4096); "4-bit data in 0xA3 reads 3 and then
        // 10, and the 10 becomes -6 when signed"; 0xE4 holds 2-bit 0,1,2,3 from the low bits.
        writeBytes(l2File, 0, bytes(0xA3));
        writeBytes(l2File, 32, bytes(0xE4));
        writeBytes(l2File, 64, bytes(0xF0, 0x7F));
        writeBytes(l2File, 96, bytes(0xFF, 0xFF, 0x00, 0x80, 0xFF, 0x7F));
        writeBytes(l2File, 128, bytes(0xFF, 0xFF, 0xFF, 0x7F, 0x00, 0x00, 0x00, 0x80, 0xFB, 0xFF, 0xFF, 0xFF));
        // Each row is {bits, base, simd}, and simd is the number of values read.
        int[][] cases = {{4, 128, 2}, {2, 129, 4}, {8, 130, 2}, {16, 131, 3}, {32, 132, 3}};
        // Bytes are little-endian, so at 16 bits FF FF reads -1 signed or 65535 unsigned, and 00
        // 80 reads -32768 or 32768.
        int[][] signed = {{3, -6}, {0, 1, -2, -1}, {-16, 127}, {-1, -32768, 32767},
                {Integer.MAX_VALUE, Integer.MIN_VALUE, -5}};
        int[][] unsigned = {{3, 10}, {0, 1, 2, 3}, {240, 127}, {65535, 32768, 32767}};
        for (int idx = 0; idx < cases.length; idx++) {
            for (boolean isUnsigned : new boolean[] {false, true}) {
                if (isUnsigned && cases[idx][0] == 32) {
                    continue; // unsigned 32-bit values above 2^31 do not fit an int
                }
                TensorDescriptor desc = new TensorDescriptor(new Shape(Arrays.asList(1)), Arrays.asList(1),
                        cases[idx][0], cases[idx][2], 0, MemBankNames.L2, new ArrayList<>(), cases[idx][1],
                        isUnsigned);
                Tensor read = nwModel.readStaticTensor(desc);
                assertArrayEquals(isUnsigned ? unsigned[idx] : signed[idx], read.getData(),
                        cases[idx][0] + " bits unsigned=" + isUnsigned);
                // The sign flag of the descriptor is carried into the Tensor that is read.
                assertEquals(isUnsigned, read.isUnsigned());
            }
        }
    }
}
