/*
 * Runs a Bukkit plugin in which players form civilizations, each with a leader, members, a spawn
 * point, claimed chunks, alliances and a shared bank. All of this state is held in in-memory maps
 * keyed by lowercased civilization name. On enable it hooks an optional Vault economy, fills the
 * maps from config.yml, starts the group manager and schedules an upkeep timer; on disable it
 * writes the maps back. Each /civ subcommand goes from onCommand to a handler that resolves the
 * sender's civilization through playerCivilizations and then civilizations, changes the maps and
 * usually saves at once. Event handlers read the same maps to drive the civilization menus, filter
 * chat, drop invites on logout and cancel damage between members or allies before asking the group
 * manager.
 */
package me.example.civiliztions;

import com.origins999.Origins999;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Serves as both the plugin entry point and the listener for its own events, so
 * registerEvents(this, this) in onEnable wires up the click, chat, quit and damage handlers below.
 * The civilizations map just above is keyed by the lowercased name given at creation or rename,
 * and every other map refers to civilizations by that same key.
 */
public class CivilizationsPlugin extends JavaPlugin implements Listener {
    // Data storage
    public final Map<String, Civilization> civilizations = new HashMap<>();
    /**
     * Maps each player's UUID to the lowercased key of the single civilization they belong to. The
     * member-limit checks, the chat filter and friendly fire read this map, while the members menu
     * and the claim cap read the Civilization roster, so handlers change both together.
     */
    public final Map<UUID, String> playerCivilizations = new HashMap<>();
    /**
     * Holds at most one invite per player, because a newer invite overwrites the older one. It is
     * never written to config and is cleared on join, on a refused join and on logout.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>(); // Player UUID -> Civilization name
    /**
     * True means the player's chat goes only to their own civilization. A missing entry counts as
     * false, and saveConfiguration doesn't write this map, so every toggle starts off after a
     * restart.
     */
    private final Map<UUID, Boolean> chatVisibility = new HashMap<>(); // Player UUID -> Chat visibility
    /**
     * Claimed chunks per lowercased civilization key. handleClaimCommand scans every set before
     * adding, so a chunk claimed through the command is held by at most one civilization.
     */
    private final Map<String, Set<Chunk>> claimedChunks = new HashMap<>(); // Civilization name -> chunks
    /**
     * Keyed by the civilization that received the invite; the value is the set of civilizations
     * that asked it. For example, when Rome's leader runs /civ ally carthage, this map gets
     * "carthage" -> {"rome"}.
     */
    public final Map<String, Set<String>> allianceInvites = new HashMap<>(); // Pending invites
    /**
     * Kept symmetric by the ally and unally handlers: forming an alliance adds each key to the
     * other's set, and removing it takes each out of both.
     */
    public final Map<String, Set<String>> alliances = new HashMap<>(); // Formed alliances
    /**
     * Assigned in onEnable; onDisable, the group subcommand and the damage handler all call it, so
     * it must be set before any command or event is handled.
     */
    private CivilizationsGroupManager groupManager;
    /**
     * Member cap given to newly created civilizations and the fallback for saved ones without
     * max-members. Every limit check tests getMaxMembers() > 0, so zero or a negative value means
     * no limit.
     */
    private int maxMembersPerCivilization;
    /**
     * Loaded from default-spawn and written back on save; when the section is absent it falls back
     * to the spawn of the first world the server loaded.
     */
    public Location defaultSpawn;
    /**
     * Stays null unless setupEconomy finds a registered Economy provider; the bank handler uses it
     * only after checking vaultEnabled.
     */
    private Economy econ = null;
    /**
     * Gates the bank subcommand and both the scheduling and each run of the upkeep task.
     */
    private boolean vaultEnabled = false;

    /**
     * The order matters here: the economy is hooked before the upkeep timer checks vaultEnabled,
     * and the maps are loaded before the group manager's onEnable runs and before any command can
     * reach the handlers.
     */
    @Override
    public void onEnable() {
        // Register events
        Bukkit.getPluginManager().registerEvents(this, this);

        // Save default config if not exists
        saveDefaultConfig();

        // Setup Vault Economy
        if (!setupEconomy()) {
            getLogger().info("Vault not found, economy features will be disabled.");
            vaultEnabled = false;
        } else {
            vaultEnabled = true;
            getLogger().info("Vault found, economy features enabled.");
        }

        // Load configuration
        loadConfiguration();

        getLogger().info("Civilizations plugin has been enabled!");

        // Check for Origins999 plugin
        Plugin origins999Plugin = null;
        // getPlugin returns null when no plugin of that name is loaded. In that case
        // origins999Plugin stays null, and the cast below passes null on to the group manager.
        if (Bukkit.getPluginManager().getPlugin("Origins999") != null) {
            origins999Plugin = Bukkit.getPluginManager().getPlugin("Origins999");
            getLogger().info("Origins999 plugin found, group features enabled.");
        } else {
            getLogger().warning("Origins999 plugin not found! Group features will be disabled.");
        }

        // Initialize and register group manager
        // We pass the main plugin instance (this) and the optional Origins999 instance
        this.groupManager = new CivilizationsGroupManager(this, (Origins999) origins999Plugin);
        // The group manager is registered as its own listener under this plugin, so its events
        // share this plugin's lifecycle.
        Bukkit.getPluginManager().registerEvents(groupManager, this);
        groupManager.onEnable();

        // Schedule upkeep task
        if (vaultEnabled && getConfig().getBoolean("economy.upkeep.enabled", true)) {
            // Bukkit runs 20 ticks per second, so hours times 60 times 60 times 20 gives ticks.
            // The default of 24 hours becomes 24 * 3600 * 20 = 1,728,000 ticks.
            long interval = getConfig().getLong("economy.upkeep.interval-hours", 24) * 60 * 60 * 20; // Convert hours to ticks
            // A configured interval of zero or less leaves the timer unscheduled instead of
            // passing a non-positive period.
            if (interval > 0) {
                // The same value serves as both delay and period, so the first charge comes one
                // full interval after enable rather than at startup.
                new UpkeepTask(this).runTaskTimer(this, interval, interval);
                getLogger().info("Upkeep task scheduled to run every " + getConfig().getLong("economy.upkeep.interval-hours", 24) + " hours.");
            }
        }
    }


    /**
     * Returns true only when the Vault plugin is loaded and a non-null Economy provider is
     * registered. Each failing step returns false and leaves econ null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Shuts the group manager down first, then writes every civilization map to config.yml.
     */
    @Override
    public void onDisable() {
        // Shut down the group manager
        groupManager.onDisable();

        // Save configuration and data
        saveConfiguration();
        getLogger().info("Civilizations plugin has been disabled!");
    }

