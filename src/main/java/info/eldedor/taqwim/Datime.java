/*
 * Holds one moment as a local Julian Day (jdLoc) and derives its time of day, weekday and its date
 * in three calendars. Index 0 is the Persian solar calendar, 1 the Hijri lunar and 2 the
 * Gregorian, matching the rows of monthNames. Each public setter changes jdLoc or an offset and
 * then calls calculateTaqwims. That call rebuilds jdUT, the local midnight, hour, minute and the
 * three dates through MA6. The scratch holders yy, mm and dd are shared by every conversion call.
 */
package info.eldedor.taqwim;

public class Datime {
	public double jdLoc, jdUT, jdLoc0, jdUT0, locDiff, defDiff; // local JD0 time, UT, UTdiff, default UTDiff
	public int tmpDST, defDST; // temperrary and default double summer time ? yes : no
	public int addQmr;  // add this number of days to Qamary day # for all practical purpuses 
	private int hour, minute; // hr and min in local time
	/**
	 * Out-parameters for the MA6 conversions, overwritten by every call, including getNextDay.
	 */
	private Ntgr yy=new Ntgr(0), mm=new Ntgr(0);
	private Dbl dd=new Dbl(0.0);
	private int[] year = new int[3];
	private int[] month = new int[3];
	private int[] day = new int[3];
	private String[] weekDays;
	private String[][] monthNames;

