/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {
    public static WritableMap createMap() { return new WritableNativeMap(); }

    public static WritableArray createArray() { return new WritableNativeArray(); }

    /** Strings, numbers, booleans, nulls and lists, converted as React Native sends them. */
    public static WritableArray fromList(List<?> list) {
        WritableArray out = createArray();
        // A Map element ends in IllegalArgumentException here, whereas React Native's fromList
        // turns it into a nested map.
        for (Object v : list) {
            if (v == null) out.pushNull();
            else if (v instanceof Boolean) out.pushBoolean((Boolean) v);
            else if (v instanceof Integer) out.pushInt((Integer) v);
            else if (v instanceof Number) out.pushDouble(((Number) v).doubleValue());
            else if (v instanceof String) out.pushString((String) v);
            else if (v instanceof List) out.pushArray(fromList((List<?>) v));
            else throw new IllegalArgumentException("Unknown value type " + v.getClass());
        }
        return out;
    }

    static Object toJava(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }
}
