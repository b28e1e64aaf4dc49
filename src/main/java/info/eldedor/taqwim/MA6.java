/*
 * Converts between Julian Days and the Gregorian, solar hijri and lunar hijri calendars, and works
 * out the sun's and moon's place in the sky, the qibla bearing and a day's prayer times. sunEq
 * gives the sun's equatorial position, and hourAngle turns a right ascension into a local hour
 * angle. transit and crossing iterate on these to find when the sun reaches a given hour angle or
 * altitude, and owqaatNew and plntRSNew call them once for each event of a day. horizontal and
 * refraction turn equatorial coordinates into azimuth and altitude. Results come back through the
 * Dbl and Ntgr holders that callers allocate and read afterwards; the class keeps no state of its
 * own.
 */
package info.eldedor.taqwim;

import java.util.TimeZone;

/**
 * Astronomy and calendars. Angles are in radians, longitudes west-positive and latitudes
 * north-positive. The calendar conversions take and give local Julian Days; the astronomy takes and
 * gives Universal Time Julian Days (ΔT is ignored).
 */
public class MA6 {
	/**
	 * Multiply by DToR to turn degrees into radians and by RToD to turn them back; it is public so
	 * callers can build the radian arguments that every method here takes.
	 */
	public static final double DToR = Math.PI / 180, RToD = 180 / Math.PI;
	/**
	 * The Kaaba's longitude is stored negated so that it fits the west-positive convention the
	 * methods use.
	 */
	private static final double KAABA_LAT = 21.4225 * DToR, KAABA_LNG = -39.8262 * DToR;
	/** Sidereal turns per solar day. */
	private static final double SIDEREAL_RATE = 1.00273790935;
	/** Julian Day of the midnight that begins 1 Farvardin 1403 (2024-03-20). */
	private static final double SHM_1403 = 2460389.5;
	/** Mean new moon of lunation 0 (Meeus ch. 49) and the hijri month number that it begins. */
	private static final double NEW_MOON_0 = 2451550.09766, SYNODIC_MONTH = 29.530588861;
	/**
	 * jdToQmr turns a month count n into y = n / 12 + 1 and m = n % 12 + 1, so 17037 puts lunation
	 * 0 in year 1420, month 10.
	 */
	private static final int QMR_MONTH_0 = 17037;

	/** The Julian Day of the device clock's local time now, daylight saving included. */
	public static double rtcToJd() {
		long now = System.currentTimeMillis();
		// Adding the zone offset for this very instant moves UT to local clock time. Dividing
		// milliseconds by 86400000 gives days, and 2440587.5 is the Julian Day of the Unix epoch,
		// so now = 0 with a zero offset gives 2440587.5.
		return (now + TimeZone.getDefault().getOffset(now)) / 86400000.0 + 2440587.5;
	}

	/** Bearing of the great circle from the place to the Kaaba, clockwise from north, in [0, 2π). */
	public static double qeble(double lng, double lat) {
		double dLng = lng - KAABA_LNG;
		// This is the initial course of a great circle, taken as atan2 of its east-west and
		// north-south parts. A place on the Kaaba's meridian and south of it has dLng = 0, a zero
		// numerator and a positive denominator sin(KAABA_LAT - lat), so its bearing is 0, due
		// north.
		double q = Math.atan2(Math.sin(dLng) * Math.cos(KAABA_LAT),
				Math.cos(lat) * Math.sin(KAABA_LAT) - Math.sin(lat) * Math.cos(KAABA_LAT) * Math.cos(dLng));
		// rev maps atan2's (-π, π] onto [0, 2π), so -π/2 comes back as 3π/2, which is west.
		return rev(q);
	}

