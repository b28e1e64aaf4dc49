/*
 * Tests MA6 against fixed numbers: qibla bearings, one day of prayer times, and the flags for
 * polar days and nights. It also checks the sun's and moon's place in the sky, and round trips and
 * known dates in the three calendars and the weekday. Coordinates are in degrees; the qibla and
 * sky tests pass longitudes already west-positive, while times takes them east-positive and
 * negates them.
 */
package info.eldedor.taqwim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the app rests on, against reference values from outside the project: geographiclib
 * for the qibla, python3-ephem 4.1.4 for the sun and the moon, published calendar dates.
 */
public class MA6Test {
	/**
	 * D turns degrees into radians, and MINUTE is one minute as a fraction of a day, used for time
	 * tolerances.
	 */
	private static final double D = MA6.DToR, MINUTE = 1.0 / 1440;

	@Test
	public void qiblaBearings() {
		// The tolerance is 0.5°; New York's longitude is positive because it lies west.
		assertEquals(58.40, MA6.qeble(74.0060 * D, 40.7128 * D) / D, 0.5);      // New York
		assertEquals(118.87, MA6.qeble(0.1278 * D, 51.5074 * D) / D, 0.5);      // London
		assertEquals(295.02, MA6.qeble(-106.8456 * D, -6.2088 * D) / D, 0.5);  // Jakarta
	}

