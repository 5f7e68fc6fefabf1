package com.brisavio.totalutilities.common.limits;

import java.io.Serializable;

/**
 * One placed block that counts against its owner's limit. This class is serialized in
 * blockData.dat, so changing its fields affects existing saved files.
 */
public class BlockData implements Serializable
{
    /**
     * Fixed so existing blockData.dat files still deserialize. Changing this number, or making an
     * incompatible field change, makes saved files unreadable.
     */
    private static final long serialVersionUID = -2317064125617396437L;
    private final int blockId;
    private final int meta;
    private final int x;
    private final int y;
    private final int z;
    private final int dimension;
    private final String owner;

    public BlockData(int blockId, int meta, int x, int y, int z, int dimension, String owner)
    {
        this.blockId = blockId;
        this.meta = meta;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        this.owner = owner;
    }

    /** "blockId:meta:x:y:z:dimension", the key of LimitControl.blockDataMap. */
    public String getIdentifier()
    {
        // For example, block 12, meta 3 at 10, 64, -5 in dimension 0 gives "12:3:10:64:-5:0". A
        // minus sign never collides with the colon separator.
        return getIdAndMeta() + ":" + x + ":" + y + ":" + z + ":" + dimension;
    }

    /** "blockId:meta", the key under which PlayerData counts the block. */
    public String getIdAndMeta()
    {
        return blockId + ":" + meta;
    }

    public int getBlockId()
    {
        return blockId;
    }

    public int getMetadata()
    {
        return meta;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getZ()
    {
        return z;
    }

    public int getDimension()
    {
        return dimension;
    }

    public String getOwner()
    {
        return owner;
    }
}
