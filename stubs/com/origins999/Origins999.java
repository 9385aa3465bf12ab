// Stand-in for the Origins999 plug-in: its origins (Human, Elf, Dwarf) and the origin each player
// has chosen, kept in players.yml in its data folder: read when enabled, written when disabled.
package com.origins999;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public class Origins999 extends JavaPlugin {
    private final List<Origin> origins = List.of(new Origin("Human"), new Origin("Elf"), new Origin("Dwarf"));
    private final Map<UUID, Data.PlayerData> playerData = new HashMap<>();

    public List<Origin> getOrigins() { return origins; }
    public Map<UUID, Data.PlayerData> getPlayerDataMap() { return playerData; }

    @Override
    public void onEnable() {
        YamlConfiguration chosen = StandInServer.readYaml(new File(getDataFolder(), "players.yml"));
        for (String id : chosen.getKeys(false)) {
            playerData.put(UUID.fromString(id), new Data.PlayerData(chosen.getString(id)));
        }
    }

    @Override
    public void onDisable() {
        YamlConfiguration chosen = new YamlConfiguration();
        playerData.forEach((id, data) -> chosen.set(id.toString(), data.getOrigin()));
        StandInServer.writeYaml(chosen, new File(getDataFolder(), "players.yml"));
    }
}
