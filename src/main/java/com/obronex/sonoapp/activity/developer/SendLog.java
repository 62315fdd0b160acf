/*
 * Merges the numbered cached log files into one timestamped file in external cache, zips it, and
 * offers the zip with a block of device and build details through an email chooser. onCreate sets
 * the button field and wires its click to sendLog, which merges the logs, builds the text and
 * calls zipFile for the attachment. The button must be set before sendLog runs, since sendLog
 * starts its spinner and later shows a checkmark. An IOException while merging, or a null from
 * zipFile, makes the click handler show the button's failure text.
 */
package com.obronex.sonoapp.activity.developer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendLog extends Activity {
    private BigButton button;

    private void sendLog() throws IOException {
        button.startSpinner();

        // The pattern gives a fourteen-digit stamp with one-second resolution, so two sends within
        // the same second produce the same file name.
        String dateStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String fileTs = dateStamp + "-sono.log";
        File outFile = new File(getExternalCacheDir(), fileTs);
        // The writer below opens in append mode, so a same-second file left from an earlier send
        // would otherwise have the new lines added to its end.
        if (outFile.exists()) {
            outFile.delete();
        }

        // Concatenate the cached log files sono3.log .. sono1.log into one file
        BufferedWriter writer = new BufferedWriter(new FileWriter(outFile, true));
        int totalLines = 0;
        // Counting down puts sono3 first, so if only sono2 and sono1 exist, every line of sono2
        // comes before sono1; missing files are skipped and totalLines counts every line copied.
        for (int i = 3; i > 0; i--) {
            File logFile = new File(getCacheDir(), "sono" + i + ".log");
            if (logFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(logFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    totalLines++;
                    // readLine strips line terminators, so one newline is added back; a last line
                    // that had none gains one.
                    writer.write(line + "\n");
                }
                reader.close();
            }
        }
        // Closing flushes the buffer, so the length logged below and the bytes zipped include
        // every copied line.
        writer.close();
        App.getInstance().getLogger().info("SendLog", "Sending log of size: " + Long.toString(outFile.length()));

        // A null from zipFile becomes an IOException so the click handler shows the failure text.
        File zippedFile = zipFile(outFile);
        if (zippedFile == null) {
            throw new IOException("Zipping the log failed");
        }

        // The size is that of the unzipped merged file, divided by 1000 with integer division, so
        // 2999 bytes reports 2KB.
        String logDetails = "Log size: " + Long.toString(outFile.length() / 1000L) + "KB\n"
                + "Log lines: " + totalLines + "\n\n"
                + "Phone: " + Build.DEVICE + "\n"
                + "Phone manufacturer: " + Build.MANUFACTURER + "\n"
                + "Phone model: " + Build.MODEL + "\n"
                + "Phone product: " + Build.PRODUCT + "\n"
                + "Phone OS version: " + System.getProperty("os.version") + "\n"
                + "Phone API level: " + android.os.Build.VERSION.SDK_INT + "\n"
                + "Phone id: " + Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) + "\n"
                + "Phone timestamp: " + dateStamp + "\n\n"
                + "App package name: com.obronex.sonoapp\n"
                + "App display name: release\n"
                + "App version name: Android-1.21.1\n"
                + "App version code: 3069\n\n"
                + "Git hash: 13497f386cd9cabb77d6a439b2bf5237dfea6471\n";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.developer_emails));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zippedFile));
        intent.putExtra(Intent.EXTRA_TEXT, logDetails);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Sono Log");
        intent.setType("text/plain");
        // The checkmark follows as soon as the chooser is launched, whether or not a message is
        // actually sent.
        startActivity(Intent.createChooser(intent, "Send email..."));

        button.showCheckmarkThenRestore();
    }

    /**
     * Writes inFile as a single zip entry named by its last path segment, such as
     * "<stamp>-sono.log". Its own stamp is taken again, so it may differ from the log's stamp by a
     * second. Errors are printed, not thrown, and null is returned when zipping fails.
     */
    private File zipFile(File inFile) {
        String dateStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String zipFileName = dateStamp + "-sono.zip";
        File out = new File(getExternalCacheDir(), zipFileName);
        try {
            BufferedInputStream origin;
            ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
            byte[] buffer = new byte[2048];
            FileInputStream inputStream = new FileInputStream(inFile);
            origin = new BufferedInputStream(inputStream, 2048);

            String zipString = inFile.getAbsolutePath();
            String zipIndex = zipString.substring(zipString.lastIndexOf("/") + 1);
            ZipEntry entry = new ZipEntry(zipIndex);
            stream.putNextEntry(entry);
            int count;
            // Each read copies at most 2048 bytes, and only count bytes are written, because the
            // last read is usually shorter.
            while ((count = origin.read(buffer, 0, 2048)) != -1) {
                stream.write(buffer, 0, count);
            }
            origin.close();
            // Closing finishes the entry and writes the zip's central directory, without which the
            // archive cannot be opened.
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().debug("SendLog", "onCreate this Activity.");
        setContentView(R.layout.activity_developer_send_log);

        button = (BigButton) findViewById(R.id.bigButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sendLog();
                } catch (IOException e) {
                    e.printStackTrace();
                    button.showFailureText();
                }
            }
        });
    }
}
