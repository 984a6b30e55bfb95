/*
 * Custom LinearLayout panel that shows the current weekday and date, plus two lists of calendar
 * events read from the Android calendar content provider: one for the rest of today and one for
 * tomorrow. Construction inflates the layout, wires two RecyclerViews to EventAdapter instances
 * and loads both lists once. loadData repeats the query and refreshes the embedded
 * SmartNotification view. Each list switches between its RecyclerView and an empty-state layout
 * depending on its size. Taps are not handled here; they go out as local broadcasts asking a
 * listener to open the calendar app, or to open a single event by its id.
 */
package com.welrovan.os10.fake_fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.welrovan.os10.R;
import com.welrovan.os10.model.EventModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GeneralTab extends LinearLayout {

    private View rootView;
    private RobotoTextView tv_dayofweek, tv_date;
    private RecyclerView rvEventToday, rvEventTomorrow;
    private LinearLayout lnl_today, lnl_tomorrow, ll_container_event, ll_container_tomorrow;

    /**
     * Latest query results; the adapters keep their own copies, so these fields are only read for
     * the empty checks in getEventData.
     */
    private List<EventModel> listEventToday, listEventTomorrow;
    private EventAdapter eventTodayAdapter, eventTomorrowAdapter;
    /**
     * Embedded view found in the inflated layout; loadData and updateSmartControlUI ask it to
     * redraw its on/off state.
     */
    private SmartNotification smart_control;

    /**
     * Action of every local broadcast sent from this panel; BROADCAST_ACTION names the request and
     * BROADCAST_DATA carries the event id when one is needed.
     */
    public static String BROADCAST_CALL_FROM_GENERAL_TAB = "GeneralTab.BROADCAST_CALL_FROM_GENERAL_TAB";
    public static String BROADCAST_ACTION = "GeneralTab.BROADCAST_ACTION";
    public static String BROADCAST_DATA = "GeneralTab.BROADCAST_DATA";
    /**
     * Request values put under BROADCAST_ACTION: the first for a tap on either day's container,
     * the second for a tap on one event row.
     */
    public static String ACTION_CLOSE_PANEL_AND_OPEN_EVENT_APP = "onRequestPanelCloseAndOpenCalendar";
    public static String ACTION_CLOSE_PANEL_AND_OPEN_SINGLE_EVENT = "ACTION_CLOSE_PANEL_AND_OPEN_SINGLE_EVENT";

    /**
     * Every constructor ends in initView, so the view is fully built and already holds event data
     * once constructed.
     */
    public GeneralTab(@NonNull Context context) {
        super(context);
        initView();
    }

    public GeneralTab(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GeneralTab(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Clears any existing children so the inflated layout is the only child.
        removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, the root gets no layout params from its XML; the MATCH_PARENT
        // params below make it fill this view.
        rootView = layoutInflater.inflate(R.layout.fake_fragment_general_tab_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rootView, params);

        tv_dayofweek = rootView.findViewById(R.id.tv_dayofweek);
        tv_date = rootView.findViewById(R.id.tv_date);
        rvEventToday = rootView.findViewById(R.id.rv_event_today);
        rvEventTomorrow = rootView.findViewById(R.id.rv_event_tomorrow);
        lnl_today = rootView.findViewById(R.id.ll_today);
        lnl_tomorrow = rootView.findViewById(R.id.lnl_tomorrow);
        ll_container_event = rootView.findViewById(R.id.ll_container_event);
        ll_container_tomorrow = rootView.findViewById(R.id.ll_container_tomorrow);

        rvEventToday.setLayoutManager(new LinearLayoutManager(getContext()));
        rvEventTomorrow.setLayoutManager(new LinearLayoutManager(getContext()));
        listEventToday = new ArrayList<>();
        listEventTomorrow = new ArrayList<>();

        // The adapters must exist before getEventData runs, because it pushes the query results
        // into them.
        eventTomorrowAdapter = new EventAdapter(listEventTomorrow);
        rvEventTomorrow.setAdapter(eventTomorrowAdapter);

        eventTodayAdapter = new EventAdapter(listEventToday);
        rvEventToday.setAdapter(eventTodayAdapter);

        // Both day containers send the same request; whatever receives the broadcast decides how
        // the calendar is opened.
        ll_container_event.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GeneralTab.BROADCAST_CALL_FROM_GENERAL_TAB);
                intent.putExtra(BROADCAST_ACTION, ACTION_CLOSE_PANEL_AND_OPEN_EVENT_APP);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });

        ll_container_tomorrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GeneralTab.BROADCAST_CALL_FROM_GENERAL_TAB);
                intent.putExtra(BROADCAST_ACTION, ACTION_CLOSE_PANEL_AND_OPEN_EVENT_APP);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        smart_control = rootView.findViewById(R.id.smart_control);
        // Runs both calendar queries synchronously, on the thread that constructs the view.
        getEventData();
    }

    /**
     * Rebuilds today's date as an unpadded day/month/year string, adding 1 because Calendar.MONTH
     * counts from zero, then parses it back into a Date to feed DateFormat.format.
     */
    public void updateTime() {
        Calendar c = Calendar.getInstance();
        int dayOfmonth = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        String input_date = dayOfmonth + "/" + month + "/" + year;
        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date date = format1.parse(input_date);
            // EEEE gives the full weekday name in the default locale; a comma is appended for the
            // header line.
            String dayOfTheWeek = (String) DateFormat.format("EEEE", date);
            tv_dayofweek.setText(dayOfTheWeek + ",");

            // The second header line reads as the short month name, a space and a two-digit day.
            String stringMonth = (String) DateFormat.format("MMM", date);
            String day      = (String) DateFormat.format("dd",   date);
            tv_date.setText(stringMonth +" " + day );

        } catch (ParseException e) {
            // On a parse failure both header texts keep their previous values.
            e.printStackTrace();
        }
    }

    /**
     * Queries both days, copies the results into the adapters, and for each day shows the
     * RecyclerView when it has events or the empty-state layout when it has none.
     */
    private void getEventData() {
        listEventToday = readCalendarEventToday(getContext());
        listEventTomorrow = readCalendarEventTomorrow(getContext());

        eventTodayAdapter.updateEventList(listEventToday);
        eventTomorrowAdapter.updateEventList(listEventTomorrow);

        if (listEventToday.size() == 0){
            lnl_today.setVisibility(View.VISIBLE);
            rvEventToday.setVisibility(View.GONE);
        } else {
            lnl_today.setVisibility(View.GONE);
            rvEventToday.setVisibility(View.VISIBLE);
        }

        if (listEventTomorrow.size() == 0){
            lnl_tomorrow.setVisibility(View.VISIBLE);
            rvEventTomorrow.setVisibility(View.GONE);
        } else {
            lnl_tomorrow.setVisibility(View.GONE);
            rvEventTomorrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public refresh that requeries the calendar and redraws the smart control;
     * updateSmartControlUI redraws only the latter.
     */
    public void loadData(){
        getEventData();
        smart_control.updateOnOffUI();
    }

    public void updateSmartControlUI(){
        smart_control.updateOnOffUI();
    }

    /**
     * Adapter that owns a private list; each item is one event row, and tapping a row broadcasts
     * the single-event request.
     */
    class EventAdapter extends RecyclerView.Adapter<EventVH> {

        private List<EventModel> eventList = new ArrayList<>();

        public EventAdapter(List<EventModel> eventList) {
            updateEventList(eventList);
        }

        /**
         * Copies the given list into its own, so later changes to the caller's list do not reach
         * the RecyclerView until this is called again; an empty list clears all rows.
         */
        public void updateEventList(List<EventModel> eventList) {
            this.eventList.clear();
            for (EventModel model : eventList) {
                this.eventList.add(model);
            }
            notifyDataSetChanged();
        }

        @Override
        public EventVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new EventVH(layoutInflater.inflate(R.layout.item_event_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(EventVH holder, final int position) {
            // Row text is the event title, the word "at", and the start time already formatted by
            // getDate.
            holder.tv_event.setText(eventList.get(position).getNameOfEvent() + " " + "at" + " " + eventList.get(position).getStartDatesEvent());
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position captured at bind time selects the event; its provider _id
                    // travels under BROADCAST_DATA.
                    EventModel eventRow = eventList.get(position);
                    Intent intent = new Intent(GeneralTab.BROADCAST_CALL_FROM_GENERAL_TAB);
                    intent.putExtra(BROADCAST_ACTION, ACTION_CLOSE_PANEL_AND_OPEN_SINGLE_EVENT);
                    intent.putExtra(BROADCAST_DATA, eventRow.getIdEvent());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }
    }

    class EventVH extends RecyclerView.ViewHolder {
        public TextView tv_event;

        public EventVH(View itemView) {
            super(itemView);
            tv_event = itemView.findViewById(R.id.row_tv_event);
        }
    }

    /**
     * Lists events that start at or after the current instant and end before 23:59:59 today,
     * ordered by start. Midnight of today is not used as a bound, so events that have already
     * started, or that run past the end of the day, are left out.
     */
    public List<EventModel> readCalendarEventToday(Context context) {

        Calendar calendar = Calendar.getInstance();
        String dtstart = "dtstart";
        String dtend = "dtend";
        List<EventModel> eventList = new ArrayList<>();
        // Today's date as MM/dd/yy, later joined to a fixed end time and parsed to get the
        // end-of-day bound.
        SimpleDateFormat startFormatter = new SimpleDateFormat("MM/dd/yy");
        String dateString = startFormatter.format(calendar.getTime());
        long after = calendar.getTimeInMillis();

        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar endOfDay = Calendar.getInstance();
        try {
            Date dateEnd = timeFormatter.parse("23:59:59 " + dateString);
            endOfDay.setTime(dateEnd);
        } catch (Exception e1) {
            // If parsing fails, endOfDay keeps the current time, so the end bound becomes now.
            e1.printStackTrace();
        }

        // For Reading Calendar Event Details
        ContentResolver cr = context.getContentResolver();
        Uri uri = null;
        // Older platform versions expose events under a different provider authority; both URIs
        // are queried the same way.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)  // 2.1
        {
            uri = Uri.parse("content://calendar/events");
        } else  // 2.2 or up
        {
            uri = Uri.parse("content://com.android.calendar/events");
        }
        // The selection compares raw millisecond values in the dtstart and dtend columns against
        // the two bounds.
        Cursor cursor = queryEvents(cr, uri, "(" + dtstart + ">=" + after + " and " + dtend + "<" + endOfDay.getTimeInMillis() + ")");
        // A null cursor yields the empty list, which getEventData shows as the empty state.
        if (cursor == null) {
            return eventList;
        }
        // The loop runs cursor.getCount() times, so an empty result skips it and only the close
        // follows. Column indexes follow the projection in queryEvents: 0 is _id, 1 title, 2
        // description, 3 dtstart, 4 dtend.
        cursor.moveToFirst();
        String[] CNames = new String[cursor.getCount()];
        // Check All Event One By One
        for (int i = 0; i < CNames.length; i++) {
            EventModel eventModel = new EventModel();
            eventModel.setIdEvent(cursor.getString(0));
            eventModel.setNameOfEvent(cursor.getString(1));
            // dtstart and dtend are read as strings and parsed to millis before getDate formats
            // them.
            eventModel.setStartDatesEvent(getDate(Long.parseLong(cursor.getString(3))));
            eventModel.setEndDatesEvent(getDate(Long.parseLong(cursor.getString(4))));
            eventModel.setDescriptionsEvent(cursor.getString(2));
            CNames[i] = cursor.getString(1);
            cursor.moveToNext();
            eventList.add(eventModel);
        }
        cursor.close();
        return eventList;
    }

    /**
     * Same as the today reader, but for the whole next calendar day: the date is advanced by one,
     * and events must start strictly after 00:00:00 and end before 23:59:59 of that day.
     * Calendar.add rolls the last day of a month over to day 1 of the next month, and the
     * formatted date string follows that roll.
     */
    public static List<EventModel> readCalendarEventTomorrow(Context context) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        String dtstart = "dtstart";
        String dtend = "dtend";
        List<EventModel> eventList = new ArrayList<>();
        SimpleDateFormat startFormatter = new SimpleDateFormat("MM/dd/yy");
        String dateString = startFormatter.format(calendar.getTime());

        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar beginOfDay = Calendar.getInstance();
        Calendar endOfDay = Calendar.getInstance();
        try {
            Date dateBegin = timeFormatter.parse("00:00:00 " + dateString);
            Date dateEnd = timeFormatter.parse("23:59:59 " + dateString);
            beginOfDay.setTime(dateBegin);
            endOfDay.setTime(dateEnd);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // For Reading Calendar Event Details
        ContentResolver cr = context.getContentResolver();
        // Always uses the newer provider authority, unlike the today reader.
        Uri uri = Uri.parse("content://com.android.calendar/events");
        // An event starting exactly at midnight fails the strict greater-than test and is not
        // listed.
        Cursor cursor = queryEvents(cr, uri, "(" + dtstart + ">" + beginOfDay.getTimeInMillis() + " and " + dtend + "<" + endOfDay.getTimeInMillis() + ")");
        if (cursor == null) {
            return eventList;
        }
        cursor.moveToFirst();
        String[] CNames = new String[cursor.getCount()];
        // Check All Event One By One
        for (int i = 0; i < CNames.length; i++) {
            EventModel eventModel = new EventModel();
            eventModel.setIdEvent(cursor.getString(0));
            eventModel.setNameOfEvent(cursor.getString(1));
            eventModel.setStartDatesEvent(getDate(Long.parseLong(cursor.getString(3))));
            eventModel.setEndDatesEvent(getDate(Long.parseLong(cursor.getString(4))));
            eventModel.setDescriptionsEvent(cursor.getString(2));
            CNames[i] = cursor.getString(1);
            cursor.moveToNext();
            eventList.add(eventModel);
        }
        cursor.close();
        return eventList;
    }

    /**
     * The events matching the selection, in ascending start order; null without calendar access or
     * a calendar provider, when there are no events to list.
     */
    private static Cursor queryEvents(ContentResolver cr, Uri uri, String selection) {
        try {
            // The projection order fixes the column indexes both readers use, and sorting by
            // dtstart ascending gives each list its chronological order.
            return cr.query(uri, new String[]{"_id", "title", "description", "dtstart", "dtend", "eventTimezone", "eventLocation"}, selection, null, "dtstart ASC");
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Formats epoch millis in the default time zone as day/month/year plus a 12-hour time with an
     * AM/PM marker; each call builds its own SimpleDateFormat instance.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
