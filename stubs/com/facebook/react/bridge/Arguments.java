/*
 * Stand-in for React Native's Arguments (see ThemedReactContext): the real maps live in
 * libreactnativejni, which can't load on the JVM, so these are plain Java maps.
 */
package com.facebook.react.bridge;

import java.util.TreeMap;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaMap();
    }

    private static class JavaMap extends TreeMap<String, Object> implements WritableMap {

        @Override
        public void putInt(String key, int value) {
            put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }
}
