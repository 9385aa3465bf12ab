/*
 * Drives the /civ commands with typed scripts and checks the printed lines. It covers creating,
 * assigning, inviting, joining, leaving, kicking, renaming and disbanding civilizations, and also
 * spawns, the menu, chat and config reload. A script line "Name: text" is typed by that player and
 * a bare line by the console. Each printed line starts with the bracketed name of whoever received
 * it. Every test starts from an empty server folder, so each civilization it inspects is built by
 * its own script, often on top of the shared TWO_CIVILIZATIONS or ROME_WITH_BOB prefix.
 */
package me.example.civiliztions;

import org.junit.jupiter.api.Test;

/** The jobs of civilizations and their members, each through the stand-in server. */
class CivilizationsTest extends ServerTest {
    @Test
    void helpListsTheCommands() {
        String out = run("""
                join Alice
                Alice: /civ
                Alice: /civ nonsense
                """);
        // The pair is expected twice because has matches in order: once for /civ with no argument
        // and once for an unknown subcommand.
        has(out, "[Alice] Civilizations Commands:", "[Alice] /civ group info <group_name> - View group information",
                "[Alice] Civilizations Commands:", "[Alice] /civ group info <group_name> - View group information");
    }

    @Test
    void createMakesTheCreatorLeader() {
        String out = run("""
                join Alice
                Alice: /civ create Rome the eternal city
                Alice: /civ info Rome
                """);
        // Members: 1/10 shows the creator already counted against the default cap of 10.
        has(out, "[Alice] Civilization Rome has been created!",
                "[Alice] You have been automatically added as leader to your new civilization!",
                "[Alice] Description: the eternal city", "[Alice] Members: 1/10");
    }

    @Test
    void createRefusesATakenNameADotAndAMemberAndGivesTheConsoleNoMembers() {
        String out = run("""
                join Alice
                join Bob
                Alice: /civ create Rome
                Bob: /civ create ROME
                Bob: /civ create New.Rome
                Alice: /civ create Carthage
                /civ create Carthage
                /civ info Carthage
                """);
        // ROME is refused as taken, so names are compared without case. Alice's Carthage fails
        // only because she already belongs to Rome, which leaves the name free for the console.
        has(out, "[Bob] A civilization with that name already exists!", "[Bob] A civilization name can't contain a dot!",
                "[Alice] You are already in a civilization!",
                "[console] Civilization Carthage has been created!", "[console] Members: 0/10");
        // A civilization made by the console starts with no leader and no members, hence 0/10 and
        // no leader message.
        lacks(out, "[console] You have been automatically added as leader to your new civilization!");
    }

    @Test
    void choseAssignsThePlayerAndTakesItOffItsOldRoster() {
        String out = run(TWO_CIVILIZATIONS + """
                join Carol
                Carol: /civ chose Carol Rome
                /civ chose Carol Carthage
                /civ chose Carol Rome
                Bob: /civ myciv
                Alice: /civ myciv
                """);
        // Slot 13 of the menu holds the civilization's head. Carthage back at 1 member and Rome at
        // 2 show that the second chose moved Carol instead of adding her to both. Bob's menu
        // prints before Alice's, matching the order has requires.
        has(out, "[Carol] You don't have permission to use this command!",
                "[console] Player Carol has been assigned to civilization Carthage",
                "[Carol] You have been assigned to civilization Rome",
                "  13: PLAYER_HEAD \"Carthage\" | Members: 1 | Leader: Bob |   | Click to view members | Right-click to view alliances",
                "  13: PLAYER_HEAD \"Rome\" | Members: 2 | Leader: Alice |   | Click to view members | Right-click to view alliances");
    }

    @Test
    void memberLimitHoldsAtChoseInviteAndJoin() throws Exception {
        // Written before run, so the cap of 2 is in force from startup.
        config("max-members-per-civilization: 2");
        String out = run("""
                join Alice
                join Bob
                join Carol
                join Dave
                Alice: /civ create Rome
                Alice: /civ invite Bob
                /civ chose Carol Rome
                Bob: /civ join
                Alice: /civ invite Dave
                /civ chose Dave Rome
                """);
        // Rome is full at 2 once Alice and the console-assigned Carol are in. Bob's earlier invite
        // therefore fails when he joins, Dave's invite is refused when sent, and the console's
        // chose is refused too.
        has(out, "[Bob] The civilization you were invited to has reached its maximum member limit!",
                "[Alice] Your civilization has reached its maximum member limit (2)!",
                "[console] This civilization has reached its maximum member limit (2)!");
    }

