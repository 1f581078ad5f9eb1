/*
 * Holds a list of NwModel objects together with a chip description and an L2 static start address,
 * and manages the files in its output directory. Three constructors clear and recreate the
 * static-data binaries and write an arguments JSON, while the list-based one touches no files.
 * toJson and fromJson save and restore the model with Gson. Directory and start-address changes
 * made through the setters are pushed down to each NwModel in the list.
 */
package dsp.etdmodel.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.TestOptions;
import dsp.common.chip.ChipSettings;
import dsp.common.chip.HwDescName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EtdModel {
	
	private HwDescName hwDescName;
	private Integer l2StaticStartAddress;
	public List<NwModel> nwModelList;
	/**
	 * Transient, so Gson neither writes nor reads it, and fromJson sets it from the JSON file's
	 * own directory instead.
	 */
	public transient String dirPath;

	public static final String l2StaticDataFileName="l2staticData.bin";
	
	public static final String virtualStaticDataFileName="virtualStaticData.bin";
	public static final String l2StaticDataFlpFileName="l2staticDataFlp.bin";
	
	/**
	 * Static, so one value is shared by every EtdModel and is reset to zero by each initStaticData
	 * call, which includes every file-writing constructor; Gson also skips it.
	 */
	private static int startVirtualByteOffset=0; 
	
	/**
	 * Defaults to ChipSettings.L2_BYTE_SIZE and CARACAL, then empties the static-data files in
	 * dirPath and writes the arguments file.
	 */
	public EtdModel(String dirPath) {
		nwModelList = new ArrayList<NwModel>();
		setDirPath(dirPath);
		l2StaticStartAddress = ChipSettings.L2_BYTE_SIZE;
		hwDescName = HwDescName.CARACAL;
	    
		initStaticData(dirPath);
	    writeArgsFile(dirPath);
	}
	
	
	public EtdModel(String dirPath, HwDescName hwDescName,
			Integer l2StaticStartAddress) {
		nwModelList = new ArrayList<NwModel>();
		setDirPath(dirPath);
		this.l2StaticStartAddress = l2StaticStartAddress;
		this.hwDescName = hwDescName;
	    
	    initStaticData(dirPath);
	    writeArgsFile(dirPath);
	}
		
	
	
	public EtdModel(String dirPath, NwModel nwModel) {
		nwModelList = new ArrayList<NwModel>();
		// Added before setDirPath, so that call passes dirPath on to this NwModel as well.
		nwModelList.add(nwModel);
		setDirPath(dirPath);
		l2StaticStartAddress = ChipSettings.L2_BYTE_SIZE;
		hwDescName = HwDescName.CARACAL;
	    
	    initStaticData(dirPath);
	    writeArgsFile(dirPath);
	}

	/**
	 * Does no file work and leaves NwModel directories as they are, which lets Gson build a model
	 * through EtdModelInstanceCreator without wiping existing binaries.
	 */
	public EtdModel(List<NwModel> nwModelList, String dirPath, HwDescName hwDescName,
			Integer l2StaticStartAddress) {
		this.nwModelList=nwModelList;
		this.dirPath=dirPath;
		this.hwDescName = hwDescName;
		this.l2StaticStartAddress = l2StaticStartAddress;
	}
	


	public void addNwModel(NwModel nwModel) {
		nwModelList.add(nwModel);
	}
	


	public List<NwModel> getNwModelList() {
		return nwModelList;
	}
	
	
	public String getDirPath() {
		return dirPath;
	}
	
	
	public int getL2StaticDataVectorAddr() {
		// Converts the byte address into 32-byte units by integer division, so 65536 gives 2048
		// and any remainder is dropped, as 100 gives 3.
		return l2StaticStartAddress/32;
	}

	
	public int getL2StaticStartAddress() {
		return l2StaticStartAddress;
	}

	/**
	 * Updates this model and then each NwModel already in the list, so models added later keep
	 * their own value.
	 */
	public void setL2StaticStartAddress(int l2StaticStartAddress)	{
		this.l2StaticStartAddress = l2StaticStartAddress;
		
		for (NwModel nwModel: this.nwModelList) {
			nwModel.setL2StaticStartAddress(l2StaticStartAddress);
		}
	}
	
	 /**
	  * Writes a JSON object whose single entry maps L2StaticMemPath to the bare binary file name,
	  * not a full path, into args_dspconv.json under dirPath, replacing any earlier content.
	  */
	 public void writeArgsFile(String dirPath) {
		    
		Map<String,String> arguments = new LinkedHashMap<String,String>();
		
		arguments.put("L2StaticMemPath", l2StaticDataFileName);


		String filePath = Calc.fullfile(dirPath,"args_dspconv.json");
		
		PrintWriter out = null;    
		GsonBuilder gsonBuilder = new GsonBuilder();
       
		Gson gson = gsonBuilder.create();
	         
		String jsonStr = gson.toJson(arguments);
	         
		try {	    	   
			out = new PrintWriter(filePath);
		   	out.println(jsonStr);
		   	out.flush();
		
		} catch (IOException e) {
			// PrintWriter(String) reports a file it cannot create as FileNotFoundException, which
			// is handed to the test assertion rather than rethrown.
			TestOptions.getInstance().assertion(false,e.getMessage());
		} finally {
			if (out != null) 
			    out.close();
		}
	}
	
	public HwDescName getHwDescName() {
		return hwDescName;
	}

	public void setHwDescName(HwDescName hwDescName) {
		this.hwDescName = hwDescName;
	}
	
	/**
	 * Deletes and recreates as empty the L2 static, L2 floating-point static and virtual static
	 * binaries under dirPath, then resets the shared virtual byte offset. Open failures are only
	 * printed, so callers get no error if a file is missing afterwards.
	 */
	public static void initStaticData(String dirPath) {
	    
		RandomAccessFile raf=null;
		String l2data = Calc.fullfile(dirPath,l2StaticDataFileName);

		File fileL2data = new File(l2data);
		// Deleting first matters because opening in rw mode keeps any existing bytes, so old data
		// would otherwise survive.
		if (fileL2data.exists())
			fileL2data.delete();

		try {
			// Opening in read/write mode creates a new empty file.
			raf = new RandomAccessFile(l2data, "rw");
			
		 	
		}
		catch (IOException e) {
	       System.out.println(e);
	    }
		finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					System.err.println("Error: " + e.getMessage());
				}
			}
		}

		
		
		RandomAccessFile rafFloat=null;
		String l2FlpData = Calc.fullfile(dirPath,l2StaticDataFlpFileName);

		File fileL2dataFlp = new File(l2FlpData);
		if (fileL2dataFlp.exists())
			fileL2dataFlp.delete();

		try {
			// Opening in read/write mode creates a new empty file.
			rafFloat = new RandomAccessFile(l2FlpData, "rw");
		
		}
		catch (IOException e) {
	       System.out.println(e);
	    }
		finally {
			if (rafFloat != null) {
				try {
					rafFloat.close();
				} catch (IOException e) {
					System.err.println("Error: " + e.getMessage());
				}
			}
		}
		
		
		
		
		
		String virtualStatic = Calc.fullfile(dirPath,virtualStaticDataFileName);

		File fileVirtual = new File(virtualStatic);
		if (fileVirtual.exists())
			fileVirtual.delete();

	  
		try {
			// Opening in read/write mode creates a new empty file.
			raf = new RandomAccessFile(virtualStatic, "rw");
		 	
		}
		catch (IOException e) {
	       System.out.println(e);
	    }
		finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					System.err.println("Error: " + e.getMessage());
				}
			}
		}
					
		
		startVirtualByteOffset=0;
	}

    
    public static void setStartVirtualByteOffset(int byteOffset ) {
    	startVirtualByteOffset=byteOffset;
    }
    
    
    public static int getStartVirtualByteOffset() {
    	return startVirtualByteOffset;
    }
    
    
	/**
	 * Reads l2staticData.bin from the current dirPath into a StaticData built with the address
	 * from getL2StaticDataVectorAddr, so dirPath must already be set.
	 */
	public StaticData getStaticData() {
		
		String binaryFilePath = Calc.fullfile(getDirPath(),EtdModel.l2StaticDataFileName);
		StaticData staticData = new StaticData(getL2StaticDataVectorAddr());
	    staticData.readDataFromBinary(binaryFilePath);

		return staticData;
	}
	
	
	/**
	 * Pushes the directory to each NwModel in the list, and fromJson relies on this because
	 * dirPath is not stored in the JSON.
	 */
	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
		for (NwModel nwModel: getNwModelList() ) {
			nwModel.setDirPath(dirPath);
		}
	}
	

	public void toJson(String fileFolder, String fileName) 	throws RuntimeException {	          
		String jsonFilePath = Calc.fullfile(fileFolder,fileName);
		toJson(jsonFilePath);
	}

	/**
	 * Writes this model as pretty-printed UTF-8 JSON, and Gson's defaults leave out static and
	 * transient fields, including dirPath. A file that cannot be opened becomes a
	 * RuntimeException, while write errors go to the test assertion.
	 */
	public void toJson(String filePath) throws RuntimeException {
          
		FileOutputStream fos = null;
          
		try {
			fos = new FileOutputStream(filePath);
          
			try (OutputStreamWriter writer = new OutputStreamWriter(fos,StandardCharsets.UTF_8)) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.setPrettyPrinting();
	      		Gson gson = gsonBuilder.create();
	      		gson.toJson(this, writer);
	      		writer.flush();

	      		TestOptions.getInstance().logger.info("etdModel generated successfully ! ");
	      		TestOptions.getInstance().logger.info("etdModel written successfully ! path=" + filePath);

			} catch (IOException e) {
				TestOptions.getInstance().assertion(false,e.getMessage());
			}

		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static EtdModel fromJson(String filePath) throws RuntimeException {
          
		try (FileInputStream fis = new FileInputStream(filePath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis,StandardCharsets.UTF_8))) {
			GsonBuilder gsonBuilder = new GsonBuilder();
	      		        	 
			// The InterfaceAdapter handles TdBox values, and the creators supply blank instances
			// whose fields Gson then fills from the JSON.
			gsonBuilder.registerTypeAdapter(TdBox.class,new InterfaceAdapter());
        	// This creator uses the list-based constructor, so loading never wipes the binaries in
        	// the target directory.
        	gsonBuilder.registerTypeAdapter(EtdModel.class,new EtdModelInstanceCreator(null,null,null,null));
        	gsonBuilder.registerTypeAdapter(NwModel.class,new NwModelInstanceCreator(null,null,null,null,null,0));
      		Gson gson = gsonBuilder.create();

      		EtdModel etdModel=gson.fromJson(reader, EtdModel.class);
      		
      		// Restores the transient dirPath from the folder holding the JSON file and passes it
      		// on to every loaded NwModel.
      		String dirPath = FileTools.getFileDir(filePath);
      		
      		etdModel.setDirPath(dirPath);

		    return etdModel;

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
