/*
 * Holds one calendar event's id, name, description and status. From the millisecond timestamp it
 * derives, at construction, a 12-hour time label plus the year, zero-based month and day in the
 * device's default time zone. The fields are set only in the constructor and exposed through
 * getters.
 */
package io.jalvarex.screnns.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventCalendar
    {
        private String id;
        private String name;
        private String description;
        private String time;
        private long timestamp;
        private int year;
        private int month;
        private int day;
        private String status;


        /**
         * time is in milliseconds since the epoch and is kept as timestamp. It is also formatted
         * with "hh:mm aa", so 14:05 local time becomes "02:05 PM".
         */
        public EventCalendar(String id, String name, String description, long time, String status)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.timestamp = time;
            this.status = status;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            SimpleDateFormat df = new SimpleDateFormat("hh:mm aa");
            this.time = df.format(c.getTime());

            year = c.get(Calendar.YEAR);
            // Calendar months start at 0, so January is 0.
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        public String getName()
        {
            return name;
        }

        public String getTime()
        {
            return time;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public int getYear()
        {
            return year;
        }

        public int getMonth()
        {
            return month;
        }

        public int getDay()
        {
            return day;
        }


        public String getDescriptoin()
        {
            return description;
        }

        public String getId()
        {
            return id;
        }

        public String getStatus()
        {
            return status;
        }
    }
