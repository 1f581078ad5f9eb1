/*
 * Describes a box that reads coordinates, angles, two 16-bit constants and sine/cosine lookup
 * tables, and writes four outputs (outSqr_a, outSqr_b, outSqr_c, outSqr_scov). It also takes one
 * double parameter, mlAngles. The tag constructor only sets the real-engine and
 * memory-write-engine flags. The full constructor registers the ten ports, stores mlAngles and
 * calls applyConstraints. Mantissas go to either L2 or L1_SDSPA, and every exponent goes to
 * VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CalcCMatrixTdb extends TdBox {
 public static String cordinatePort   =    "Cordinate"; 
 public static String anglesPort      =    "Angles"; 
 public static String outSqrPort_a     =    "outSqr_a"; 
 public static String outSqrPort_b     =    "outSqr_b"; 
 public static String outSqrPort_c     =    "outSqr_c"; 
 public static String outSqrPort_scov     =    "outSqr_scov"; 
 public static String const0833Port     =    "const0833_16Bit";
 public static String lutSinPort   = "lutSin";
 public static String lutCosPort   = "lutCos"; 
  /**
   * A param-data key rather than a port name; it names the mlAngles value stored by the full
   * constructor.
   */
  public static final String      mlAnglesName ="mlAngles";
 public static String const2Port     =    "const2_16Bit";



    /**
     * Registers no ports; applyConstraints is only called from the full constructor, after all ten
     * ports are set.
     */
    public CalcCMatrixTdb(String tag) {
        super(tag);
        
   
       setRealEngine(true);
        setMemWrEngine(true);
    }

   /**
    * The argument order differs from the port order: outSqr_a comes before const0833 and the two
    * tables, outSqr_b and outSqr_c come after them, and mlAngles sits between outSqr_c and const2.
    * All descriptors share one type, so a swapped argument still compiles.
    */
   public CalcCMatrixTdb(String tag, EtensorDescriptor Cordinate, EtensorDescriptor angles, EtensorDescriptor outSqr_a, EtensorDescriptor const0833 ,  EtensorDescriptor lutSin ,  EtensorDescriptor lutCos ,  EtensorDescriptor outSqr_b ,   EtensorDescriptor outSqr_c , double mlAngles ,  EtensorDescriptor  const2 , EtensorDescriptor    outSqr_scov ) {
        this(tag);
        setInPort(cordinatePort, Cordinate);
        setInPort(anglesPort, angles);
        setInPort(const0833Port, const0833);
        setInPort(lutSinPort, lutSin);
        setInPort(lutCosPort, lutCos);
        setInPort(const2Port, const2);
        setOutPort(outSqrPort_a, outSqr_a);
        setOutPort(outSqrPort_b, outSqr_b);
        setOutPort(outSqrPort_c, outSqr_c);
        setOutPort(outSqrPort_scov, outSqr_scov);
        // Stores the double directly, without wrapping it in a Param.
        setParamData(mlAnglesName, mlAngles);
      
        applyConstraints();
    }
  
    /**
     * Declares no fields of its own, so the TdBox copy constructor is all that runs.
     */
    public CalcCMatrixTdb(CalcCMatrixTdb other) {
        super(other);
      
    }

    @Override
    public CalcCMatrixTdb copy() {
        return new CalcCMatrixTdb(this);
    }

 
   

    /**
     * Cordinate, Angles, outSqr_a and outSqr_scov mantissas go to L2. outSqr_b, outSqr_c, both
     * constants and both tables go to L1_SDSPA.
     */
    @Override
    public void applyConstraints() {
        EtensorDescriptor  cordinateBLX  = getPortData(cordinatePort);
        cordinateBLX.getMant().setMemBankName(MemBankNames.L2);
        cordinateBLX.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  inAngles  = getPortData(anglesPort);
        inAngles.getMant().setMemBankName(MemBankNames.L2);
        inAngles.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  outSqr_a  = getPortData(outSqrPort_a);
        outSqr_a.getMant().setMemBankName(MemBankNames.L2);
        outSqr_a.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  outSqr_b  = getPortData(outSqrPort_b);
        // Unlike outSqr_a and outSqr_scov, the b and c outputs keep their mantissas in L1_SDSPA.
        outSqr_b.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outSqr_b.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  outSqr_c  = getPortData(outSqrPort_c);
        outSqr_c.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outSqr_c.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  outSqr_scov  = getPortData(outSqrPort_scov);
        outSqr_scov.getMant().setMemBankName(MemBankNames.L2);
        outSqr_scov.getExp().setMemBankName(MemBankNames.VIRTUAL);
    	 EtensorDescriptor  const0833  = getPortData(const0833Port);
        const0833.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const0833.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  lutSin  = getPortData(lutSinPort);
        lutSin.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutSin.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  lutCos  = getPortData(lutCosPort);
        lutCos.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutCos.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        EtensorDescriptor  const2  = getPortData(const2Port);
        const2.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        const2.getExp().setMemBankName(MemBankNames.VIRTUAL); 
        setMemConstraint(true);
    }

}
