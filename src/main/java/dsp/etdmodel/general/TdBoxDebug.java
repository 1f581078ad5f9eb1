/*
 * Dumps the port descriptors of every box in a graph to a CSV file for debugging. After one header
 * row, each node is cast to TdBox and every input port and then every output port yields two rows,
 * the mantissa first and then the exponent. The writer is closed in a finally block even if a row
 * fails.
 */
package dsp.etdmodel.general;

import dsp.common.CsvToolWrite;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class TdBoxDebug {
    public static void writeInOutPortsInfo(NodeGraph graph,
                                           String filePath) throws RuntimeException {
        CsvToolWrite csvToolWrite = new CsvToolWrite(filePath);
        try {
            // Thirteen columns, matching the order of the arrays built in getPortInfo.
            String[] titles = new String[]{"NodeType", "Tag", "PortName", "Direction", "EtensorType", "Tensor",
                                                    "MemoryBank", "Base", "Shape", "MemInc", "Simd", "nofBits", "dataPaths"};
            csvToolWrite.writeNext(titles);
            // Each node must be a TdBox, or the cast throws ClassCastException and the finally
            // block closes the file.
            for (Node<EtensorDescriptor> node : (Iterable<Node<EtensorDescriptor>>) graph.nodes()) {
                TdBox tdBox = (TdBox) node;
                String nodeType = tdBox.getNodeType();
                String tag = tdBox.getTag();

                for (Map.Entry<String, EtensorDescriptor> entry : tdBox.getInPortsMap().entrySet()) {
                    EtensorDescriptor descriptor = entry.getValue();
                    String portName = entry.getKey();
                    // Each port yields two rows; e.g. a box with two input ports and one output
                    // port adds six rows.
                    Tuple2<String[], String[]> debugInfo = getPortInfo(nodeType, tag, portName, "in", descriptor);
                    csvToolWrite.writeNext(debugInfo.first);
                    csvToolWrite.writeNext(debugInfo.second);
                }

                for (Map.Entry<String, EtensorDescriptor> entry : tdBox.getOutPortsMap().entrySet()) {
                    EtensorDescriptor descriptor = entry.getValue();
                    String portName = entry.getKey();
                    Tuple2<String[], String[]> debugInfo = getPortInfo(nodeType, tag, portName, "out", descriptor);
                    csvToolWrite.writeNext(debugInfo.first);
                    csvToolWrite.writeNext(debugInfo.second);
                }
            }
        } finally {
            csvToolWrite.close();
        }
    }

    /**
     * Builds one row for the mantissa and one for the exponent of a port, with the same first five
     * columns; each nullable field is written as the literal text "null" when absent, so every row
     * has thirteen cells.
     */
    private static Tuple2<String[], String[]> getPortInfo(String nodeType, String tag, String portName, String direction,
                                                          EtensorDescriptor descriptor) {
        String etensorType = descriptor.getType().toString();

        TensorDescriptor mant = descriptor.getMant();
        String mantMemBank = "null";
        if (mant.getMemBankName() != null)
            mantMemBank = mant.getMemBankName().toString();
        String mantBase = "null";
        if (mant.getBase() != null)
            mantBase = mant.getBase().toString();
        String mantShape = "null";
        if (mant.getShape() != null)
            mantShape = mant.getShape().toString();
        String mantMemInc = "null";
        if (mant.getMeminc() != null)
            mantMemInc = mant.getMeminc().toString();
        String mantSimd = "null";
        if (Integer.valueOf(mant.getSimd()) != null)
            mantSimd = Integer.toString(mant.getSimd());
        String mantBits = "null";
        if (Integer.valueOf(mant.getBits()) != null)
            mantBits = Integer.toString(mant.getBits());
        String mantDataPaths = "null";
        if (mant.getDataPathDims() != null)
            mantDataPaths = mant.getDataPathDims().toString();

        // The sixth cell tags the row as mantissa ("mant"), matching the "Tensor" column.
        String[] mantData = new String[]{nodeType, tag, portName, direction, etensorType, "mant", mantMemBank,
                                         mantBase, mantShape, mantMemInc, mantSimd, mantBits, mantDataPaths};

        TensorDescriptor exp = descriptor.getExp();
        String expMemBank = "null";
        if (exp.getMemBankName() != null)
            expMemBank = exp.getMemBankName().toString();
        String expBase = "null";
        if (exp.getBase() != null)
            expBase = exp.getBase().toString();
        String expShape = "null";
        if (exp.getShape() != null)
            expShape = exp.getShape().toString();
        String expMemInc = "null";
        if (exp.getMeminc() != null)
            expMemInc = exp.getMeminc().toString();
        String expSimd = "null";
        if (Integer.valueOf(exp.getSimd()) != null)
            expSimd = Integer.toString(exp.getSimd());
        String expBits = "null";
        if (Integer.valueOf(exp.getBits()) != null)
            expBits = Integer.toString(exp.getBits());
        String expDataPaths = "null";
        if (exp.getDataPathDims() != null)
            expDataPaths = exp.getDataPathDims().toString();
        // Same layout as the mantissa row, with "exp" in the Tensor column.
        String[] expData = new String[]{nodeType, tag, portName, direction, etensorType, "exp", expMemBank, expBase,
                                        expShape, expMemInc, expSimd, expBits, expDataPaths};

        // Returned as a pair, so the caller writes the mantissa row before the exponent row.
        return new Tuple2<>(mantData, expData);
    }
}
