// Stand-in for an economy plug-in behind Vault: balances starting at 0, kept in a YAML file that is
// read at start and written on each change; a withdrawal past the balance is refused.
package standin;

import java.io.File;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;

public class StandInEconomy implements Economy {
    private final File file;
    private final YamlConfiguration balances; // UUID -> balance

    public StandInEconomy(File file) {
        this.file = file;
        balances = StandInServer.readYaml(file);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getDouble(player.getUniqueId().toString(), 0.0);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount > getBalance(player)) {
            return new EconomyResponse(false, "Insufficient funds");
        }
        balances.set(player.getUniqueId().toString(), getBalance(player) - amount);
        StandInServer.writeYaml(balances, file);
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.set(player.getUniqueId().toString(), getBalance(player) + amount);
        StandInServer.writeYaml(balances, file);
        return new EconomyResponse(true, null);
    }
}
