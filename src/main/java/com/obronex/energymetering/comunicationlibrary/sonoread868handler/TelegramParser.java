package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

import java.util.Arrays;

/**
 * TelegramParser is a class to parse wireless M-Bus telegrams.
 *
 * The user (the caller) has to feed the parser with the complete telegrams. The parser only
 * extract the few items needed to the application.
 *
 */
public class TelegramParser {

    private TelegramListener listener = null;

    private int counter = 0;
    private boolean active = false;

    public TelegramParser(TelegramListener listener) {
        this.listener = listener;
    }

    /**
     * Extract and convert the address from the telegram
     *
     * @param telegram The telegram
     * @param startIdx The index where to start the extraction.
     *
     * @return The extracted address as a hex string.
     */
    private String extractAddress(byte[] telegram, int startIdx) {
        byte[] rawAdr = new byte[4];
        rawAdr[0] = telegram[startIdx];
        rawAdr[1] = telegram[--startIdx];
        rawAdr[2] = telegram[--startIdx];
        rawAdr[3] = telegram[--startIdx];

        StringBuilder s = new StringBuilder(8);
        for (byte abyte : rawAdr) {
            s.append(String.format("%02x", abyte));
        }
        return s.toString();
    }

    /**
     * Iterate the counter, stepping it up or down
     *
     * @param step UP if true, or DOWN if false
     * @return TRUE if counter is active
     */
    private boolean updateCounter(boolean step) {
        if (step && counter < 10) {
            counter++;
            if (counter == 10) {
                active = true;
            }
        }
        else if (!step && counter > 0) {
            counter--;
            if (counter == 0) {
                active = false;
            }
        }
        return active;
    }

    /**
     * Parse a WMbus telegram
     */
    public void parseTelegram(byte[] rawTelegram, boolean step) {
        MeterType type = MeterType.UnknownDevice;
        String value = "";
        String addr = "";

        int telegramSize = (int) ((int) rawTelegram[0] & 0xFF) + 1;
        byte[] telegram = Arrays.copyOfRange(rawTelegram, 0, telegramSize);

        if (telegramSize >= 15 && telegram[1] == 0x44) {
            if (0x7A == telegram[10]) {
                type = type.fromCode(telegram[9]);
                addr = extractAddress(telegram, 7);
                value = telegram[12] > 0 ? "1" : "0";
            }
            else if (0x72 == telegram[10] && telegramSize >= 23) {
                type = type.fromCode(telegram[18]);
                addr = extractAddress(telegram, 14);
                value = telegram[20] > 0 ? "1" : "0";
            }
        }

        if (type != MeterType.UnknownDevice) {
            listener.onReading(addr, type.getDescription(), value.equals("1"), rawTelegram, updateCounter(step));
        }
    }
} // Class TelegramParser
