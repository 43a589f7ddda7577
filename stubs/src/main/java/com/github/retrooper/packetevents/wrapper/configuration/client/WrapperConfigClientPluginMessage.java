// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperConfigClientPluginMessage extends PacketWrapper<WrapperConfigClientPluginMessage> {
    private String channelName;
    private byte[] data;

    /**
     * Nothing is decoded here, unlike PacketEvents, which reads the packet's fields.
     */
    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperConfigClientPluginMessage(String channelName, byte[] data) {
        super(PacketType.Configuration.Client.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data;
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
