/* Stand-in for the mod loader's ReflectionUtil. */
package org.gotti.wurmunlimited.modloader;

import java.lang.reflect.Field;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    public static Field getField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPrivateField(Object owner, Field field) throws IllegalAccessException {
        return (T) field.get(owner);
    }
}