	/**
	 * The day's times, as UT Julian Days, for the day whose local midnight is at UT jd: d0 imsak,
	 * d1 fajr, d2 sunrise, d3 noon, d4 maghrib, d5 asr, d6 sunset, d7 isha, d8 midnight, d9 the
	 * start of the night's last third, d10 the end of its first third. a is asr's shadow factor, b
	 * the sun's altitude at fajr and isha and c at maghrib, in degrees. flags packs two bits each
	 * for sunrise (0-1), maghrib (2-3) and fajr (4-5): 0 the sun crosses that altitude, 1 it stays
	 * above it all day, 2 below.
	 */
	public static void owqaatNew(double jd, double lng, double lat, double a, double b, double c,
			Dbl d0, Dbl d1, Dbl d2, Dbl d3, Dbl d4, Dbl d5, Dbl d6, Dbl d7, Dbl d8, Dbl d9, Dbl d10, Ntgr flags) {
		Dbl ra = new Dbl(0.0), dec = new Dbl(0.0), nextFajr = new Dbl(0.0);
		// The search starts half a day after the given midnight, so transit converges on that
		// local day's noon and not on one a day away.
		double noon = transit(jd + 0.5, lng);
		d3.val = noon;
		// Rise-type events search on side -1, before noon, and set-type events on side 1, all from
		// the same noon. -0.8333° is the usual altitude of the sun's centre at rising and setting,
		// refraction and semidiameter included.
		int rise = crossing(noon, lng, lat, -0.8333 * DToR, -1, d2);
		crossing(noon, lng, lat, -0.8333 * DToR, 1, d6);
		int maghrib = crossing(noon, lng, lat, c * DToR, 1, d4);
		int fajr = crossing(noon, lng, lat, b * DToR, -1, d1);
		crossing(noon, lng, lat, b * DToR, 1, d7);
		sunEq(noon, ra, dec);
		// Asr altitude: its cotangent is a plus the tangent of the noon zenith distance |lat -
		// dec|. With a = 1 and lat = dec, the cotangent is 1, so asr falls when the sun stands 45°
		// high.
		crossing(noon, lng, lat, Math.atan(1 / (a + Math.tan(Math.abs(lat - dec.val)))), 1, d5);
		// Imsak is fajr less 10 minutes, which is 10/1440 of a day.
		d0.val = d1.val - 10.0 / 1440;
		// The night runs from sunset to the next day's fajr, found around the next transit. d8 to
		// d10 are written only when both fajrs exist; otherwise they keep whatever the caller put
		// in them.
		if (crossing(transit(noon + 1, lng), lng, lat, b * DToR, -1, nextFajr) == 0 && fajr == 0) {
			double night = nextFajr.val - d6.val;
			// Example: a sunset at 18:00 and a next fajr at 04:00 make a 10-hour night, so d8 is
			// 23:00, d9 is 00:40 and d10 is 21:20.
			d8.val = d6.val + night / 2;
			d9.val = d6.val + night * 2 / 3;
			d10.val = d6.val + night / 3;
		}
		// Each code from crossing is 0, 1 or 2 and fits in two bits; a sun that stays above all
		// three altitudes gives 1 + 4 + 16 = 21.
		flags.val = rise | maghrib << 2 | fajr << 4;
	}

	/**
	 * Azimuth A, clockwise from north, and altitude h of a planet at UT jd; planet 0, the sun, is
	 * the only one this library computes. refr adds atmospheric refraction to h.
	 */
	public static void plntHor(double jd, int planet, double lng, double lat, double height, Dbl A, Dbl h, boolean refr) {
		Dbl ra = new Dbl(0.0), dec = new Dbl(0.0);
		sunEq(jd, ra, dec);
		horizontal(jd, lng, lat, ra.val, dec.val, A, h, refr);
	}

