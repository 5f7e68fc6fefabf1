// Stand-in for Minecraft 1.5.2's NBTTagCompound: named values; equal when they hold the same values.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class NBTTagCompound {
    private final Map<String, Object> tagMap = new HashMap<String, Object>();

    public boolean hasKey(String key) {
        return tagMap.containsKey(key);
    }

    public void setInteger(String key, int value) {
        tagMap.put(key, value);
    }

    public int getInteger(String key) {
        Object value = tagMap.get(key);
        // A key holding another type also gives 0 here; Minecraft's throws a crash report for it.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setString(String key, String value) {
        tagMap.put(key, value);
    }

    public String getString(String key) {
        Object value = tagMap.get(key);
        return value instanceof String ? (String) value : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound && tagMap.equals(((NBTTagCompound) o).tagMap);
    }

    @Override
    public int hashCode() {
        return tagMap.hashCode();
    }
}
