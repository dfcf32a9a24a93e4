/*
 * Registers itself as an event listener, writes its configuration defaults to disk and adds two
 * shapeless recipes that each give a renamed mushroom soup. When a player right-clicks while
 * holding mushroom soup and has the soup permission, health rises by the configured "soupheal"
 * amount, capped at max health, and the held item becomes an empty bowl.
 */
package com.renmeno.HGSoup;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Soup extends JavaPlugin implements Listener {
    // Ink sack with data value 3 is cocoa beans
    MaterialData CoCoBeanItem = new MaterialData(Material.INK_SACK, (byte) 3);
    public void onEnable(){
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(this, this);
        Server server = this.getServer();
        // Copying defaults before saving makes keys from the default configuration, such as
        // soupheal, appear in the saved file.
        getConfig().options().copyDefaults(true);
        saveConfig();
        ItemStack itemStack = new ItemStack(Material.MUSHROOM_SOUP);
        ItemMeta meta = itemStack.getItemMeta();
        meta.setDisplayName("Cacti Juice");
        itemStack.setItemMeta(meta);
        ShapelessRecipe cactusSoup = new ShapelessRecipe(itemStack);
        // Shapeless, so two cactus and one bowl match in any grid positions.
        cactusSoup.addIngredient(2, Material.CACTUS);
        cactusSoup.addIngredient(1, Material.BOWL);
        server.addRecipe(cactusSoup);
        ItemStack milkS = new ItemStack(Material.MUSHROOM_SOUP);
        ItemMeta meta2 = milkS.getItemMeta();
        meta2.setDisplayName("Chocolate Milk");
        milkS.setItemMeta(meta2);
        ShapelessRecipe milkSoup = new ShapelessRecipe(milkS);
        // Using the MaterialData keeps other ink sack variants from matching.
        milkSoup.addIngredient(1, CoCoBeanItem);
        milkSoup.addIngredient(1, Material.BOWL);
        server.addRecipe(milkSoup);
    }
    @EventHandler
    public void OnPlayerSoup(PlayerInteractEvent event){
        Player player = event.getPlayer();
        Damageable playerhealth = player;
        // A missing key reads as 0, so the soup would be consumed without healing.
        int soupHeal = getConfig().getInt("soupheal");
        // Left clicks and physical actions fall through untouched.
        if(event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK){
            return;
        }
        if(player.getItemInHand().getType() != Material.MUSHROOM_SOUP){
            return;
        }
            if(player.hasPermission("HGSoup.soup.use")) {
                    // Returning here leaves the soup in hand, so it is not wasted at full health.
                    if(playerhealth.getHealth() == playerhealth.getMaxHealth()){
                        return;
                    }
                // Example: health 16, max 20, soupheal 7 gives 23, which exceeds 20, so health is
                // set to 20.
                player.setHealth(playerhealth.getHealth()+soupHeal > playerhealth.getMaxHealth() ? playerhealth.getMaxHealth() : playerhealth.getHealth()+soupHeal);
                // Replace the eaten soup with an empty bowl
                event.getPlayer().getItemInHand().setType(Material.AIR);
                event.getPlayer().getItemInHand().setType(Material.BOWL);
            }else {
                player.sendMessage(ChatColor.RED + "You do not have permission to soup!");
            }
    }
}
