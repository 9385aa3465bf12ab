package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in this JVM on a server folder of the test's own, which outlives a
 * stop, types console lines at it and returns what it prints.
 */
abstract class ServerTest {
    @TempDir
    Path dir;

    StandInServer server(String... without) {
        return new StandInServer(dir.toFile(), List.of(without));
    }

    String run(String lines) {
        return run(server(), lines);
    }

    String run(StandInServer server, String lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            server.run(new BufferedReader(new StringReader(lines)));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Each line is printed whole, in this order. */
    static void has(String out, String... lines) {
        List<String> printed = out.lines().toList();
        int at = 0;
        for (String line : lines) {
            at = printed.subList(at, printed.size()).indexOf(line) + at + 1;
            if (at == 0) {
                fail("missing \"" + line + "\" (in order) in:\n" + out);
            }
        }
    }

    static void lacks(String out, String line) {
        assertFalse(out.lines().anyMatch(line::equals), () -> "unexpected \"" + line + "\" in:\n" + out);
    }
}
