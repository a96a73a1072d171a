package WeldaRix;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    @TempDir
    Path plugins;

    StandInProxy start(String config) throws Exception {
        Files.copy(Path.of("target/WeldaRix-1.0.jar"), plugins.resolve("WeldaRix-1.0.jar"));
        if (config != null) {
            Files.createDirectories(plugins.resolve("WeldaRix"));
            Files.writeString(plugins.resolve("WeldaRix/Config.yml"), config + "FallbackServer: lobby\nGroup0: [game1, game2]\n");
        }
        return new StandInProxy(plugins.toFile(), "lobby", "game1", "game2", "pvp1", "pvp2");
    }

    List<Integer> playersOn(StandInProxy standIn, String... servers) {
        return Stream.of(servers).map(server -> standIn.proxy.getServerInfo(server).getPlayers().size()).toList();
    }

    @Test
    void firstBootWritesTheDefaults() throws Exception {
        start(null).finish();
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(plugins.resolve("WeldaRix/Config.yml").toFile());
        assertEquals(List.of(50, 75, "You have been moved for balancing.", 1, "lobby", 0, List.of("exampleserver")),
                Stream.of("SoftLimit", "HardLimit", "MovingPlayerMessage", "Agression", "FallbackServer", "AmountOfGroups", "Group0").map(config::get).toList());
    }
}
