/*
 * Replaces the recipes of a set of IC2 items, and of items from its add-on mods, with harder ones
 * that use parts from the other mods. The single entry method first checks that all four mods are
 * loaded. It then gets ingredient stacks through the IC2 and IC2CA item APIs and through two
 * reflection helpers that read static fields of the GraviSuite and Advanced Solar Panels main
 * classes. For each target item it deletes every existing recipe with that exact output and
 * registers a new advanced recipe. The removal helpers match by output alone, so each removal must
 * run before the matching addition.
 */
package com.brisavio.totalutilities.common;

import cpw.mods.fml.common.Loader;

import ic2.api.item.Items;
import ic2.api.recipe.Recipes;

import ic2ca.api.Ic2caItemsApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;

public class RecipeHandler {
    /**
     * Shared instance; the class keeps no per-instance state, so callers reach the entry method
     * through this one object.
     */
    public static final RecipeHandler INSTANCE = new RecipeHandler();
    /**
     * This and the next field are filled lazily on the first successful lookup and shared by every
     * later call. If Class.forName throws, the field stays null and the next call tries again.
     */
    private static Class graviSuiteClass;
    private static Class advPanelClass;

    // Looks up a static item field of the GraviSuite main class by reflection.
    public static ItemStack getGraviSuiteItem(String name) {
        try {
            if (graviSuiteClass == null) {
                graviSuiteClass = Class.forName("gravisuite.GraviSuite");
            }
            // getField finds only public fields. get(null) reads a static value; on a non-static
            // field it throws, and that lands in the catch below.
            Object ret = graviSuiteClass.getField(name).get(null);
            if ((ret instanceof ItemStack)) {
                return (ItemStack) ret;
            } else if ((ret instanceof Item)) {
                // A bare Item is wrapped as a count-1 stack with damage 0. Any other type falls
                // through to the null return at the end.
                return new ItemStack((Item) ret, 1);
            }
        } catch (Exception e) {
            // Any failure, such as an absent mod class or no such public field, is printed and
            // turned into a null return, so callers get null instead of an exception.
            System.out.println("GraviSuite API: Call getItem failed for " + name);
        }
        return null;
    }

    // Looks up a static item field of the Advanced Solar Panels main class by reflection.
    public static ItemStack getAdvPanelItem(String name) {
        try {
            if (advPanelClass == null) {
                advPanelClass = Class.forName("advsolar.AdvancedSolarPanel");
            }
            Object ret = advPanelClass.getField(name).get(null);
            // Unlike the GraviSuite helper, a plain Item here is not wrapped and yields null.
            if (!(ret instanceof ItemStack)) {
                return null;
            }
            return (ItemStack) ret;
        } catch (Exception e) {
            System.out.println("AdvPanel API: Call getItem failed for " + name);
        }
        return null;
    }

