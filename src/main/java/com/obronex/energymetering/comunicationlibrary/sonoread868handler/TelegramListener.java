package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

/**
 * Listener class which the users have to implement to receive parsed telegrams.
 *
 */
public interface TelegramListener {
    /**
     * It is called when a new telegram is parsed
     */
    public void onReading(String address, String description, boolean value, byte[] rawTelegram, boolean isActive);
}
