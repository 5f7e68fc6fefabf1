/*
 * Checks the recipe overhaul that the mod class named by DedicatedServer.MOD_CLASS runs at
 * PostInit, with the other mods' recipes added first as those mods add them. A run without
 * GraviSuite must change nothing. A second run, now with all four mods, must drop the old recipes,
 * leave one shaped recipe per replaced item and stop the compressor making diamonds. Every step
 * shares static state (crafting list, compressor map, Loader's mod set), so the order of the steps
 * matters.
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;

import gravisuite.GraviSuite;

import ic2.api.item.Items;
import ic2.api.recipe.Recipes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.Test;

/**
 * The recipe overhaul at postInit, with the other mods' old recipes in place as those mods add
 * them.
 */
public class RecipesTest {
    /**
     * Item names that must each end with exactly one shaped crafting recipe; Items.getItem makes
     * an item the first time a name is asked for, so none of these needs registering beforehand.
     */
    private static final String[] REPLACED = { "nanoHelmet", "nanoBodyarmor", "nanoLeggings", "nanoBoots", "nightvisionGoggles",
            "quantumHelmet", "quantumBodyarmor", "quantumLeggings", "quantumBoots", "exoModule", "exoQuantumHelm", "exoQuantumChest",
            "exoQuantumLegs", "exoQuantumBoots", "flightModule", "energyMk2", "energyMk3", "nanoBow" };

    /** The one crafting recipe that makes the output; fails when there are none or several. */
    private static ShapedRecipes onlyRecipeFor(ItemStack output) {
        ShapedRecipes found = null;
        for (Object recipe : CraftingManager.getInstance().getRecipeList()) {
            // areItemStacksEqual also compares stack sizes, so the old recipe making four
            // exoModules is not counted here as a recipe for the single item; its removal is
            // checked through the old list instead.
            if (ItemStack.areItemStacksEqual(output, ((IRecipe) recipe).getRecipeOutput())) {
                assertNull("several recipes make " + output.getItemName(), found);
                found = (ShapedRecipes) recipe;
            }
        }
        assertNotNull("no recipe makes " + output.getItemName(), found);
        return found;
    }

    /**
     * Loader keeps the named mods in a static set across calls, so each call adds to the mods
     * already present; the mod is built for the server side.
     */
    private static void postInit(String... mods) throws ReflectiveOperationException {
        Object mod = Loader.loadMod(DedicatedServer.MOD_CLASS, false, mods);
        Loader.fire(mod, Mod.PostInit.class, new FMLPostInitializationEvent());
    }

    @Test
    public void overhaulNeedsTheFourModsAndReplacesTheOldRecipes() throws ReflectiveOperationException {
        CraftingManager crafting = CraftingManager.getInstance();
        ItemStack nanoHelmet = Items.getItem("nanoHelmet");
        ItemStack graviChestPlate = new ItemStack(GraviSuite.graviChestPlate);
        List<IRecipe> old = new ArrayList<IRecipe>();
        old.add(crafting.addRecipe(nanoHelmet, "DDD", "D D", 'D', Item.diamond));
        old.add(crafting.addRecipe(graviChestPlate, "D D", "DDD", 'D', Item.diamond));
        old.add(crafting.addRecipe(new ItemStack(Items.getItem("exoModule").getItem(), 4), "DD", 'D', Item.diamond));
        ItemStack mixedMetalIngot = Items.getItem("mixedMetalIngot");
        ItemStack advancedAlloy = Items.getItem("advancedAlloy");
        // The compressor must no longer make diamond afterwards, while the alloy recipe below must
        // survive as the very same stack.
        Recipes.compressor.addRecipe(Items.getItem("industrialDiamond"), new ItemStack(Item.diamond));
        Recipes.compressor.addRecipe(mixedMetalIngot, advancedAlloy);
        List recipes = crafting.getRecipeList();
        List before = new ArrayList(recipes);
        Map<ItemStack, ItemStack> compressorBefore = new HashMap<ItemStack, ItemStack>(Recipes.compressor.getRecipes());

        // Clears the captured output so the check below sees only what postInit prints.
        TestServer.printed();
        postInit("IC2", "AdvancedSolarPanel", "IC2CA");
        assertTrue(TestServer.printed().contains("§7§l[§6§lTTC§7§l] §c§lNós fudemos com os recipes!"));
        assertEquals(before, recipes);
        assertEquals(compressorBefore, Recipes.compressor.getRecipes());

        // With the first three still in Loader's set, all four mods are now present.
        postInit("GraviSuite");
        for (IRecipe recipe : old) {
            assertFalse(recipes.contains(recipe));
        }
        for (String name : REPLACED) {
            onlyRecipeFor(Items.getItem(name));
        }
        onlyRecipeFor(graviChestPlate);
        // Blank grid cells are null in recipeItems, hence the null check; ingredients are matched
        // by item id only, so size and damage do not matter.
        boolean industrialDiamondIn = false;
        for (ItemStack ingredient : onlyRecipeFor(nanoHelmet).recipeItems) {
            industrialDiamondIn |= ingredient != null && ingredient.itemID == Items.getItem("industrialDiamond").itemID;
        }
        assertTrue(industrialDiamondIn);
        for (ItemStack output : Recipes.compressor.getRecipes().values()) {
            assertNotEquals(Item.diamond.itemID, output.itemID);
        }
        assertSame(advancedAlloy, Recipes.compressor.getRecipes().get(mixedMetalIngot));
    }
}
