// Stand-in for Minecraft 1.5.2's DataWatcher: an entity's watched values by slot.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

public class DataWatcher {
    private final Map<Integer, Object> watchedObjects = new HashMap<Integer, Object>();

    public void addObject(int id, Object value) {
        // The game throws on a duplicate id or one over 31; this stub stores it.
        watchedObjects.put(id, value);
    }

    public String getWatchableObjectString(int id) {
        return (String) watchedObjects.get(id);
    }
}
