// Stand-in for a Minecraft server (Bukkit) with Vault and Origins999 beside the plug-in: it loads
// the plug-in that plugin.yml names, then runs the console lines that README.md lists, read from
// standard input, and prints what players, the console and the plug-ins are told. It keeps the
// name of every player it has seen in usercache.yml in its server folder.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.origins999.Data;
import com.origins999.Origin;
import com.origins999.Origins999;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private static final Pattern SAID = Pattern.compile("(\\S+): (.*)");

    private final File dir;
    private final File userCacheFile;
    private final YamlConfiguration userCache; // UUID -> name
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new HashMap<>(); // every player seen
    private final Map<String, Player> online = new LinkedHashMap<>(); // lower-cased name -> player
    private final Map<String, PluginCommand> commands = new HashMap<>(); // names and aliases
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final StandInEconomy economy;
    private final Origins999 origins;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("console", message); }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    };

    /**
     * Makes the world "world", reads the players seen before and starts the Vault and Origins999
     * stand-ins unless left out.
     */
    public StandInServer(File dir, Collection<String> without) {
        this.dir = dir;
        userCacheFile = new File(dir, "usercache.yml");
        userCache = readYaml(userCacheFile);
        Bukkit.setServer(this);
        worlds.put("world", new World("world"));
        for (String id : userCache.getKeys(false)) {
            players.put(UUID.fromString(id), new Player(userCache.getString(id), UUID.fromString(id),
                    worlds.get("world").getSpawnLocation(), defaultPermissions));
        }
        economy = without.contains("Vault") ? null : new StandInEconomy(new File(dir, "plugins/Vault/balances.yml"));
        if (economy != null) {
            addPlugin(new JavaPlugin() { }, "Vault");
            servicesManager.register(Economy.class, economy);
        }
        origins = without.contains("Origins999") ? null : addPlugin(new Origins999(), "Origins999");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("standin.dir", "target/server")),
                List.of(System.getProperty("standin.without", "").split(",")));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Prints a line of output, colour codes removed: "[WHO] text". */
    public static void print(String who, String text) {
        System.out.println("[" + who + "] " + plain(text));
    }

    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** What a stand-in keeps in a small YAML file: empty before the file is written. */
    public static YamlConfiguration readYaml(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            if (file.exists()) {
                yaml.load(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return yaml;
    }

    public static void writeYaml(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the plug-ins, runs each console line up to "stop" or the end, then disables them. */
    public void run(BufferedReader in) throws IOException, ReflectiveOperationException {
        start();
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                handle(line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                print("server", "cannot run \"" + line + "\": " + e.getMessage());
            }
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDisable();
        }
    }

    private <T extends JavaPlugin> T addPlugin(T plugin, String name) {
        plugin.init(name, new File(dir, "plugins/" + name));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        return plugin;
    }

    /** Creates the main class of plugin.yml, registers its commands and permission defaults, enables all. */
    @SuppressWarnings("unchecked")
    private void start() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = addPlugin((JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance(), (String) description.get("name"));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, (String) settings.getOrDefault("usage", "/<command>"), plugin);
            commands.put(name.toLowerCase(), command);
            // Aliases must be a YAML list here, and a single string alias, which Bukkit accepts,
            // makes this cast fail.
            for (Object alias : (List<?>) settings.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, settings) -> {
            // Only a boolean true is read, so Bukkit's other default values such as "op" and "not
            // op" have no effect here, though operators pass every check through Player anyway.
            if (Boolean.TRUE.equals(settings.get("default"))) {
                defaultPermissions.add(node);
            }
        });
        // Plug-ins are enabled in the order they were added (Vault, Origins999, then the plug-in
        // of plugin.yml), not by the depend and softdepend lists that Bukkit orders them by.
        for (JavaPlugin each : plugins) {
            each.onEnable();
        }
    }

    private void handle(String line) {
        Matcher said = SAID.matcher(line);
        String[] words = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            command(console, line);
        } else if (said.matches()) {
            Player player = online(said.group(1));
            if (said.group(2).startsWith("/")) {
                command(player, said.group(2));
            } else {
                chat(player, said.group(2));
            }
        } else {
            switch (words[0]) {
                case "join" -> {
                    Player player = player(words[1]);
                    // Each join puts the player at the world spawn, whereas a real server brings a
                    // returning player back to where they left.
                    player.setLocation(worlds.get("world").getSpawnLocation());
                    online.put(words[1].toLowerCase(), player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(online(words[1])));
                    online.remove(words[1].toLowerCase());
                }
                case "op" -> player(words[1]).setOp(true);
                case "move" -> online(words[1]).setLocation(new Location(
                        words.length > 5 ? worlds.computeIfAbsent(words[5], World::new) : worlds.get("world"),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0));
                case "hit" -> {
                    EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(online(words[1]), online(words[2]));
                    pluginManager.callEvent(event);
                    print("hit", event.isCancelled() ? "cancelled" : words[2] + " takes damage");
                }
                case "respawn" -> {
                    Player player = online(words[1]);
                    // The respawn point always starts as the world spawn, where a real server
                    // starts from the player's bed or anchor when one is set.
                    PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get("world").getSpawnLocation());
                    pluginManager.callEvent(event);
                    player.setLocation(event.getRespawnLocation());
                    print(player.getName(), "respawns at " + event.getRespawnLocation());
                }
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
                case "origin" -> {
                    if (origins == null) {
                        throw new IllegalArgumentException("Origins999 is not running");
                    }
                    Origin origin = origins.getOrigins().stream().filter(o -> o.getName().equalsIgnoreCase(words[2]))
                            .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown origin " + words[2]));
                    origins.getPlayerDataMap().put(player(words[1]).getUniqueId(), new Data.PlayerData(origin.getName()));
                    print("origin", words[1] + " is now " + origin.getName());
                }
                case "money" -> {
                    if (economy == null) {
                        throw new IllegalArgumentException("Vault is not running");
                    }
                    Player player = player(words[1]);
                    if (words.length > 2) {
                        economy.depositPlayer(player, Double.parseDouble(words[2]));
                    }
                    print("money", words[1] + ": " + economy.getBalance(player));
                }
                case "tick" -> {
                    for (long i = Long.parseLong(words[1]); i > 0; i--) {
                        scheduler.tick();
                    }
                }
                case "tab" -> complete(line.substring(4));
                default -> throw new IllegalArgumentException("unknown line");
            }
        }
    }

    /** A known player, or a new one with the UUID an offline server gives that name, added to the user cache. */
    private Player player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (!players.containsKey(id)) {
            players.put(id, new Player(name, id, worlds.get("world").getSpawnLocation(), defaultPermissions));
            userCache.set(id.toString(), name);
            writeYaml(userCache, userCacheFile);
        }
        return players.get(id);
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void command(CommandSender sender, String text) {
        String[] parts = text.substring(1).split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
        } else if (!command.getPlugin().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
    }

    private void chat(Player player, String message) {
        // The event is fired on the same thread as every other console line, while Bukkit fires it
        // off the main thread for chat from a player.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, new HashSet<>(online.values()));
        pluginManager.callEvent(event);
        print("chat", player.getName() + " -> " + event.getRecipients().stream().map(Player::getName).sorted()
                .collect(Collectors.joining(", ")) + ": " + message);
    }

    private void click(Player player, int slot, boolean right) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no open view");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slot, right);
        pluginManager.callEvent(event);
        print("click", event.isCancelled() ? "cancelled" : "allowed");
    }

    /** "NAME: /command args": the command's tab completions for the last, partly typed argument. */
    private void complete(String said) {
        Matcher matcher = SAID.matcher(said);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("expected tab NAME: /command");
        }
        String[] parts = matcher.group(2).substring(1).split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        List<String> options = completer == null ? List.of()
                : completer.onTabComplete(online(matcher.group(1)), command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("tab", String.join(", ", options));
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public World getWorld(String name) { return worlds.get(name); }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /**
     * Only an exact, case-insensitive name is found here, while Bukkit's getPlayer(String) also
     * falls back to an online player whose name starts with the given text.
     */
    @Override
    public Player getPlayer(String name) { return online.get(name.toLowerCase()); }

    @Override
    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && online.containsValue(player) ? player : null;
    }

    /** A player the server has seen; for an unknown UUID, a player without a name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new Player(null, id, null, defaultPermissions));
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped in this stub, so the inventory cannot report it, unlike Bukkit,
        // where the inventory's getHolder returns it.
        return new Inventory(size, title);
    }
}
