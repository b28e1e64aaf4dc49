/*
 * Checks Datime against the JVM's own clock and calendars and against MA6. It covers the current
 * moment in UT and local time, and today's date in the three calendars: index 0 solar hijri, 1
 * lunar hijri, 2 Gregorian. It also covers weekday and month names, stepping a day, a lunar date
 * that runs past its month's end, and the jump to the eve of the next lunar month.
 */
package info.eldedor.taqwim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DatimeTest {
	@Test
	public void nowTodayAndTomorrow() {
		// a device clock at UTC+3:30 with one hour of daylight saving, both passed negated
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:30"));
		Datime dt = new Datime(-3.5, -1, 0);
		double ut = System.currentTimeMillis() / 86400000.0 + 2440587.5;
		// 1e-4 of a day is about 8.6 seconds, which leaves room for the clock to move between the
		// two reads.
		assertEquals(ut, dt.jdUT, 1e-4);
		// Local time is UT plus 4.5 hours, the full offset with daylight saving.
		assertEquals(ut + 4.5 / 24, dt.jdLoc, 1e-4);
		// getHr is the whole hours since local midnight jdLoc0, truncated.
		assertEquals((int) ((dt.jdLoc - dt.jdLoc0) * 24), dt.getHr());

		LocalDate today = LocalDate.now(ZoneId.of("GMT+04:30"));
		assertEquals(today.toString(), LocalDate.of(dt.getYear(2), dt.getMonth(2), dt.getDay(2)).toString());
		// Java numbers Monday 1 to Sunday 7; adding 1 mod 7 puts Saturday (6) at 0 and Friday (5)
		// at 6.
		assertEquals((today.getDayOfWeek().getValue() + 1) % 7, dt.getWeekDay());  // 0 is Saturday
		assertEquals(today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), dt.getWeekDayName());
		assertEquals(today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH), dt.getMonthName(2));
		Ntgr y = new Ntgr(0), m = new Ntgr(0);
		Dbl d = new Dbl(0.0);
		MA6.jdToShm(dt.jdLoc, y, m, d);
		// The day is truncated so it matches the whole day that Datime reports.
		assertEquals(y.val + "-" + m.val + "-" + (int) d.val, dt.getYear(0) + "-" + dt.getMonth(0) + "-" + dt.getDay(0));
		MA6.jdToQmr(dt.jdLoc, y, m, d);
		assertEquals(y.val + "-" + m.val + "-" + (int) d.val, dt.getYear(1) + "-" + dt.getMonth(1) + "-" + dt.getDay(1));

		dt.incDate();
		assertEquals(today.plusDays(1).toString(), LocalDate.of(dt.getYear(2), dt.getMonth(2), dt.getDay(2)).toString());
	}

	@Test
	public void lunarDayOffsetCarriesIntoTheNextOrPreviousMonth() {
		Datime dt = new Datime(0.0, 0, 2);
		dt.setDate(1, 1446, 2, 30);  // Safar 1446 has 30 days
		// The test expects day 30 of month 2 to come back two days later, past the month's end, as
		// day 2 of month 3.
		assertEquals("1446-3-2 Rabi al-Awwal", dt.getYear(1) + "-" + dt.getMonth(1) + "-" + dt.getDay(1) + " " + dt.getMonthName(1));
		dt.chgAddQmr(-1);
		dt.setDate(1, 1446, 1, 1);  // Dhu al-Hijjah 1445 has 30 days
		// After chgAddQmr(-1), the first of month 1 comes back as the last day of the year before,
		// so both month and year step back.
		assertEquals("1445-12-30", dt.getYear(1) + "-" + dt.getMonth(1) + "-" + dt.getDay(1));
		dt.setDate(0, 1403, 1, 1);
		assertEquals("Farvardin", dt.getMonthName(0));
	}

	@Test
	public void nextLunarMonthBeginsAtSunriseOfItsEve() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		Datime dt = new Datime(-3.0, 0, 0);
		double start = dt.jdLoc;
		int y = dt.getYear(1), m = dt.getMonth(1);
		// Mecca, with its longitude negated for the west-positive convention.
		dt.nextMonthBeg(21.4225 * MA6.DToR, -39.8262 * MA6.DToR);  // Mecca
		double eve = MA6.qmrToJd(y, m + 1, 0.0);
		// m + 1 may be 13, which qmrToJd reads as the next year's first month; if that eve has
		// already passed, the test expects the one after it.
		if (eve < start) eve = MA6.qmrToJd(y, m + 2, 0.0);
		// This is exact equality: jdLoc0 must be the very local midnight that qmrToJd gives.
		assertEquals(eve, dt.jdLoc0, 0);
		// The time is set to sunrise, which at Mecca falls in hour 5 or 6 of local time through
		// the year.
		assertTrue("sunrise at " + dt.getHr(), dt.getHr() == 5 || dt.getHr() == 6);
	}
}
