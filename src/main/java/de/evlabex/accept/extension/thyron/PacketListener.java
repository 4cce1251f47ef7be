package de.evlabex.accept.extension.thyron;

/**
 * Receives the packets of one {@link PacketType} that {@link Protocol} dispatches.
 */
public interface PacketListener<T extends BasePacket> {

    void onPacketReceived(T packet);
}
