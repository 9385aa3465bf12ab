/*
 * Checks chunk claims, alliances, the bank kept through Vault, timed upkeep, friendly fire and
 * respawn points with script runs, some with a config.yml written first. One test registers its
 * own Economy with the server's services manager so that every Vault transaction fails. The script
 * lines tick, hit, respawn and money advance the clock, stage attacks, respawn players and set or
 * show Vault balances.
 */
package me.example.civiliztions;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Land, alliances, the bank, upkeep, friendly fire and respawns, through the stand-in server. */
class WorldTest extends ServerTest {
    @Test
    void claimHoldsOneChunkAMemberAndNoneOfAnother() {
        String out = run(TWO_CIVILIZATIONS + """
                Alice: /civ claim
                Bob: /civ claim
                move Alice 100 64 100
                Alice: /civ claim
                Alice: /civ unclaim
                move Alice 0 64 0
                Alice: /civ unclaim
                Bob: /civ claim
                """);
        // The default cap is one chunk. Position 100 64 100 lies in a different 16-block chunk
        // than the origin, so the claim there hits the cap and the unclaim there finds nothing of
        // Rome's. Unclaiming the first chunk frees it for Bob.
        has(out, "[Alice] Chunk claimed for your civilization!", "[Bob] This chunk is already claimed by another civilization!",
                "[Alice] Your civilization has reached the maximum number of claimed chunks (1)!",
                "[Alice] This chunk is not claimed by your civilization!", "[Alice] Chunk unclaimed for your civilization!",
                "[Bob] Chunk claimed for your civilization!");
    }

    @Test
    void allyInvitesThenAcceptsAndUnallyEndsItOnBothSides() {
        String out = run(TWO_CIVILIZATIONS + """
                Alice: /civ ally Carthage
                Bob: /civ ally Rome
                /civ info Rome
                /civ info Carthage
                Alice: /civ unally Carthage
                /civ info Carthage
                """);
        // The invite names carthage in lower case, as alliance lists do. Rome's unally removes the
        // link on Carthage's side too and tells Bob.
        has(out, "[Alice] Alliance invite sent to carthage", "[Bob] You have received an alliance invite from Rome",
                "[Bob] You are now allied with Rome", "[Alice] Carthage has accepted your alliance invite!",
                "[console] Alliances: carthage", "[console] Alliances: rome",
                "[Bob] Your alliance with Rome has been removed.", "[console] Alliances: None");
    }

    @Test
    void renameAndDisbandKeepAlliancesAndInvitesInStep() {
        String out = run(TWO_CIVILIZATIONS + """
                join Carol
                Carol: /civ create Athens
                Alice: /civ ally Carthage
                Bob: /civ ally Rome
                Alice: /civ ally Athens
                Alice: /civ rename Roma
                /civ info Carthage
                Carol: /civ ally Roma
                Bob: /civ ally Athens
                Bob: /civ disband
                /civ info Roma
                Bob: /civ create Carthage
                Carol: /civ ally Carthage
                """);
        // After Rome becomes Roma, Carthage lists roma, and Athens accepts the invite Rome sent,
        // so a rename carries alliances and invites along. Once Carthage disbands, Roma keeps only
        // athens. Carol's ally to the rebuilt Carthage sends a fresh invite instead of accepting
        // one, so the disband also dropped Bob's invite to Athens.
        has(out, "[console] Alliances: roma", "[Carol] You are now allied with Roma", "[console] Alliances: athens",
                "[Carol] Alliance invite sent to carthage");
    }

    @Test
    void bankDepositsAndLeaderWithdrawsThroughVault() {
        String out = run("""
                join Alice
                Alice: /civ create Rome
                money Alice 100
                Alice: /civ bank deposit 40
                Alice: /civ bank withdraw 15
                Alice: /civ bank balance
                money Alice
                """);
        // Alice ends with 100 - 40 + 15 = 75 in Vault, and the bank with 40 - 15 = 25.
        has(out, "[money] Alice: 100.0", "[Alice] You have deposited 40.00 into the civilization bank.",
                "[Alice] You have withdrawn 15.00 from the civilization bank.",
                "[Alice] Your civilization's bank balance is: 25.00", "[money] Alice: 75.0");
    }

    @Test
    void bankRefusesBadAmountsAndNonLeaders() {
        String out = run(ROME_WITH_BOB + """
                money Alice 50
                Alice: /civ bank deposit NaN
                Alice: /civ bank deposit 0
                Alice: /civ bank withdraw -5
                Alice: /civ bank deposit ten
                Alice: /civ bank deposit 60
                Alice: /civ bank withdraw 1
                Bob: /civ bank withdraw 1
                Alice: /civ bank balance
                money Alice
                """);
        // NaN parses as a number yet counts as not positive, like 0 and -5, while ten fails to
        // parse. 60 exceeds Alice's 50 and the empty bank refuses 1, so neither balance moves. Bob
        // is refused because he is not the leader.
        has(out, "[Alice] The amount must be positive.", "[Alice] The amount must be positive.",
                "[Alice] The amount must be positive.", "[Alice] Invalid amount.", "[Alice] You don't have enough money.",
                "[Alice] The civilization bank does not have enough money.",
                "[Bob] Only the leader can withdraw from the civilization bank.",
                "[Alice] Your civilization's bank balance is: 0.00", "[money] Alice: 50.0");
    }

