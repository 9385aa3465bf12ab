// Stand-in for the Bukkit API's ItemStack: an item of one material with its display meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public ItemMeta getItemMeta() { return meta != null ? meta : new ItemMeta(); }
    public void setItemMeta(ItemMeta meta) { this.meta = meta; }
    public boolean hasItemMeta() { return meta != null; }

    /** MATERIAL "NAME" | lore | lore, as the stand-in server prints a slot. */
    @Override
    public String toString() {
        if (meta == null) {
            return type.name();
        }
        StringBuilder text = new StringBuilder(type + " \"" + meta.getDisplayName() + "\"");
        meta.getLore().forEach(line -> text.append(" | ").append(line));
        return text.toString();
    }
}
