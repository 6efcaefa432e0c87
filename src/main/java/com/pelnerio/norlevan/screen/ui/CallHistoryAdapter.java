/*
 * Supplies a list of call history events to a list view, one row per event, with new events added
 * at the front. Rows are recycled through a view holder kept in each row's tag. bind formats each
 * event's date, time, duration and call-direction icon.
 */
package com.pelnerio.norlevan.screen.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnHistoryEvent;

public class CallHistoryAdapter extends BaseAdapter {
    /**
     * Never null, because the constructor substitutes an empty list. A list passed in is used as
     * is, not copied, so outside changes show after notifyDataSetChanged.
     */
    List<NgnHistoryEvent> events;

    private LayoutInflater inflater;

    public CallHistoryAdapter(List<NgnHistoryEvent> events) {
        this.events = events == null ? new ArrayList<NgnHistoryEvent>() : events;
        inflater = LayoutInflater.from(AppConfig.getAppContext());
    }

    public List<NgnHistoryEvent> getEvents() {
        return events;
    }

    /**
     * With invalidFileName set, the event overwrites the first entry instead of being inserted in
     * front of it. That needs a non-empty list, or set throws IndexOutOfBoundsException.
     */
    public void addOrReplaceEvent(NgnHistoryEvent event, boolean invalidFileName) {
        if (invalidFileName) {
            events.set(0, event);
        } else {
            events.add(0, event);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    public NgnHistoryEvent getEvent(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes whenever an event is inserted ahead of
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallHistoryViewHolder viewHolder;

        // A new row is inflated only when no recycled view is offered. Its holder is stored in the
        // tag for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_detail_call_history, parent, false);

            viewHolder = new CallHistoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CallHistoryViewHolder) convertView.getTag();
        }

        NgnHistoryEvent event = events.get(position);
        viewHolder.bind(event);

        return convertView;
    }

    private static class CallHistoryViewHolder {
        private TextView timeView;
        private TextView durationView;
        private TextView dateView;
        private ImageView typeIcon;

        public CallHistoryViewHolder(View itemView) {
            timeView = (TextView) itemView.findViewById(R.id.screen_detail_call_time);
            durationView = (TextView) itemView.findViewById(R.id.screen_detail_call_duration);

            dateView = (TextView) itemView.findViewById(R.id.screen_detail_call_date);
            typeIcon = (ImageView) itemView.findViewById(R.id.screen_detail_call_type);
        }

        public void bind(NgnHistoryEvent event) {
            dateView.setText(DateTimeUtils.formatDate(event.getStartTime(), false));
            timeView.setText(DateTimeUtils.formatClockMillis(event.getStartTime(), false));

            // Duration in milliseconds, taken from the event's start and end times.
            long callDuration = event.getEndTime() - event.getStartTime();

            // Missed and seen calls, and calls shorter than one second, show no duration.
            if (event.getStatus() == NgnHistoryEvent.StatusType.Missed
                    || event.getStatus() == NgnHistoryEvent.StatusType.Seen
                    || callDuration < 1000)    // less than 1 second
            {
                // hide call duration
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setVisibility(View.VISIBLE);
                // Milliseconds are rounded to the nearest second. For example, 1499 ms gives 1999
                // / 1000f = 1.999, cast to 1; 1500 ms gives 2.
                durationView.setText(McuUtils.formatDuration(AppConfig.getAppContext(), (int) ((callDuration + 500) / 1000f), true));
            }

            // Any status other than incoming or outgoing keeps the missed icon.
            int resId = R.drawable.call_missed;
            if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                resId = R.drawable.call_incoming;
            } else if (event.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
                resId = R.drawable.call_outgoing;
            }
            typeIcon.setImageResource(resId);
        }
    }
}
