/*
 * Groups per-box quantization info by integer id and writes the whole graph to JSON with Gson, or
 * reads it back. Gson walks the fields reflectively, so the nested box maps, min/max arrays and
 * info types are written without custom adapters. toJson reports write failures through the test
 * options' assertion instead of throwing. fromJson turns read failures into an unchecked
 * exception.
 */
package dsp.etdmodel.newdesc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.TestOptions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DNwQinfo {
    public Map<Integer, DFlnQinfo> flnQinfos = new LinkedHashMap<>();

    /**
     * Adding an existing id replaces its earlier entry.
     */
    public void addFln(int flnId, DFlnQinfo dFlnQinfo) {
        flnQinfos.put(flnId, dFlnQinfo);
    }

    public boolean isFlnExist(int flnId) {
        return flnQinfos.containsKey(flnId);
    }

    public void toJson(String filePath) {
        //////////////////////////////////////////////////////////////////////
        //////          Serialize dNwQinfo to json         ///////////////////
        //////////////////////////////////////////////////////////////////////
        PrintWriter out = null;
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            try {
                // PrintWriter throws FileNotFoundException, an IOException, when the path cannot
                // be opened. In that case out stays null and the finally block skips close.
                out = new PrintWriter(filePath);
                gson.toJson(this, out);
                out.flush();
            } catch (IOException e) {
                TestOptions.getInstance().assertion(false, e.getMessage());
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    public static DNwQinfo fromJson(String filePath) throws RuntimeException {
        try {
            File file = new File(filePath);
            String readedStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            // Returns null when the file holds only JSON null or is empty, because Gson yields
            // null for such input.
            return gson.fromJson(readedStr, DNwQinfo.class);
        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace is printed first because the thrown exception carries no message or
            // cause.
            throw new RuntimeException();
        }
    }
}
