package com.brisavio.totalutilities.common;

/**
 * The player ranks. A rank's id is its place in values(), and its cfg file is
 * mods/limitControl/&lt;rank&gt;.cfg; STAFF has no limits and no cfg file.
 */
public enum EnumPlayerRanks {
    /**
     * A rank's id is its ordinal, so reordering or inserting ranks changes getId() for every
     * stored id.
     */
    PLAYER("Player"), VIP("Vip"), VIP_PLUS("Vip+"), STAFF("Staff");

    private final String name;

    EnumPlayerRanks(String name) {
        this.name = name;
    }

    public int getId() {
        return ordinal();
    }

    /** The name shown in chat. */
    public String getName() {
        return name;
    }
}
