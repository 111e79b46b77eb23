/*
 * Runs one end-to-end test of the sonos driver against a SonosPlayerStandIn on local ports. The
 * driver finds the player through the discovery and event options in the ioserver line. The test
 * then reads the player's state, volume and mute datapoints over the platform's HTTP API. It
 * drives play and volume through the io command path and pause through /api/command, checking each
 * change on the platform and, for play and volume, on the player itself.
 */
package drivers.sonos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lighting.Platform;
import lighting.SonosPlayerStandIn;

class SonosTest {

    // discovery and events pointed at this machine by the driver options; state, volume and commands
    @Test
    void findsPlayerShowsStateAndTakesCommands(@TempDir Path dir) throws Exception {
        SonosPlayerStandIn player = new SonosPlayerStandIn(18401, 18403, "Living Room");
        try {
            // The empty address field leaves the player to be reached through discoveryaddress,
            // discoveryport and eventsport; discoveryport equals the player's first constructor
            // argument.
            Platform.start(dir, 18484, "ioserver = sp, sonos, , localhost=127.0.0.1, discoveryaddress=127.0.0.1, discoveryport=18401, eventsport=18402");
            assertEquals("online", Platform.await("sp.connection", "online", 15000));
            // A null expected value accepts the first value read, so these checks see what the
            // player reported when it connected.
            assertEquals("stopped", Platform.await("sp.living_room.state", null, 5000));
            assertEquals("20", Platform.await("sp.living_room.volume", null, 5000));
            assertEquals("0", Platform.await("sp.living_room.mute", null, 5000));

            Platform.command("sp.living_room.play", "1");
            assertEquals("playing", Platform.await("sp.living_room.state", "playing", 5000));
            assertEquals("PLAYING", player.transportState());
            Platform.command("sp.living_room.volume", "35");
            assertEquals("35", Platform.await("sp.living_room.volume", "35", 5000));
            assertEquals(35, player.volume());
            Platform.http("POST", "/api/command", "session=s1&id=sp.living_room.pause.1");
            assertEquals("paused_playback", Platform.await("sp.living_room.state", "paused_playback", 5000));
        } finally {
            Platform.stop();
            player.stop();
        }
    }
}
