package WeldaRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import proxy.StandInProxy;

class BalanceTest {

    /**
     * JUnit gives each test its own empty directory, which serves as the proxy's plug-ins folder,
     * so no config carries over between tests.
     */
    @TempDir
    Path plugins;

    StandInProxy start(String config) throws Exception {
        Files.copy(Path.of("target/WeldaRix-1.0.jar"), plugins.resolve("WeldaRix-1.0.jar"));
        if (config != null) {
            Files.createDirectories(plugins.resolve("WeldaRix"));
            // Every written config ends with lobby as the fallback and game1 and game2 as Group0,
            // so the tests only supply the limits, the message and any further groups.
            Files.writeString(plugins.resolve("WeldaRix/Config.yml"), config + "FallbackServer: lobby\nGroup0: [game1, game2]\n");
        }
        return new StandInProxy(plugins.toFile(), "lobby", "game1", "game2", "pvp1", "pvp2");
    }

    /**
     * Returns the current player counts of the named servers, in the order given, for example [2,
     * 0] for game1 and game2.
     */
    List<Integer> playersOn(StandInProxy standIn, String... servers) {
        return Stream.of(servers).map(server -> standIn.proxy.getServerInfo(server).getPlayers().size()).toList();
    }

    @Test
    void firstBootWritesTheDefaults() throws Exception {
        start(null).finish();
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(plugins.resolve("WeldaRix/Config.yml").toFile());
        // With no config present, the plug-in must write these defaults, which are read back in
        // this key order.
        assertEquals(List.of(50, 75, "You have been moved for balancing.", 1, "lobby", 0, List.of("exampleserver")),
                Stream.of("SoftLimit", "HardLimit", "MovingPlayerMessage", "Agression", "FallbackServer", "AmountOfGroups", "Group0").map(config::get).toList());
    }

    @Test
    void overTheSoftLimitThePlayerMovesAtOnceInItsGroupElseToTheFallback() throws Exception {
        StandInProxy standIn = start("SoftLimit: 2\nHardLimit: 100\nMovingPlayerMessage: '&aMoved'\nAmountOfGroups: 1\nGroup1: [pvp1, pvp2]\n");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // Name and server alternate here. With SoftLimit 2, the third and fourth players on
            // game1 (c, d) go to game2. Once game2 also holds two players, e goes to the lobby
            // fallback. The third player on pvp1 (h) goes to pvp2 in Group1.
            String[] joins = "a game1 b game1 c game1 d game1 e game1 f pvp1 g pvp1 h pvp1".split(" ");
            for (int i = 0; i < joins.length; i += 2) {
                // Waiting for each join keeps the printed lines in a fixed order, since a move
                // happens inside the switch event of the join that caused it.
                standIn.join(joins[i], joins[i + 1]).get();
            }
        } finally {
            // System.out is restored even when a join fails, so later tests still print normally.
            System.setOut(out);
        }
        // The "&a" colour code in the config is expected back as the section-sign form in the
        // message sent to the player.
        assertEquals("a -> game1\nb -> game1\nc -> game1\nc -> game2\n[c] \u00a7aMoved\nd -> game1\nd -> game2\n[d] \u00a7aMoved\n"
                + "e -> game1\ne -> lobby\n[e] \u00a7aMoved\nf -> pvp1\ng -> pvp1\nh -> pvp1\nh -> pvp2\n[h] \u00a7aMoved\n",
                printed.toString(StandardCharsets.UTF_8));
    }

    @Test
    void atTheHardLimitTheMoveWaitsAgressionSeconds() throws Exception {
        StandInProxy standIn = start("SoftLimit: 1\nHardLimit: 2\nAgression: 1\nMovingPlayerMessage: Moved\nAmountOfGroups: 0\n");
        standIn.join("a", "game1").get();
        // Time is taken before b's join, so the measured span includes the whole scheduled delay.
        long joined = System.nanoTime();
        standIn.join("b", "game1").get();
        // At two players game1 has reached HardLimit, yet nobody has moved straight after the
        // join.
        assertEquals(List.of(2, 0), playersOn(standIn, "game1", "game2"));
        standIn.finish();
        // finish waits for the scheduled move, which may not run before the configured one second
        // has passed.
        assertTrue(System.nanoTime() - joined >= 1_000_000_000L);
        assertEquals(List.of(1, 1), playersOn(standIn, "game1", "game2"));
    }
}