	/**
	 * Azimuth A and topocentric altitude h of the moon at UT jd, from the Astronomical Almanac's
	 * short series (a few tenths of a degree).
	 */
	public static void mnHor(double jd, double lng, double lat, double height, Dbl A, Dbl h, boolean refr) {
		// l, bt and par are the moon's ecliptic longitude, ecliptic latitude and horizontal
		// parallax. Each is a few periodic terms in degrees of T, the Julian centuries from JD
		// 2451545.0.
		double T = (jd - 2451545.0) / 36525;
		double l = DToR * (218.32 + 481267.881 * T + 6.29 * sinD(135.0 + 477198.87 * T) - 1.27 * sinD(259.3 - 413335.36 * T)
				+ 0.66 * sinD(235.7 + 890534.22 * T) + 0.21 * sinD(269.9 + 954397.74 * T)
				- 0.19 * sinD(357.5 + 35999.05 * T) - 0.11 * sinD(186.5 + 966404.03 * T));
		double bt = DToR * (5.13 * sinD(93.3 + 483202.02 * T) + 0.28 * sinD(228.2 + 960400.89 * T)
				- 0.28 * sinD(318.3 + 6003.15 * T) - 0.17 * sinD(217.6 - 407332.21 * T));
		double par = DToR * (0.9508 + 0.0518 * cosD(135.0 + 477198.87 * T) + 0.0095 * cosD(259.3 - 413335.36 * T)
				+ 0.0078 * cosD(235.7 + 890534.22 * T) + 0.0028 * cosD(269.9 + 954397.74 * T));
		// The mean obliquity rotates the ecliptic coordinates into right ascension and declination
		// below.
		double eps = DToR * (23.439291 - 0.0130042 * T);
		double ra = Math.atan2(Math.sin(l) * Math.cos(eps) - Math.tan(bt) * Math.sin(eps), Math.cos(l));
		double dec = Math.asin(Math.sin(bt) * Math.cos(eps) + Math.cos(bt) * Math.sin(eps) * Math.sin(l));
		// Refraction is left off here because it must be added after the parallax correction, to
		// the altitude actually seen.
		horizontal(jd, lng, lat, ra, dec, A, h, false);
		// seen from the earth's surface the moon stands lower by its parallax in altitude
		h.val -= Math.asin(Math.sin(par) * Math.cos(h.val));
		// At the horizon the parallax lowering equals the whole parallax, near 0.95°, and at the
		// zenith it is zero.
		if (refr) h.val += refraction(h.val);
	}

	/**
	 * Rise tr, set ts and transit tp of the sun (planet 0) for the UT day that begins at jd, with
	 * the horizon lowered by the dip of height metres; th is the hour angle of rising and sd the
	 * declination at transit. err is 0 when the sun both rises and sets that day, else 1, with irt
	 * 1 when it stays above the horizon and 2 when it stays below.
	 */
	public static void plntRSNew(double jd, int planet, double lat, double lng, double height,
			Dbl th, Dbl sd, Dbl tr, Dbl ts, Dbl tp, Dbl err, Ntgr irt) {
		// h0 is the standard -0.8333° less a dip of 0.0293°·√height. A height of 100 m lowers it
		// by 0.293° to about -1.126°, and a negative height counts as 0.
		double h0 = (-0.8333 - 0.0293 * Math.sqrt(Math.max(height, 0))) * DToR;
		Dbl ra = new Dbl(0.0);
		tp.val = transit(jd + 0.5, lng);
		sunEq(tp.val, ra, sd);
		// The cosine is clamped into [-1, 1] so acos always returns a value: a sun that never sets
		// gets th = π, and one that never rises gets th = 0.
		th.val = Math.acos(Math.max(-1, Math.min(1,
				(Math.sin(h0) - Math.sin(lat) * Math.sin(sd.val)) / (Math.cos(lat) * Math.cos(sd.val)))));
		irt.val = crossing(tp.val, lng, lat, h0, -1, tr);
		// The set is searched only after the rise is found. When the sun stays up or down, ts
		// keeps its old value and irt keeps the first code.
		if (irt.val == 0) irt.val = crossing(tp.val, lng, lat, h0, 1, ts);
		err.val = irt.val == 0 ? 0 : 1;
	}

