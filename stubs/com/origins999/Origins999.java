// Stand-in for the Origins999 plug-in: its origins (Human, Elf, Dwarf) and, in memory, the
// origin each player has chosen.
package com.origins999;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class Origins999 extends JavaPlugin {
    private final List<Origin> origins = List.of(new Origin("Human"), new Origin("Elf"), new Origin("Dwarf"));
    private final Map<UUID, Data.PlayerData> playerData = new HashMap<>();

    public List<Origin> getOrigins() { return origins; }
    public Map<UUID, Data.PlayerData> getPlayerDataMap() { return playerData; }
}
