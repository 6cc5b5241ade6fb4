package com.talnevik.ota_library.OTA;

/**
 * direction: 0 writing a command, 1 reading an answer, 2 sending data.
 */
public interface TransferringDirectionListener {
    void PacketTransferring(int direction);
}