	public Datime (double d, int i, int q) {
		defDiff = d;
		locDiff = defDiff;
		defDST = i;
		tmpDST = i;
		addQmr = q;
		// Index 0 is Saturday, so the result of MA6.jdToHft is used directly as an index.
		weekDays = new String[] {"Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
		monthNames = new String[][] {
			{"Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar", "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"},
			{"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah"},
			{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"}};
		setToNow();
	}

	public void setToNow() {
		jdLoc = jdLocNow();
		calculateTaqwims();
	}

	double jdLocNow() {
		// The clock reading is shifted by the default offset and DST minus the current ones, so
		// while the defaults are in effect the shift is zero.
		return MA6.rtcToJd() + (defDiff+defDST-tmpDST-locDiff)/24;
	}

	public void calculateTaqwims() {
		// Offsets are in hours, hence /24; with locDiff -3.5 and tmpDST 0, jdUT = jdLoc - 0.1458.
		jdUT = jdLoc + (tmpDST + locDiff) / 24;
		// keep the date inside the supported range, preserving the time of day
		if (jdUT < 1948440.0) {
			// Subtracting the truncated value keeps only the fraction of the day.
			jdUT = 1948440.0 + jdUT - (int)jdUT;
			jdLoc = jdUT - (tmpDST + locDiff) / 24;
		}
		else if (jdUT >= 2816786.0) {
			jdUT = 2816785.0 + jdUT - (int)jdUT;
			jdLoc = jdUT - (tmpDST + locDiff) / 24;
		}
		jdLoc0 = getJD0(jdLoc);
		jdUT0 = jdLoc0 + (tmpDST + locDiff) / 24;
		// A fraction of 0.6 past midnight gives 14.4 h, so hour 14 and minute 24.
		hour = (int)((jdLoc-jdLoc0)*24);
		minute = (int)(((jdLoc-jdLoc0)*24 - hour)*60);
		MA6.jdToShm(jdLoc, yy, mm, dd);
		year[0] = yy.val; month[0] = mm.val; day[0]=(int) dd.val;
		MA6.jdToQmr(jdLoc, yy, mm, dd);
		// addQmr can push the lunar day outside 1..30; the next lines bring it back into a month.
		year[1] = yy.val; month[1] = mm.val; day[1]=(int) dd.val + addQmr;
		// A day past 30 goes on into the next month, and month 12 rolls into the next year; a day
		// before 1 is that day of the month before.
		if (day[1]>30) {day[1] -= 30; if(++month[1]>12) {month[1] = 1; year[1]++;} }
		else if (day[1]<1) {MA6.jdToQmr(jdLoc+addQmr, yy, mm, dd); year[1] = yy.val; month[1] = mm.val; day[1]=(int) dd.val;}
		MA6.jdToMld(jdLoc, yy, mm, dd);
		year[2] = yy.val; month[2] = mm.val; day[2]=(int) dd.val;
	}

	/**
	 * (int) truncates toward zero, which acts as floor because the range clamp keeps JD positive;
	 * JD 2460000.3 gives 2459999.5.
	 */
	public double getJD0(double JD) {
		// the JD of the midnight that begins the day containing the given JD
		return (int)(JD - 0.5) + 0.5;
	}
	public void chgLocDiff(double d) {
		// This keeps jdUT = jdLoc + (tmpDST+locDiff)/24 unchanged, so only the local reading
		// moves.
		jdLoc += (locDiff - d)/24;
		locDiff = d;
		calculateTaqwims();
	}
	public void chgDefDiff(double d) {
		jdLoc -= (defDiff - d)/24;
		defDiff = d;
		calculateTaqwims();
	}
	public void chgAddQmr(int q) {
		addQmr = q;
		calculateTaqwims();
	}
	public void setToDay() {
		double jd = getJD0(jdLocNow());
		// The 1.0E-08 day nudge keeps the truncation in calculateTaqwims from landing just below
		// the intended minute.
		jdLoc = jd + (double)hour/24 + (double)minute/1440 + 1.0E-08;
		calculateTaqwims();
	}
	public int getMin() {return minute;}
	public int getHr() {return hour;}
	public String getWeekDayName() {return weekDays[MA6.jdToHft(jdLoc)];}
	public int getWeekDay() {return MA6.jdToHft(jdLoc);}
	public int getYear(int i) {
		return year[i];
	}
	public int getMonth(int i) {
		return month[i];
	}
	public String getMonthName(int i) {
		// Months are 1-based, but the name arrays are 0-based.
		return monthNames[i][month[i]-1];
	}
	public int getDay(int i) {
		return day[i];
	}
	/**
	 * The lunar value here does not include addQmr.
	 */
	public int getNextDay(int i) {
		switch (i) {
		case 0:
			MA6.jdToShm(jdLoc+1, yy, mm, dd);
			break;
		case 1:
			MA6.jdToQmr(jdLoc+1, yy, mm, dd);
			break;
		case 2:
			MA6.jdToMld(jdLoc+1, yy, mm, dd);
		}
		return (int)dd.val;
	}
	public int getDayLap() {
		// If the shown date is tomorrow, the result is 1; if it was yesterday, -1.
		return (int)Math.floor(jdLoc0 - getJD0(jdLocNow()));
	}
	public void chgTmpDST(int i) {
		// This expects i to be 0 or 1.
		if (i==0) jdLoc -= 1.0 / 24;
		else	  jdLoc += 1.0 / 24;
		tmpDST=i;
		calculateTaqwims();
	}
	public void chgDefDST(int i) {
		if (i==0) jdLoc += 1.0 / 24;
		else	  jdLoc -= 1.0 / 24;
		defDST=i;
		calculateTaqwims();
	}
	public void setTime(int h, int m){
		jdLoc = jdLoc0 + (double)h/24 + (double)m/1440 + 1.0E-08;
		calculateTaqwims();
	}
	public void setDate(int c, int y, int m, int d){
		// The date changes but the current hour and minute are kept.
		double dayTime = (double)(hour)/24 + (double)(minute)/1440
		+ 1.0E-08;
		switch (c) {
		case 0:
			jdLoc = dayTime + MA6.shmToJd(y, m, d);
			break;
		case 1:
			jdLoc = dayTime + MA6.qmrToJd(y, m, d);
			break;
		case 2:
			jdLoc = dayTime + MA6.mldToJd(y, m, d);
		}
		calculateTaqwims();
	}
	public void incDate() {jdLoc++; calculateTaqwims();}
	public void decDate() {jdLoc--; calculateTaqwims();}
	public void incMin() {jdLoc += 1.0/1440; calculateTaqwims();}
	public void decMin() {jdLoc -= 1.0/1440; calculateTaqwims();}
	public void nextMonthBeg(double lat, double lng) {
		Dbl th = new Dbl (0.0),
		sd = new Dbl (0.0),
		tr= new Dbl (0.0),
		ts= new Dbl (0.0),
		tp= new Dbl (0.0),
		err = new Dbl (0.0);
		Ntgr irt = new Ntgr(0);
		// Day 0.0 of the next lunar month; if that is already behind jdLoc, the month after is
		// used.
		double jt = MA6.qmrToJd(getYear(1), getMonth(1)+1, 0.0);
		if (jt < jdLoc) jt = MA6.qmrToJd(getYear(1), getMonth(1)+2, 0.0);
		MA6.plntRSNew(jt+(locDiff+tmpDST)/24, 0 , lat, lng, 1.0, th, sd, tr, ts, tp , err, irt);
		// On success, tr is truncated to a whole minute and turned back into local time; otherwise
		// jdLoc stays as it was.
		if (err.val == 0 && tr.val > 0)
			jdLoc = (double)(long)(tr.val*1440)/1440 + 1.0E-08 - (locDiff+tmpDST)/24;
		calculateTaqwims();
	}
	public void prevMonthBeg(double lat, double lng) {
		Dbl th = new Dbl (0.0),
		sd = new Dbl (0.0),
		tr= new Dbl (0.0),
		ts= new Dbl (0.0),
		tp= new Dbl (0.0),
		err = new Dbl (0.0);
		Ntgr irt = new Ntgr(0);
		// This is the mirror of nextMonthBeg, using the start of the current lunar month.
		MA6.plntRSNew(MA6.qmrToJd(getYear(1), getMonth(1), 0.0)+(locDiff+tmpDST)/24, 0, lat, lng, 1.0, th, sd, tr, ts, tp , err, irt);
		if (err.val == 0 && tr.val > 0)
			jdLoc = (double)(long)(tr.val*1440)/1440 + 1.0E-08 - (locDiff+tmpDST)/24;
		calculateTaqwims();
	}
}
