/*
 * Holds one player's rank and a count of placed blocks per "id:meta" type, and answers limit
 * checks by comparing those counts with LimitControl's limit for that rank. Instances are made by
 * LimitControl.getPlayerData, changed through LimitControl.addBlock and removeBlock, and
 * serialized into playerData.dat.
 */
package com.brisavio.totalutilities.common.limits;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PlayerData implements Serializable
{
    /**
     * Keeping this value lets a saved playerData.dat be read back; with a different value the load
     * fails and is only logged.
     */
    private static final long serialVersionUID = 6375831075893819758L;
    public Map<String, Integer> blocks;
    private String username;
    private int rank;

    public PlayerData(String username, int rank)
    {
        this.blocks = new HashMap<String, Integer>();
        this.username = username;
        this.rank = rank;
    }

    public String getUserName()
    {
        return username;
    }

    public void setUserName(String username)
    {
        this.username = username;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    /** When 'this.blocks' hashmap does not contain the key specified, 0 is returned instead. */
    public int getPlaced(String blockStr)
    {
        return this.blocks.getOrDefault(blockStr, 0);
    }

    public void setPlaced(String blockStr, int amount)
    {
        this.blocks.put(blockStr, amount);
    }

    public int getRemaining(String blockStr)
    {
        // Can go below zero: a limit of 5 with 7 placed gives -2, and with no configured limit the
        // result is 0 minus the count.
        return LimitControl.getLimitForBlock(blockStr, this.rank) - this.getPlaced(blockStr);
    }

    @Override
    public String toString()
    {
        return "PlayerData[username=" + username + ", rank=" + rank + ", blocks=" + blocks.toString() + "]";
    }

    public boolean hasReachedLimit(String blockStr)
    {
        // With no configured limit the limit is 0, so this is true even before any block is
        // placed.
        return this.getPlaced(blockStr) >= LimitControl.getLimitForBlock(blockStr, this.rank);
    }

    public void addBlock(String blockStr)
    {
        this.blocks.put(blockStr, this.blocks.getOrDefault(blockStr, 0) + 1);
    }

    public void removeBlock(String blockStr)
    {
        // A type that was never counted defaults to 1, so it is stored with a count of 0 rather
        // than left absent.
        int amount = this.blocks.getOrDefault(blockStr, 1) - 1;

        // 'amount' shouldn't be negative.
        this.blocks.put(blockStr, Math.max(amount, 0));
    }
}
