/*
 * Balances players across groups of backend servers on a BungeeCord proxy. On enable it writes a
 * default YAML config if none exists, loads it, and reads groups Group0 through
 * Group<AmountOfGroups> into listOfGroups along with the colour-translated move message. The
 * registered Listener calls limitTest on each server switch and then initiateMove, which picks
 * hardMove (delayed by Agression seconds) or softMove (immediate) by comparing the current
 * server's player count with HardLimit. Both moves send the player to the server chosen by
 * getValidMoveToServer, which looks for a server under SoftLimit in the player's group or else
 * returns the fallback.
 */
package WeldaRix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class Balance extends Plugin {

    public File file;
    public Configuration config;

    /**
     * Each entry is one group's server names, index i matching config key "Group"+i; filled once
     * in onEnable and read by getValidMoveToServer.
     */
    ArrayList<List<String>> listOfGroups = new ArrayList<>();

    /**
     * Move notice sent to players, with & colour codes already translated.
     */
    String message;

    @Override
    public void onEnable() {


        file = new File(getDataFolder(), "Config.yml");

        System.out.println(ChatColor.GREEN+"-------------------------");
        System.out.println(ChatColor.GREEN+"WeldaRix-1.0");
        System.out.println(ChatColor.GREEN+"ENABLED");
        System.out.println(ChatColor.GREEN+"By Dev Sample @DevSample#0000");
        System.out.println(ChatColor.GREEN+"-------------------------");

        try {
        // First boot: write defaults so later getInt and getString lookups find values; keys "#"
        // and "##" store explanatory text as ordinary YAML values.
        if(!file.exists()) {
            file.getParentFile().mkdirs();
                try {

                    System.out.println(ChatColor.RED+"[WARN] THIS IS THE FIRST BOOT OF WELDARIX, YOU MUST CONFIGURE IT FOR IT TO FUNCTION PROPERLY");


                    file.createNewFile();
                    config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

                    config.set("#","This is the soft limit, meaning that it will not let new players join this server, and " +
                            "will attempt to move them to a server in the same group, if no server is found that has a free slot available " +
                            "then it will attempt to connect them back to the fallback server defined in the config");
                    config.set("SoftLimit",50);

                    config.set("##","When the hardlimit is achieved or supassed it will (depending on your agression setting) try and move players off of the" +
                            " server, and will not allow players to join the specified server, if you don't want this to ever happen, just set the hardlimit " +
                            "higher than the playerlimit for the server");
                    config.set("HardLimit",75);
                    config.set("MovingPlayerMessage","You have been moved for balancing.");
                    config.set("##","Agression setting determines how agressively weldarix will try and move players to keep the server balanced" +
                            ", this is the waiting time before it will try and move the player, setting this to 0 means it will move players AS FAST AS POSSIBLE to keep the" +
                            " server balanced" +
                            ", if your servers are not in need of heavy balancing (like redundant factions servers) then set this value to something higher, if you want this for minigames, then the lower, the better (recommended 0)");
                    config.set("Agression",1);
                    config.set("FallbackServer","lobby");


                    // AmountOfGroups is the highest group index rather than a count: 0 together
                    // with Group0 means one group.
                    config.set("AmountOfGroups",0);

                    List<String> example = new ArrayList<>();

                    example.add("exampleserver");

                    config.set("Group0",example);




                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(config,file);





                } catch (IOException e) {
                    e.printStackTrace();
                }

        }

            // Loaded from disk on every boot, so config matches the file whether or not defaults
            // were just written.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

        } catch( IOException e) {
            e.printStackTrace();
        }

        if(file.exists()) {
            // Inclusive bound: AmountOfGroups=2 reads Group0, Group1 and Group2.
            for (int i =0;config.getInt("AmountOfGroups")>=i; i++) {
                listOfGroups.add(config.getStringList("Group"+i));

                message = ChatColor.translateAlternateColorCodes('&',config.getString("MovingPlayerMessage"));
            }
        }

        getProxy().getPluginManager().registerListener(this, new Listener(this));

    }

    /**
     * True when the target server has at least SoftLimit players besides the one counted as
     * switching; with SoftLimit 50 and 51 players, 50 >= 50 gives true.
     */
    public boolean limitTest(ProxiedPlayer player, String serverTarget) {

        if(getProxy().getServerInfo(serverTarget).getPlayers().size()-1 >= config.getInt("HardLimit")) {
            return true;
        }
        if(getProxy().getServerInfo(serverTarget).getPlayers().size()-1 >= config.getInt("SoftLimit")) {
            return true;
        }
        return false;
    }
    /**
     * True when the player's current server is at or above HardLimit, e.g. 75 players with
     * HardLimit 75.
     */
    public boolean hardOrSoftMove(ProxiedPlayer player) {

        if(player.getServer().getInfo().getPlayers().size() < config.getInt("HardLimit")) {
            return false;
        } else {
            return true;
        }


    }

    public void initiateMove(ProxiedPlayer player) {
        if(player.getServer().getInfo().getPlayers().size() >= config.getInt("HardLimit")) {
            hardMove(player);
        }else {
            softMove(player);
        }

    }

    public void hardMove(final ProxiedPlayer player) {



        // Runs after the delay, so the message send and the target choice happen then, not at
        // scheduling time.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                player.sendMessage(new TextComponent(message));
                player.connect(getProxy().getServerInfo(getValidMoveToServer(player)));
            }

        };
        // Agression is the delay in seconds; 0 schedules the move with no wait.
        getProxy().getScheduler().schedule(this,runnable,config.getInt("Agression"), TimeUnit.SECONDS);










    }

    public void softMove(ProxiedPlayer player) {


        player.connect(getProxy().getServerInfo(getValidMoveToServer(player)));
        player.sendMessage(new TextComponent(message));
    }

    /**
     * Scans the groups that list the player's current server (case-insensitive) and returns the
     * first server in such a group, in list order, below SoftLimit, which can be the current
     * server; otherwise returns FallbackServer.
     */
    public String getValidMoveToServer(ProxiedPlayer player) {


        for (int i = 0; listOfGroups.size()>i;i++) {

            for (int index = 0; listOfGroups.get(i).size() > index; index++) {
                if (listOfGroups.get(i).get(index).equalsIgnoreCase(player.getServer().getInfo().getName())) {
                    //Group is determined


                    for (int indexing = 0; listOfGroups.get(i).size() > indexing; indexing++) {



                        if (getProxy().getServerInfo(listOfGroups.get(i).get(indexing)).getPlayers().size() < config.getInt("SoftLimit")) {

                            return listOfGroups.get(i).get(indexing);

                        }

                    }



                }
            }

        }


        return config.getString("FallbackServer");



    }




    @Override
    public void onDisable() {
    }
}
