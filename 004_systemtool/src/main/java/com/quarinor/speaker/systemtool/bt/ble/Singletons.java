/*
 * Keeps one lazily created instance per class in a shared concurrent map, so any code can get the
 * same object by its class. An entry stays until remove, release or a true result in ifExists
 * drops it.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import com.quarinor.speaker.systemtool.bt.ble.log.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Singletons {
    private static Map<Class<?>, Object> container = new ConcurrentHashMap<>();

    private Singletons() {
    }

    public static boolean contains(Class<?> clazz) {
        return container.containsKey(clazz);
    }

    /**
     * Uses double-checked creation locked on the Class object, so concurrent first calls for one
     * class build a single instance while different classes don't block each other. The class
     * needs an accessible no-argument constructor, and any failure is rethrown as
     * RuntimeException.
     */
    public static <T> T get(Class<T> clazz) {
        T object = (T) container.get(clazz);
        if (object == null) {
            synchronized(clazz) {
                object = (T) container.get(clazz);
                if (object == null) {
                    try {
                        object = (T) clazz.newInstance();
                        Log.d("fxbtfactorytool", "create %s instance." + clazz.getSimpleName());
                        container.put(clazz, object);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return object;
    }

    /**
     * Runs processor only when an instance already exists and never creates one. When processor
     * returns true the entry is removed, so the next get builds a fresh instance.
     */
    public static <T> void ifExists(Class<T> clazz, BooleanFunction<T> processor) {
        T object = (T) container.get(clazz);
        if (object != null && processor.apply(object)) {
            container.remove(clazz);
        }

    }

    public static void release() {
        container.clear();
    }

    public static <T> T remove(Class<T> clazz) {
        return (T) container.remove(clazz);
    }
}
