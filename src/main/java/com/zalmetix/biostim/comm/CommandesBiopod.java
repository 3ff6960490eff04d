/*
 * Holds one-byte command codes from 0x00 to 0x1E, with 0x0E and 0x0F unused, as instance fields,
 * so callers need an instance to read them.
 */
package com.zalmetix.biostim.comm;

public class CommandesBiopod {
    byte RAW_C1 = 0x00;
    byte RAW_C2 = 0x01;
    byte RMS_C1 = 0x02;
    byte RMS_C2 = 0x03;
    byte LEAD_OFF = 0x04;
    byte SOC = 0x05;
    byte SOH = 0x06;
    byte AVG_V = 0x07;
    byte AVG_C = 0x08;
    byte MODEL = 0x09;
    byte FIRM = 0x0A;
    byte HARD = 0x0B;
    byte SERIAL = 0x0C;
    byte SYS_ID = 0x0D;
    /**
     * Only these two codes are public; the others are visible within the package only.
     */
    public byte CHANGE_MODEL = 0x10;
    public byte DFU_MODE = 0x11;
    byte PING = 0x12;
    byte GET_JSON = 0x13;
    byte ROTATING_BYTE = 0x14;
    byte SWITCH_COM = 0x15;
    byte ADC_START = 0x16;
    byte ADC_STOP = 0x17;
    byte ADC_RESET = 0x18;
    byte RAW_C1_STATUS = 0x19;
    byte RAW_C2_STATUS = 0x1A;
    byte RMS_C1_STATUS = 0x1B;
    byte RMS_C2_STATUS = 0x1C;
    byte LEAD_C1_STATUS = 0x1D;
    byte LEAD_C2_STATUS = 0x1E;
}
