package me.example.civiliztions;

import org.junit.jupiter.api.Test;

/** The jobs of civilizations and their members, each through the stand-in server. */
class CivilizationsTest extends ServerTest {
    @Test
    void createMakesTheCreatorLeader() {
        String out = run("""
                join Alice
                Alice: /civ create Rome the eternal city
                Alice: /civ info Rome
                """);
        has(out, "[Alice] Civilization Rome has been created!",
                "[Alice] You have been automatically added as leader to your new civilization!",
                "[Alice] Description: the eternal city", "[Alice] Members: 1/10");
    }
}