	/** Gregorian calendar, Julian before 1582-10-15 (Meeus ch. 7). */
	public static void jdToMld(double jd, Ntgr y, Ntgr m, Dbl d) {
		// z is the integer day and f the fraction of the day since midnight; the +0.5 is needed
		// because a Julian Day begins at noon.
		double z = Math.floor(jd + 0.5), f = jd + 0.5 - z, a = z;
		// From JD 2299161 on, alpha applies the Gregorian omission of three leap days in four
		// centuries; before that, a = z follows the Julian count.
		if (z >= 2299161) {
			double alpha = Math.floor((z - 1867216.25) / 36524.25);
			a = z + 1 + alpha - Math.floor(alpha / 4);
		}
		double bb = a + 1524, cc = Math.floor((bb - 122.1) / 365.25), dd = Math.floor(365.25 * cc);
		int e = (int) Math.floor((bb - dd) / 30.6001);
		d.val = bb - dd - Math.floor(30.6001 * e) + f;
		// e counts March as 4, so e = 14 and 15 become January and February, which belong to the
		// following year; that is why the year subtracts 4715 for them.
		m.val = e < 14 ? e - 1 : e - 13;
		y.val = (int) cc - (m.val > 2 ? 4716 : 4715);
	}

	public static double mldToJd(int y, int m, double d) {
		// The calendar is chosen on the date as given, before the shift below. 1582-10-15 packs to
		// 15821015 and is Gregorian, while 1582-10-04 packs to 15821004 and is Julian.
		boolean gregorian = y * 10000 + m * 100 + d >= 15821015;
		// January and February count as months 13 and 14 of the year before, so the leap day falls
		// at the end of the counted year.
		if (m <= 2) {y--; m += 12;}
		// b is the Gregorian correction. For 2000-01-01, y becomes 1999, so a = 19 and b = 2 - 19
		// + 4 = -13.
		double a = Math.floor(y / 100.0), b = gregorian ? 2 - a + Math.floor(a / 4) : 0;
		return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
	}

	/**
	 * Solar hijri calendar: months 1-6 of 31 days, 7-11 of 30, the 12th of 30 in a leap year,
	 * else 29; a year is leap when (25y + 11) mod 33 < 8.
	 */
	public static void jdToShm(double jd, Ntgr y, Ntgr m, Dbl d) {
		// A first guess comes from the mean year length. The two loops then move the year until
		// its 1 Farvardin is on or before jd and the next one is after it, so an error in the
		// guess cannot give a wrong year.
		int yr = 1403 + (int) Math.floor((jd - SHM_1403) / 365.2424);
		while (shmToJd(yr + 1, 1, 1) <= jd) yr++;
		while (shmToJd(yr, 1, 1) > jd) yr--;
		double day = jd - shmToJd(yr, 1, 1);
		// Days 0 to 185 fall in the six 31-day months; later days count in 30-day blocks from
		// month 7, capped at 12. Example: day 365.25 gives (365.25 - 186) / 30 = 5.98, so month
		// 12, and d = 365.25 - 336 + 1 = 30.25.
		m.val = day < 186 ? (int) (day / 31) + 1 : Math.min((int) ((day - 186) / 30) + 7, 12);
		y.val = yr;
		d.val = day - (m.val <= 7 ? 31 * (m.val - 1) : 30 * (m.val - 1) + 6) + 1;
	}

	public static double shmToJd(int y, int m, double d) {
		// days from 1 Farvardin 1403 to 1 Farvardin y, with the leap years between
		double years = 365.0 * (y - 1403) + Math.floorDiv(8 * y + 21, 33) - Math.floorDiv(8 * 1403 + 21, 33);
		// For 1404, 8 × 1404 + 21 = 11253 = 341 × 33, against 340 for 1403, so 1404 begins 365 + 1
		// = 366 days after 1403. Month 7 starts 186 days into the year and month 8 starts 30 × 7 +
		// 6 = 216 days in.
		return SHM_1403 + years + (m <= 7 ? 31 * (m - 1) : 30 * (m - 1) + 6) + d - 1;
	}

