package dsp.etdmodel.general;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a TdBox as the class named by its "nodeType", so each box comes back as its own
 * subclass. Names that match no TdBox class are read as a plain TdBox.
 */
public class InterfaceAdapter implements JsonDeserializer<TdBox> {

    private static final String[] boxPackages = {"dsp.etdmodel.boxes", "dsp.etdmodel.boxes.lynx",
            "dsp.etdmodel.general"};

    /**
     * Has no adapter registered, so reading through it does not come back here.
     */
    private final Gson plainGson = new Gson();

    @Override
    public TdBox deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonElement nodeType = json.getAsJsonObject().get("nodeType");
        Class<? extends TdBox> boxClass = TdBox.class;
        if (nodeType != null && !nodeType.isJsonNull()) {
            boxClass = getBoxClass(nodeType.getAsString());
        }
        return plainGson.fromJson(json, boxClass);
    }

    /**
     * The first package holding a TdBox class of that simple name wins.
     */
    private static Class<? extends TdBox> getBoxClass(String nodeType) {
        for (String packageName : boxPackages) {
            try {
                Class<?> boxClass = Class.forName(packageName + "." + nodeType);
                if (TdBox.class.isAssignableFrom(boxClass)) {
                    return boxClass.asSubclass(TdBox.class);
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return TdBox.class;
    }
}
