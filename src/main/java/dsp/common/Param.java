package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One named setting of a node. The value is kept as a type tag plus its text form, so a plain Gson
 * round trip gives back the same string and the same getter results ("5" stays "5", not "5.0").
 * <p>
 * Text forms: Integer, Boolean, Double and String values use their own toString, with the simple
 * class name as the type ("Integer", "Boolean", "Double", "String"). An enum is stored by name(),
 * with its class's toString() as the type, the same as the (type, value) constructor. Lists and
 * Shapes (by their dim sizes) have the type "List" and the form "[1, 2, 3]". Lists of Tuple2 have
 * the type "TupleList" and the form "[(1, 0), (3, 2)]".
 */
public class Param<T> {
    private static final String LIST_TYPE = "List";
    private static final String TUPLE_LIST_TYPE = "TupleList";

    private String type;
    private String value;

    public Param(T value) {
        if (value instanceof Shape) {
            this.type = LIST_TYPE;
            this.value = listToString(((Shape) value).getDimSizes());
        } else if (value instanceof List && !((List<?>) value).isEmpty()
                && ((List<?>) value).get(0) instanceof Tuple2) {
            this.type = TUPLE_LIST_TYPE;
            this.value = tupleListToString((List<?>) value);
        } else if (value instanceof List) {
            // An empty list of tuples also lands here; its text "[]" reads back as empty either way.
            this.type = LIST_TYPE;
            this.value = listToString((List<?>) value);
        } else if (value instanceof Enum) {
            this.type = ((Enum<?>) value).getDeclaringClass().toString();
            this.value = ((Enum<?>) value).name();
        } else {
            this.type = value.getClass().getSimpleName();
            this.value = value.toString();
        }
    }

    /**
     * Stores the given type name and value text as they are, e.g. an enum class and a constant name.
     */
    public Param(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public static Param<List<Boolean>> setBoolList(List<Boolean> list) {
        return new Param<>(list);
    }

    public int getInt() {
        return Integer.parseInt(value);
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(value);
    }

    /**
     * Also works on Integer params.
     */
    public double getDouble() {
        return Double.parseDouble(value);
    }

    public String getString() {
        return value;
    }

    /**
     * Parses the list text on every call, so each caller gets its own mutable list.
     */
    public List<Integer> getIntList() {
        List<Integer> list = new ArrayList<>();
        for (String item : splitItems()) {
            list.add(Integer.parseInt(item));
        }
        return list;
    }

    public List<Boolean> getBooleanList() {
        List<Boolean> list = new ArrayList<>();
        for (String item : splitItems()) {
            list.add(Boolean.parseBoolean(item));
        }
        return list;
    }

    public List<Tuple2<Integer, Integer>> getTupleIntList() {
        List<String> items = splitItems();
        List<Tuple2<Integer, Integer>> list = new ArrayList<>();
        for (int i = 0; i + 1 < items.size(); i += 2) {
            list.add(new Tuple2<>(Integer.parseInt(items.get(i)), Integer.parseInt(items.get(i + 1))));
        }
        return list;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * A String is equal when it matches toString(). A Param is equal when type and value match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            return value.equals(o);
        }
        if (!(o instanceof Param)) {
            return false;
        }
        Param<?> other = (Param<?>) o;
        return type.equals(other.type) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    private static String listToString(List<?> list) {
        List<String> items = new ArrayList<>();
        for (Object item : list) {
            items.add(String.valueOf(item));
        }
        return "[" + String.join(", ", items) + "]";
    }

    private static String tupleListToString(List<?> list) {
        List<String> items = new ArrayList<>();
        for (Object item : list) {
            Tuple2<?, ?> tuple = (Tuple2<?, ?>) item;
            items.add("(" + tuple.first + ", " + tuple.second + ")");
        }
        return "[" + String.join(", ", items) + "]";
    }

    /**
     * The list text without brackets and parentheses, split at commas.
     */
    private List<String> splitItems() {
        List<String> items = new ArrayList<>();
        String body = value.replaceAll("[\\[\\]()\\s]", "");
        if (body.isEmpty()) {
            return items;
        }
        for (String item : body.split(",")) {
            items.add(item);
        }
        return items;
    }
}
