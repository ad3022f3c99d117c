// Stand-in for the Fabric API's PacketSender; MC-Sync sends no packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