    @Test
    void setspawnIsForTheLeaderOfThatCivilization() {
        String out = run(TWO_CIVILIZATIONS + """
                Bob: /civ setspawn Rome
                move Alice 100 70 -20
                Alice: /civ setspawn Rome
                /civ info Rome
                """);
        // Bob leads Carthage, not Rome, so he is refused. The spawn keeps the world name and
        // Alice's position as doubles.
        has(out, "[Bob] You must be a member of this civilization to set its spawn!",
                "[Alice] Spawn point for Rome has been set at your current location!",
                "[console] Spawn: world, 100.0, 70.0, -20.0");
    }

    @Test
    void infoListsEveryCivilizationAndShowsOne() {
        String out = run("""
                join Alice
                Alice: /civ create Rome the eternal city
                /civ create Carthage
                /civ info
                Alice: /civ info rome
                """);
        // Split into two has calls because each call restarts at the first line, so the order of
        // Rome and Carthage in the list is not asserted. Carthage has no description, so its line
        // ends after the dash.
        has(out, "[console] Available Civilizations:", "[console] - Rome (1/10) - the eternal city");
        has(out, "[console] Available Civilizations:", "[console] - Carthage (0/10) - ");
        // The lookup by rome finds Rome, so info ignores case and prints the stored spelling.
        has(out, "[Alice] Civilization: Rome", "[Alice] Description: the eternal city", "[Alice] Members: 1/10",
                "[Alice] Spawn: Not set", "[Alice] Alliances: None");
    }

    @Test
    void inviteAndJoinUntilTheInvitedPlayerLogsOut() {
        String out = run("join Carol\n" + ROME_WITH_BOB + """
                Alice: /civ invite Carol
                quit Carol
                join Carol
                Carol: /civ join
                """);
        // Carol is invited, quits and rejoins, and then has no invitation, so logging out drops a
        // pending invite. Her join comes first so that she is online when invited.
        has(out, "[Bob] You have been invited to join Rome!", "[Bob] You have joined civilization Rome",
                "[Alice] Bob has joined your civilization.", "[Carol] You have been invited to join Rome!",
                "[Carol] You don't have any pending civilization invitations!");
    }

    @Test
    void membersLeaveButTheLeaderMayNot() {
        String out = run(ROME_WITH_BOB + """
                Alice: /civ leave
                Bob: /civ leave
                /civ info Rome
                """);
        // The leader's leave is refused. Bob's leave tells both sides and brings Rome back to
        // 1/10.
        has(out, "[Alice] You can't leave your civilization as the leader! Use /civilizations disband instead.",
                "[Bob] You have left Rome", "[Alice] Bob has left your civilization.", "[console] Members: 1/10");
    }

    @Test
    void spawnTeleportsToTheCivilizationSpawn() {
        String out = run("""
                join Alice
                Alice: /civ create Rome
                Alice: /civ spawn
                move Alice 100 70 -20
                Alice: /civ setspawn Rome
                move Alice 0 64 0
                Alice: /civ spawn
                """);
        // The server's own teleport line comes before the plug-in's confirmation. The stored spawn
        // is used even though Alice walked back to 0 64 0.
        has(out, "[Alice] Your civilization hasn't set a spawn point yet!", "[Alice] teleported to world 100.0 70.0 -20.0",
                "[Alice] Teleported to your civilization's spawn point!");
    }

    @Test
    void mycivOpensTheMenuAndItsMembersAndAlliancesViews() {
        String out = run(TWO_CIVILIZATIONS + """
                Alice: /civ ally Carthage
                Bob: /civ ally Rome
                Alice: /civ myciv
                click Alice 13
                click Alice 0
                Alice: /civ myciv
                click Alice 13 right
                click Alice 0
                """);
        // A left click on slot 13 opens the members view and a right click opens the alliances
        // view. Each click, including the one on slot 0 of a view, prints cancelled, so cancelled
        // is expected twice per view.
        has(out, "[Alice] opens \"Rome\"",
                "  13: PLAYER_HEAD \"Rome\" | Members: 1 | Leader: Alice |   | Click to view members | Right-click to view alliances",
                "[Alice] opens \"Rome Members\"", "  0: PLAYER_HEAD \"Alice\" | Rank: Leader", "[click] cancelled",
                "[click] cancelled", "[Alice] opens \"Rome\"", "[Alice] opens \"Rome Alliances\"",
                "  0: PLAYER_HEAD \"Carthage\" | Members: 1", "[click] cancelled", "[click] cancelled");
    }

