// Stand-in for Forge 1.5.2's Property: one named config value (or list of values) with a type letter.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;

public class Property {
    final String name;
    final char type;
    final String value;
    final String[] list;

    Property(String name, char type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.list = null;
    }

    Property(String name, char type, String[] list) {
        this.name = name;
        this.type = type;
        this.value = null;
        this.list = list;
    }

    public String getString() {
        return value;
    }

    public int getInt() {
        return getInt(-1);
    }

    public int getInt(int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getDouble(double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(boolean defaultValue) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    public int[] getIntList() {
        List<Integer> parsed = new ArrayList<Integer>();
        if (list != null) {
            for (String s : list) {
                try {
                    parsed.add(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    // skip values that are not ints
                }
            }
        }
        int[] result = new int[parsed.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = parsed.get(i);
        }
        return result;
    }

    public String[] getStringList() {
        return list;
    }
}
