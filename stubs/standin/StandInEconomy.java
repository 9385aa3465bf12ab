// Stand-in for an economy plug-in behind Vault: balances starting at 0, kept in a YAML file that is
// read at start and written on each change; a withdrawal past the balance is refused.
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    private final File file;
    private final Map<String, Double> balances = new HashMap<>(); // UUID -> balance

    public StandInEconomy(File file) {
        this.file = file;
        StandInServer.readYaml(file).forEach((id, balance) -> balances.put(id, ((Number) balance).doubleValue()));
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId().toString(), 0.0);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount > getBalance(player)) {
            return new EconomyResponse(false, "Insufficient funds");
        }
        balances.put(player.getUniqueId().toString(), getBalance(player) - amount);
        StandInServer.writeYaml(file, balances);
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId().toString(), getBalance(player) + amount);
        StandInServer.writeYaml(file, balances);
        return new EconomyResponse(true, null);
    }
}