    @Test
    void aRefusedVaultTransactionLeavesBothBalances() throws Exception {
        // A new civilization's bank starts at 50, which the final balance check expects.
        config("economy: {starting-balance: 50}");
        StandInServer server = server();
        // Reports 1000 so every balance check passes, then refuses every withdrawal and deposit.
        // The test expects the plug-in to use this registered economy.
        server.getServicesManager().register(Economy.class, new Economy() {
            @Override
            public double getBalance(OfflinePlayer player) { return 1000; }

            @Override
            public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
                return new EconomyResponse(false, "account frozen");
            }

            @Override
            public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                return withdrawPlayer(player, amount);
            }
        });
        String out = run(server, """
                join Alice
                Alice: /civ create Rome
                Alice: /civ bank deposit 10
                Alice: /civ bank withdraw 20
                Alice: /civ bank balance
                """);
        // Deposit 10 fails when taking money from Alice, and withdraw 20 fails when paying her.
        // The bank stays at 50 both times.
        has(out, "[Alice] An error occurred: account frozen", "[Alice] An error occurred: account frozen",
                "[Alice] Your civilization's bank balance is: 50.00");
    }

    @Test
    void bankIsDisabledWithoutVault() {
        // Naming Vault starts the server without it.
        String out = run(server("Vault"), """
                join Alice
                Alice: /civ create Rome
                Alice: /civ bank balance
                """);
        has(out, "[Alice] Economy features are disabled because Vault is not installed.");
    }

    @Test
    void upkeepIsPaidFromTheBankOrEveryClaimIsLost() throws Exception {
        // One hour is 72000 ticks at 20 ticks a second. Each chunk costs 100 from a bank that
        // starts at 150.
        config("economy: {starting-balance: 150, upkeep: {interval-hours: 1, cost-per-chunk: 100}}");
        String out = run("""
                join Alice
                Alice: /civ create Rome
                Alice: /civ claim
                tick 71999
                Alice: /civ bank balance
                tick 1
                Alice: /civ bank balance
                tick 72000
                Alice: /civ bank balance
                Alice: /civ unclaim
                """);
        // At 71999 ticks nothing is charged, and the tick to 72000 takes 100, leaving 50. At
        // 144000 the 50 cannot cover 100, so nothing is taken, every claim is dropped and the
        // unclaim finds nothing.
        has(out, "[Alice] Your civilization's bank balance is: 150.00",
                "[Civilizations] INFO: Civilization Rome paid 100.0 in upkeep for 1 chunks.",
                "[Alice] Your civilization's bank balance is: 50.00",
                "[Civilizations] WARNING: Civilization Rome could not pay upkeep of 100.0. All land has been unclaimed.",
                "[Alice] Your civilization could not afford its weekly upkeep of 100.00!",
                "[Alice] All of your civilization's land has been lost!",
                "[Alice] Your civilization's bank balance is: 50.00", "[Alice] This chunk is not claimed by your civilization!");
    }

    @Test
    void friendlyFireIsCancelledWithinCivilizationsAlliesAndGroups() {
        String out = run(TWO_CIVILIZATIONS + """
                join Carol
                join Dave
                join Erin
                Alice: /civ invite Carol
                Carol: /civ join
                hit Alice Carol
                hit Alice Bob
                Alice: /civ ally Carthage
                Bob: /civ ally Rome
                hit Bob Alice
                origin Dave Elf
                origin Erin Elf
                /civ group create Elf Elves
                hit Dave Erin
                hit Dave Alice
                """);
        // Carol shares Rome with Alice, so the hit is cancelled. Bob takes damage before the
        // alliance and is protected after it. Dave and Erin share Elves, while Alice has no origin
        // and no tie to Dave, so she is hurt.
        has(out, "[Alice] You can't hurt members of your civilization!", "[hit] cancelled", "[hit] Bob takes damage",
                "[Bob] You can't hurt members of allied civilizations!", "[hit] cancelled",
                "[Dave] You can't hurt members of your group!", "[hit] cancelled", "[hit] Alice takes damage");
    }

    @Test
    void groupFriendlyFireGoesThroughWhenAllowed() throws Exception {
        // Turns group friendly fire on. Neither player is in a civilization, so only the group
        // rule applies.
        config("groups: {friendly-fire: true}");
        String out = run("""
                join Dave
                join Erin
                origin Dave Elf
                origin Erin Elf
                /civ group create Elf Elves
                hit Dave Erin
                """);
        has(out, "[console] Members: 2", "[hit] Erin takes damage");
    }

    @Test
    void respawnPrefersTheGroupSpawnThenTheCivilizationSpawnThenTheDefault() {
        String out = run("""
                join Alice
                respawn Alice
                Alice: /civ create Rome
                move Alice 10 64 10
                Alice: /civ setspawn Rome
                respawn Alice
                origin Alice Elf
                /civ group create Elf Elves
                move Alice 30 64 30
                Alice: /civ group setspawn Elves
                respawn Alice
                """);
        // The first respawn uses the world's default point and the second Rome's spawn. The third
        // uses the Elves spawn, which wins over Rome's and adds a message before the respawn line.
        has(out, "[Alice] respawns at world 0.5 64.0 0.5", "[Alice] respawns at world 10.0 64.0 10.0",
                "[Alice] Teleported to your group's spawn point: elves", "[Alice] respawns at world 30.0 64.0 30.0");
    }
}
