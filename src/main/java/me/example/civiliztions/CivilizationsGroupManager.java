/*
 * Keeps origin-based player groups in two maps keyed by the lowercased group name: one for origin
 * and members, one for spawn locations. The constructor fills both from groups.yml, and onDisable
 * writes them back. The command handler creates a group from every player who chose a given
 * origin, sets a group spawn or prints group info, saving after each change. The join and respawn
 * listeners match the player's chosen origin against each group's origin. They use that group's
 * spawn, add the player to it, and fall back to the civilization spawn and then the default spawn
 * on respawn. All features need the origins plugin; when it is null, the command refuses and join
 * does nothing.
 */
package me.example.civiliztions;

import com.origins999.Data;
import com.origins999.Origin;
import com.origins999.Origins999;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class CivilizationsGroupManager implements Listener {
    private final CivilizationsPlugin plugin;
    private Origins999 origins999Plugin;
    /**
     * Group data by lowercased name; the same key is used in groupSpawns, and saving writes these
     * keys as the section names in groups.yml.
     */
    private final Map<String, GroupData> groups = new HashMap<>();
    /**
     * Spawn per lowercased group name; a group may have no entry here, which means no spawn is
     * set.
     */
    private final Map<String, Location> groupSpawns = new HashMap<>();
    private FileConfiguration groupsConfig;

    // Constructor
    public CivilizationsGroupManager(CivilizationsPlugin plugin, Origins999 origins999Plugin) {
        this.plugin = plugin;
        this.origins999Plugin = origins999Plugin;
        this.groupsConfig = new YamlConfiguration();
        // Loading happens during construction, so the maps are filled before onEnable registers
        // the tab completer or any event arrives.
        loadGroupsConfig();
    }

    // Helper methods to access plugin functions
    private Logger getLogger() {
        return plugin.getLogger();
    }

    private FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    private void saveResource(String resourcePath, boolean replace) {
        plugin.saveResource(resourcePath, replace);
    }

    private File getDataFolder() {
        return plugin.getDataFolder();
    }

    public void onEnable() {
        // Set tab completer
        if (origins999Plugin != null) {
            // The completer is registered only when the origins plugin is present, since it
            // queries that plugin's origin list.
            plugin.getCommand("civilizations").setTabCompleter(new GroupTabCompleter(plugin, origins999Plugin));
        }
    }

    public void onDisable() {
        saveGroupsConfig();
    }

    private void loadGroupsConfig() {
        File groupsFile = new File(getDataFolder(), "groups.yml");
        if (!groupsFile.exists()) {
            getLogger().info("groups.yml not found, creating default.");
            // Copies the groups.yml bundled with the plugin into the data folder without replacing
            // an existing copy, so the load below has a file to read.
            saveResource("groups.yml", false);
        }

        getLogger().info("Attempting to load groups from: " + groupsFile.getAbsolutePath());
        try {
            groupsConfig.load(groupsFile);
            getLogger().info("Successfully loaded groups.yml.");
            // Carica i dati dei gruppi nella mappa
            if (groupsConfig.contains("groups")) {
                ConfigurationSection groupsSection = groupsConfig.getConfigurationSection("groups");
                // Only top-level keys are read, each being one group name.
                for (String groupName : groupsSection.getKeys(false)) {
                    Set<UUID> members = new HashSet<>();
                    List<String> uuidStrings = groupsSection.getStringList(groupName + ".members");
                    for (String uuidStr : uuidStrings) {
                        try {
                            // Entries that aren't valid UUIDs are skipped with a warning, and the
                            // rest of the group still loads.
                            members.add(UUID.fromString(uuidStr));
                        } catch (IllegalArgumentException e) {
                            getLogger().warning("Invalid UUID in group " + groupName + ": " + uuidStr);
                        }
                    }
                    // A group with no origin key gets an empty origin name; onPlayerRespawn and
                    // onPlayerJoin then match it only against an origin that is itself empty.
                    String originName = groupsSection.getString(groupName + ".origin", "");
                    // Names are lowercased here as in the command handler, so two names in the
                    // file that differ only by case end up as one group, and the later one read
                    // wins.
                    groups.put(groupName.toLowerCase(), new GroupData(originName, members));
                    // Carica lo spawn se esiste
                    ConfigurationSection spawnSection = groupsSection.getConfigurationSection(groupName + ".spawn");
                    if (spawnSection != null) {
                        Location spawn = loadLocation(spawnSection);
                        // A spawn whose world is not loaded at this point is left out of
                        // groupSpawns, and the next save writes the group without it.
                        if (spawn != null) {
                            groupSpawns.put(groupName.toLowerCase(), spawn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves the groups that were read before it in the maps. The file is
            // kept as groups.yml.broken, so the next save doesn't overwrite the groups in it.
            getLogger().severe("Could not load groups.yml, kept as groups.yml.broken: " + e.getMessage());
            groupsFile.renameTo(new File(getDataFolder(), "groups.yml.broken"));
        }
    }

    private void saveGroupsConfig() {
        File groupsFile = new File(getDataFolder(), "groups.yml");
        getLogger().info("Attempting to save groups to: " + groupsFile.getAbsolutePath());
        // Pulisce la vecchia configurazione
        groupsConfig.set("groups", null);
        // Salva i dati dei gruppi aggiornati
        for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
            List<String> uuidStrings = new ArrayList<>();
            for (UUID uuid : entry.getValue().getMembers()) {
                uuidStrings.add(uuid.toString());
            }
            groupsConfig.set("groups." + entry.getKey() + ".members", uuidStrings);
            groupsConfig.set("groups." + entry.getKey() + ".origin", entry.getValue().getOriginName());
            // Salva lo spawn nel formato letto da loadLocation
            Location spawn = groupSpawns.get(entry.getKey());
            // A spawn is written only when its world is known, since the world name is what
            // loadLocation uses to resolve it again.
            if (spawn != null && spawn.getWorld() != null) {
                String spawnPath = "groups." + entry.getKey() + ".spawn";
                groupsConfig.set(spawnPath + ".world", spawn.getWorld().getName());
                groupsConfig.set(spawnPath + ".x", spawn.getX());
                groupsConfig.set(spawnPath + ".y", spawn.getY());
                groupsConfig.set(spawnPath + ".z", spawn.getZ());
                groupsConfig.set(spawnPath + ".yaw", spawn.getYaw());
                groupsConfig.set(spawnPath + ".pitch", spawn.getPitch());
            }
        }
        try {
            groupsConfig.save(groupsFile);
            getLogger().info("Successfully saved groups.yml.");
        } catch (Exception e) {
            getLogger().severe("Could not save groups.yml: " + e.getMessage());
        }
    }

    private Location loadLocation(ConfigurationSection section) {
        if (section == null) return null;
        // A missing world key falls back to a world named "world", and missing x, y and z read as
        // 0.0, while yaw and pitch default to 0 and are narrowed to float as Location expects.
        World world = Bukkit.getWorld(section.getString("world", "world"));
        if (world == null) return null;
        return new Location(world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw", 0),
                (float) section.getDouble("pitch", 0));
    }

    /**
     * args[0] is the word that led here, so the action sits in args[1]; for example,
     * "/civilizations group create elf Forest" gives args ["group", "create", "elf", "Forest"].
     * Every path returns true, so every error is reported through a chat message rather than the
     * command's usage text.
     */
    public boolean handleCivilizationsGroupCommand(CommandSender sender, String[] args) {
        if (origins999Plugin == null) {
            sender.sendMessage("\u00a7cThis feature is disabled because Origins999 is not installed.");
            return true;
        }
        // Either the civilizations.group permission or operator status is enough.
        if (!sender.hasPermission("civilizations.group") && !sender.isOp()) {
            sender.sendMessage("\u00a7cYou don't have permission to use this command!");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("\u00a7cUsage: /civilizations group <create|setspawn|info> ...");
            return true;
        }
        switch (args[1].toLowerCase()) {
            case "create":
                if (args.length < 4) {
                    sender.sendMessage("\u00a7cUsage: /civilizations group create <origin_name> <group_name>");
                    return true;
                }
                String requestedOriginName = args[2];
                String groupName = args[3];
                if (origins999Plugin == null) {
                    sender.sendMessage("\u00a7cOrigins999 plugin not found or not enabled. Cannot create group.");
                    return true;
                }
                Origin origin = null;
                // The origin is matched case-insensitively, and from here on origin.getName() is
                // used, so the stored origin name takes the origins plugin's own spelling.
                for (Origin o : origins999Plugin.getOrigins()) {
                    if (o.getName().equalsIgnoreCase(requestedOriginName)) {
                        origin = o;
                        break;
                    }
                }
                if (origin == null) {
                    sender.sendMessage("\u00a7cOrigin '" + requestedOriginName + "' not found or supported.");
                    List<String> availableOrigins = origins999Plugin.getOrigins().stream()
                            .map(Origin::getName)
                            .collect(Collectors.toList());
                    // The list of valid origins goes to the server log, not to the sender.
                    getLogger().info("Available Origins: " + String.join(", ", availableOrigins));
                    return true;
                }
                // A dot would split the name into nested sections in groups.yml.
                if (groupName.contains(".")) {
                    sender.sendMessage("\u00a7cA group name can't contain a dot.");
                    return true;
                }
                // Duplicates are checked on the lowercased name, so "Forest" is refused when
                // "forest" exists.
                if (groups.containsKey(groupName.toLowerCase())) {
                    sender.sendMessage("\u00a7cA group with the name '" + groupName + "' already exists.");
                    return true;
                }
                Set<UUID> membersForGroup = new HashSet<>();
                // Members are every entry in the origins plugin's player-data map whose chosen
                // origin matches, not only players who are online now.
                for (Map.Entry<UUID, Data.PlayerData> entry : origins999Plugin.getPlayerDataMap().entrySet()) {
                    Data.PlayerData playerData = entry.getValue();
                    if (playerData.hasChosenOrigin() && playerData.getOrigin().equalsIgnoreCase(origin.getName())) {
                        membersForGroup.add(entry.getKey());
                    }
                }
                if (membersForGroup.isEmpty()) {
                    sender.sendMessage("\u00a7cNo players found with the origin '" + origin.getName() + "' to form a group.");
                    return true;
                }
                // Saved right away, so the new group survives even if onDisable never runs.
                groups.put(groupName.toLowerCase(), new GroupData(origin.getName(), membersForGroup));
                getLogger().info("Group '" + groupName.toLowerCase() + "' added to internal map.");
                saveGroupsConfig();
                sender.sendMessage("\u00a7aGroup '" + groupName + "' created successfully with players of origin '" + origin.getName() + "'.");
                sender.sendMessage("\u00a7aMembers: " + membersForGroup.size());
                return true;
            case "setspawn":
                if (!(sender instanceof Player)) {
                    sender.sendMessage("\u00a7cOnly players can use this command!");
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage("\u00a7cUsage: /civilizations group setspawn <group_name>");
                    return true;
                }
                Player player = (Player) sender;
                // groupName and groupData were declared in the create case and are reassigned here
                // and in info, because all cases of a switch share one scope.
                groupName = args[2];
                if (!groups.containsKey(groupName.toLowerCase())) {
                    sender.sendMessage("\u00a7cGroup '" + groupName + "' not found.");
                    return true;
                }
                GroupData groupData = groups.get(groupName.toLowerCase());
                // Only a member of the group may move its spawn, and the spawn becomes the
                // sender's exact position and facing.
                if (!groupData.contains(player.getUniqueId())) {
                    sender.sendMessage("\u00a7cYou are not a member of group '" + groupName + "'.");
                    return true;
                }
                groupSpawns.put(groupName.toLowerCase(), player.getLocation());
                saveGroupsConfig();
                sender.sendMessage("\u00a7aSpawn point for group '" + groupName + "' set to your current location.");
                return true;
            case "info":
                if (args.length < 3) {
                    sender.sendMessage("\u00a7cUsage: /civilizations group info <group_name>");
                    return true;
                }
                groupName = args[2];
                groupData = groups.get(groupName.toLowerCase());
                if (groupData == null) {
                    sender.sendMessage("\u00a7cGroup '" + groupName + "' not found.");
                    return true;
                }
                // The name is shown as typed, while lookups use the lowercased key.
                sender.sendMessage("\u00a76\u00a7lGroup: \u00a7e" + groupName);
                sender.sendMessage("\u00a76Origin: \u00a7f" + groupData.getOriginName());
                sender.sendMessage("\u00a76Members: \u00a7f" + groupData.getMembers().size());
                Location spawnLocation = groupSpawns.get(groupName.toLowerCase());
                if (spawnLocation != null) {
                    // Coordinates print to one decimal, e.g. "world, 10.5, 64.0, -3.2".
                    sender.sendMessage("\u00a76Spawn: \u00a7f" + String.format("%s, %.1f, %.1f, %.1f",
                            spawnLocation.getWorld().getName(),
                            spawnLocation.getX(),
                            spawnLocation.getY(),
                            spawnLocation.getZ()));
                } else {
                    sender.sendMessage("\u00a76Spawn: \u00a7fNot set");
                }
                return true;
            default:
                sender.sendMessage("\u00a7cUsage: /civilizations group <create|setspawn|info> ...");
                return true;
        }
    }

    // Event handler per il respawn basato sull'origine del giocatore
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (origins999Plugin != null) {
            // Lookup order is the first group with a matching origin that also has a spawn, then
            // the player's civilization spawn, then plugin.defaultSpawn; if all of these are
            // missing, the event keeps the server's own respawn point.
            Data.PlayerData playerData = origins999Plugin.getPlayerDataMap().get(player.getUniqueId());
            if (playerData != null && playerData.hasChosenOrigin()) {
                String playerOriginName = playerData.getOrigin();
                // Find the group associated with the player's origin
                for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
                    String groupName = entry.getKey();
                    GroupData groupData = entry.getValue();
                    if (groupData.getOriginName().equalsIgnoreCase(playerOriginName)) {
                        Location spawnLocation = groupSpawns.get(groupName);
                        if (spawnLocation != null) {
                            event.setRespawnLocation(spawnLocation);
                            player.sendMessage("\u00a7aTeleported to your group's spawn point: \u00a7e" + groupName);
                            return; // Respawn point found
                        }
                    }
                }
            }
        }
        // Fallback to the civilization spawn if no group spawn is found
            String civName = plugin.playerCivilizations.get(event.getPlayer().getUniqueId());
            if (civName != null) {
                Civilization civ = plugin.civilizations.get(civName);
                if (civ != null && civ.getSpawnPoint() != null) {
                    event.setRespawnLocation(civ.getSpawnPoint());
                    return;
                }
            }
            
            // Fallback to default spawn
            if (plugin.defaultSpawn != null) {
                event.setRespawnLocation(plugin.defaultSpawn);
            }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (origins999Plugin == null) {
            // The warning is logged on every join while the origins plugin is absent.
            getLogger().warning("Origins999 plugin not found. Cannot handle origin-based group spawns or assignments.");
            return;
        }

        Data.PlayerData playerData = origins999Plugin.getPlayerDataMap().get(player.getUniqueId());

        if (playerData != null && playerData.hasChosenOrigin()) {
            String playerOriginName = playerData.getOrigin();
            // Find the group associated with the player's origin
            for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
                String groupName = entry.getKey();
                GroupData groupData = entry.getValue();
                // Every matching group visited before one with a spawn gains the player as a
                // member, so a player can join several groups that share an origin.
                if (groupData.getOriginName().equalsIgnoreCase(playerOriginName)) {
                    // Se il giocatore non è ancora membro del gruppo associato all'origine, lo aggiunge
                    if (!groupData.contains(player.getUniqueId())) {
                        // Adds to the live set inside GroupData, so the change is visible at once
                        // through groups and is written by the save below.
                        groupData.getMembers().add(player.getUniqueId());
                        getLogger().info("Player " + player.getName() + " with origin " + playerOriginName + " automatically added to group " + groupName);
                        player.sendMessage("\u00a7aYou have been automatically added to group '" + groupName + "' based on your origin!");
                        saveGroupsConfig(); // Salva la configurazione dopo aver aggiunto il membro
                    }
                    Location spawnLocation = groupSpawns.get(groupName);
                    if (spawnLocation != null) {
                        // The player is teleported on every join, not only the first one, as long
                        // as a matching group has a spawn.
                        player.teleport(spawnLocation);
                        player.sendMessage("\u00a7aTeleported to your group's spawn point: \u00a7e" + groupName);
                        return; // Teleport to the first group spawn found
                    }
                }
            }
        }
    }

    // Metodo per verificare il fuoco amico tra membri dello stesso gruppo
    public boolean isFriendlyFireGroup(Player attacker, Player victim) {
        // The config flag turns the check off: with groups.friendly-fire true, this always returns
        // false.
        if (getConfig().getBoolean("groups.friendly-fire", false)) {
            return false; // Fuoco amico abilitato
        }
        for (GroupData groupMembers : groups.values()) {
            // Returns true and warns the attacker when both players share any group; players in no
            // group, or in different groups, get false.
            if (groupMembers.contains(attacker.getUniqueId()) && groupMembers.contains(victim.getUniqueId())) {
                attacker.sendMessage("\u00a7cYou can't hurt members of your group!");
                return true;
            }
        }
        return false;
    }

    // Classe interna per i dati del gruppo
    public static class GroupData {
        private final String originName;
        private final Set<UUID> members;

        /**
         * The set passed in is kept as given, so whoever passes it in and GroupData share the same
         * set.
         */
        public GroupData(String originName, Set<UUID> members) {
            this.originName = originName;
            this.members = members;
        }

        public boolean contains(UUID uuid) {
            return members.contains(uuid);
        }

        public String getOriginName() {
            return originName;
        }

        public Set<UUID> getMembers() {
            // Returns the stored set itself; onPlayerJoin relies on this to add members in place.
            return members;
        }
    }

    // Metodo per ottenere la mappa dei gruppi (per il tab completer)
    public Map<String, GroupData> getGroups() {
        // Returns the live map, so the tab completer always sees groups created since it was
        // registered.
        return groups;
    }

    // Classe per il tab completer
    class GroupTabCompleter implements TabCompleter {
        private final CivilizationsPlugin plugin;
        private final Origins999 origins999Plugin;

        public GroupTabCompleter(CivilizationsPlugin plugin, Origins999 origins999Plugin) {
            this.plugin = plugin;
            this.origins999Plugin = origins999Plugin;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Handles the command under its name or the alias "civ", and only when its first
            // argument is "group".
            if (command.getName().equalsIgnoreCase("civilizations") || command.getName().equalsIgnoreCase("civ")) {
                if (args.length > 0 && args[0].equalsIgnoreCase("group")) {
                    // Suggestions are filtered case-insensitively by what has been typed so far;
                    // for example, "/civ group s" yields only "setspawn".
                    if (args.length == 2) {
                        // Suggerisci i sottocomandi di /civilizations group
                        return Arrays.asList("create", "setspawn", "info").stream()
                                .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                                .collect(Collectors.toList());
                    } else if (args.length == 3) {
                        String subCommand = args[1].toLowerCase();
                        // For create, the third argument is completed from the origins plugin's
                        // names, and for setspawn and info from group keys, which are shown in
                        // lowercase.
                        if (subCommand.equals("create")) {
                            // Suggerisci i nomi delle origini disponibili
                            return origins999Plugin.getOrigins().stream()
                                    .map(Origin::getName)
                                    .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                                    .collect(Collectors.toList());
                        } else if (subCommand.equals("setspawn") || subCommand.equals("info")) {
                            // Suggerisci i nomi dei gruppi esistenti
                            return getGroups().keySet().stream()
                                    .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                                    .collect(Collectors.toList());
                        }
                    } else if (args.length == 4 && args[1].equalsIgnoreCase("create")) {
                        // Per il comando 'create', il quarto argomento è il nome del gruppo,
                        // che non è un argomento fisso, quindi non suggeriamo nulla qui.
                        return Collections.emptyList();
                    }
                }
            }
            // Anything not matched above gets no suggestions rather than the server's default list
            // of player names.
            return Collections.emptyList();
        }
    }
}
