package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

/**
 * Lists the chat messages of one sender (the "sender" extra) among the events the chat screen put
 * in historyEvents before starting this screen.
 */
public class ScreenMMMessages extends BaseScreen {

    public static List<NgnHistorySMSEvent> historyEvents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sender = getIntent().getStringExtra("sender");

        List<String> rows = new ArrayList<>();
        for (NgnHistorySMSEvent event : historyEvents) {
            if (sender != null && sender.equals(event.getSender()) && !ChatUtils.isGroupEventType(event.getImType())) {
                rows.add(event.getContent());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(listView);
    }
}
