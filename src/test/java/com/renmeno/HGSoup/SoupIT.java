/*
 * Integration tests that load the packaged plugin jar into a real Bukkit plugin manager behind a
 * mocked server, then fire player clicks at it. Each test enables a fresh copy from its own
 * temporary plugins folder and checks the config file it writes, the soup recipes it registers and
 * how soup clicks change a mocked player's health, hand item and chat.
 */
package com.renmeno.HGSoup;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.*;
import org.bukkit.block.BlockFace;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Plays the server's part: Bukkit's own plugin manager loads and enables the packaged jar.
public class SoupIT {
    /**
     * Bukkit.setServer accepts a server only once per JVM, so every test shares this one mock.
     */
    static Server server = mock(Server.class);
    /**
     * Collects every recipe the plugin passes to addRecipe, in call order; enable clears it first.
     */
    static List<Recipe> recipes = new ArrayList<>();
    SimplePluginManager pm;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Declares only the double getMaxHealth(); Mockito mistakes it for CraftLivingEntity's synthetic int one.
    static class TestPlayer extends CraftPlayer {
        /**
         * Mockito builds mocks without running constructors, so these null arguments are never
         * used.
         */
        TestPlayer() { super(null, null); }
        public double getMaxHealth() { return 0; }
    }

    @BeforeClass
    public static void setServer() {
        when(server.getLogger()).thenReturn(Logger.getLogger("SoupIT"));
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        // The answer returns the boolean from List.add, which matches addRecipe's boolean result.
        when(server.addRecipe(any())).then(i -> recipes.add(i.getArgument(0)));
        Bukkit.setServer(server);
    }

    // Returns the config.yml of a copy enabled from its own plugins folder
    Path enable(String config) throws Exception {
        // A new folder per test keeps one test's config.yml out of the next test.
        File plugins = tmp.newFolder(), jar = new File(plugins, "HGSoup.jar");
        // The jar must already be built at this path before these tests run.
        Files.copy(Paths.get("target/HGSoup-1.0.jar"), jar.toPath());
        Path file = plugins.toPath().resolve("HGSoup/config.yml");
        // With null, no config.yml exists, so the plugin has to write its own default.
        if (config != null) {
            Files.createDirectories(file.getParent());
            Files.write(file, config.getBytes());
        }
        pm = new SimplePluginManager(server, new SimpleCommandMap(server));
        // Without a registered loader, loadPlugin has no way to read a .jar file.
        pm.registerInterface(JavaPluginLoader.class);
        // Plugin code that reaches the manager through the server then gets this test's manager.
        when(server.getPluginManager()).thenReturn(pm);
        recipes.clear();
        HandlerList.unregisterAll(); // listeners are kept per event class, not per manager
        pm.enablePlugin(pm.loadPlugin(jar));
        return file;
    }

    /**
     * Returns the mock so callers can verify which health, message or item calls the plugin made
     * on it.
     */
    Player click(double health, double max, boolean permitted, Material hand, Action action) {
        Player player = mock(TestPlayer.class);
        ItemStack item = new ItemStack(hand);
        when(player.getHealth()).thenReturn(health);
        when(player.getMaxHealth()).thenReturn(max);
        when(player.hasPermission("HGSoup.soup.use")).thenReturn(permitted);
        when(player.getItemInHand()).thenReturn(item);
        // The event has no clicked block and carries the same stack that getItemInHand returns.
        pm.callEvent(new PlayerInteractEvent(player, action, item, null, BlockFace.SELF));
        return player;
    }

    Player soup(double health, double max) {
        return click(health, max, true, Material.MUSHROOM_SOUP, Action.RIGHT_CLICK_AIR);
    }

    void assertRecipe(int i, String name, ItemStack... ingredients) {
        ShapelessRecipe recipe = (ShapelessRecipe) recipes.get(i);
        assertEquals(Material.MUSHROOM_SOUP, recipe.getResult().getType());
        assertEquals(name, recipe.getResult().getItemMeta().getDisplayName());
        // The ingredient list is compared in order, so recipes must list matching ingredients in
        // this sequence.
        assertEquals(Arrays.asList(ingredients), recipe.getIngredientList());
    }

    @Test
    public void enablingWritesConfigAndAddsRecipes() throws Exception {
        assertTrue(new String(Files.readAllBytes(enable(null))).contains("soupheal: 7"));
        assertEquals(2, recipes.size());
        ItemStack cactus = new ItemStack(Material.CACTUS), bowl = new ItemStack(Material.BOWL);
        assertRecipe(0, "Cacti Juice", cactus, cactus, bowl);
        assertRecipe(1, "Chocolate Milk", new ItemStack(Material.INK_SACK, 1, (short) 3), bowl);
    }

    @Test
    public void permittedSoupHealsUpToMaxHealth() throws Exception {
        enable(null);
        Player player = soup(10, 20);
        verify(player).setHealth(17.0);
        // The mock returns the same stack on every call, so this only passes if that stack itself
        // now has the BOWL type.
        assertEquals(Material.BOWL, player.getItemInHand().getType());
        // 15 + 7 = 22, which is capped at the maximum of 20.
        verify(soup(15, 20)).setHealth(20.0);
        verify(soup(20, 30)).setHealth(27.0);
        // At full health the plugin must not call setHealth at all.
        verify(soup(20, 20), never()).setHealth(anyDouble());
    }

    @Test
    public void unpermittedSoupIsRefusedInRed() throws Exception {
        enable(null);
        Player player = click(10, 20, false, Material.MUSHROOM_SOUP, Action.RIGHT_CLICK_BLOCK);
        verify(player).sendMessage(ChatColor.RED + "You do not have permission to soup!");
        verify(player, never()).setHealth(anyDouble());
        // Non-soup clicks get no refusal, whichever action is used.
        for (Action action : new Action[] {Action.LEFT_CLICK_BLOCK, Action.RIGHT_CLICK_AIR}) {
            player = click(10, 20, false, Material.DIAMOND_SWORD, action);
            verify(player, never()).sendMessage(anyString());
        }
    }

    @Test
    public void ownersSouphealIsUsedAndKept() throws Exception {
        Path config = enable("soupheal: 3\n");
        verify(soup(10, 20)).setHealth(13.0);
        // A config.yml the owner already wrote must survive enabling unchanged.
        assertTrue(new String(Files.readAllBytes(config)).contains("soupheal: 3"));
    }
}
