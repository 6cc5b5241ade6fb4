package com.talnevik.ota_library.OTA;

/**
 * One parsed answer frame, filled by FlowControlCommands.ResponseCheck.
 */
public class ResponseCheckInfo {
    public byte RequestCode;
    public byte Result;
    public byte[] Parameter;
}
