/*
 * Lists the log items from the "Result" extra: onCreate sets the header title, reads the
 * serialized list and binds it to the list view through DailyLogAdapter. Without the extra, the
 * empty starting list is shown.
 */
package com.obronex.sonoapp.activity.readout;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.view.Header;

import app.meter.adapter.DailyLogAdapter;
import app.meter.log.LogItem;

import java.util.ArrayList;

public class DailyLogResultActivity extends AppCompatActivity {

    private ArrayList<LogItem> results = new ArrayList<LogItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_readout_daily_log_result);
        Header header = ((Header) findViewById(R.id.header));

        header.setTitle(getString(R.string.activity_readout_daily_log_result));

        ListView listView = (ListView) findViewById(R.id.dailylog_list);

        Intent newIntent = getIntent();

        if (newIntent.hasExtra("Result")) {
            // The unchecked cast relies on the sender putting an ArrayList of LogItem under this
            // key.
            results = (ArrayList<LogItem>) newIntent.getSerializableExtra("Result");
        }

        BaseAdapter adapter = new DailyLogAdapter(this, results);
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

    }



}