	/**
	 * Lunar hijri calendar: each month begins on the day after the one holding its mean new moon;
	 * m may run past 12 and d = 0 is the day before the month's first.
	 */
	public static void jdToQmr(double jd, Ntgr y, Ntgr m, Dbl d) {
		// This estimates the month count from the mean new moon; the loops then correct it so that
		// qmrMonthBeg(n) ≤ jd < qmrMonthBeg(n + 1).
		int n = QMR_MONTH_0 + (int) Math.floor((jd - NEW_MOON_0) / SYNODIC_MONTH);
		while (qmrMonthBeg(n + 1) <= jd) n++;
		while (qmrMonthBeg(n) > jd) n--;
		y.val = n / 12 + 1;
		m.val = n % 12 + 1;
		// d keeps the fraction of the day, so noon on the month's first day gives 1.5.
		d.val = jd - qmrMonthBeg(n) + 1;
	}

	public static double qmrToJd(int y, int m, double d) {
		// The month count (y - 1) × 12 + m - 1 lets m = 13 carry into the next year's first month,
		// and lets d = 0 land on the day before the month begins.
		return qmrMonthBeg((y - 1) * 12 + m - 1) + d - 1;
	}

	/** Weekday of a local Julian Day, 0 = Saturday ... 6 = Friday. */
	public static int jdToHft(double jd) {
		// Adding 2.5 moves the day boundary to midnight and shifts the count so that 0 is
		// Saturday. SHM_1403, 2460389.5, gives floor(2460392) % 7 = 4.
		return (int) (Math.floor(jd + 2.5) % 7);
	}

	private static double qmrMonthBeg(int n) {
		// The mean new moon is rounded to the nearest whole JD, which is the noon-to-noon
		// boundary, and 0.5 is then added to reach the midnight that ends the civil day holding
		// it. Lunation 0 at 2451550.09766 gives 2451550.5.
		return Math.floor(NEW_MOON_0 + SYNODIC_MONTH * (n - QMR_MONTH_0) + 0.5) + 0.5;
	}

	/** The sun's apparent right ascension and declination at UT jd (Meeus ch. 25, low precision). */
	private static void sunEq(double jd, Dbl ra, Dbl dec) {
		// T is in Julian centuries from JD 2451545.0. l0 is the mean longitude, mA the mean
		// anomaly and c the equation of the centre, all in degrees.
		double T = (jd - 2451545.0) / 36525;
		double l0 = 280.46646 + 36000.76983 * T + 0.0003032 * T * T;
		double mA = 357.52911 + 35999.05029 * T - 0.0001537 * T * T;
		double c = (1.914602 - 0.004817 * T - 0.000014 * T * T) * sinD(mA) + (0.019993 - 0.000101 * T) * sinD(2 * mA)
				+ 0.000289 * sinD(3 * mA);
		double omega = 125.04 - 1934.136 * T;
		// The terms in omega, the longitude of the moon's node, turn the true longitude into the
		// apparent one and correct the obliquity the same way.
		double l = DToR * (l0 + c - 0.00569 - 0.00478 * sinD(omega));
		double eps = DToR * (23.439291 - 0.0130042 * T + 0.00256 * cosD(omega));
		// This converts to equatorial coordinates for a body at ecliptic latitude zero; atan2
		// keeps the right ascension in the right quadrant.
		ra.val = Math.atan2(Math.cos(eps) * Math.sin(l), Math.cos(l));
		dec.val = Math.asin(Math.sin(eps) * Math.sin(l));
	}

