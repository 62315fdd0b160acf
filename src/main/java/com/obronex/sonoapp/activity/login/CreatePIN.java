/*
 * Stores the new PIN-protected token and opens the main menu. It is the savePin step that
 * CreatePinBase calls on a background thread once both PIN entries match.
 */
package com.obronex.sonoapp.activity.login;

import android.content.Intent;

import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.service.AesCrypto;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;

public class CreatePIN extends CreatePinBase {
    @Override
    protected void savePin(String pin, String token) {

        try {
            // The token is encrypted with the PIN as key, after a "VALID:" prefix that Login
            // checks for and strips after decrypting.
            final String encryptedText = AesCrypto.encrypt(pin, "VALID:" + token);
            App.getInstance().setEncryptedToken(encryptedText);
            App.getInstance().reset();
            App.getInstance().setLogging(true);

        } catch (Exception e) {
        }

        App.getInstance().setSelectedSerial(token);

        SyncService.startAllTasks(this, token);

        Intent intent = new Intent(this, MainMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        LoginPinBase.startAndFinish(this, intent);
    }

}