    public void initRecipesFuckery() {
        // All four mods must be present because the recipes below mix items from each. If any one
        // is missing, a message is printed and no recipe is touched.
        if ((!Loader.isModLoaded("IC2")) || (!Loader.isModLoaded("AdvancedSolarPanel")) || (!Loader.isModLoaded("IC2CA")) || (!Loader.isModLoaded("GraviSuite"))) {
            System.out.println("§7§l[§6§lTTC§7§l] §c§lNós fudemos com os recipes!");
            return;
        }
        // Ingredients used by several recipes are fetched once here and reused below.
        ItemStack industrialDiamond = Items.getItem("industrialDiamond");
        ItemStack advancedCircuit = Items.getItem("advancedCircuit");
        ItemStack advancedMachine = Items.getItem("advancedMachine");
        ItemStack trippleInsulatedIronCableItem = Items.getItem("trippleInsulatedIronCableItem");
        ItemStack mfsUnit = Items.getItem("mfsUnit");
        ItemStack energyCrystal = Items.getItem("energyCrystal");

        ItemStack coolingCore = getGraviSuiteItem("coolingCore");
        ItemStack superConductor = getGraviSuiteItem("superConductor");
        ItemStack ultimateLappack = getGraviSuiteItem("ultimateLappack");
        ItemStack gravitationEngine = getGraviSuiteItem("gravitationEngine");

        ItemStack itemIrradiantReinforcedPlate = getAdvPanelItem("itemIrradiantReinforcedPlate");

        // new ItemStack(Item.diamond) is a count-1, damage-0 stack, so only compressor entries
        // that produce exactly one plain diamond are dropped.
        removeCompressorRecipeWithResult(new ItemStack(Item.diamond));
        // Adds a plain shaped crafting-table recipe: nine coal chunks filling the 3x3 grid give
        // one industrial diamond.
        CraftingManager.getInstance().addRecipe(industrialDiamond, new Object[]{"CCC", "CCC", "CCC", Character.valueOf('C'), Items.getItem("coalChunk")});

        ItemStack nanoHelmet = Items.getItem("nanoHelmet");
        // Every target follows the same order: remove by output, then add. Reversed, the removal
        // would also delete the freshly added recipe, because that recipe has the same output.
        removeCraftRecipeWithResult(nanoHelmet);
        // Two-row pattern: industrial diamonds flank an energy crystal on top and glass in the
        // centre of the lower row.
        Recipes.advRecipes.addRecipe(nanoHelmet, new Object[]{"CcC", "CGC", Character.valueOf('C'), industrialDiamond, Character.valueOf('c'), energyCrystal, Character.valueOf('G'), Block.glass});

        ItemStack nanoBodyarmor = Items.getItem("nanoBodyarmor");
        removeCraftRecipeWithResult(nanoBodyarmor);
        Recipes.advRecipes.addRecipe(nanoBodyarmor, new Object[]{"C C", "CcC", "CCC", Character.valueOf('C'), industrialDiamond, Character.valueOf('c'), energyCrystal});

        ItemStack nanoLeggings = Items.getItem("nanoLeggings");
        removeCraftRecipeWithResult(nanoLeggings);
        Recipes.advRecipes.addRecipe(nanoLeggings, new Object[]{"CcC", "C C", "C C", Character.valueOf('C'), industrialDiamond, Character.valueOf('c'), energyCrystal});

        ItemStack nanoBoots = Items.getItem("nanoBoots");
        removeCraftRecipeWithResult(nanoBoots);
        Recipes.advRecipes.addRecipe(nanoBoots, new Object[]{"C C", "CcC", Character.valueOf('C'), industrialDiamond, Character.valueOf('c'), energyCrystal});

        ItemStack nightvisionGoggles = Items.getItem("nightvisionGoggles");
        removeCraftRecipeWithResult(nightvisionGoggles);
        // The nano helmet stack from above is an ingredient here, and these goggles in turn feed
        // the quantum helmet. These blocks must therefore keep this order, since each relies on
        // variables assigned earlier.
        Recipes.advRecipes.addRecipe(nightvisionGoggles, new Object[]{"XLX", "CGC", "RAR", Character.valueOf('X'), coolingCore, Character.valueOf('L'), Items.getItem("luminator"), Character.valueOf('C'), industrialDiamond, Character.valueOf('G'), nanoHelmet,
                Character.valueOf('R'), Items.getItem("reactorReflectorThick"), Character.valueOf('A'), advancedCircuit});

        ItemStack quantumHelmet = Items.getItem("quantumHelmet");
        removeCraftRecipeWithResult(quantumHelmet);
        // From here on, the pattern and key pairs are passed as varargs instead of an explicit
        // Object array; both reach the same addRecipe.
        Recipes.advRecipes.addRecipe(quantumHelmet, " N ", "CUC", "XVX", 'N', nanoHelmet, 'C', coolingCore, 'U', ultimateLappack, 'X', itemIrradiantReinforcedPlate, 'V', nightvisionGoggles);

        ItemStack quantumBodyarmor = Items.getItem("quantumBodyarmor");
        removeCraftRecipeWithResult(quantumBodyarmor);
        Recipes.advRecipes.addRecipe(quantumBodyarmor, "XNX", "CUC", "CXC", 'X', itemIrradiantReinforcedPlate, 'N', nanoBodyarmor, 'C', coolingCore, 'U', ultimateLappack);

        ItemStack quantumLeggings = Items.getItem("quantumLeggings");
        removeCraftRecipeWithResult(quantumLeggings);
        Recipes.advRecipes.addRecipe(quantumLeggings, "AMA", "XNX", "G G", 'A', advancedMachine, 'M', mfsUnit, 'X', itemIrradiantReinforcedPlate, 'N', nanoLeggings, 'G', gravitationEngine);

        ItemStack quantumBoots = Items.getItem("quantumBoots");
        removeCraftRecipeWithResult(quantumBoots);
        Recipes.advRecipes.addRecipe(quantumBoots, "XBX", "NUN", 'X', itemIrradiantReinforcedPlate, 'B', Items.getItem("bronzeBoots"), 'N', nanoBoots, 'U', ultimateLappack);

        ItemStack graviChestPlate = getGraviSuiteItem("graviChestPlate");
        removeCraftRecipeWithResult(graviChestPlate);
        Recipes.advRecipes.addRecipe(graviChestPlate, "SQS", "GLG", "GUG", 'S', superConductor, 'Q', quantumBodyarmor, 'G', gravitationEngine, 'L', Items.getItem("reactorCondensatorLap"), 'U',
                ultimateLappack);

        ItemStack exoModule = Ic2caItemsApi.getItemByName("exoModule");
        // Checked only when assertions are enabled with -ea; otherwise a null here fails at
        // getItem on the next line.
        assert exoModule != null;
        // The removal key has a count of 4, and areItemStacksEqual compares counts, so only
        // recipes yielding four modules are removed. The new recipe yields the stack exactly as
        // the API returned it.
        removeCraftRecipeWithResult(new ItemStack(exoModule.getItem(), 4));
        Recipes.advRecipes.addRecipe(exoModule, "SRS", "CFC", "SAS", 'S', superConductor, 'R', Items.getItem("reactorCondensator"), 'C', coolingCore, 'F', Items.getItem("ironScaffold"), 'A',
                Items.getItem("reactorVentDiamond"));

        ItemStack exoQuantumHelm = Ic2caItemsApi.getItemByName("exoQuantumHelm");
        removeCraftRecipeWithResult(exoQuantumHelm);
        Recipes.advRecipes.addRecipe(exoQuantumHelm, "EEE", "EHE", 'E', exoModule, 'H', quantumHelmet);

        ItemStack exoQuantumChest = Ic2caItemsApi.getItemByName("exoQuantumChest");
        removeCraftRecipeWithResult(exoQuantumChest);
        Recipes.advRecipes.addRecipe(exoQuantumChest, "ENE", "EEE", "EEE", 'E', exoModule, 'N', quantumBodyarmor);

        ItemStack exoQuantumLegs = Ic2caItemsApi.getItemByName("exoQuantumLegs");
        removeCraftRecipeWithResult(exoQuantumLegs);
        Recipes.advRecipes.addRecipe(exoQuantumLegs, "EEE", "ENE", "E E", 'E', exoModule, 'N', quantumLeggings);

        ItemStack exoQuantumBoots = Ic2caItemsApi.getItemByName("exoQuantumBoots");
        removeCraftRecipeWithResult(exoQuantumBoots);
        Recipes.advRecipes.addRecipe(exoQuantumBoots, "ENE", "E E", 'E', exoModule, 'N', quantumBoots);

        ItemStack flightModule = Ic2caItemsApi.getItemByName("flightModule");
        removeCraftRecipeWithResult(flightModule);
        Recipes.advRecipes.addRecipe(flightModule, "AIA", "HLH", "JVJ", 'A', advancedCircuit, 'I', getAdvPanelItem("itemIridiumIronPlate"), 'H', trippleInsulatedIronCableItem, 'L', Items.getItem("lapotronCrystal"),
                'J', Ic2caItemsApi.getItemByName("jetBooster"), 'V', Items.getItem("reactorVent"));

        ItemStack energyMk2 = Ic2caItemsApi.getItemByName("energyMk2");
        removeCraftRecipeWithResult(energyMk2);
        Recipes.advRecipes.addRecipe(energyMk2, "AAA", "HMH", "ACA", 'A', advancedMachine, 'H', trippleInsulatedIronCableItem, 'M', mfsUnit, 'C', advancedCircuit);

        ItemStack energyMk3 = Ic2caItemsApi.getItemByName("energyMk3");
        removeCraftRecipeWithResult(energyMk3);
        // Three energyMk2 stacks from the block above fill the middle row, and energyMk2 also goes
        // into the nano bow below.
        Recipes.advRecipes.addRecipe(energyMk3, "AAA", "KKK", "ACA", 'A', advancedMachine, 'K', energyMk2, 'C', advancedCircuit);

        ItemStack nanoBow = Ic2caItemsApi.getItemByName("nanoBow");
        removeCraftRecipeWithResult(nanoBow);
        Recipes.advRecipes.addRecipe(nanoBow, "ECS", "K S", "ECS", 'E', exoModule, 'C', industrialDiamond, 'S', superConductor, 'K', energyMk2);

        // Printed only if every step above ran without throwing.
        System.out.println("§7§l[§6§lTTC§7§l] §f§lRecipes Modificados com sucesso!");
    }