    @Test
    void renameReKeysMembersAndClaims() {
        String out = run(ROME_WITH_BOB + """
                Alice: /civ claim
                Bob: /civ rename Carthage
                Alice: /civ rename Roma.Nova
                Alice: /civ rename Roma
                /civ info Roma
                Bob: /civ leave
                Alice: /civ unclaim
                """);
        // Alice's claim from before the rename can still be undone after it, and Bob's leave names
        // Roma, so members and claims follow the new name. Roma.Nova is refused for its dot.
        has(out, "[Bob] Only the leader can rename the civilization!", "[Alice] A civilization name can't contain a dot!",
                "[Alice] Civilization renamed from Rome to Roma",
                "[console] Members: 2/10", "[Bob] You have left Roma", "[Alice] Chunk unclaimed for your civilization!");
    }

    @Test
    void kickRemovesAMemberButNotTheLeader() {
        String out = run(ROME_WITH_BOB + """
                Bob: /civ kick Alice
                Alice: /civ kick Alice
                Alice: /civ kick Bob
                /civ info Rome
                """);
        // A non-leader may not kick and the leader may not kick himself. Kicking Bob notifies both
        // sides and leaves 1/10.
        has(out, "[Bob] Only the leader can kick members!", "[Alice] Use /civilizations disband if you want to remove yourself!",
                "[Alice] You have kicked Bob from your civilization", "[Bob] You have been kicked from Rome",
                "[console] Members: 1/10");
    }

    @Test
    void civilizationChatReachesOnlyTheMembers() {
        String out = run("join Carol\n" + ROME_WITH_BOB + """
                Alice: /civ chat
                Alice: for Rome
                Bob: for all
                Alice: /civ chat
                Alice: for all again
                """);
        // Each chat line gives the sender, then every recipient. Alice's first /civ chat limits
        // her to Rome, which leaves out Carol. Bob's setting is untouched, so his line reaches all
        // three. Alice's second /civ chat turns her limit off again.
        has(out, "[chat] Alice -> Alice, Bob: for Rome", "[chat] Bob -> Alice, Bob, Carol: for all",
                "[chat] Alice -> Alice, Bob, Carol: for all again");
    }

    @Test
    void disbandFreesTheMembersAndDropsClaimsAndAlliances() {
        String out = run(TWO_CIVILIZATIONS + """
                join Carol
                Alice: /civ invite Carol
                Carol: /civ join
                Alice: /civ claim
                Alice: /civ ally Carthage
                Bob: /civ ally Rome
                Carol: /civ disband
                Alice: /civ disband
                Carol: /civ leave
                /civ info Carthage
                Bob: /civ claim
                """);
        // Carol's failed leave shows she was released, and Carthage lists no alliance, so the
        // ally's side was cleared as well. Bob has not moved, so his successful claim is on the
        // chunk Rome held.
        has(out, "[Carol] Only the leader can disband the civilization!",
                "[Carol] Your civilization Rome has been disbanded!", "[Alice] Your civilization Rome has been disbanded.",
                "[Carol] You're not currently in any civilization!", "[console] Alliances: None",
                "[Bob] Chunk claimed for your civilization!");
    }

    @Test
    void configReloadRereadsConfigYml() {
        String out = run("""
                join Alice
                Alice: /civ config reload
                # config.yml: max-members-per-civilization: 3
                /civ config reload
                /civ create Sparta
                /civ info Sparta
                """);
        // The comment line rewrites config.yml mid-script. The console's reload then sets the cap
        // to 3, as seen on Sparta, while Alice's earlier reload is refused for lack of permission.
        has(out, "[Alice] You don't have permission to use this command!",
                "[console] Configuration reloaded successfully!", "[console] Members: 0/3");
    }
}
