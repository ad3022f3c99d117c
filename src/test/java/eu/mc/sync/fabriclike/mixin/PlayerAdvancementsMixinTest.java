/*
 * Checks that an advancement reported as partial is not relayed, while a completed one reaches the
 * bot as type, player and advancement id.
 */
package eu.mc.sync.fabriclike.mixin;

import eu.mc.sync.HttpsPeer;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlayerAdvancementsMixinTest {

    @Test
    void onlyACompletedAdvancementIsRelayedWithItsId() throws Exception {
        try (HttpsPeer peer = new HttpsPeer()) {
            StandInServer server = HttpsPeer.startServer(new PrintStream(new ByteArrayOutputStream(), true));
            // The trailing "partial" marks progress without completion; the expected list shows
            // that it produces no interaction.
            server.handle("advancement Alex minecraft:story/smelt_iron partial");
            server.handle("advancement Alex minecraft:story/mine_stone");
            server.stop();

            assertEquals(List.of("advancement Alex minecraft:story/mine_stone"), peer.interactions());
        }
    }
}
