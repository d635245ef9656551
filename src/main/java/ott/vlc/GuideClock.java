/*
 * Tells when the guide's clock has crossed into a new Madrid day and how long to wait before
 * checking again.
 */
package ott.vlc;

import java.util.Calendar;

/**
 * Madrid day changes for the guide's clock tick.
 */
final class GuideClock {

    private GuideClock() {}

    static boolean changed(String day, long now) {
        // True whenever the current Madrid day string from SportsData.day differs from the kept
        // one, so any difference counts, not only a forward change.
        return !SportsData.day(now, 0).equals(day);
    }

    /**
     * Milliseconds until the next Madrid midnight, kept between 1 s and 60 s.
     */
    static long delay(long now) {
        Calendar next = Calendar.getInstance(SportsData.MADRID);
        next.setTimeInMillis(now);
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: 30 s before midnight gives 30000. 200 ms before gives the 1000 floor. Exactly
        // at midnight the next one is a day away, so the 60000 cap applies.
        return Math.max(1000L, Math.min(60_000L, next.getTimeInMillis() - now));
    }
}