    /**
     * Fills the maps from the current config. Every civilization key is lowercased so that lookups
     * match the keys the commands build with toLowerCase. Entries are put over existing ones, so
     * on reload any key present in the file replaces its in-memory value.
     */
    private void loadConfiguration() {
        FileConfiguration config = getConfig();

        // Load max members setting
        maxMembersPerCivilization = config.getInt("max-members-per-civilization", 10);

        // Load spawn
        ConfigurationSection defaultSpawnSection = config.getConfigurationSection("default-spawn");
        // loadLocation can still yield null when the section names a world that isn't loaded; the
        // fallback below applies only when the section is missing.
        if (defaultSpawnSection != null) {
            defaultSpawn = loadLocation(defaultSpawnSection);
        } else {
            // If no default spawn is set, use the world spawn of the first world
            defaultSpawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        }

        // Load civilizations
        ConfigurationSection civsSection = config.getConfigurationSection("civilizations");
        if (civsSection != null) {
            for (String civKey : civsSection.getKeys(false)) {
                ConfigurationSection civSection = civsSection.getConfigurationSection(civKey);

                // A civilization saved without bankBalance starts with economy.starting-balance,
                // the same amount create gives a new one.
                double bankBalance = civSection.getDouble("bankBalance", getConfig().getDouble("economy.starting-balance", 0.0));

                // The stored name keeps its original case for display, while the map key is the
                // lowercased section key. The spawn is null when the saved section is missing or
                // its world isn't loaded.
                Civilization civ = new Civilization(
                        civSection.getString("name", civKey),
                        civSection.getString("description", ""),
                        loadLocation(civSection.getConfigurationSection("spawn")),
                        civSection.getInt("max-members", maxMembersPerCivilization),
                        bankBalance
                );

                // Load members as UUIDs
                List<String> memberUUIDs = civSection.getStringList("members");
                // Each valid UUID is mapped in playerCivilizations and added to the roster as
                // Member. A malformed string is logged and skipped without stopping the rest of
                // the list.
                for (String uuidStr : memberUUIDs) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        playerCivilizations.put(uuid, civKey.toLowerCase());
                        civ.addMember(uuid, "Member");
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID format in members list for civilization " + civKey);
                    }
                }

                // Load leader
                String leaderStr = civSection.getString("leader");
                // The saved leader is promoted after the members are added. Without a saved
                // leader, the first UUID the roster's iteration yields becomes leader, and a
                // civilization with no members is left without one.
                if (leaderStr != null) {
                    try {
                        UUID leaderUUID = UUID.fromString(leaderStr);
                        civ.promoteToLeader(leaderUUID);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID format for leader in civilization " + civKey);
                    }
                } else if (!civ.getMemberIds().isEmpty()) {
                    // If no leader is set but members exist, make the first member leader
                    UUID firstMember = civ.getMemberIds().iterator().next();
                    civ.promoteToLeader(firstMember);
                }

                civilizations.put(civKey.toLowerCase(), civ);
            }
        }

        // Load claimed chunks
        ConfigurationSection claimsSection = config.getConfigurationSection("claimed-chunks");
        if (claimsSection != null) {
            for (String civKey : claimsSection.getKeys(false)) {
                Set<Chunk> chunks = new HashSet<>();
                ConfigurationSection civClaims = claimsSection.getConfigurationSection(civKey);
                // Each key has the form "world,x,z", the format saveConfiguration writes. For
                // example, "world,12,-7" splits into three parts and becomes chunk (12, -7) of
                // world "world". Keys that don't split into exactly three parts are skipped
                // without a warning.
                for (String chunkKey : civClaims.getKeys(false)) {
                    String[] parts = chunkKey.split(",");
                    if (parts.length == 3) {
                        String worldName = parts[0];
                        int x, z;
                        try {
                            x = Integer.parseInt(parts[1]);
                            z = Integer.parseInt(parts[2]);
                        } catch (NumberFormatException e) {
                            getLogger().warning("Invalid chunk coordinates in claimed chunks for " + civKey);
                            continue;
                        }
                        // A claim in a world that isn't loaded is dropped here, so it is also
                        // missing from the file after the next save.
                        World world = Bukkit.getWorld(worldName);
                        if (world != null) {
                            chunks.add(world.getChunkAt(x, z));
                        }
                    }
                }
                // The set is stored even when every key was skipped, so a civilization can end up
                // with an empty claim set.
                claimedChunks.put(civKey.toLowerCase(), chunks);
            }
        }

        // Load CURRENTLY FORMED alliances
        ConfigurationSection alliancesSection = config.getConfigurationSection("alliances");
        if (alliancesSection != null) {
            for (String civKey : alliancesSection.getKeys(false)) {
                // Alliances are stored as YAML lists and turned back into sets, so duplicate names
                // in the file collapse to one.
                List<String> alliedList = alliancesSection.getStringList(civKey);
                alliances.put(civKey.toLowerCase(), new HashSet<>(alliedList));
            }
        }

        // Load PENDING alliance requests
        ConfigurationSection allianceInvitesSection = config.getConfigurationSection("alliance-invites");
        if (allianceInvitesSection != null) {
            for (String civKey : allianceInvitesSection.getKeys(false)) {
                // Pending alliance invites survive restarts because they are saved and reloaded
                // here, unlike player invites.
                List<String> invitesList = allianceInvitesSection.getStringList(civKey);
                allianceInvites.put(civKey.toLowerCase(), new HashSet<>(invitesList));
            }
        }
    }

    /**
     * Builds a Location from a section. A missing world key defaults to "world", x, y and z
     * default to 0.0 through getDouble, and yaw and pitch default to 0. It returns null for a null
     * section or an unloaded world.
     */
    private Location loadLocation(ConfigurationSection section) {
        if (section == null) return null;
        World world = Bukkit.getWorld(section.getString("world", "world"));
        if (world == null) return null;

        return new Location(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw", 0),
                (float) section.getDouble("pitch", 0)
        );
    }

    /**
     * Writes every persistent map into the config and then to disk. Most handlers that change a
     * map call it right away, so the file tracks in-memory state between restarts. Player invites
     * and chat toggles aren't written.
     */
    private void saveConfiguration() {
        FileConfiguration config = getConfig();

        // Save general settings
        config.set("max-members-per-civilization", maxMembersPerCivilization);

        // Save default spawn
        if (defaultSpawn != null) {
            config.set("default-spawn.world", defaultSpawn.getWorld().getName());
            config.set("default-spawn.x", defaultSpawn.getX());
            config.set("default-spawn.y", defaultSpawn.getY());
            config.set("default-spawn.z", defaultSpawn.getZ());
            config.set("default-spawn.yaw", defaultSpawn.getYaw());
            config.set("default-spawn.pitch", defaultSpawn.getPitch());
        }

        // Save civilizations
        config.set("civilizations", null); // Clear existing entries
        // Nulling the whole section just before this loop drops civilizations that were disbanded
        // or renamed since the last save; without it their old keys would stay in the file and
        // come back on the next load.
        for (Map.Entry<String, Civilization> entry : civilizations.entrySet()) {
            String key = entry.getKey();
            Civilization civ = entry.getValue();

            config.set("civilizations." + key + ".name", civ.getName());
            config.set("civilizations." + key + ".description", civ.getDescription());

            // With no spawn set, no spawn section is written, and loadLocation turns the missing
            // section back into null.
            if (civ.getSpawnPoint() != null) {
                Location spawn = civ.getSpawnPoint();
                config.set("civilizations." + key + ".spawn.world", spawn.getWorld().getName());
                config.set("civilizations." + key + ".spawn.x", spawn.getX());
                config.set("civilizations." + key + ".spawn.y", spawn.getY());
                config.set("civilizations." + key + ".spawn.z", spawn.getZ());
                config.set("civilizations." + key + ".spawn.yaw", spawn.getYaw());
                config.set("civilizations." + key + ".spawn.pitch", spawn.getPitch());
            }

            config.set("civilizations." + key + ".max-members", civ.getMaxMembers());
            config.set("civilizations." + key + ".bankBalance", civ.getBankBalance());

            // Save members as UUID strings
            List<String> memberUUIDs = new ArrayList<>();
            // Members are stored as UUID strings, which loadConfiguration parses back and skips
            // when malformed.
            for (UUID memberId : civ.getMemberIds()) {
                memberUUIDs.add(memberId.toString());
            }
            config.set("civilizations." + key + ".members", memberUUIDs);

            // With no leader the key is left out, and on load the first member in roster order is
            // promoted instead.
            if (civ.getLeaderId() != null) {
                config.set("civilizations." + key + ".leader", civ.getLeaderId().toString());
            }
        }

        // Save claimed chunks
        config.set("claimed-chunks", null); // Clear existing entries
        for (Map.Entry<String, Set<Chunk>> entry : claimedChunks.entrySet()) {
            String civKey = entry.getKey();
            Set<Chunk> chunks = entry.getValue();
            // createSection writes an entry even for an empty set. Only the keys matter: the true
            // value is never read, since load walks getKeys.
            ConfigurationSection civClaims = config.createSection("claimed-chunks." + civKey);

            for (Chunk chunk : chunks) {
                // Create a unique string to identify the chunk
                String chunkKey = chunk.getWorld().getName() + "," + chunk.getX() + "," + chunk.getZ();
                civClaims.set(chunkKey, true);
            }
        }
        
        // Save CURRENTLY FORMED alliances
        config.set("alliances", null);
        // Sets are copied into lists because YAML stores lists; load turns them back into sets.
        for(Map.Entry<String, Set<String>> entry : alliances.entrySet()){
            config.set("alliances." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        // Save PENDING alliance requests
        config.set("alliance-invites", null);
        for(Map.Entry<String, Set<String>> entry : allianceInvites.entrySet()){
            config.set("alliance-invites." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        // Until this call, config.set only changes the in-memory configuration.
        saveConfig();
    }

    /**
     * The name check accepts the three names this handler serves. A false return from the method
     * tells Bukkit to show the command's usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("civilizations") &&
                !command.getName().equalsIgnoreCase("civ") &&
                !command.getName().equalsIgnoreCase("civilizations999")) {
            return false;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively; "chose" and "choose" reach the same handler.
        // An unknown subcommand prints the help and also returns false.
        switch (args[0].toLowerCase()) {
            case "create":
                return handleCreateCommand(sender, args);
            case "chose":
            case "choose":
                return handleChoseCommand(sender, args);
            case "setspawn":
                return handleSetSpawnCommand(sender, args);
            case "info":
                return handleInfoCommand(sender, args);
            case "invite":
                return handleInviteCommand(sender, args);
            case "join":
                return handleJoinCommand(sender, args);
            case "leave":
                return handleLeaveCommand(sender);
            case "spawn":
                return handleSpawnCommand(sender);
            case "myciv":
                return handleMyCivilizationCommand(sender);
            case "rename":
                return handleRenameCommand(sender, args);
            case "kick":
                return handleKickCommand(sender, args);
            case "chat":
                return handleChatCommand(sender);
            case "disband":
                return handleDisbandCommand(sender);
            case "config":
                return handleConfigCommand(sender, args);
            case "group":
                return groupManager.handleCivilizationsGroupCommand(sender, args);
            case "claim":
                return handleClaimCommand(sender);
            case "unclaim":
                return handleUnclaimCommand(sender);
            case "ally":
                return handleAllyCommand(sender, args);
            case "unally":
                return handleUnallyCommand(sender, args);
            case "bank":
                return handleBankCommand(sender, args);
            default:
                sendHelp(sender);
                return false;
        }
    }

    /**
     * Checks run in order: economy present, player sender, civilization mapped, civilization
     * found, then the action. Every path returns true, so Bukkit never adds its usage line.
     */
    private boolean handleBankCommand(CommandSender sender, String[] args) {
        if (!vaultEnabled) {
            sender.sendMessage("§cEconomy features are disabled because Vault is not installed.");
            return true;
        }
        // Pattern-matching instanceof binds player only when the sender is a Player, which the
        // rest of the method relies on.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /civ bank <balance|deposit|withdraw> [amount]");
            return true;
        }

        switch (args[1].toLowerCase()) {
            case "balance":
                // %.2f rounds to two decimals, so a balance of 1234.5 prints as 1234.50.
                player.sendMessage(String.format("§6Your civilization's bank balance is: §a%.2f", civ.getBankBalance()));
                return true;
            case "deposit":
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /civ bank deposit <amount>");
                    return true;
                }
                try {
                    double amount = Double.parseDouble(args[2]);
                    // Double.parseDouble accepts "NaN" and "Infinity", which isFinite rejects;
                    // zero and negative amounts are refused too.
                    if (!Double.isFinite(amount) || amount <= 0) {
                        player.sendMessage("§cThe amount must be positive.");
                        return true;
                    }
                    // The player's Vault balance is checked first, so a short player gets a clear
                    // message instead of a failed transaction.
                    if (econ.getBalance(player) < amount) {
                        player.sendMessage("§cYou don't have enough money.");
                        return true;
                    }
                    // The bank is credited only after Vault reports success, so a failed
                    // withdrawal leaves both balances as they were.
                    EconomyResponse r = econ.withdrawPlayer(player, amount);
                    if (r.transactionSuccess()) {
                        civ.deposit(amount);
                        player.sendMessage(String.format("§aYou have deposited %.2f into the civilization bank.", amount));
                        saveConfiguration();
                    } else {
                        player.sendMessage(String.format("§cAn error occurred: %s", r.errorMessage));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§cInvalid amount.");
                }
                return true;
            case "withdraw":
                // Any member may deposit, but only the leader may take money out.
                if (!civ.isLeader(player.getUniqueId())) {
                    player.sendMessage("§cOnly the leader can withdraw from the civilization bank.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /civ bank withdraw <amount>");
                    return true;
                }
                try {
                    double amount = Double.parseDouble(args[2]);
                    if (!Double.isFinite(amount) || amount <= 0) {
                        player.sendMessage("§cThe amount must be positive.");
                        return true;
                    }
                    // Checked here as well, so a short bank gets a message; if civ.withdraw still
                    // returns false, nothing changes and no message is sent.
                    if (civ.getBankBalance() < amount) {
                        player.sendMessage("§cThe civilization bank does not have enough money.");
                        return true;
                    }
                    // The bank is debited before the player is paid. If Vault then refuses the
                    // deposit, the amount goes back into the bank, so no money is lost or created.
                    if (civ.withdraw(amount)) {
                        EconomyResponse r = econ.depositPlayer(player, amount);
                        if (r.transactionSuccess()) {
                            player.sendMessage(String.format("§aYou have withdrawn %.2f from the civilization bank.", amount));
                            saveConfiguration();
                        } else {
                            player.sendMessage(String.format("§cAn error occurred: %s", r.errorMessage));
                            civ.deposit(amount); // Re-deposit if the transaction failed
                        }
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§cInvalid amount.");
                }
                return true;
            default:
                player.sendMessage("§cUsage: /civ bank <balance|deposit|withdraw> [amount]");
                return true;
        }
    }


    /**
     * Lists every subcommand whatever the sender's permissions; each handler does its own checks.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§lCivilizations Commands:");
        sender.sendMessage("§e/civ create <name> [description] §f- Create a new civilization");
        sender.sendMessage("§e/civ chose <player> <civilization> §f- Assign a civilization to a player");
        sender.sendMessage("§e/civ setspawn <civilization> §f- Set spawn point for a civilization");
        sender.sendMessage("§e/civ info [civilization] §f- View civilization information");
        sender.sendMessage("§e/civ invite <player> §f- Invite a player to your civilization");
        sender.sendMessage("§e/civ join §f- Accept a pending civilization invitation");
        sender.sendMessage("§e/civ leave §f- Leave your current civilization");
        sender.sendMessage("§e/civ spawn §f- Teleport to your civilization's spawn");
        sender.sendMessage("§e/civ myciv §f- View your civilization's members and leader");
        sender.sendMessage("§e/civ rename <newname> §f- Rename your civilization (leader only)");
        sender.sendMessage("§e/civ kick <player> §f- Kick a player from your civilization (leader only)");
        sender.sendMessage("§e/civ chat §f- Toggle chat visibility for your civilization");
        sender.sendMessage("§e/civ disband §f- Disband your civilization (leader only)");
        sender.sendMessage("§e/civ config reload §f- Reload the configuration (OP only)");
        sender.sendMessage("§e/civ claim §f- Claim the chunk you are standing in for your civilization");
        sender.sendMessage("§e/civ unclaim §f- Unclaim the chunk you are standing in");
        sender.sendMessage("§e/civ ally <civilization> §f- Send alliance invite (leader only)");
        sender.sendMessage("§e/civ unally <civilization> §f- Remove alliance (leader only)");
        sender.sendMessage("§e/civ bank balance §f- Check your civilization's bank balance");
        sender.sendMessage("§e/civ bank deposit <amount> §f- Deposit money into your civilization's bank");
        sender.sendMessage("§e/civ bank withdraw <amount> §f- Withdraw money from your civilization's bank (leader only)");
        sender.sendMessage("§e/civ group create <origin_name> <group_name> §f- Create a new group based on origin");
        sender.sendMessage("§e/civ group setspawn <group_name> §f- Set spawn point for a group");
        sender.sendMessage("§e/civ group info <group_name> §f- View group information");
    }

    /**
     * Creates a civilization under the lowercased name. A player creator becomes its first member
     * and leader, while a console creator leaves it with no members and no leader.
     */
    private boolean handleCreateCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.create") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations create <name> [description]");
            return true;
        }

        // A player leaves the civilization it is in before it founds another, as join asks too.
        if (sender instanceof Player && playerCivilizations.containsKey(((Player) sender).getUniqueId())) {
            sender.sendMessage("§cYou are already in a civilization!");
            return true;
        }

        // The name is a single argument, so it contains no spaces; the description takes the rest
        // of the words.
        String name = args[1];
        // A dot would split the name into nested sections in config.yml.
        if (name.contains(".")) {
            sender.sendMessage("§cA civilization name can't contain a dot!");
            return true;
        }
        // Names are compared by lowercased key, so "Rome" is refused when "rome" exists.
        if (civilizations.containsKey(name.toLowerCase())) {
            sender.sendMessage("§cA civilization with that name already exists!");
            return true;
        }

        // Joins everything after the name with single spaces: for /civ create Rome the eternal
        // city, args[2..] gives "the eternal city".
        String description = args.length > 2 ?
                String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";

        // Get starting balance from config
        double startingBalance = getConfig().getDouble("economy.starting-balance", 0.0);

        // The spawn starts as null, and /civ spawn refuses until the leader runs setspawn.
        Civilization civ = new Civilization(name, description, null, maxMembersPerCivilization, startingBalance);
        civilizations.put(name.toLowerCase(), civ);

        sender.sendMessage("§aCivilization " + name + " has been created!");

        if (sender instanceof Player) {
            Player player = (Player) sender;
            playerCivilizations.put(player.getUniqueId(), name.toLowerCase());
            // The creator is added with role "Leader" and then promoted, so both the roster entry
            // and the leader field point to them.
            civ.addMember(player.getUniqueId(), "Leader");
            civ.promoteToLeader(player.getUniqueId());
            player.sendMessage("§aYou have been automatically added as leader to your new civilization!");
        }

        // Save configuration immediately after creating a civilization
        saveConfiguration();
        return true;
    }

    /**
     * Admin assignment of an online player to a civilization. It bypasses invites and moves the
     * target out of any civilization they were in before.
     */
    private boolean handleChoseCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.choose") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("§cUsage: /civilizations chose <player> <civilization>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }

        String civilizationName = args[2].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }

        // The member count below comes from playerCivilizations, not from the roster, and is
        // compared against this civilization's own cap.
        Civilization civ = civilizations.get(civilizationName);

        // Check max members limit
        int memberCount = (int) playerCivilizations.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(civilizationName))
                .count();

        // With a cap of 10 and 10 players already mapped to this key, the count is 10, 10 >= 10
        // holds, and the assignment is refused.
        if (civ.getMaxMembers() > 0 && memberCount >= civ.getMaxMembers()) {
            sender.sendMessage("§cThis civilization has reached its maximum member limit (" +
                    civ.getMaxMembers() + ")!");
            return true;
        }

        // Overwrites any earlier mapping for the target, and the target leaves the roster of the
        // civilization it was in before.
        String previousCiv = playerCivilizations.put(target.getUniqueId(), civilizationName);
        // Assigning a player to the civilization they are already in skips the removal, so they
        // stay on the roster.
        if (previousCiv != null && !previousCiv.equals(civilizationName)) {
            civilizations.get(previousCiv).removeMember(target.getUniqueId());
        }
        // The map was updated just above; adding to the roster here keeps the two in step.
        civ.addMember(target.getUniqueId(), "Member");

        sender.sendMessage("§aPlayer " + target.getName() + " has been assigned to civilization " + civ.getName());
        target.sendMessage("§aYou have been assigned to civilization " + civ.getName());

        saveConfiguration();
        return true;
    }

    /**
     * Sets a civilization's spawn at the sender's position. The sender must name their own
     * civilization and be its leader, after the player and permission checks.
     */
    private boolean handleSetSpawnCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        if (!sender.hasPermission("civilizations.setspawn") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations setspawn <civilization>");
            return true;
        }

        Player player = (Player) sender;
        String civilizationName = args[1].toLowerCase();

        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }

        String playerCiv = playerCivilizations.get(player.getUniqueId());
        // The named key must equal the sender's own mapping, so a leader can't set another
        // civilization's spawn.
        if (playerCiv == null || !playerCiv.equalsIgnoreCase(civilizationName)) {
            sender.sendMessage("§cYou must be a member of this civilization to set its spawn!");
            return true;
        }

        Civilization civ = civilizations.get(civilizationName);
        if (!civ.isLeader(player.getUniqueId())) {
            sender.sendMessage("§cOnly the leader can set the spawn point!");
            return true;
        }

        // Takes the player's exact location, yaw and pitch included, which saveConfiguration
        // persists.
        civ.setSpawnPoint(player.getLocation());
        sender.sendMessage("§aSpawn point for " + civ.getName() + " has been set at your current location!");
        saveConfiguration();
        return true;
    }

    /**
     * Players pass this check without the permission; a non-player sender needs civilizations.info
     * or the command is refused.
     */
    private boolean handleInfoCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.info") && !(sender instanceof Player)) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // With no argument, lists every civilization with its member count and description.
        if (args.length == 1) {
            if (civilizations.isEmpty()) {
                sender.sendMessage("§cNo civilizations have been created yet!");
                return true;
            }

            sender.sendMessage("§6§lAvailable Civilizations:");
            for (Civilization civ : civilizations.values()) {
                // Counts members through playerCivilizations by the lowercased display name, which
                // matches the map key as long as create and rename keep the two aligned.
                int memberCount = (int) playerCivilizations.values().stream()
                        .filter(civName -> civName.equalsIgnoreCase(civ.getName().toLowerCase()))
                        .count();

                // A cap of 10 with 3 members prints "3/10"; a cap of zero or less prints "3
                // members (no limit)".
                String membersInfo = civ.getMaxMembers() > 0 ?
                        memberCount + "/" + civ.getMaxMembers() :
                        memberCount + " members (no limit)";

                sender.sendMessage(String.format("§e- %s §7(%s) §f- %s",
                        civ.getName(),
                        membersInfo,
                        civ.getDescription()
                ));
            }
            return true;
        }

        // With an argument, shows one civilization looked up by its lowercased name.
        String civilizationName = args[1].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }

        Civilization civ = civilizations.get(civilizationName);
        sender.sendMessage("§6§lCivilization: §e" + civ.getName());
        sender.sendMessage("§6Description: §f" + civ.getDescription());

        int memberCount = (int) playerCivilizations.values().stream()
                .filter(civName -> civName.equalsIgnoreCase(civilizationName))
                .count();

        sender.sendMessage("§6Members: §f" + memberCount +
                (civ.getMaxMembers() > 0 ? "§7/" + civ.getMaxMembers() : "§7 (no limit)"));

        if (civ.getSpawnPoint() != null) {
            Location spawn = civ.getSpawnPoint();
            sender.sendMessage("§6Spawn: §f" + String.format("%s, %.1f, %.1f, %.1f",
                    spawn.getWorld().getName(),
                    spawn.getX(), spawn.getY(), spawn.getZ()));
        } else {
            sender.sendMessage("§6Spawn: §fNot set");
        }
        // Alliance sets hold lowercased keys, so allies are listed in lowercase, not by their
        // display names.
        Set<String> alliedCivs = alliances.getOrDefault(civilizationName, Collections.emptySet());
        if (alliedCivs.isEmpty()) {
            sender.sendMessage("§6Alliances: §fNone");
        } else {
            sender.sendMessage("§6Alliances: §f" + String.join(", ", alliedCivs));
        }

        return true;
    }

    /**
     * Records an invite from the sender's civilization to an online player who isn't in any
     * civilization. Any member may invite, not only the leader.
     */
    private boolean handleInviteCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        String senderCivName = playerCivilizations.get(player.getUniqueId());
        if (senderCivName == null) {
            sender.sendMessage("§cYou must be in a civilization to invite players!");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations invite <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }

        if (playerCivilizations.containsKey(target.getUniqueId())) {
            sender.sendMessage("§c" + target.getName() + " is already in a civilization!");
            return true;
        }

        Civilization senderCiv = civilizations.get(senderCivName);

        // Check max members limit
        int memberCount = (int) playerCivilizations.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(senderCivName))
                .count();

        // The cap is checked here to refuse early and again in handleJoinCommand, since members
        // may join while the invite is pending.
        if (senderCiv.getMaxMembers() > 0 && memberCount >= senderCiv.getMaxMembers()) {
            sender.sendMessage("§cYour civilization has reached its maximum member limit (" +
                    senderCiv.getMaxMembers() + ")!");
            return true;
        }

        // A second invite to the same player replaces the first, so only the latest civilization
        // can be joined.
        pendingInvites.put(target.getUniqueId(), senderCivName);

        sender.sendMessage("§aYou have invited " + target.getName() + " to join " + senderCiv.getName());
        target.sendMessage("§6§lYou have been invited to join " + senderCiv.getName() + "§6!");
        target.sendMessage("§eUse §a/civilizations join §eto accept this invitation");
        target.sendMessage("§7This invitation will expire when you log out");

        return true;
    }

    /**
     * Accepts the sender's pending invite after checking that they are free, that the civilization
     * still exists and that it has room. A refused join clears the invite, so the player needs a
     * new one.
     */
    private boolean handleJoinCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        if (playerCivilizations.containsKey(player.getUniqueId())) {
            sender.sendMessage("§cYou are already in a civilization!");
            return true;
        }

        String invitedToCiv = pendingInvites.get(player.getUniqueId());
        if (invitedToCiv == null) {
            sender.sendMessage("§cYou don't have any pending civilization invitations!");
            return true;
        }

        Civilization civ = civilizations.get(invitedToCiv);
        // The civilization may have been disbanded or renamed since the invite
        if (civ == null) {
            sender.sendMessage("§cThe civilization you were invited to no longer exists!");
            pendingInvites.remove(player.getUniqueId());
            return true;
        }

        // Check max members limit again in case members joined while invite was pending
        int memberCount = (int) playerCivilizations.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(invitedToCiv))
                .count();

        if (civ.getMaxMembers() > 0 && memberCount >= civ.getMaxMembers()) {
            sender.sendMessage("§cThe civilization you were invited to has reached its maximum member limit!");
            pendingInvites.remove(player.getUniqueId());
            return true;
        }

        // The player is mapped and added to the roster before the invite is removed and the
        // members are told.
        playerCivilizations.put(player.getUniqueId(), invitedToCiv);
        civ.addMember(player.getUniqueId(), "Member");

        sender.sendMessage("§aYou have joined civilization " + civ.getName());
        pendingInvites.remove(player.getUniqueId());

        // Inform other members
        for (UUID memberId : civ.getMemberIds()) {
            // The new member is skipped, so only the other online members get the notice.
            if (!memberId.equals(player.getUniqueId())) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    member.sendMessage("§6" + player.getName() + " has joined your civilization.");
                }
            }
        }

        saveConfiguration();
        return true;
    }

    /**
     * Removes a non-leader from their civilization. A leader must disband instead, which keeps a
     * civilization from being left without its leader through this command.
     */
    private boolean handleLeaveCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());

        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        // Check if player is the leader
        if (civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cYou can't leave your civilization as the leader! Use /civilizations disband instead.");
            return true;
        }

        // Remove player from civilization
        playerCivilizations.remove(player.getUniqueId());
        // The roster removal follows the map removal, so the notice loop below no longer sees the
        // leaving player, and the equals check is only a guard.
        civ.removeMember(player.getUniqueId());

        player.sendMessage("§aYou have left " + civ.getName());

        // Notify other members
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage("§6" + player.getName() + " has left your civilization.");
            }
        }

        saveConfiguration();
        return true;
    }

    /**
     * Teleports the sender to their civilization's spawn; there is no cooldown or permission
     * check.
     */
    private boolean handleSpawnCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());

        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        Location spawn = civ.getSpawnPoint();
        if (spawn == null) {
            player.sendMessage("§cYour civilization hasn't set a spawn point yet!");
            return true;
        }

        player.teleport(spawn);
        player.sendMessage("§aTeleported to your civilization's spawn point!");
        return true;
    }

    /**
     * Opens a 27-slot menu whose title is "§6" plus the civilization name. onInventoryClick
     * recognises the menu by that exact title.
     */
    private boolean handleMyCivilizationCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());

        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        // Create inventory GUI
        Inventory gui = Bukkit.createInventory(null, 27, "§6" + civ.getName());

        // Add leader head
        ItemStack leaderHead = new ItemStack(Material.PLAYER_HEAD);
        // The head's display name is "§6" plus the civilization name, which onInventoryClick
        // matches to tell a click on this head from other items.
        ItemMeta leaderMeta = leaderHead.getItemMeta();
        UUID leaderId = civ.getLeaderId();
        // getOfflinePlayer works for players who are offline too; the lore falls back to "Unknown"
        // only when no leader is set.
        OfflinePlayer leader = leaderId != null ? Bukkit.getOfflinePlayer(leaderId) : null;

        leaderMeta.setDisplayName("§6" + civ.getName());
        List<String> lore = new ArrayList<>();
        lore.add("§7Members: §f" + civ.getMemberCount());
        lore.add("§7Leader: §f" + (leader != null ? leader.getName() : "Unknown"));
        lore.add(" ");
        lore.add("§eClick to view members");
        lore.add("§eRight-click to view alliances");

        leaderMeta.setLore(lore);
        leaderHead.setItemMeta(leaderMeta);
        // Slot 13 is the centre of the 3-row, 9-column inventory: row 1, column 4, counting from
        // 0.
        gui.setItem(13, leaderHead);

        player.openInventory(gui);
        return true;
    }

    /**
     * Claims the chunk the sender is standing in, up to one chunk per roster member, and refuses
     * chunks that any civilization already holds.
     */
    private boolean handleClaimCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to claim chunks!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        // The default set isn't stored in the map until the put after the checks, so a refused
        // claim adds no entry.
        Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, new HashSet<>());
        // The cap equals the roster size: a civilization with 4 members can hold 4 chunks, and a
        // fifth claim is refused.
        int maxClaims = civ.getMemberCount();
        if (civClaims.size() >= maxClaims) {
            player.sendMessage("§cYour civilization has reached the maximum number of claimed chunks (" + maxClaims + ")!");
            return true;
        }
        Chunk chunk = player.getLocation().getChunk();
        // Check if chunk is already claimed by another civ
        for (Set<Chunk> chunks : claimedChunks.values()) {
            if (chunks.contains(chunk)) {
                player.sendMessage("§cThis chunk is already claimed by another civilization!");
                return true;
            }
        }
        civClaims.add(chunk);
        claimedChunks.put(civName, civClaims);
        player.sendMessage("§aChunk claimed for your civilization!");
        saveConfiguration();
        return true;
    }

    /**
     * Releases the chunk under the sender only when their own civilization holds it; other
     * civilizations' claims aren't touched.
     */
    private boolean handleUnclaimCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to unclaim chunks!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        Chunk chunk = player.getLocation().getChunk();
        Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, new HashSet<>());
        if (!civClaims.contains(chunk)) {
            player.sendMessage("§cThis chunk is not claimed by your civilization!");
            return true;
        }
        civClaims.remove(chunk);
        // An emptied set is dropped from the map, so saving writes no empty claim section for it.
        if (civClaims.isEmpty()) {
            claimedChunks.remove(civName);
        } else {
            claimedChunks.put(civName, civClaims);
        }
        player.sendMessage("§aChunk unclaimed for your civilization!");
        saveConfiguration();
        return true;
    }

    /**
     * Lets a leader either accept a pending alliance invite from the target or send one to it. The
     * invite map is keyed by the receiver, so the two cases read different keys.
     */
    private boolean handleAllyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to manage alliances!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can manage alliances!");
            return true;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations ally <civilization>");
            return true;
        }

        String targetCivName = args[1].toLowerCase();
        if (!civilizations.containsKey(targetCivName)) {
            player.sendMessage("§cCivilization not found!");
            return true;
        }

        if (targetCivName.equalsIgnoreCase(civName)) {
            player.sendMessage("§cYou cannot ally with your own civilization!");
            return true;
        }

        // getOrDefault hands back a fresh set that isn't stored; it reaches the map only through
        // the put in the accept branch.
        Set<String> civAllies = alliances.getOrDefault(civName, new HashSet<>());
        if (civAllies.contains(targetCivName)) {
            player.sendMessage("§cYou are already allied with " + targetCivName);
            return true;
        }

        // When the target has already asked this civilization, the ally command accepts that
        // invite and forms the alliance on both sides.
        if (allianceInvites.getOrDefault(civName, new HashSet<>()).remove(targetCivName)) {
            civAllies.add(targetCivName);
            alliances.put(civName, civAllies);
            // Both sides get the other's key, which keeps alliances symmetric for friendly fire
            // and the info listing.
            alliances.computeIfAbsent(targetCivName, k -> new HashSet<>()).add(civName);
            Civilization targetCiv = civilizations.get(targetCivName);
            player.sendMessage("§aYou are now allied with " + targetCiv.getName());
            Player targetLeader = targetCiv.getLeaderId() != null ? Bukkit.getPlayer(targetCiv.getLeaderId()) : null;
            if (targetLeader != null) {
                targetLeader.sendMessage("§a" + civ.getName() + " has accepted your alliance invite!");
            }
            saveConfiguration();
            return true;
        }

        // This civilization's outgoing invite is stored under the target's key, where the target's
        // own ally command will look for it.
        Set<String> invites = allianceInvites.getOrDefault(targetCivName, new HashSet<>());
        if (invites.contains(civName)) {
            player.sendMessage("§cYou have already sent an alliance invite to " + targetCivName);
            return true;
        }

        // The put is needed because the set may be the fresh default that isn't stored in the map
        // yet.
        invites.add(civName);
        allianceInvites.put(targetCivName, invites);

        player.sendMessage("§aAlliance invite sent to " + targetCivName);

        Civilization targetCiv = civilizations.get(targetCivName);
        UUID targetLeaderId = targetCiv.getLeaderId();
        if (targetLeaderId != null) {
            Player targetLeader = Bukkit.getPlayer(targetLeaderId);
            if (targetLeader != null) {
                targetLeader.sendMessage("§6§lYou have received an alliance invite from " + civ.getName());
                targetLeader.sendMessage("§eUse §a/civilizations ally " + civ.getName() + " §eto accept the alliance");
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Ends an alliance on both sides. Only the sender's side is checked first, and the target's
     * set is cleaned even if it had no entry.
     */
    private boolean handleUnallyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to manage alliances!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can manage alliances!");
            return true;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations unally <civilization>");
            return true;
        }

        String targetCivName = args[1].toLowerCase();
        if (!civilizations.containsKey(targetCivName)) {
            player.sendMessage("§cCivilization not found!");
            return true;
        }

        if (targetCivName.equalsIgnoreCase(civName)) {
            player.sendMessage("§cYou cannot unally your own civilization!");
            return true;
        }

        Set<String> civAllies = alliances.getOrDefault(civName, new HashSet<>());
        if (!civAllies.contains(targetCivName)) {
            player.sendMessage("§cYou are not allied with " + targetCivName);
            return true;
        }

        // The removal runs on both sets so that neither side keeps a one-way alliance.
        civAllies.remove(targetCivName);
        alliances.put(civName, civAllies);

        Set<String> targetAllies = alliances.getOrDefault(targetCivName, new HashSet<>());
        targetAllies.remove(civName);
        alliances.put(targetCivName, targetAllies);

        player.sendMessage("§aAlliance with " + targetCivName + " has been removed.");

        Civilization targetCiv = civilizations.get(targetCivName);
        UUID targetLeaderId = targetCiv.getLeaderId();
        if (targetLeaderId != null) {
            Player targetLeader = Bukkit.getPlayer(targetLeaderId);
            if (targetLeader != null) {
                targetLeader.sendMessage("§cYour alliance with " + civ.getName() + " has been removed.");
            }
        }

        saveConfiguration();
        return true;
    }

    /**
     * Renames the leader's civilization and moves its lowercased key in every map that refers to
     * it. The display name keeps the case given.
     */
    private boolean handleRenameCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations rename <newname>");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can rename the civilization!");
            return true;
        }

        String newName = args[1];
        // A dot would split the name into nested sections in config.yml.
        if (newName.contains(".")) {
            player.sendMessage("§cA civilization name can't contain a dot!");
            return true;
        }
        // The check uses the lowercased new name, so changing only the case, such as Rome to ROME,
        // finds the civilization's own key and is refused.
        if (civilizations.containsKey(newName.toLowerCase())) {
            player.sendMessage("§cA civilization with that name already exists!");
            return true;
        }

        String oldName = civ.getName();
        civ.setName(newName);

        // Update references in maps
        civilizations.remove(civName);
        // The same Civilization object moves to the new key, so its roster, bank and spawn stay
        // unchanged.
        civilizations.put(newName.toLowerCase(), civ);

        // Update player references
        for (Map.Entry<UUID, String> entry : new HashMap<>(playerCivilizations).entrySet()) {
            // The loop walks a copy of the map, so the puts don't change the entries being
            // iterated.
            if (entry.getValue().equalsIgnoreCase(civName)) {
                playerCivilizations.put(entry.getKey(), newName.toLowerCase());
            }
        }

        // Update claimed chunks
        if (claimedChunks.containsKey(civName)) {
            // The chunk set moves unchanged to the new key.
            Set<Chunk> chunks = claimedChunks.remove(civName);
            claimedChunks.put(newName.toLowerCase(), chunks);
        }

        // Update alliances
        if (alliances.containsKey(civName)) {
            // Moves this civilization's own alliance set, then swaps the old key for the new one
            // in each ally's set, so both sides stay symmetric.
            Set<String> civAllies = alliances.remove(civName);
            alliances.put(newName.toLowerCase(), civAllies);
            for (String ally : civAllies) {
                Set<String> allySet = alliances.getOrDefault(ally, new HashSet<>());
                if (allySet.remove(civName)) {
                    allySet.add(newName.toLowerCase());
                    alliances.put(ally, allySet);
                }
            }
        }

        // Update invite references
        if (allianceInvites.containsKey(civName)) {
            // Invites this civilization received move to the new key.
            Set<String> invites = allianceInvites.remove(civName);
            allianceInvites.put(newName.toLowerCase(), invites);
        }
        // Update references in other civs' invites
        for(Map.Entry<String, Set<String>> entry : allianceInvites.entrySet()){
            // Invites this civilization sent sit in other civilizations' sets and are renamed in
            // place, so a later ally command from the target still finds them.
            if(entry.getValue().remove(civName)){
                entry.getValue().add(newName.toLowerCase());
            }
        }


        player.sendMessage("§aCivilization renamed from " + oldName + " to " + newName);
        saveConfiguration();
        return true;
    }

    /**
     * Lets a leader remove another online member of the same civilization. Kicking oneself and
     * kicking a leader are refused.
     */
    private boolean handleKickCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations kick <player>");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can kick members!");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage("§cPlayer not found!");
            return true;
        }

        // The target must be mapped to exactly the sender's civilization key; the containsKey test
        // comes first so that get never returns null here.
        if (!playerCivilizations.containsKey(target.getUniqueId()) ||
                !playerCivilizations.get(target.getUniqueId()).equalsIgnoreCase(civName)) {
            player.sendMessage("§cThis player is not in your civilization!");
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§cUse /civilizations disband if you want to remove yourself!");
            return true;
        }

        // Leadership is checked on the target as well, so whoever isLeader reports can't be
        // removed by this command.
        if (civ.isLeader(target.getUniqueId())) {
            player.sendMessage("§cYou can't kick another leader!");
            return true;
        }

        playerCivilizations.remove(target.getUniqueId());
        // Both the map and the roster lose the target, so they drop out of the member counts and
        // the members menu together.
        civ.removeMember(target.getUniqueId());

        player.sendMessage("§aYou have kicked " + target.getName() + " from your civilization");
        target.sendMessage("§cYou have been kicked from " + civ.getName());

        // Notify other members
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage("§6" + target.getName() + " has been kicked from your civilization.");
            }
        }

        saveConfiguration();
        return true;
    }

    /**
     * Toggles the sender's civilization-only chat. onPlayerChat reads the flag on every message,
     * so the change takes effect with the next one.
     */
    private boolean handleChatCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        // An absent entry reads as off, so the first toggle turns civilization chat on.
        boolean currentVisibility = chatVisibility.getOrDefault(player.getUniqueId(), false);
        chatVisibility.put(player.getUniqueId(), !currentVisibility);

        if (!currentVisibility) {
            player.sendMessage("§aCivilization chat enabled. Only your civilization members will see your messages.");
        } else {
            player.sendMessage("§aCivilization chat disabled. Everyone can see your messages again.");
        }

        return true;
    }

    /**
     * Removes the leader's civilization, its member mappings, claims and alliance entries, and
     * every reference to it in other civilizations' sets, then deletes it.
     */
    private boolean handleDisbandCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }

        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }

        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can disband the civilization!");
            return true;
        }

        // Remove all members
        for (UUID memberId : new HashSet<>(playerCivilizations.keySet())) {
            // The loop walks a copy of the keys, because removing from playerCivilizations while
            // iterating its own key set would throw ConcurrentModificationException.
            if (playerCivilizations.get(memberId).equalsIgnoreCase(civName)) {
                playerCivilizations.remove(memberId);
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && !member.equals(player)) {
                    member.sendMessage("§cYour civilization " + civ.getName() + " has been disbanded!");
                }
            }
        }

        // Clean up claims and alliances
        claimedChunks.remove(civName);
        // The civilization's own alliance and invite entries go first; the loops below then remove
        // its key from every other civilization's sets.
        alliances.remove(civName);
        allianceInvites.remove(civName);

        // Remove alliance references from other civs
        for (Set<String> allies : alliances.values()) {
            allies.remove(civName);
        }
        for (Set<String> invites : allianceInvites.values()) {
            invites.remove(civName);
        }

        // The Civilization object is dropped last, after nothing in the maps refers to its key.
        civilizations.remove(civName);

        player.sendMessage("§aYour civilization " + civ.getName() + " has been disbanded.");

        saveConfiguration();
        return true;
    }

    /**
     * Only the reload subcommand exists here; anything else prints the usage.
     */
    private boolean handleConfigCommand(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("civilizations.config") && !sender.isOp()) {
                sender.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }

            // reloadConfig rereads the file from disk; without it, loadConfiguration would read
            // the in-memory config again.
            reloadConfig();
            loadConfiguration();
            sender.sendMessage("§aConfiguration reloaded successfully!");
            return true;
        }

        sender.sendMessage("§cUsage: /civilizations config reload");
        return true;
    }

    /**
     * Drives the civilization menu. A click on the head in the menu opens either the alliances
     * view or the members view, and every click in the three views is cancelled so items can't be
     * taken out.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        // Clicks in inventories without a title are ignored before any map lookup.
        if (event.getView().getTitle() == null) return;

        Player player = (Player) event.getWhoClicked();
        // Views are matched against the clicker's own civilization, so a player outside any
        // civilization isn't blocked here.
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) return;

        Civilization civ = civilizations.get(civName);
        if (civ == null) return;

        String guiTitle = "§6" + civ.getName();
        // The members and alliances views add " Members" and " Alliances" to the menu's title;
        // every click in them is cancelled too, so their heads stay where they are.
        if (event.getView().getTitle().equals(guiTitle + " Members") || event.getView().getTitle().equals(guiTitle + " Alliances")) {
            event.setCancelled(true);
            return;
        }
        // A view counts as this menu only when its title equals "§6" plus the clicker's own
        // civilization name.
        if (!event.getView().getTitle().equals(guiTitle)) return;

        // Cancelled before the item checks, so even clicks on empty slots of the menu can't move
        // items.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta end the handling here.
        if (clicked == null || !clicked.hasItemMeta()) return;

        String name = clicked.getItemMeta().getDisplayName();
        // The leader head's display name is "§6" plus the civilization name, so this matches
        // clicks on that head. A right-click opens the alliances view, any other click the
        // members view.
        if (name != null && name.contains(civ.getName()) && event.isRightClick()) {
            // Each ally key is resolved back to its Civilization for the display name and current
            // roster size.
            Inventory alliancesGui = Bukkit.createInventory(null, 27, guiTitle + " Alliances");
            for (String ally : alliances.getOrDefault(civName, Collections.emptySet())) {
                Civilization allyCiv = civilizations.get(ally);
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = head.getItemMeta();
                meta.setDisplayName("§6" + allyCiv.getName());
                meta.setLore(Collections.singletonList("§7Members: §f" + allyCiv.getMemberCount()));
                head.setItemMeta(meta);
                alliancesGui.addItem(head);
            }
            player.openInventory(alliancesGui);
            return;
        }
        if (name != null && name.contains(civ.getName())) {
            // The leader's head comes first, then the other members in roster order; a 27-slot
            // view shows at most 27 heads.
            Inventory membersGui = Bukkit.createInventory(null, 27, guiTitle + " Members");

            // Add leader first
            UUID leaderId = civ.getLeaderId();
            if (leaderId != null) {
                ItemStack leaderItem = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = leaderItem.getItemMeta();
                // getOfflinePlayer resolves names for players who are offline too.
                meta.setDisplayName("§6" + Bukkit.getOfflinePlayer(leaderId).getName());
                meta.setLore(Collections.singletonList("§6Rank: Leader"));
                leaderItem.setItemMeta(meta);
                membersGui.addItem(leaderItem);
            }

            // Add other members
            for (UUID memberId : civ.getMemberIds()) {
                // The leader is skipped here because they were already added first with a Leader
                // rank.
                if (memberId.equals(leaderId)) continue;

                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = head.getItemMeta();
                meta.setDisplayName("§f" + Bukkit.getOfflinePlayer(memberId).getName());
                meta.setLore(Collections.singletonList("§6Rank: Member"));
                head.setItemMeta(meta);
                membersGui.addItem(head);
            }

            player.openInventory(membersGui);
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // While civilization chat is on, the message reaches only the sender's civilization.
        String civName = playerCivilizations.get(event.getPlayer().getUniqueId());
        // Recipients whose mapping differs from the sender's key are removed. Players in no
        // civilization map to null and are removed too; the sender stays, since they share their
        // own key.
        if (civName != null && chatVisibility.getOrDefault(event.getPlayer().getUniqueId(), false)) {
            event.getRecipients().removeIf(recipient -> !civName.equals(playerCivilizations.get(recipient.getUniqueId())));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A pending invite expires when the invited player logs out.
        pendingInvites.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Cancels damage one player deals another directly when they share a civilization or the
     * attacker's civilization lists the victim's as an ally. Otherwise the group manager decides.
     */
    @EventHandler
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        // Only direct player-on-player hits are handled; other damagers, such as projectiles, fail
        // the instanceof test.
        if (!(event.getDamager() instanceof Player && event.getEntity() instanceof Player)) {
            return;
        }
        Player attacker = (Player) event.getDamager();
        Player victim = (Player) event.getEntity();

        String attackerCiv = playerCivilizations.get(attacker.getUniqueId());
        String victimCiv = playerCivilizations.get(victim.getUniqueId());

        if (attackerCiv != null && victimCiv != null) {
            // Members of the same civilization can't hurt each other
            if (attackerCiv.equalsIgnoreCase(victimCiv)) {
                attacker.sendMessage("§cYou can't hurt members of your civilization!");
                event.setCancelled(true);
                return;
            }

            // Members of allied civilizations can't hurt each other
            Set<String> attackerAllies = alliances.getOrDefault(attackerCiv.toLowerCase(), Collections.emptySet());
            // Only the attacker's alliance set is read; this is enough because the ally command
            // adds each side to the other's set.
            if (attackerAllies.contains(victimCiv.toLowerCase())) {
                attacker.sendMessage("§cYou can't hurt members of allied civilizations!");
                event.setCancelled(true);
                return;
            }
        }


        // Group-based friendly fire, only reached if the civilization checks didn't cancel the event
        if (groupManager.isFriendlyFireGroup(attacker, victim)) {
            event.setCancelled(true);
        }
    }


    /**
     * Charges each civilization costPerChunk for every chunk it has claimed, on a repeating timer.
     * The timer runs on the main thread, as the commands that change the same maps and balances
     * do; player messages and the save are handed on through runTask.
     */
    class UpkeepTask extends BukkitRunnable {
        /**
         * The plugin instance is kept so the task can reach its maps, config and logger.
         */
        private final CivilizationsPlugin plugin;
        public UpkeepTask(CivilizationsPlugin plugin) {
            this.plugin = plugin;
        }
        @Override
        public void run() {
            // The settings are checked again on every run, so turning upkeep off and reloading the
            // config stops the charges even though the timer keeps firing.
            if (!plugin.vaultEnabled || !plugin.getConfig().getBoolean("economy.upkeep.enabled", true)) {
                return;
            }
            double costPerChunk = plugin.getConfig().getDouble("economy.upkeep.cost-per-chunk", 100.0);
            // A cost of zero or less skips the run entirely, logging included.
            if (costPerChunk <= 0) return; // Don't run if there's no cost

            plugin.getLogger().info("Running civilization upkeep task...");

            // The loop walks a copy of the civilizations map, so changes to it during the loop
            // can't break the iteration.
            for (Map.Entry<String, Civilization> entry : new HashMap<>(plugin.civilizations).entrySet()) {
                String civName = entry.getKey();
                Civilization civ = entry.getValue();
                Set<Chunk> civClaims = plugin.claimedChunks.getOrDefault(civName, Collections.emptySet());

                // Civilizations without claims pay nothing and aren't logged.
                if (civClaims.isEmpty()) continue;

                // The cost is linear in claims: 5 chunks at the default 100.0 cost 500.0.
                double totalUpkeep = civClaims.size() * costPerChunk;

                // With 5 chunks costing 500.0 and a bank of 450.0, the civilization can't pay, so
                // all 5 chunks are released and nothing is taken from the bank.
                if (civ.getBankBalance() < totalUpkeep) {
                    // Can't afford upkeep, unclaim all land
                    plugin.claimedChunks.remove(civName);

                    // The leader message is deferred with runTask, so it reaches an online leader
                    // on a later tick, not during this loop.
                    plugin.getLogger().warning("Civilization " + civ.getName() + " could not pay upkeep of " + totalUpkeep + ". All land has been unclaimed.");
                    // Notify leader if online
                    UUID leaderId = civ.getLeaderId();
                    if(leaderId != null) {
                        // Messaging a player goes through runTask so it happens on the main
                        // thread.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                Player leader = Bukkit.getPlayer(leaderId);
                                if(leader != null) {
                                    leader.sendMessage("§c§lYour civilization could not afford its weekly upkeep of " + String.format("%.2f", totalUpkeep) + "!");
                                    leader.sendMessage("§c§lAll of your civilization's land has been lost!");
                                }
                            }
                        }.runTask(plugin);
                    }
                } else {
                    // Pay upkeep
                    civ.withdraw(totalUpkeep);
                    // The full upkeep is taken from the bank after the balance check above.
                    plugin.getLogger().info("Civilization " + civ.getName() + " paid " + totalUpkeep + " in upkeep for " + civClaims.size() + " chunks.");
                }
            }

            // Save changes on the main thread
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The save runs as a separate task on a later tick, so the finished line below
                    // is logged before the file is written.
                    plugin.saveConfiguration();
                }
            }.runTask(plugin);
            plugin.getLogger().info("Civilization upkeep task finished.");
        }
    }

}