	private static Dbl[] times(double jd, double lng, double lat, Ntgr flags) {
		Dbl[] d = new Dbl[11];
		for (int i = 0; i < d.length; i++) d[i] = new Dbl(0.0);
		MA6.owqaatNew(jd, -lng * D, lat * D, 1.0, -16.5, -2.0, d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], flags);
		return d;
	}

	@Test
	public void prayerTimesOfTehran() {
		// 2024-06-20, local midnight at UTC+3:30
		Ntgr flags = new Ntgr(-1);
		// jd is the UT instant of Tehran's local midnight, which is 3.5 hours before the UT
		// midnight of the date.
		Dbl[] d = times(MA6.mldToJd(2024, 6, 20.0) - 3.5 / 24, 51.3890, 35.6892, flags);
		assertEquals(0, flags.val);
		// Fajr falls before UT midnight, so it is on the UT date before; all four times must be
		// within 2 minutes.
		assertEquals(MA6.mldToJd(2024, 6, 19.0) + (23 + 40.75 / 60) / 24, d[1].val, 2 * MINUTE);  // fajr
		assertEquals(MA6.mldToJd(2024, 6, 20.0) + (1 + 18.78 / 60) / 24, d[2].val, 2 * MINUTE);   // sunrise
		assertEquals(MA6.mldToJd(2024, 6, 20.0) + (8 + 36.12 / 60) / 24, d[3].val, 2 * MINUTE);   // noon
		assertEquals(MA6.mldToJd(2024, 6, 20.0) + (16 + 0.13 / 60) / 24, d[4].val, 2 * MINUTE);   // maghrib
	}

	@Test
	public void flagsWhereTheSunStaysUpOrDown() {
		Ntgr flags = new Ntgr(-1);
		// Tromsø: in June above all three altitudes; in December below the horizon and -2°, while
		// it still crosses -16.5°
		times(MA6.mldToJd(2024, 6, 21.0) - 1.0 / 24, 18.96, 69.65, flags);
		// Sunrise, maghrib and fajr all stay above their altitudes: 1 + 4 + 16 = 21.
		assertEquals(1 | 1 << 2 | 1 << 4, flags.val);
		times(MA6.mldToJd(2024, 12, 21.0) - 1.0 / 24, 18.96, 69.65, flags);
		// 2 + 8 = 10, and the fajr bits are 0.
		assertEquals(2 | 2 << 2, flags.val);
	}

	@Test
	public void sunAndMoonInTheSkyOfLondon() {
		// The fractional day 16 / 24 puts the instant at 16:00 UT.
		double jd = MA6.mldToJd(2024, 3, 15 + 16.0 / 24);
		Dbl A = new Dbl(0.0), h = new Dbl(0.0);
		MA6.plntHor(jd, 0, 0.1278 * D, 51.5074 * D, 0.0, A, h, true);
		assertEquals(242.634, A.val / D, 0.5);
		assertEquals(18.009, h.val / D, 0.5);
		MA6.mnHor(jd, 0.1278 * D, 51.5074 * D, 0.0, A, h, true);
		assertEquals(157.871, A.val / D, 0.5);
		assertEquals(62.306, h.val / D, 0.5);
	}

	@Test
	public void gregorianAndJulianCalendars() {
		assertEquals(2451544.5, MA6.mldToJd(2000, 1, 1.0), 0);
		assertEquals(2299160.5, MA6.mldToJd(1582, 10, 15.0), 0);
		// These are eleven days apart on paper but one day apart in JD, because the Julian branch
		// applies before the switch.
		assertEquals(2299159.5, MA6.mldToJd(1582, 10, 4.0), 0);  // Julian: the day before
		Ntgr y = new Ntgr(0), m = new Ntgr(0);
		Dbl d = new Dbl(0.0);
		MA6.jdToMld(2299159.75, y, m, d);
		// 0.25 of a day past midnight is 06:00.
		assertEquals("1582-10-4.25", y.val + "-" + m.val + "-" + d.val);
		MA6.jdToMld(2460755.5, y, m, d);
		assertEquals("2025-3-21.0", y.val + "-" + m.val + "-" + d.val);
	}

	@Test
	public void solarHijriCalendar() {
		assertEquals(MA6.mldToJd(2024, 3, 20.0), MA6.shmToJd(1403, 1, 1.0), 0);
		assertEquals(MA6.mldToJd(2025, 3, 21.0), MA6.shmToJd(1404, 1, 1.0), 0);
		assertEquals(MA6.mldToJd(2024, 9, 22.0), MA6.shmToJd(1403, 7, 1.0), 0);
		Ntgr y = new Ntgr(0), m = new Ntgr(0);
		Dbl d = new Dbl(0.0);
		MA6.jdToShm(MA6.mldToJd(2025, 3, 20.25), y, m, d);  // 1403 is leap: Esfand has 30 days
		assertEquals("1403-12-30.25", y.val + "-" + m.val + "-" + d.val);
		// A round trip from a date with a half day keeps the month, the day and the fraction.
		MA6.jdToShm(MA6.shmToJd(1399, 8, 15.5), y, m, d);
		assertEquals("1399-8-15.5", y.val + "-" + m.val + "-" + d.val);
	}

	@Test
	public void lunarHijriCalendar() {
		assertEquals(MA6.mldToJd(2024, 3, 11.0), MA6.qmrToJd(1445, 9, 1.0), 0);   // 1 Ramadan 1445
		assertEquals(MA6.mldToJd(2024, 7, 7.0), MA6.qmrToJd(1446, 1, 1.0), 0);    // 1 Muharram 1446
		// Month 13 of one year is the first month of the next.
		assertEquals(MA6.qmrToJd(1446, 1, 1.0), MA6.qmrToJd(1445, 13, 1.0), 0);
		assertEquals(MA6.qmrToJd(1445, 9, 1.0) - 1, MA6.qmrToJd(1445, 9, 0.0), 0);
		Ntgr y = new Ntgr(0), m = new Ntgr(0);
		Dbl d = new Dbl(0.0);
		MA6.jdToQmr(MA6.mldToJd(2024, 3, 20.25), y, m, d);
		// This is 9.25 days after the first of month 9, so d = 10.25.
		assertEquals("1445-9-10.25", y.val + "-" + m.val + "-" + d.val);
	}

	@Test
	public void weekday() {
		// mldToJd gives 2460390.0, and floor(2460392.5) % 7 = 4.
		assertEquals(4, MA6.jdToHft(MA6.mldToJd(2024, 3, 20.5)));  // a Wednesday
	}
}