    private void removeCompressorRecipeWithResult(ItemStack stack) {
        // Drops every compressor entry whose output equals the given stack (same item, damage,
        // size and NBT, as areItemStacksEqual compares; ItemStack has no equals of its own),
        // whatever its input. The removal writes through the map's values view into the live
        // recipe table.
        Recipes.compressor.getRecipes().values().removeIf(output -> ItemStack.areItemStacksEqual(stack, output));
    }

    private void removeCraftRecipeWithResult(ItemStack stack) {
        // Matches are gathered first and removed after the loop, because removing from a list
        // while a for-each iterates over it can throw ConcurrentModificationException.
        List recipesToRemove = new ArrayList();
        // getRecipeList hands back the registry's own list, so the removeAll below changes what
        // the crafting table accepts.
        List recipes = CraftingManager.getInstance().getRecipeList();
        for (IRecipe recipe : (List<IRecipe>) recipes) {
            // The match looks only at the output's item, damage, count and NBT. Shape and inputs
            // play no part, so every recipe producing that exact stack is removed, whichever
            // recipe class it uses.
            if (ItemStack.areItemStacksEqual(stack, recipe.getRecipeOutput())) {
                recipesToRemove.add(recipe);
            }
        }
        recipes.removeAll(recipesToRemove);
    }
}
