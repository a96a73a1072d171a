/*
 * Listens for server switches and passes any player whose new server has reached SoftLimit to
 * Balance.initiateMove.
 */
package WeldaRix;

import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

public class Listener implements net.md_5.bungee.api.plugin.Listener {

    public Balance main;

    public Listener(Balance main) {
        this.main = main;
    }

    @EventHandler
    public void playerMovingCheck(ServerSwitchEvent event) {



            // The two hardOrSoftMove checks test opposite conditions; initiateMove repeats the
            // HardLimit comparison to choose the move type.
            if (main.limitTest(event.getPlayer(),event.getPlayer().getServer().getInfo().getName())) {
                if(main.hardOrSoftMove(event.getPlayer())) {
                    //hardmove
                    main.initiateMove(event.getPlayer());
                }
                if(!main.hardOrSoftMove(event.getPlayer())) {
                    //softmove
                    main.initiateMove(event.getPlayer());
                }
            }


    }
}
