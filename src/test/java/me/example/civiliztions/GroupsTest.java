/*
 * Checks origin groups: forming one from the players who chose an origin, its spawn, info and tab
 * completion, and adding a player on join. It also covers refused creations, a groups.yml that
 * fails to parse, and data surviving a stop and a second start. The script line origin Player Name
 * sets a player's origin, which ELVES uses to make Alice an Elf before the console forms the
 * group.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Origin groups through the Origins999 stand-in, and a restart of the stand-in server. */
class GroupsTest extends ServerTest {
    /**
     * Creates Elves from the origin typed as elf in lower case, then sets its spawn at Alice's
     * position 5 64 5. Most tests here start from this.
     */
    private static final String ELVES = """
            join Alice
            origin Alice Elf
            /civ group create elf Elves
            move Alice 5 64 5
            Alice: /civ group setspawn Elves
            """;

    @Test
    void groupCreateSetspawnAndInfo() {
        String out = run(ELVES + """
                /civ group info elves
                """);
        // Creation echoes the name as typed and the origin as Elf, but info reports the group as
        // elves, and the lookup by elves finds it.
        has(out, "[console] Group 'Elves' created successfully with players of origin 'Elf'.", "[console] Members: 1",
                "[Alice] Spawn point for group 'Elves' set to your current location.", "[console] Group: elves",
                "[console] Origin: Elf", "[console] Members: 1", "[console] Spawn: world, 5.0, 64.0, 5.0");
    }

    @Test
    void groupCreateNeedsAKnownOriginWithPlayersAndSetspawnAMember() {
        String out = run(ELVES + """
                join Bob
                /civ group create Orc Orcs
                /civ group create Dwarf Dwarves
                /civ group create Elf ELVES
                Bob: /civ group setspawn Elves
                """);
        // Orc is not among the known origins, Dwarf is known but no player has it, and ELVES
        // clashes with Elves regardless of case. Bob, who has no origin, is not a member.
        has(out, "[console] Origin 'Orc' not found or supported.",
                "[console] No players found with the origin 'Dwarf' to form a group.",
                "[console] A group with the name 'ELVES' already exists.", "[Bob] You are not a member of group 'Elves'.");
    }

    @Test
    void groupsAreDisabledWithoutOrigins999() {
        // Naming the plug-in builds a server without it.
        String out = run(server("Origins999"), """
                /civ group info Elves
                """);
        has(out, "[console] This feature is disabled because Origins999 is not installed.");
    }

    @Test
    void joiningWithAnOriginAddsThePlayerToItsGroupAndTeleports() {
        String out = run(ELVES + """
                origin Bob Elf
                join Bob
                /civ group info Elves
                """);
        // Bob's origin is set before he first joins. On joining he is added to elves and sent to
        // its spawn, raising the count to 2.
        has(out, "[Bob] You have been automatically added to group 'elves' based on your origin!",
                "[Bob] teleported to world 5.0 64.0 5.0", "[console] Members: 2");
    }

    @Test
    void tabCompletesGroupSubcommandsOriginsAndGroups() {
        String out = run(ELVES + """
                tab Alice: /civ group\s
                tab Alice: /civ group s
                tab Alice: /civ group create D
                tab Alice: /civ group info E
                """);
        // \s keeps a trailing space, so the first line completes an empty argument and lists all
        // three subcommands. Completion after create offers origin names, and after info offers
        // stored group names, where E still finds elves.
        has(out, "[tab] create, setspawn, info", "[tab] setspawn", "[tab] Dwarf", "[tab] elves");
    }

    @Test
    void aGroupsYmlThatDoesNotLoadIsKeptAside() throws Exception {
        // An unclosed flow list, so the YAML cannot be parsed. After the run, the same text is
        // expected in groups.yml.broken.
        String broken = "groups:\n  elves: [\n";
        Files.createDirectories(dir.resolve("plugins/Civilizations"));
        Files.writeString(dir.resolve("plugins/Civilizations/groups.yml"), broken);
        run(ELVES);
        assertEquals(broken, Files.readString(dir.resolve("plugins/Civilizations/groups.yml.broken")));
    }

    @Test
    void aRestartBringsEverythingBack() {
        // The script ends with stop, and the second run starts a new server on the same folder, so
        // all it finds there was read back from disk.
        run("""
                join Alice
                join Bob
                join Carol
                join Dave
                Alice: /civ create Rome the eternal city
                Bob: /civ create Carthage
                Dave: /civ create Athens
                Alice: /civ invite Carol
                Carol: /civ join
                move Alice 10 64 10
                Alice: /civ setspawn Rome
                Alice: /civ claim
                Alice: /civ ally Carthage
                Bob: /civ ally Rome
                Alice: /civ ally Athens
                money Alice 100
                Alice: /civ bank deposit 30
                origin Alice Elf
                /civ group create Elf Elves
                Alice: /civ group setspawn Elves
                stop
                """);
        String out = run("""
                join Alice
                Alice: /civ myciv
                click Alice 13
                join Bob
                join Carol
                join Dave
                /civ info Rome
                Alice: /civ leave
                Carol: /civ leave
                Bob: /civ claim
                Alice: /civ bank balance
                Dave: /civ ally Rome
                /civ group info Elves
                """);
        // Carol shows in slot 1 of Rome's members while she is still offline. Athens never
        // accepted, so only carthage is an ally, yet Dave's ally Rome accepts at once, so the
        // pending invite was kept. The claim, the bank's 30 and the Elves spawn at 10 64 10 also
        // come back.
        has(out, "  1: PLAYER_HEAD \"Carol\" | Rank: Member", "[console] Civilization: Rome", "[console] Description: the eternal city", "[console] Members: 2/10",
                "[console] Spawn: world, 10.0, 64.0, 10.0", "[console] Alliances: carthage",
                "[Alice] You can't leave your civilization as the leader! Use /civilizations disband instead.",
                "[Carol] You have left Rome", "[Bob] This chunk is already claimed by another civilization!",
                "[Alice] Your civilization's bank balance is: 30.00", "[Dave] You are now allied with Rome",
                "[console] Members: 1", "[console] Spawn: world, 10.0, 64.0, 10.0");
    }
}