	/** Local hour angle of right ascension ra at UT jd, in (-π, π]. */
	private static double hourAngle(double jd, double lng, double ra) {
		double t = jd - 2451545.0, T = t / 36525;
		// This is Greenwich mean sidereal time in degrees, with t in days from JD 2451545.0.
		// Subtracting the west-positive longitude gives local sidereal time, and subtracting ra
		// then gives the hour angle, which is positive after the transit.
		double gmst = 280.46061837 + 360.98564736629 * t + 0.000387933 * T * T - T * T * T / 38710000;
		double H = rev(DToR * gmst - lng - ra);
		// An angle of 3π/2 after rev becomes -π/2, so times before the transit get negative hour
		// angles.
		return H > Math.PI ? H - 2 * Math.PI : H;
	}

	private static void horizontal(double jd, double lng, double lat, double ra, double dec, Dbl A, Dbl h, boolean refr) {
		double H = hourAngle(jd, lng, ra);
		// atan2 gives the azimuth measured from south towards west; adding π measures it clockwise
		// from north.
		A.val = rev(Math.atan2(Math.sin(H), Math.cos(H) * Math.sin(lat) - Math.tan(dec) * Math.cos(lat)) + Math.PI);
		h.val = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(H));
		if (refr) h.val += refraction(h.val);
	}

	/** Refraction to add to a true altitude (Saemundsson), none below -1°. */
	private static double refraction(double h) {
		double deg = h * RToD;
		// The formula yields arcminutes, and DToR / 60 turns them into radians. At the horizon,
		// deg = 0 and the tangent of 2.016° gives about 29 arcminutes.
		return deg < -1 ? 0 : DToR / 60 * 1.02 / Math.tan(DToR * (deg + 10.3 / (deg + 5.11)));
	}

	/** The sun's transit nearest to UT t. */
	private static double transit(double t, double lng) {
		Dbl ra = new Dbl(0.0), dec = new Dbl(0.0);
		for (int i = 0; i < 3; i++) {
			sunEq(t, ra, dec);
			// The hour angle advances 2π × SIDEREAL_RATE per solar day, so dividing by that gives
			// the days back to H = 0. The three passes let the sun's slowly moving ra settle.
			t -= hourAngle(t, lng, ra.val) / (2 * Math.PI * SIDEREAL_RATE);
		}
		return t;
	}

	/**
	 * When the sun, around the transit at UT noon, reaches altitude h0 before (side -1) or after
	 * (side 1) it, into t. Returns 0 when it does, 1 when the sun stays above h0 and 2 below.
	 */
	private static int crossing(double noon, double lng, double lat, double h0, int side, Dbl t) {
		Dbl ra = new Dbl(0.0), dec = new Dbl(0.0);
		double tt = noon;
		for (int i = 0; i < 5; i++) {
			sunEq(tt, ra, dec);
			// This is the cosine of the hour angle at which the sun's altitude equals h0 for this
			// declination. Above 1 the sun never climbs to h0, and below -1 it never sinks to it;
			// in both cases t is left untouched.
			double cosH = (Math.sin(h0) - Math.sin(lat) * Math.sin(dec.val)) / (Math.cos(lat) * Math.cos(dec.val));
			if (cosH > 1) return 2;
			if (cosH < -1) return 1;
			double H = hourAngle(tt, lng, ra.val);
			// near the transit the hour angle wraps the other way; keep it on the side sought
			if (i > 0 && H * side < -Math.PI / 2) H += side * 2 * Math.PI;
			// Each of the five passes steps towards the target hour angle side × acos(cosH), with
			// the declination recomputed each time. Example of the wrap: with a target of 170° and
			// the sun at 185°, which is reported as -175°, adding 360° makes the step -15° and not
			// +345°.
			tt += (side * Math.acos(cosH) - H) / (2 * Math.PI * SIDEREAL_RATE);
		}
		t.val = tt;
		return 0;
	}

	private static double rev(double x) {
		// Java's % keeps the sign of x, so -π/2 % 2π stays -π/2 and is lifted by 2π to 3π/2.
		x %= 2 * Math.PI;
		return x < 0 ? x + 2 * Math.PI : x;
	}

	private static double sinD(double deg) {return Math.sin(DToR * deg);}
	private static double cosD(double deg) {return Math.cos(DToR * deg);}
}
