/*
 * Shared base of the test classes. run swaps System.out for a buffer and passes the script to
 * StandInServer.run through a reader that writes config.yml when it meets a config line. It then
 * restores the console and returns all printed text, on which has and lacks assert line by line.
 * The two script constants are prefixes that tests prepend to reach common starting states.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in this JVM on a server folder of the test's own, which outlives a
 * stop, types console lines at it and returns what it prints. A line "# config.yml: YAML", which
 * the server skips, first writes the plug-in's config.yml.
 */
abstract class ServerTest {
    /**
     * Two one-member civilizations: Alice leads Rome and Bob leads Carthage.
     */
    static final String TWO_CIVILIZATIONS = """
            join Alice
            join Bob
            Alice: /civ create Rome
            Bob: /civ create Carthage
            """;
    /**
     * Rome with Alice as leader and Bob as a member who joined through an invite.
     */
    static final String ROME_WITH_BOB = """
            join Alice
            join Bob
            Alice: /civ create Rome
            Alice: /civ invite Bob
            Bob: /civ join
            """;

    /**
     * JUnit makes a fresh folder for each test, shared by all run calls in that test, so a second
     * run sees what the first stored.
     */
    @TempDir
    Path dir;

    /**
     * Tests pass plug-in names here, such as Vault or Origins999, to start a server without them.
     */
    StandInServer server(String... without) {
        return new StandInServer(dir.toFile(), List.of(without));
    }

    String run(String lines) {
        return run(server(), lines);
    }

    String run(StandInServer server, String lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer straight away.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            server.run(new BufferedReader(new StringReader(lines)) {
                @Override
                public String readLine() throws IOException {
                    String line = super.readLine();
                    // Runs as the line is read, so the file is written before the server reads the
                    // next line. 14 is the length of the prefix.
                    if (line != null && line.startsWith("# config.yml: ")) {
                        config(line.substring(14));
                    }
                    return line;
                }
            });
        } catch (Exception e) {
            // Any exception from the server fails the test as an AssertionError with that
            // exception as its cause.
            throw new AssertionError(e);
        } finally {
            // Restores the real console even when the run fails.
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    void config(String yaml) throws IOException {
        Path file = dir.resolve("plugins/Civilizations/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    /** Each line is printed whole, in this order. */
    static void has(String out, String... lines) {
        List<String> printed = out.lines().toList();
        int at = 0;
        for (String line : lines) {
            // Searches only past the previous match. With a, b, a printed and a, a expected, the
            // first a is found at 0, the next search starts at 1 and finds the second at 2, so a
            // repeated expectation needs a repeated line.
            int found = printed.subList(at, printed.size()).indexOf(line);
            if (found < 0) {
                fail("missing \"" + line + "\" (in order) in:\n" + out);
            }
            at += found + 1;
        }
    }

    static void lacks(String out, String line) {
        // Compares whole lines, so the text may still appear inside a longer line.
        assertFalse(out.lines().anyMatch(line::equals), () -> "unexpected \"" + line + "\" in:\n" + out);
    }
}
