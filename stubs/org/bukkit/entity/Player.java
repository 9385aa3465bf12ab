// Stand-in for the Bukkit API's Player: a player of the stand-in server. What it is sent, where it
// is teleported and what it opens are printed as "[NAME] ...".
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import standin.StandInServer;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final Set<String> defaultPermissions;
    private Location location;
    private boolean op;
    private InventoryView openInventory;

    public Player(String name, UUID id, Location location, Set<String> defaultPermissions) {
        this.name = name;
        this.id = id;
        this.location = location;
        this.defaultPermissions = defaultPermissions;
    }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { StandInServer.print(name, message); }

    /** Operators have every node; others the nodes that plugin.yml gives "default: true". */
    @Override
    public boolean hasPermission(String node) { return op || defaultPermissions.contains(node); }

    @Override
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }

    /**
     * Always returns true and fires no event, unlike Bukkit, whose teleport fires
     * PlayerTeleportEvent and fails if that is cancelled.
     */
    public boolean teleport(Location location) {
        this.location = location;
        StandInServer.print(name, "teleported to " + location);
        return true;
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory, this);
        StandInServer.print(name, "opens \"" + inventory.getTitle() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                System.out.println("  " + slot + ": " + StandInServer.plain(inventory.getItem(slot).toString()));
            }
        }
        return openInventory;
    }

    /**
     * Null before openInventory is called, whereas Bukkit always returns a view, by default the
     * player's own inventory.
     */
    public InventoryView getOpenInventory() { return openInventory; }
}
