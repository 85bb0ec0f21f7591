package time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date utilities
 */
public abstract class DateUtils {

    /** Simple date format in the "<code>yyyy-MM-dd'T'HH:mm:ss.SSSZ</code>" pattern */
    public static final SimpleDateFormat ISO_FORMAT;

    static {
        ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Converts a count of seconds since 1904-01-01 00:00:00 (local time) to Date
     *
     * @param seconds Seconds count
     *
     * @return Date
     */
    public static Date dateFromSeconds (long seconds) {
        Calendar time = Calendar.getInstance();
        time.set(1904, Calendar.JANUARY, 1, 0, 0, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Calendar.add takes an int, so the count is split into whole hours plus leftover seconds:
        // 3,000,000,000 s becomes 833,333 h and 1,200 s.
        time.add(Calendar.HOUR_OF_DAY, (int) (seconds / 3600L));

        final long secsLeft = seconds - ((int) (seconds / 3600L)) * 3600L;
        time.add(Calendar.SECOND, (int)secsLeft);

        return time.getTime();
    }

}
