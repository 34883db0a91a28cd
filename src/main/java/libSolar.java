import java.util.ArrayList;
import java.util.EventListener;

import processing.core.PApplet;
import processing.core.PImage;

// ========================================================
// ===================== libSolar =========================
// ========================================================
// Solar position calculator

public class libSolar
{
  // Some useful constants
  public static final int DAYS_PER_YEAR = 365;
  public static final int MONTHS_PER_YEAR = 12;
  public static final int HOURS_PER_DAY = 24;
  public static final double DEG2RAD = Math.PI/180.0;
  public static final double RAD2DEG = 180.0/Math.PI;
  public static final double HALF_PI = Math.PI/2.0;
  public static final double TWO_PI = Math.PI*2;

  /**
   * <p>
   * Rounds a value to the nearest multiple of snap.
   * </p>
   * 
   * @param value multiples of which will be extracted
   * @param snap multiple
   * @return value rounded to the nearest snap multiple.
   */
  protected static double snapTo(double value, double snap)
  {
    // A snap of near zero or below returns the value unchanged, which avoids division by zero.
    if (snap < 1e-12)
      return value;
    // The int cast truncates toward zero, so negative values need their own branch to round away
    // from zero. For example, snapTo(8, 15) gives (int)(15.5/15)·15 = 15, snapTo(7, 15) gives 0,
    // and snapTo(-8, 15) gives (int)(-15.5/15)·15 = -15.
    if (value < -snap / 2)
      value = (int) ((value - snap / 2) / snap) * snap;
    else
      value = (int) ((value + snap / 2) / snap) * snap;
    return value;
  }
  
  /**
   * <p>
   * Converts radians to degrees.
   * </p>
   * 
   * @param x angle in radians
   * @return angle in degrees
   */
  protected static double radiansToDegrees(double x)
  {
    return x * RAD2DEG;
  }
  
  /**
   * <p>
   * Converts degrees to radians.
   * </p>
   * 
   * @param x angle in degrees
   * @return angle in radians
   */
  protected static double degreesToRadians(double x)
  {
    return x * DEG2RAD;
  }
  
  /**
   * <p>
   * Constrains a value to a range of values.
   * Returns minValue and maxValue accordingly if value passed is out of range.
   * </p>
   * 
   * @param val value to be constrained
   * @param minVal minimum allowable value
   * @param maxVal maximum allowable value
   * @return original value if val in range, minVal if val < minVal else maxVal.
   */
  protected static double constrainValue(double val, double minVal, double maxVal)
  {
    // If maxVal is not greater than minVal, the range is ignored and val is returned unchanged.
    if (maxVal > minVal)
    {
      if (val > maxVal)
        return maxVal;
      else if (val < minVal)
        return minVal;
    }
    return val;
  }
  
  /**
   * <p>
   * Convenience return constrained integer value.
   * </p>
   * 
   * @param val value to be constrained
   * @param minVal minimum allowable value
   * @param maxVal maximum allowable value
   * @return original value (int) if val in range, minVal if val < minVal else maxVal.
   */
  protected static int constrainValue(int val, int minVal, int maxVal)
  {
    // If maxVal is not greater than minVal, the range is ignored and val is returned unchanged.
    if (maxVal > minVal)
    {
      if (val > maxVal)
        return maxVal;
      else if (val < minVal)
        return minVal;
    }
    return val;
  }
  
  /**
   * <p>
   * Defines an interface that must be implemented by a calling object.
   * Alternatively use SolarEventListener wrapper and only over-ride methods
   * you require.
   * </p>
   */
  public interface ISolarEventListener extends EventListener
  {
    void handleLocationChanged();
    void handleDateChanged();
    void handleTimeChanged();
  }
  
  /**
   * <p>
   * SolarEventListener is a wrapper over the ISolarEventListener interface.
   * </p>
   */
  public class SolarEventListener implements ISolarEventListener
  {
    public void handleLocationChanged() {};
    public void handleDateChanged() {};
    public void handleTimeChanged() {};
  }

  /**
   * Set of objects that receive notifications when the location, date or time changes.
   */
  protected ArrayList<ISolarEventListener> m_pSolarEventListeners = new ArrayList<ISolarEventListener>();

  /**
   * <p>
   * Adds a solar event listener. Note that you can provide multiple listeners.
   * </p>
   *
   * @param eventListener a solar event listener implementation.
   * @return true if the listener was added.
   */
  public synchronized boolean addSolarEventListener(ISolarEventListener eventListener)
  {
    if (eventListener != null && !m_pSolarEventListeners.contains(eventListener))
      return m_pSolarEventListeners.add(eventListener);
    return false;
  }

  /**
   * <p>
   * Removes a solar event listener.
   * </p>
   *
   * @param eventListener a solar event listener implementation.
   * @return true if the listener was removed.
   */
  public synchronized boolean removeSolarEventListener(ISolarEventListener eventListener)
  {
    return eventListener == null ? false : m_pSolarEventListeners.remove(eventListener);
  }

  protected synchronized void notifyLocationChangedListeners()
  {
    for (ISolarEventListener listener : m_pSolarEventListeners)
      listener.handleLocationChanged();
  }

  protected synchronized void notifyDateChangedListeners()
  {
    for (ISolarEventListener listener : m_pSolarEventListeners)
      listener.handleDateChanged();
  }

  protected synchronized void notifyTimeChangedListeners()
  {
    for (ISolarEventListener listener : m_pSolarEventListeners)
      listener.handleTimeChanged();
  }
  
  /**
   * <p>
   * Used to hold components of a date field (month, day) and/or a time-of-day.
   * </p>
   */
  public class DateAndTime
  {
    /** Time of day, between 0-24 */
    protected double m_dTimeOfDay;
    /** Day of the month */
    protected int m_iDayOfMonth;
    /** Month of the year number (0-11) */   
    protected int m_iMonthOfTheYear;
    /** Equivalent day of the year 1-365 */
    protected int m_iDayOfTheYear;
    
    /**
     * <p>
     * Returns the time of day.
     * It is calculated in the extractMonthAndDay() method.
     * </p>
     * 
     * @return time of day field.
     */
    public double getTimeOfDay()        { return m_dTimeOfDay; }
    /**
     * <p>
     * Defines the time of day field.
     * </p>
     * 
     * @param timeOfDay new value.
     * @return self.
     */
    public DateAndTime setTimeOfDay(double timeOfDay)
                                        { m_dTimeOfDay = timeOfDay; 
                                        // The time is limited to 0..24 hours, and 24 itself is
                                        // allowed.
                                        m_dTimeOfDay = constrainValue(m_dTimeOfDay, 0, HOURS_PER_DAY);
                                        return this; }
    
    /**
     * <p>
     * Returns the day of the month field.
     * It is calculated in the extractMonthAndDay() method
     * or can be set independently.
     * </p>
     * 
     * @return day of the month field.
     */
    public int getDayOfMonth()          { return m_iDayOfMonth; }
    /**
     * <p>
     * Defines the day of the month field.
     * Does not automatically calculate the equivalent day of the year.
     * The extractDayOfTheYear() method can be used to do this.
     * </p>
     * 
     * @param dayOfMonth new value.
     * @return self.
     */
    public DateAndTime setDayOfMonth(int dayOfMonth)
                                        { m_iDayOfMonth = dayOfMonth;
                                        // The day of the month is held zero-based here, 0..30,
                                        // with no check against the actual month length.
                                        m_iDayOfMonth = constrainValue(m_iDayOfMonth, 0, 30);
                                        return this; }
    
    /**
     * <p>
     * Returns the month of the year field.
     * It is calculated in the extractMonthAndDay() method.
     * </p>
     * 
     * @return month of the year field.
     */
    public int getMonthOfTheYear()      { return m_iMonthOfTheYear; }
    /**
     * <p>
     * Defines the month of the year field.
     * Does not automatically calculate the equivalent day of the year.
     * The extractDayOfTheYear() method can be used to do this.
     * NOTE: should be referenced from zero (like Java's Calendar class)
     * regardless of what nomenclature the calling program chooses to use.
     * </p>
     * 
     * @param monthOfYear new value.
     * @return self.
     */
    public DateAndTime setMonthOfTheYear(int monthOfYear)
                                        { m_iMonthOfTheYear = monthOfYear;
                                        // Months are zero-based, so 0 is January and 11 is
                                        // December.
                                        m_iMonthOfTheYear = constrainValue(m_iMonthOfTheYear, 0, MONTHS_PER_YEAR - 1);
                                      return this; }
                                      
    /**
     * <p>
     * Returns the day of the year field.
     * </p>
     * 
     * @return day of the year field.
     */
    public int getDayOfTheYear()        { return m_iDayOfTheYear; }
    /**
     * <p>
     * Defines the day of the year field.
     * Does not automatically calculate the equivalent day of the month or year.
     * The extractMonthAndDay() method can be used to do this.
     * </p>
     * 
     * @param ordinalDay new value.
     * @return self.
     */
    public DateAndTime setDayOfTheYear(int ordinalDay)
                                        { m_iDayOfTheYear = ordinalDay; 
                                        // Values outside 1..365 are clamped, not wrapped.
                                        m_iDayOfTheYear = constrainValue(m_iDayOfTheYear, 1, DAYS_PER_YEAR);
                                        return this; }
  }
  
  /**
   * <p>
   * Provides methods that generically support the Gregorian calendar (known
   * for its 12 months and 365-day year, etc).
   * </p>
   */
  public static class GenericYear
  {
    /** The twelve months of the year, indexed by month number (0-11) */
    private static String[] m_asFullName = {"January", "February", "March", "April", 
                                      "May", "June", "July", "August", "September",
                                      "October", "November", "December" }; 
    /** Days in each month of a generic (non-leap) year of 365 days */
    private static int[] m_anDayCount = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    
    /**
     * <p>
     * True if the month number is acceptable (0-11).
     * </p>
     * 
     * @param monthOfYear number to be tested.
     * @return true or false.
     */
    public static boolean isValidMonth(int monthOfYear)
    {
      if (monthOfYear >= 0 && monthOfYear < MONTHS_PER_YEAR)
        return true;
      return false;
    }
    
    /**
     * <p>
     * Returns number of days in the specified month (0-11).
     * </p>
     * 
     * @param monthOfYear month to get length of.
     * @return number of days in month or 0 if month number invalid.
     */
    public static int getDaysInMonth(int monthOfYear)
    {
      return isValidMonth(monthOfYear) ? m_anDayCount[monthOfYear] : 0;
    }
    
    /**
     * <p>
     * Returns specified month's name.
     * </p>
     * 
     * @param monthOfYear number whose name is required.
     * @return name or "" if month number invalid.
     */
    public static String getMonthName(int monthOfYear)
    {
      return isValidMonth(monthOfYear) ? m_asFullName[monthOfYear] : "";
    }
    
    /**
     * <p>
     * Returns an ordinal day (1-365) for any valid monthOfYear and zero-based dayOfMonth.
     * The day is clamped to the length of the month.
     * </p>
     * 
     * @param monthOfYear number of the month.
     * @param dayOfMonth day number in the month.
     * @return the ordinal day (1-365) or zero if month number invalid.
     */
    public static int getDayOfTheYear(int monthOfYear, int dayOfMonth)
    {
      // The day of the month is zero-based here. For example, month 1 (February) with day 0 gives
      // 1 + 31 + 0 = 32.
      int ordinal_day = 1;
      int ii; // loop counter
      // accept a monthOfYear day if it is less than the limit for that month
      if (isValidMonth(monthOfYear))
      {
        // A day past the end of the month is clamped to the month's last zero-based day, for
        // example day 40 in January becomes 30.
        if (dayOfMonth >= m_anDayCount[monthOfYear])
          dayOfMonth = m_anDayCount[monthOfYear] - 1;
        if (dayOfMonth < 0)
          dayOfMonth = 0;
        
        // Add all months before this one, to the day (i.e. ordinal day = month + day)
        for (ii=0; ii<monthOfYear; ii++)
          ordinal_day += m_anDayCount[ii];
  
        // If within range then add the day
        ordinal_day += dayOfMonth;
        if (ordinal_day > DAYS_PER_YEAR)
          ordinal_day = DAYS_PER_YEAR;
        if (ordinal_day < 1)
          ordinal_day = 1;
        return ordinal_day;
      }
      // An invalid month returns 0, which is outside the 1..365 range of valid results.
      return 0;
    }
    
    /**
     * <p>
     * Extracts the month number (0-11) and day of the month for any given ordinal day (1-365).
     * </p>
     * 
     * @param dayOfTheYear ordinal day.
     * @param dateTime object to receive month number (m_iMonthOfTheYear)
     * and day of the month (m_iDayOfMonth).
     */
    public static void getMonthAndDay(int dayOfTheYear, DateAndTime dateTime)
    {
      // start by finding the day_of_the_year, within limits (1 to 365)
      int ii; // loop counter
      int day_count = 0; // day of the year count of days (always starts at one day before month start)
      
      // accept a valid ordinal day between 1 and 365
      dayOfTheYear = constrainValue(dayOfTheYear, 1, DAYS_PER_YEAR);
      // The ordinal day is stored before it is made zero-based, so the stored day stays within
      // 1..365.
      dateTime.setDayOfTheYear(dayOfTheYear);
      // The day is made zero-based here, which matches the zero-based day of month produced below.
      dayOfTheYear--;
      
      // create subtracting (incrementing) day count by adding the days in each month (days per month)
      // until we add the months' days that will exceed the day_of_the_year, then stop
      for (ii=0; ii<MONTHS_PER_YEAR-1; ii++)
      {
        // add this month's number of days to ordinal day (i.e. ordinal day = month + day)
        int days_in_month = getDaysInMonth(ii);
        // The loop stops at the month whose end would reach the zero-based day. It never passes
        // month 10, so December is reached only through the roll-over below.
        if (day_count + days_in_month >= dayOfTheYear)  // would this month's day count exceed?
          break;
        day_count += days_in_month;
      }
      dateTime.m_iMonthOfTheYear = ii;          // ii will hold our minimum month
      dateTime.m_iDayOfMonth = dayOfTheYear - day_count;
      
      // if there is a day count exceeding those in the selected month roll over to the next one
      int days_in_month = getDaysInMonth(dateTime.m_iMonthOfTheYear);
      // When the loop stopped one month early, the excess days move the result into the next
      // month. For example, zero-based day 31 in January becomes February, day 0.
      if (dateTime.m_iDayOfMonth >= days_in_month)
      {
        dateTime.m_iDayOfMonth -= days_in_month;
        dateTime.m_iMonthOfTheYear++;
      }
      if (dateTime.m_iDayOfMonth < 0)
        dateTime.m_iDayOfMonth = 0;
    }

    // -----------------------------------------------------------------------
    /**
     * <p>
     * Increments (+/-) the month without altering the day number. The day number
     * reference is the ordinal day number (1-365). Automatically adjusts if
     * the day number exceeds the days in the next month (e.g. Jan 30 goes forward to
     * Feb 28).
     * </p>
     * 
     * @param dayOfTheYear currently used day of year as ordinal day (1-365).
     * @param forward if false increments month backwards.
     * @return days_of_year (incremented by one month).
     */
    public static int incrementMonth(int dayOfTheYear, boolean forward)
    {
      // start by finding the day_of_the_year, within limits (1 to 365)
      int ii; // loop counter
      int day_count = 0; // day of the year count of days (always starts at one day before month start)
      
      // accept a valid ordinal day between 1 and 365
      dayOfTheYear = constrainValue(dayOfTheYear, 1, DAYS_PER_YEAR);
      // The day is made zero-based, as in getMonthAndDay.
      dayOfTheYear--;
      
      // create subtracting (incrementing) day count by adding the days in each month (days per month)
      // until we add the months' days that will exceed the day_of_the_year, then stop
      for (ii=0; ii<MONTHS_PER_YEAR-1; ii++)
      {
        // add this month's number of days to ordinal day (i.e. ordinal day = month + day)
        int days_in_month = getDaysInMonth(ii);
        if (day_count + days_in_month >= dayOfTheYear)  // would this month's day count exceed?
          break;
        day_count += days_in_month;
      }
      int month_of_year = ii;
      int day_of_month = dayOfTheYear - day_count;
      
      // if there is a day count exceeding those in the selected month roll over to the next one
      int days_in_month = getDaysInMonth(month_of_year);
      if (day_of_month >= days_in_month)
      {
        day_of_month -= days_in_month;
        // The roll-over never goes past December.
        if (++month_of_year >= MONTHS_PER_YEAR)
          month_of_year = MONTHS_PER_YEAR - 1;
      }
      if (day_of_month < 0)
        day_of_month = 0;
      
      // Increment the month
      if (forward)
      {
        // Moving forward from December wraps to January of the same generic year.
        if (month_of_year == MONTHS_PER_YEAR -1)
          month_of_year = -1;
        return getDayOfTheYear(month_of_year + 1, day_of_month);
      }
      // else
      if (month_of_year < 1)
        month_of_year = MONTHS_PER_YEAR ;
      return getDayOfTheYear(month_of_year - 1, day_of_month);
    }
  }
   
  /**
   * <p>
   * The name of this location. Not used by libSolar,
   * maintained as a dynamic field.
   * </p>
   */
  protected String m_sLocationName = "Greenwich, UK";  
  public String getLocationName()           { return m_sLocationName; }
  
  /**
   * Observer's latitude in radians (defaults to about 51.48 degrees north).
   */
  protected double m_dLatitude = 0.898479790963413;
  public double getLatitude()               { return m_dLatitude; }
  public double getLatitudeInDegrees()      { return radiansToDegrees(m_dLatitude); }
  
  /**
   * <p>
   * Observer's Longitude in radians (GMT is zero). If a wrong sign is
   * applied by the calling program, view elevation may not be in
   * correct quadrant.
   * </p>
   */
  protected double m_dLongitude = 0;
  public double getLongitude()              { return m_dLongitude; }
  public double getLongitudeInDegrees()     { return radiansToDegrees(m_dLongitude); }
  
  /**
   * <p>
   * Reference longitude in radians for the time zone,
   * normally a multiple of 360/24 degrees; GMT is zero.
   * </p>
   */
  protected double m_dReferenceLongitude = 0;
  public double getReferenceLongitude()     { return m_dReferenceLongitude; }
  public double getReferenceLongitudeInDegrees()  { return radiansToDegrees(m_dReferenceLongitude); }
  
  /**
   * <p>
   * Longitudes must be within +/- 37.5 degrees of reference.
   * Sets the program's reference longitude (for time zone or GMT).
   * </p>
   * 
   * @param lngInRadians reference zone longitude.
   * @return whether the reference longitude could be set.
   */
  public boolean setReferenceLongitude(double lngInRadians)
  {
    // valid if within +/- 37.5 degrees of actual longitude
    if (Math.abs(lngInRadians - m_dLongitude) < 0.654498467)
    {
      // This goes through setLocation so that the dependent sun values are recalculated.
      setLocation(m_dLatitude, m_dLongitude, lngInRadians);
      return true;
    }
    return false;
  }
  
  /**
   * <p>
   * Returns time zone offset in hours calculated from the reference longitude.
   * </p>
   * 
   * @return timezone.
   */
  public double getTimeZone()
  {
    // The earth turns 15 degrees per hour. For example, a reference of 30 degrees gives a zone of
    // +2 h.
    return radiansToDegrees(m_dReferenceLongitude)/15.0;
  }
  
  /**
   * <p>
   * Sets time zone in hours.
   * Automatically adjusts the reference longitude
   * according to this relationship. Provides a
   * definite way to sync to a time zone.
   * Returns false if the calculated reference is not within
   * +/- 37.5 degrees of actual longitude.
   * </p>
   * 
   * @param tz new timezone.
   * @return whether time zone can be changed.
   */
  public boolean setTimeZone(double tz)
  {
    return setReferenceLongitude(degreesToRadians(tz*15.0));
  }
  
  /**
   * Local time (assumed to be for reference longitude).
   */
  protected double m_dLocalTime = 12.0;
  public double getLocalTime()              { return m_dLocalTime; }
  public double getSolarTime()              { return convertLocalTimeToSolarTime(m_dLocalTime); }
  
  /**
   * <p>
   * An offset that defines the direction deemed as north.
   * </p>
   */
  protected double m_dNorthOffset = 0;
  public double getNorthOffset()            { return m_dNorthOffset; }
  public double getNorthOffsetInDegrees()   { return radiansToDegrees(m_dNorthOffset); }
  /**
   * The wrap is applied once, so the offset should lie within +/-3·PI to end up within +/-PI.
   */
  public void setNorthOffset(double northOffset)
  {
	  // keep within +/- pi
	  if (northOffset > Math.PI)
		  northOffset -= TWO_PI;
	  if (northOffset < -Math.PI)
		  northOffset += TWO_PI;
	  m_dNorthOffset = northOffset;
  }
  
  /**
   * <p>
   * Daylight saving offset in hours, as defined by the program
   * calling libSolar.
   * </p>
   */
  protected int m_iDaylightSaving = 0;
  public int getDaylightSaving()            { return m_iDaylightSaving; }
  public void setDaylightSaving(int daylightSaving)
                                            { m_iDaylightSaving = daylightSaving;
                                            // Daylight saving shifts local noon, sunrise and
                                            // sunset, so the day is recalculated.
                                            setDayOfTheYear(m_iDayOfTheYear); }
  
  /**
   * Day of the year (1-365).
   */
  protected int m_iDayOfTheYear = 80;
  public int getDayOfTheYear()              { return m_iDayOfTheYear; }
  
  /**
   * Year used for the Julian date calculation.
   */
  protected int m_iYear = 2010;
  public int getYear()                      { return m_iYear; }
  
  /**
   * <p>
   * Elevation of the sun is the vertical angle to the horizon.
   * </p>
   */
  protected double m_dSunAltitude;
  public double getSunAltitude()            { return m_dSunAltitude; }
  public double getSunAltitudeInDegrees()   { return radiansToDegrees(m_dSunAltitude); }
  /**
   * <p>
   * Zenith angle is the complement of the sun's altitude.
   * </p>
   */
  public double getSunZenithAngle()         { return HALF_PI - m_dSunAltitude; }
  public double getSunZenithAngleInDegrees()
                                            { return radiansToDegrees(HALF_PI - m_dSunAltitude); }
  /**
   * <p>
   * clockwise rotation from north.
   * </p>
   */
  protected double m_dSunAzimuthCWFromNorth;
  public double getSunAzimuthCWFromNorth()  { return m_dSunAzimuthCWFromNorth; }
  public double getSunAzimuthCWFromNorthInDegrees()
                                            { return radiansToDegrees(m_dSunAzimuthCWFromNorth); }
  /**
   * <p>
   * counter-clockwise rotation from x-axis.
   * </p>
   */
  protected double m_dSunAzimuthCCWFromX;
  public double getSunAzimuthCCWFromX()     { return m_dSunAzimuthCCWFromX; }
  public double getSunAzimuthCCWFromXInDegrees()
                                            { return radiansToDegrees(m_dSunAzimuthCCWFromX); }
  
  /**
   * equation of time in hours, difference between mean and true “solar noon”.
   */
  protected double m_dEquationOfTime;
  public double getEquationOfTime()         { return m_dEquationOfTime; }
  
  /**
   * Sun declination.
   */
  protected double m_dDeclination;
  public double getDeclination()            { return m_dDeclination; }
  public double getDeclinationInDegrees()   { return radiansToDegrees(m_dDeclination); }
  
  /**
   *  Difference between the local time and the time for the reference longitude.
   */
  protected double m_dTimeZoneDifference;
  public double getTimeZoneDifference()     { return m_dTimeZoneDifference; }
  
  /**
   * <p>
   * Time of sunrise in hours from midnight.
   * Holds 0.0 if the sun does not set.
   * Can restrict local_time from before sunrise.
   * </p>
   */
  protected double m_dSunriseTime;
  public double getSunriseTime()            { return m_dSunriseTime; }
  
  /**
   * <p>
   * Time of sunset in hours from midnight.
   * Holds 24.0 if the sun does not set.
   * Can restrict local_time to only the day portion.
   * </p>
   */
  protected double m_dSunsetTime;
  public double getSunsetTime()             { return m_dSunsetTime; }
  
  /**
   * <p>
   * Defaults to false.
   * When true it allows changing of time between sunrise and sunset only.
   * </p>
   */
  protected boolean m_bIsLimitedToDayTimeOnly = false;
  public boolean getIsLimitedToDayTimeOnly() { return m_bIsLimitedToDayTimeOnly; }
  public void setIsLimitedToDaytimeOnly(boolean state)
                                            { m_bIsLimitedToDayTimeOnly = state; }
  
  /**
   * Holds parent Processing PApplet, used to load the time zone image.
   */
  protected PApplet m_pApplet = null;
  public PApplet getParentApplet()         { return m_pApplet; }
  
  /**
   * Following values cached to avoid recalculation.
   */
  private double m_dCachedSinDeclination = 0.0;
  private double m_dCachedCosDeclination = 0.0;
  private double m_dCachedSinLatitude = 0.0;
  private double m_dCachedCosLatitude = 0.0;
  
  /**
   * Standard time zone list and its associated image data.
   */
  protected StandardTimeZones m_pTimeZoneList = new StandardTimeZones();
  protected PImage m_pTimeZoneImage = null;

  // ================================= Support methods
 
  /**
   * <p>
   * Converts local time to solar time for the current instance.
   * </p>
   *
   * @param localTime in hours
   * @return solar time in hours
   */
  public double convertLocalTimeToSolarTime(double localTime)
  {
    // This is the exact inverse of convertSolarTimeToLocalTime. The two must change together.
    return localTime + m_dEquationOfTime + m_dTimeZoneDifference - m_iDaylightSaving;
  }
 
  /**
   * <p>
   * Converts solar time to local time for the current instance.
   * </p>
   *
   * @param solarTime in hours
   * @return local time in hours.
   */
  public double convertSolarTimeToLocalTime(double solarTime)
  {
    return solarTime - m_dEquationOfTime - m_dTimeZoneDifference + m_iDaylightSaving;
  }
 
 // ================================ Constructors
  
  // Private constructor blocks instantiation without an applet
  private libSolar(){}

  /**
   * <p>
   * Creates a solar instance with the default location.
   * </p>
   * 
   * @param applet parent PApplet used to load the time zones GIF.
   */
  public libSolar(PApplet applet)
  {
    m_pApplet = applet;
    setDayOfTheYear(m_iDayOfTheYear);
  }
  
  /**
   * <p>
   * Constructor defines an instance of libSolar for a specific location.
   * </p>
   * 
   * @param applet parent PApplet.
   * @param name location name, use "" if no name.
   * @param latitudeInDegrees positive for north.
   * @param longitudeInDegrees positive for east.
   * @param timeZoneInHours hours from GMT.
   */
  public libSolar(PApplet applet,
                  String name, double latitudeInDegrees, double longitudeInDegrees,
                  double timeZoneInHours)
  {
	  m_pApplet = applet;
    m_sLocationName = name;
    setLocation(degreesToRadians(latitudeInDegrees), degreesToRadians(longitudeInDegrees), 
                degreesToRadians(timeZoneInHours * 15.0));
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Data transfer from another instance.
   * </p>
   * 
   * @param solarObject data source.
   */
  public void setLocation(libSolar solarObject)
  {
    // Day 0 and time -1 are out of range, so the source's own day and local time are kept.
    setLocation(solarObject, 0, -1.0);
  }
  public void setLocation(libSolar solarObject,
                          int dayOfTheYear, double timeOfDay)
  {
  	if  (solarObject != null)
  	{
  	  m_dLatitude = solarObject.m_dLatitude;
      m_dLongitude = solarObject.m_dLongitude;
      m_dReferenceLongitude = solarObject.m_dReferenceLongitude;
      m_dNorthOffset = solarObject.m_dNorthOffset;
      
      // found by this instance
      m_dTimeZoneDifference = radiansToDegrees(solarObject.m_dLongitude - 
                                               solarObject.m_dReferenceLongitude) * 4.0 / 60.0;
      m_iDaylightSaving = solarObject.m_iDaylightSaving;
      // A time of exactly 24.0 is not accepted and falls back to the source's time.
      m_dLocalTime = (timeOfDay >= 0.0 && timeOfDay < HOURS_PER_DAY) ? 
                      timeOfDay : solarObject.m_dLocalTime;
      m_iDayOfTheYear = (dayOfTheYear <= 0 || dayOfTheYear > DAYS_PER_YEAR) ? 
                         solarObject.m_iDayOfTheYear : dayOfTheYear;
      
      // calculated data
      setDayOfTheYear(m_iDayOfTheYear);
      notifyLocationChangedListeners();
    }
  }
  
  // -----------------------------------------------------------------------
    
  /**
   * <p>
   * Sets a specific location and reference longitude.
   * Automatically puts the output data into a valid state.
   * </p>
   * 
   * @param latitude in radians
   * @param longitude in radians
   * @param reference reference longitude in radians
   */
  public void setLocation(double latitude, double longitude, double reference)
  {
    m_dLatitude = latitude;
    m_dLongitude = longitude;
    m_dReferenceLongitude = reference;
    
    // now calculate time change due to change of reference longitude;
    // each 1 degree = 4 minute change
    m_dTimeZoneDifference = radiansToDegrees( m_dLatitude - m_dReferenceLongitude ) * 4.0 / 60.0;
    
    // changing location triggers recalculation
    setDayOfTheYear(m_iDayOfTheYear, m_dLocalTime);
    notifyLocationChangedListeners();
  }
  
  /**
   * <p>
   * Convenience method sets the location given latitude and longitude,
   * sets time zone to that defined from its longitude; analogous to:
   * setLocation(latitude, longitude, determineReferenceLongitude(latitude, longitude))
   * </p>
   * 
   * @param latitude in radians
   * @param longitude in radians
   */
  public void setLocation(double latitude, double longitude)
  {
    // The field is set before the three-argument call, which sets it again with the same value.
    m_dReferenceLongitude = determineReferenceLongitude(latitude, longitude);
    setLocation(latitude, longitude, m_dReferenceLongitude);
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Define and automatically put output data into a valid state.
   * By default does not alter a daylight saving adjustment.
   * </p>
   * 
   * @param dayOfTheYear an index into the year (1-365)
   * @param timeOfDay a value in 24 hour time.
   */
  public void setDayOfTheYear(int dayOfTheYear, double timeOfDay)
  {
    // The wrap is applied once, so a time within one day either side of 0..24 is brought into
    // range.
    if (timeOfDay < 0.0) timeOfDay += HOURS_PER_DAY;
    if (timeOfDay > HOURS_PER_DAY) timeOfDay -= HOURS_PER_DAY;
    m_dLocalTime = timeOfDay;
    setDayOfTheYear(dayOfTheYear);
  }
  
  /**
   * <p>
   * Sets the day, wrapping it into the range 1-365.
   * Limits latitude and longitude, then calculates the sun's declination,
   * the equation of time and the sunrise and sunset times for the day,
   * and finally recalculates the sun position for the current local time.
   * By default does not alter a daylight saving adjustment.
   * </p>
   * 
   * @param dayOfTheYear an index into the year (1-365)
   */
  public void setDayOfTheYear(int dayOfTheYear)
  {
    // wrap
    if (dayOfTheYear <= 0) dayOfTheYear += DAYS_PER_YEAR;
    if (dayOfTheYear > DAYS_PER_YEAR) dayOfTheYear -= DAYS_PER_YEAR;
    m_iDayOfTheYear = dayOfTheYear;
      
    // keep latitude just short of the poles (about 89.91 degrees)
    if (m_dLatitude < -1.5692255304681018)
      m_dLatitude = -1.5692255304681018;
    if (m_dLatitude > 1.5692255304681018)
      m_dLatitude = 1.5692255304681018;
    if (m_dLongitude < -Math.PI)
      m_dLongitude = -Math.PI;
    if (m_dLongitude > Math.PI)
      m_dLongitude = Math.PI;

    // now calculate time change due to difference between locations longitude and the reference longitude;
    // each 1 degree = 4 minute change
    m_dTimeZoneDifference = radiansToDegrees(m_dLongitude - m_dReferenceLongitude) * 4.0 / 60.0;
      
    // The declination and the equation of time depend only on the day and m_iYear. They are
    // recomputed here whenever the day, the location or daylight saving changes.
    double t = getJulianCenturies(dayOfTheYear, m_iYear);
    m_dDeclination = degreesToRadians(calcSunDeclination(t));
    m_dEquationOfTime = calcEquationOfTime(t)/60.0;

    // cache this to save calculations
    m_dCachedSinDeclination = Math.sin(m_dDeclination);
    m_dCachedCosDeclination = Math.cos(m_dDeclination);
    m_dCachedSinLatitude = Math.sin(m_dLatitude);
    m_dCachedCosLatitude = Math.cos(m_dLatitude);
    
    // local time of solar noon, in hours from midnight
    double local_noon = 12.0 - m_dEquationOfTime - m_dTimeZoneDifference + m_iDaylightSaving;

    // Hour angle of sunrise/sunset for a zenith of 90.833 degrees (refraction and solar disc);
    // m_dSunriseTime/m_dSunsetTime returned in hours from midnight.
    double cosHourAngle = (-0.0145380805025 - m_dCachedSinLatitude * m_dCachedSinDeclination)/(m_dCachedCosLatitude * m_dCachedCosDeclination);
    double halfDayLength;
    if (cosHourAngle < -1.0)
      halfDayLength = 12.0;  // 24 hrs of daylight (sun above horizon)
    else if (cosHourAngle > 1.0)
      halfDayLength = 0.0;   // zero daylength (sun below horizon)
    else
      halfDayLength = Math.acos(cosHourAngle)/(15.0 * DEG2RAD);
      
    // A half day within 0.001 h of 12 is treated as no sunrise or sunset, so the whole day 0..24
    // is used.
    if (halfDayLength < 11.999)  // determine whether any sunrise or sunset occurs
    {
      m_dSunriseTime = constrainValue(local_noon - halfDayLength, 0.0, HOURS_PER_DAY);
      m_dSunsetTime = constrainValue(local_noon + halfDayLength, 0.0, HOURS_PER_DAY);
    }
    else
    {
      m_dSunsetTime = HOURS_PER_DAY;
      m_dSunriseTime = 0.0;
    }
    
    // invokes change in time -- must call AFTER sunrise/sunset times determined
    setTime(m_dLocalTime);
    notifyDateChangedListeners();
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Defines the time AFTER first validating and putting output data into a valid state.
   * Automatically puts output date into valid state and adjusts time is required.
   * </p>
   * 
   * @param timeOfDay in hours
   */
  public void setTime(double timeOfDay)
  {
    // When limited to daytime, the local time is pulled into the sunrise to sunset window. The
    // zero checks make the sunrise limit apply only when the sunrise time is above zero. A sunset
    // of exactly 0.0, used when the sun never rises, leaves the upper limit off.
    if (m_bIsLimitedToDayTimeOnly)
    {
      if (m_dSunriseTime > 0.0 && timeOfDay < m_dSunriseTime)
        timeOfDay = m_dSunriseTime;
      if (m_dSunsetTime > 0.0 && timeOfDay > m_dSunsetTime)
        timeOfDay = m_dSunsetTime;
    }
    
    if (timeOfDay < 0.0)
      this.m_dLocalTime = 0.0;
    else if (timeOfDay > HOURS_PER_DAY)
      m_dLocalTime = HOURS_PER_DAY;
    else
      m_dLocalTime = timeOfDay;
    
    // in minutes; each degree of longitude is 4 minutes of time
    double true_solar_time = 
           ((m_dLocalTime - m_iDaylightSaving) * 60.0 +  // Local Time on 24 hour, less daylight saving
            m_dEquationOfTime * 60.0 + 4.0 * RAD2DEG * m_dLongitude -
            4.0 * RAD2DEG * m_dReferenceLongitude);
    
    // True solar time is in minutes, and 1440 minutes make one day. Values above a full day are
    // folded back so that the hour angle below stays near the range of -180 to +180 degrees.
    while (true_solar_time > 1440)
      true_solar_time -= 1440;

    // Four minutes of time equal one degree of hour angle, and solar noon is zero. For example,
    // 720 minutes (12:00 solar) gives 720/4 - 180 = 0 degrees, and 900 minutes gives +45 degrees,
    // which is afternoon.
    double hour_angle = true_solar_time/4.0 - 180.0;
    
    if (hour_angle < -180)
      hour_angle += 360;
    double ha_rad = DEG2RAD * hour_angle;
      
    // NOAA's cosine of the zenith angle (csz)
    double csz = m_dCachedSinLatitude * m_dCachedSinDeclination + 
                 m_dCachedCosLatitude * m_dCachedCosDeclination * Math.cos(ha_rad);
      
    // NOAA: Avoid outside range errors when sun never sets, or never rises.
    if (csz >  1.0)
      csz = 1.0;
    else if (csz < -1.0)
      csz = -1.0;
    double zenith = RAD2DEG * Math.acos(csz);
  
    // The azimuth formula divides by cos(latitude)·sin(zenith). This tends to zero when the sun is
    // overhead or the latitude is near a pole, so a small denominator takes the fixed-direction
    // branch below.
    double az_denom = m_dCachedCosLatitude * Math.sin(DEG2RAD * zenith);
      
    // NOAA: Avoid error near zenith when divide by zero occurs
    if (Math.abs(az_denom) > 0.001)
    {
      double az_rad = (m_dCachedSinLatitude * Math.cos(DEG2RAD * zenith) - m_dCachedSinDeclination) / az_denom;
  
      // Avoid NaN error in Azimuth calculation near zenith and nadir
      if (Math.abs(az_rad) > 1.0)
      {
        if (az_rad < 0)
          az_rad = -1.0;
        else
          az_rad = 1.0;
      }
      // acos gives 0..PI, so this value is measured from north on the morning side. Afternoon hour
      // angles (above zero) are mirrored to negative values.
      m_dSunAzimuthCWFromNorth = Math.PI - Math.acos(az_rad);
      
      if (hour_angle > 0.0)
        m_dSunAzimuthCWFromNorth = -m_dSunAzimuthCWFromNorth;
    }
    else
    {
      // When the direction cannot be computed, the sun is placed due south for northern latitudes
      // and due north otherwise.
      if (m_dLatitude > 0.0)
        m_dSunAzimuthCWFromNorth = Math.PI;
      else
        m_dSunAzimuthCWFromNorth = 0;
    }
    
    double exoatm_elevation = 90.0 - zenith;
      
    // approximate atmospheric refraction effect on solar elevation correction
    double refraction_correction = 0.0;
    // No refraction correction is applied above 85 degrees of elevation. Each band below uses its
    // own approximation, and each result is in arc seconds.
    if (exoatm_elevation <= 85.0)
    {
      double te = Math.tan(DEG2RAD * exoatm_elevation);
      if (exoatm_elevation > 5.0)
        refraction_correction = 58.1/te - 0.07/(te*te*te) + 0.000086/(te*te*te*te*te);
      else if (exoatm_elevation > -0.575)
        refraction_correction = 1735.0 +
                                exoatm_elevation * (-518.2 + exoatm_elevation * (103.4 + exoatm_elevation * (-12.79 + exoatm_elevation * 0.711)));
      else
        refraction_correction = -20.774/te;
      // Converts the correction from arc seconds to degrees, using 3600 arc seconds per degree.
      refraction_correction = refraction_correction/3600.0;
    }
      
    // Refraction raises the apparent sun, so the correction is subtracted from the geometric
    // zenith before the altitude is formed.
    double solar_zenith = zenith - refraction_correction;
  
    // define solar altitude
    m_dSunAltitude = DEG2RAD * (90.0 - solar_zenith);

    // wrap azimuth into +/- PI
    if (m_dSunAzimuthCWFromNorth < -Math.PI)
        m_dSunAzimuthCWFromNorth += TWO_PI;
    if (m_dSunAzimuthCWFromNorth > Math.PI)
        m_dSunAzimuthCWFromNorth -= TWO_PI;
    
    // these need updating after the azimuth and elevation post-manipulations
    m_dSunAzimuthCCWFromX = convertAzimuthToTrigAngle(m_dSunAzimuthCWFromNorth);
    notifyTimeChangedListeners();
  }

  /**
   * <p>
   * Extracts the (ordinal) day of year for any given month number (0-11) and day of the month.
   * </p>
   * 
   * @param dateTime object carrying a month number (m_iMonthOfTheYear) and day of the month (m_iDayOfMonth).
   * Both fields are clamped to valid values.
   * @return the (ordinal) day of the year in the range 1-365.
   */
  public int extractDayOfTheYear(DateAndTime dateTime)
  {
    dateTime.m_iMonthOfTheYear = constrainValue(dateTime.m_iMonthOfTheYear, 0, MONTHS_PER_YEAR - 1);
    int days_in_month = GenericYear.getDaysInMonth(dateTime.m_iMonthOfTheYear);
    // This clamps to a one-based day of 1..days in the month, and GenericYear takes it zero-based.
    if (dateTime.m_iDayOfMonth > days_in_month) dateTime.m_iDayOfMonth = days_in_month;
    if (dateTime.m_iDayOfMonth < 1) dateTime.m_iDayOfMonth = 1;
    return GenericYear.getDayOfTheYear(dateTime.m_iMonthOfTheYear, dateTime.m_iDayOfMonth - 1);
  }
  
  // -----------------------------------------------------------------------
  /**
   * <p>
   * Extracts the month number (0-11) and day of the month (1-31) for any ordinal day (1-365).
   * </p>
   * 
   * @param dayOfYear index for which month and day are required (1-365).
   * @param dateTime object to receive month number (m_iMonthOfTheYear) and day of the month (m_iDayOfMonth).
   */
  public void extractMonthAndDay(int dayOfYear, DateAndTime dateTime)
  {
    // start by finding the day_of_year, within limits (1 to 365)
    int day_count = 0; // day of the year count of days (always starts at one day before month start)
      
    // create subtracting (incrementing) day count by adding the days in each month (days per month)
    // until we add the months' days that will exceed the day_of_year, then stop
    int mm; // loop counter
    // The loop never goes past month 10, so days beyond November's end land in December by the
    // subtraction below.
    for (mm=0; mm<MONTHS_PER_YEAR-1; mm++)
    {
      // add this month's number of days to ordinal day (i.e. ordinal day = month + day)
      int days_in_month = GenericYear.getDaysInMonth(mm);
      if (day_count + days_in_month >= dayOfYear)  // would this month's day count exceed?
        break;
      day_count += days_in_month;
    }
    dateTime.m_iMonthOfTheYear = mm;          // mm will hold our minimum month
    dateTime.m_iDayOfMonth = dayOfYear - day_count;
    int days_in_month = GenericYear.getDaysInMonth(mm);
    // Only the upper end of the day is limited here, and an ordinal day below 1 is not adjusted.
    if (dateTime.m_iDayOfMonth > days_in_month)
      dateTime.m_iDayOfMonth = days_in_month;
    dateTime.setTimeOfDay(getLocalTime());
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns a date string for dayOfYear, for example 27 Nov.
   * </p>
   * 
   * @param dayOfYear ordinal day of interest.
   * @return formatted date string.
   */
  public String getDateString(int dayOfYear)
  {
    DateAndTime date_time = new DateAndTime();
    extractMonthAndDay(dayOfYear, date_time);

    String name = GenericYear.getMonthName(date_time.m_iMonthOfTheYear);
    // substring needs a month name of at least three characters. An invalid month gives an empty
    // name, and substring then throws.
    return String.format("%1$02d %2$s", date_time.m_iDayOfMonth, name.substring(0, 3));
  }
   
  /**
   * <p>
   * Returns the a date string for present dayOfTheYear.
   * Can be used for a call-back to handleDateChanged().
   * </p>
   * 
   * @return formatted date string.
   */
  public String getDateString()
  {
    return getDateString(getDayOfTheYear());
  }

  // -----------------------------------------------------------------------

  /**
   * <p>
   * Returns a 24 hour time string for supplied time_in_hours.
   * </p>
   * 
   * @param timeInHours to be used in time string.
   * @return formatted clock time (24-hour).
   */
  public String getTimeString(double timeInHours)
  {
    // The hour count comes from a float floor, so very large hour values lose precision.
    int hrs = PApplet.floor((float)timeInHours);
    int mins = (int)((timeInHours - hrs) * 60 + 0.5);  // rounds to nearest minute
    // Rounding can produce 60 minutes, which carries into the hour. For example, 1.999 h gives
    // 01:60, which becomes 02:00.
    if (mins >= 60) { hrs++; mins = 0; }
    return String.format("%1$02d:%2$02d", hrs, mins);
  }
  
  /**
   * <p>
   * Returns the 24 hour clock time string for present getLocalTime().
   * I.e. can be used for a call-back to handleTimeChanged().
   * </p>
   * 
   * @return formatted clock time (24-hour).
   */
  public String getTimeString()
  {
    return getTimeString(getLocalTime());
  }

  // -----------------------------------------------------------------------

  /**
   * <p>
   * Returns a duration string for supplied timeInHours.
   * </p>
   * 
   * @param duration to be used in time string.
   * @return formatted duration.
   */
  public String getDurationString(double duration)
  {
    int hrs = PApplet.floor((float)duration);
    int mins = (int)((duration - hrs) * 60 + 0.5);  // rounds to nearest minute
    // As with the clock string, 60 rounded minutes carry into the hour.
    if (mins >= 60) { hrs++; mins = 0; }
    return String.format("%1$02dhrs %2$02dmin", hrs, mins);
  }
  
  // -----------------------------------------------------------------------

  /**
   * <p>
   * Returns a time-zone string for supplied timeZoneInHours.
   * </p>
   * 
   * @param timeZoneInHours to be used in time string.
   * @return formatted time zone string.
   */
  public String getTimeZoneString(double timeZoneInHours)
  {
    int mins = (int)Math.round(timeZoneInHours * 60);  // rounds to nearest minute
    // Zero and positive offsets get an explicit plus sign; the hours and minutes are those of the
    // offset's size, so -3.5 gives -3:30.
    return String.format("%1$s%2$d:%3$02d", (mins < 0) ? "-" : "+", Math.abs(mins) / 60, Math.abs(mins) % 60);
  }
  
  /**
   * <p>
   * Returns time zone string for present time zone.
   * </p>
   * 
   * @see getTimeZone()
   * @return formatted time zone.
   */
  public String getTimeZoneString() {
    return getTimeZoneString(getTimeZone());
  }

  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns the day of week number (zero is the first day of the year).
   * </p>
   * 
   * @param dayOfYear that we wish to know about.
   * @return day of week (0-6)
   */
  public int getDayOfTheWeek(int dayOfYear)
  {
    // Weeks are counted from the first day of the year, so day 1 gives 0 and day 8 gives 0 again.
    // A day below 1 gives a negative result.
    return (dayOfYear - 1) % 7;
  }
  
  /**
   * <p>
   * Determines if specified date is a week day (the first five days of each week).
   * </p>
   * 
   * @param dayOfYear index (1-365) for day under test.
   * @return True if is a week day.
   */
  public boolean isWeekDay(int dayOfYear)
  {
    int day_of_week = getDayOfTheWeek(dayOfYear);
    // Results 0..4 count as week days and 5..6 do not.
    if (day_of_week < 5)
      return true;
    return false;
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns duration of daylight hours.
   * </p>
   * 
   * @return daylight hours.
   */
  public double getDaylightHours()        { return (m_dSunsetTime - m_dSunriseTime); }
  
  /**
   * <p>
   * Returns true if in southern hemisphere.
   * </p>
   * 
   * @return north or south of zero.
   */
  public boolean isSouthernHemisphere()
  {
    if (m_dLatitude < 0.0)
      return true;
    return false;
  }

  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Converts a trig angle from the x-axis to the equivalent azimuth from north.
   * Azimuth measured CW from North (i.e. 90 degrees is to the East, -90 to west).
   * Trig angle measured in CCW from x-axis (i.e. 90 degrees is to the North, -90 to south).
   * </p>
   * 
   * @param trigAngle radian angle measured CCW from x axis.
   * @return azimuth angle measured CW from north.
   */
  public double convertTrigAngleToAzimuth(double trigAngle)
  {
    double ori = HALF_PI - trigAngle - m_dNorthOffset;
    if (ori < -Math.PI)  // wrap into +/- PI
      ori += TWO_PI;
    if (ori > Math.PI)
      ori -= TWO_PI;
    return ori;
  }
  
  /**
   * <p>
   * Converts azimuth from north to equivalent trig angle for x-axis.
   * Azimuth measured CW from North (i.e. 90 degrees is to the East, -90 to west).
   * Trig angle measured in CCW from x-axis (i.e. 90 degrees is to the North, -90 to south).
   * </p>
   * 
   * @param azimuth angle measured CW from north.
   * @return radian angle measured CCW from x axis.
   */
  public double convertAzimuthToTrigAngle(double azimuth)
  {
    double azi = -(azimuth - HALF_PI + m_dNorthOffset);
    if (azi < -Math.PI)  // wrap into +/- PI
      azi += TWO_PI;
    if (azi > Math.PI)
      azi -= TWO_PI;
    return azi;
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns great circle distance between this location and a target location,
   * using the haversine formula.
   * </p>
   * 
   * @param latitude in radians for target location.
   * @param longitude in radians for target location.
   * @return great circle distance to target location in meters
   */
  public double getDistanceFrom(double latitude, double longitude)
  {
    double diff_lat = m_dLatitude - latitude; 
    double diff_lng = m_dLongitude - longitude;
    // Haversine term. atan2 of sqrt(a) and sqrt(1-a) gives the central angle for any a in 0..1.
    double a = Math.sin(diff_lat/2.0) * Math.sin(diff_lat/2.0) + Math.cos(latitude) * Math.cos(m_dLatitude) *
                         Math.sin(diff_lng/2.0) * Math.sin(diff_lng/2.0);
    double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0-a));
    // The central angle in radians times the mean earth radius of 6371000 m gives metres.
    return 6371000.0 * c;  // average earth radius in m
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns the vertical angle of the shadow line that
   * will project across a vertical or horizontal plane
   * in the direction supplied.
   * </p>
   * 
   * @param planeAltitude define an inclined surface with an azimuth.
   * @param planeHSA horizontal shadow angle to project on plane.
   * @return vertical shadow_angle plane rotated by same azimuth angle.
   */
  public double getVerticalShadowAngle(double planeAltitude, double planeHSA)
  {    
    double top = Math.sin(m_dSunAltitude - planeAltitude);
    double bot = Math.cos(m_dSunAltitude - planeAltitude) * Math.cos(planeHSA);

    // atan2 keeps the sign of both terms, so angles past 90 degrees end up in the right quadrant.
    double vsa = Math.atan2(top, bot);
    
    return vsa;
  }

  /**
   * <p>
   * Horizontal shadow angle is identical to azimuth angle at a horizontal plane.
   * This supports projection at plane of any (inclined) azimuth.
   * 
   * hsa = m_dSunAzimuthCWFromNorth - planeAzimuth; with result rationalized into -PI>hsa>PI.
   * </p>
   * 
   * @param planeAzimuth in radians clockwise from north.
   * @return HSA shadow angle to project at planeAzimuth.
   */
  public double getHorizontalShadowAngle(double planeAzimuth)
  {
    
    double hsa = m_dSunAzimuthCWFromNorth - planeAzimuth;
    while (hsa > TWO_PI) hsa -= TWO_PI;
    while (hsa < -TWO_PI) hsa += TWO_PI;
    
    if (hsa < -Math.PI)
      hsa += TWO_PI;
    if (hsa > Math.PI)
      hsa += -TWO_PI;
    
    return hsa;
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Inner class to hold a list of standard time zones and their names.
   * </p>
   */
  public class StandardTimeZones
  {
    /** Count of the number of standard time zones */
    private int m_iTimeZoneCount = 31;
    /** Time zone offset from GMT. */
    private double[] m_afTimeZoneOffset = new double[m_iTimeZoneCount];
    /** Names of standard time zones (with time displayed). */
    private String[] m_asTimeZoneNames = new String[m_iTimeZoneCount];
    
    public int getZoneCount()           { return m_iTimeZoneCount; }
    
    /**
     * Constructor creates lists and loads with standard data.
     */
    public StandardTimeZones()
    {    
      m_asTimeZoneNames[0] = "-12:00 Kwajalein";
      m_afTimeZoneOffset[0] = -12;
      m_asTimeZoneNames[1] = "-11:00 Samoa";
      m_afTimeZoneOffset[1] = -11;
      m_asTimeZoneNames[2] = "-10:00 Honolulu";
      m_afTimeZoneOffset[2] = -10;
      m_asTimeZoneNames[3] = "-9:00 Anchorage";
      m_afTimeZoneOffset[3] = -9;
      m_asTimeZoneNames[4] = "-8:00 Los Angeles";
      m_afTimeZoneOffset[4] = -8;
      m_asTimeZoneNames[5] = "-7:00 Denver";
      m_afTimeZoneOffset[5] = -7;
      m_asTimeZoneNames[6] = "-6:00 Chicago";
      m_afTimeZoneOffset[6] = -6;
      m_asTimeZoneNames[7] = "-5:00 New York";
      m_afTimeZoneOffset[7] = -5;
      m_asTimeZoneNames[8] = "-4:00 Carakas";
      m_afTimeZoneOffset[8] = -4;
      m_asTimeZoneNames[9] = "-3:30 Newfoundland";
      m_afTimeZoneOffset[9] = -3.5;
      m_asTimeZoneNames[10] = "-3:00 Buenos Aires";
      m_afTimeZoneOffset[10] = -3;
      m_asTimeZoneNames[11] = "-2:00 Mid-Atlantic";
      m_afTimeZoneOffset[11] = -2;
      m_asTimeZoneNames[12] = "-1:00 Azores";
      m_afTimeZoneOffset[12] = -1;
      m_asTimeZoneNames[13] = "GMT London";
      m_afTimeZoneOffset[13] = -0.0;
      m_asTimeZoneNames[14] = "+1:00 Paris";
      m_afTimeZoneOffset[14] = 1;
      m_asTimeZoneNames[15] = "+2:00 Cairo";
      m_afTimeZoneOffset[15] = 2;
      m_asTimeZoneNames[16] = "+3:00 Jeddah";
      m_afTimeZoneOffset[16] = 3;
      m_asTimeZoneNames[17] = "+3:30 Tehran";
      m_afTimeZoneOffset[17] = 3.5;
      m_asTimeZoneNames[18] = "+4:00 Dubai";
      m_afTimeZoneOffset[18] = 4;
      m_asTimeZoneNames[19] = "+4:30 Kabel";
      m_afTimeZoneOffset[19] = 4.5;
      m_asTimeZoneNames[20] = "+ 5:00 Karachi";
      m_afTimeZoneOffset[20] = 5;
      m_asTimeZoneNames[21] = "+5:30 Delhi";
      m_afTimeZoneOffset[21] = 5.5;
      m_asTimeZoneNames[22] = "+6:00 Dhaka";
      m_afTimeZoneOffset[22] = 6;
      m_asTimeZoneNames[23] = "+6:30 Rangoon";
      m_afTimeZoneOffset[23] = 6.5;
      m_asTimeZoneNames[24] = "+7:00 Bangkok";
      m_afTimeZoneOffset[24] = 7;
      m_asTimeZoneNames[25] = "+8:00 Perth";
      m_afTimeZoneOffset[25] = 8;
      m_asTimeZoneNames[26] = "+9:00 Tokyo";
      m_afTimeZoneOffset[26] = 9;
      m_asTimeZoneNames[27] = "+9:30 Adelaide";
      m_afTimeZoneOffset[27] = 9.5;
      m_asTimeZoneNames[28] = "+10:00 Sydney";
      m_afTimeZoneOffset[28] = 10;
      m_asTimeZoneNames[29] = "+11:00 Noumea";
      m_afTimeZoneOffset[29] = 11;
      m_asTimeZoneNames[30] = "+12:00 Aukland";
      m_afTimeZoneOffset[30] = 12;
    }
    
    // ---------------------------------------------------

    /**
     * <p>
     * True if the time zone index is within the number of stored time zones.
     * </p>
     * 
     * @param timeZoneIndex number referencing time zone.
     * @return true or false.
     */
    public boolean isValidZone(int timeZoneIndex)
    {
      if (timeZoneIndex >= 0 && timeZoneIndex < m_iTimeZoneCount)
        return true;
      return false;
    }
    
    /**
     * <p>
     * Returns zone's time zone GMT offset for index, if valid.
     * </p>
     * 
     * @param timeZoneIndex number identifying time zone.
     * @return GMT time offset or 0 if time zone number invalid.
     */
    public double getZoneTime(int timeZoneIndex)
    {
      if (isValidZone(timeZoneIndex))
        return m_afTimeZoneOffset[timeZoneIndex];
      return 0;
    }
    
    /**
     * <p>
     * Returns zone's name (includes city) for given index, if valid.
     * </p>
     * 
     * @param timeZoneIndex number identifying a time zone.
     * @return name or "" if time zone number is invalid.
     */
    public String getZoneName(int timeZoneIndex)
    {
      if (isValidZone(timeZoneIndex))
        return m_asTimeZoneNames[timeZoneIndex];
      return "";
    }
  }
  
  /**
   * <p>
   * Returns the time zone (hours from GMT) for the given latitude and longitude.
   * </p>
   * 
   * @see determineTimeZoneUsingDegrees()
   * @param latitude in radians.
   * @param longitude in radians.
   * @return time zone in hours.
   */
  public double determineTimeZone(double latitude, double longitude)
  {
    return determineTimeZoneUsingDegrees(radiansToDegrees(latitude), radiansToDegrees(longitude));
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Uses an image "timezones.gif" which describes the time zones,
   * mapped as x = 720 * (longitude+180)/360 and y = 360 * (90 - latitude)/180.
   * The red value of a pixel is 10*time_zone + 120.
   * Without the image the time zone is the longitude rounded to the nearest multiple of 360/24.
   * </p>
   * 
   * @param latitudeInDegrees to be tested.
   * @param longitudeInDegrees to be tested
   * @return time zone in hours.
   */
  public double determineTimeZoneUsingDegrees(double latitudeInDegrees, double longitudeInDegrees)
  {
    // start with the default of longitude captured to its time zone
    double GMT_offset = snapTo(longitudeInDegrees, 360.0/HOURS_PER_DAY) / (360.0/HOURS_PER_DAY);
    // Pixel coordinates follow the image mapping: longitude 0 gives x = 360, latitude 0 gives y =
    // 180, and 180E gives x = 720, which is clamped below.
    int x = (int)((180.0 + longitudeInDegrees)/360.0 * 720.0);
    int y = (int)((90.0 - latitudeInDegrees)/180.0 * 360.0);
        
    if (m_pApplet != null)
    {
      // try to load an image containing actual time zone data
      if (m_pTimeZoneImage == null)  // only load when first needed, then keep for subsequent use
      {
        // The image is loaded once and kept. If loading fails the field stays null, so the load is
        // tried again on the next call.
        m_pTimeZoneImage = m_pApplet.loadImage("timezones.gif");  // checks in data folder
        // this will return null if file not found
        if (m_pTimeZoneImage == null)
    	  PApplet.println("ERROR: Could not find file \"timezones.gif\" in determineTimeZoneUsingDegrees().");
      }
      
      if (x > 719) x = 719;
      // The coordinates are clamped to the image; rows past 356 are not read.
      if (y > 356) y = 356;
      if (x < 0) x = 0;
      if (y < 0) y = 0;
      // got an image?
      if (m_pTimeZoneImage != null)
      {
        // This inverts red = 10·zone + 120. For example, red 120 gives zone 0, and red 175 gives
        // +5.5.
        GMT_offset = m_pApplet.red(m_pTimeZoneImage.get(x, y))/10.0 - 12.0;
      }
    }

    // correct for time zones on either side of the date line so that
    // far east longitudes stay ahead of GMT and far west longitudes behind it
    if (longitudeInDegrees > 120.0 && GMT_offset < -6)
      GMT_offset += HOURS_PER_DAY;
    else if (longitudeInDegrees < -120.0 && GMT_offset > 6)
      GMT_offset -= HOURS_PER_DAY;

    // keep within the +/- 14 hour range
    if (GMT_offset > 14.0)
      GMT_offset = 14.0;
    else if (GMT_offset < -14.0)
      GMT_offset = -14.0;
    
    return GMT_offset;
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns a reference longitude (in radians) that is evenly divided by time zone multiple.
   * </p>
   * 
   * @see determineTimeZone()
   * @param latitude in radians
   * @param longitude in radians
   * @return an evenly divided reference longitude for given longitude.
   */
  public double determineReferenceLongitude(double latitude, double longitude)
  {
    // Each hour of zone is 15 degrees of reference longitude.
    return degreesToRadians(determineTimeZone(latitude, longitude) * 15.0);  // short time zone model
  }
  
  // -----------------------------------------------------------------------
  
  /**
   * <p>
   * Returns the index into the standard time zone list
   * that matches the (reference) longitude number.
   * </p>
   * 
   * @param refLongitude must be in radians.
   * @return index (0-30) in the standard time zone list, or -1 if none matches.
   */
  public int getTimeZoneListIndex(double refLongitude)
  {
    refLongitude = radiansToDegrees(refLongitude); // convert to degrees before processing
    // Very large values are reset to zero so that the wrap loops below cannot run for a long time.
    if (refLongitude > 3600.0)
      refLongitude = 0;
    if (refLongitude < -3600.0)
      refLongitude = 0;
    while (refLongitude < -180.0)
      refLongitude += 360.0;
    while (refLongitude > 180.0)
      refLongitude -= 360.0;
    double time_dif = refLongitude/15.0;
    for (int tz=0; tz<m_pTimeZoneList.getZoneCount(); tz++)
    {
      // The list is in ascending order, so this returns the first zone whose offset is at least
      // the difference minus 0.1 h. For example, 15 degrees gives 1.0 h, which is index 14
      // (+1:00).
      if (time_dif < m_pTimeZoneList.getZoneTime(tz) + 0.1)
        return tz;
    }
    // -1 is returned only for a difference above +12.1 h.
    return -1;
  }
  
  // Solar ephemeris helpers based on Julian centuries
  
  /**
   * <p>
   * Calculate the Geometric Mean Longitude of the Sun (in degrees).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return geometric mean longitude of the Sun (in degrees) converted between 0-360.
   */
  private double calcGeomMeanLongSun(double JC)
  {
     double L0 = 280.46646 + JC * (36000.76983 + 0.0003032*JC);
     // The loops keep the mean longitude within 0..360 degrees. The sine and cosine used later
     // would also accept other values.
     while (L0 > 360.0)
     {
      L0 -= 360.0;
     }
     while (L0 < 0.0)
     {
      L0 += 360.0;
     }
     return L0;  // in degrees
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Geom Mean Anomaly of the Sun (deg).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return geometric mean anomaly of the Sun (in degrees).
   */
  private double calcGeomMeanAnomalySun(double JC)
  {
     double M = 357.52911 + JC * (35999.05029 - 0.0001537*JC);
     return M;  // in degrees
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs eccentricity of Earth's orbit (unitless).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return eccentricity of Earth's orbit (unitless).
   */
  private double calcEccentricityEarthOrbit(double JC)
  {
     double e = 0.016708634 - JC * (0.000042037 + 0.0000001267*JC);
     return e;  // unitless
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Sun Equation of Centre (auxiliary calculation!!).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return Equation of centre of the Sun (in degrees).
   */
  private double calcSunEqOfCenter(double JC)
  {
     // mrad+mrad and mrad+mrad+mrad give the 2M and 3M terms.
     double mrad = degreesToRadians(calcGeomMeanAnomalySun(JC));
     double sinm = Math.sin(mrad);
     double sin2m = Math.sin(mrad+mrad);
     double sin3m = Math.sin(mrad+mrad+mrad);
     double C = sinm * (1.914602 - JC * (0.004817 + 0.000014 * JC)) + sin2m * (0.019993 - 0.000101*JC) + sin3m * 0.000289;
     return C;  // in degrees
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs True Longitude of the Sun (degrees).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return True longitude of the Sun (in degrees).
   */
  private double calcSunTrueLong(double JC)
  {
     double l0 = calcGeomMeanLongSun(JC);
     double  c = calcSunEqOfCenter(JC);
     double O = l0 + c;
     return O;
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs True Anomaly of the Sun (degrees) (auxiliary calculation!!).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return True anomaly of the Sun (in degrees).
   */
  private double calcSunTrueAnomaly(double JC)
  {
     double m = calcGeomMeanAnomalySun(JC);
     double c = calcSunEqOfCenter(JC);
     double v = m + c;
     return v; 
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Radius Vector to Sun (AUs) (auxiliary calculation!!).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return Radius vector to Sun (in astronomic units).
   */
  private double calcSunRadVector(double JC)
  {
     double v = calcSunTrueAnomaly(JC);
     double e = calcEccentricityEarthOrbit(JC);
     double R = (1.000001018 * (1.0 - e * e)) / (1.0 + e * Math.cos(degreesToRadians(v)));
     return R; 
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Sun Apparent Longitude (auxiliary calculation!!).
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return Apparent longitude of the Sun (in degrees).
   */
  private double calcSunApparentLong(double JC)
  {
     double o = calcSunTrueLong(JC);
     double omega = 125.04 - 1934.136 * JC;
     // The omega term is a small periodic correction to the longitude, in degrees.
     double lambda = o - 0.00569 - 0.00478 * Math.sin(degreesToRadians(omega));
     return lambda;
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Mean Ecliptic Obliquity.
   * Calculates the mean obliquity (ignores nutation, proper motion)
   * Recent epoch (J2000 or 2000.0 or 2451545 julian days) used due to nominal precession.
   * Valid for the near present date.
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return The mean obliquity of the ecliptic (in degrees).
   */
  private double calcMeanObliquityOfEcliptic(double JC)
  {
     double seconds = 21.448 - JC * (46.8150 + JC * (0.00059 - JC * (0.001813)));
     double e0 = 23.0 + (26.0 + (seconds/60.0))/60.0;
     return e0;  // in degrees
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Angle of Correction to proper motion (precession) of the Sun.
   * Calculate angle adjusting sun position for precession.
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return The corrected angle of the obliquity to ecliptic (in degrees).
   */
  private double calcObliquityCorrection(double JC)
  {
     double e0 = calcMeanObliquityOfEcliptic(JC);
     double omega = 125.04 - 1934.136 * JC;
     double e = e0 + 0.00256 * Math.cos(degreesToRadians(omega));
     return e;  // in degrees
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Right Ascension of the Sun.
   * Not relied upon within this libSolar instance.
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return The right ascension of the sun (in degrees).
   */
  private double calcSunRtAscension(double JC)
  {
     double e = calcObliquityCorrection(JC);
     double lambda = calcSunApparentLong(JC);
     double tananum = ( Math.cos(degreesToRadians(e)) * Math.sin(degreesToRadians(lambda)));
     double tanadenom = (Math.cos(degreesToRadians(lambda)));
     double aa = radiansToDegrees(Math.atan2(tananum, tanadenom));
     return aa;
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Sun Declination.
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return The declination of the sun (in degrees).
   */
  private double calcSunDeclination(double JC)
  {
     double e = calcObliquityCorrection(JC);
     double lambda = calcSunApparentLong(JC);
     double sint = Math.sin(degreesToRadians(e)) * Math.sin(degreesToRadians(lambda));
     double theta = radiansToDegrees(Math.asin(sint));
     return theta;  // in degrees
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calcs Equation of Time.
   * </p>
   * 
   * @param JC Julian Centuries reference
   * @return equation of time in minutes.
   */
  private double calcEquationOfTime(double JC)
  {
     double epsilon = calcObliquityCorrection(JC);
     double l0 = calcGeomMeanLongSun(JC);
     double e = calcEccentricityEarthOrbit(JC);
     double m = calcGeomMeanAnomalySun(JC);
     
     // y is tan²(obliquity/2), which is used as a factor throughout the equation of time.
     double y = Math.tan(degreesToRadians(epsilon)/2.0);
     y *= y;
     double sin2l0 = Math.sin(2.0 * degreesToRadians(l0));
     double sinm   = Math.sin(degreesToRadians(m));
     double cos2l0 = Math.cos(2.0 * degreesToRadians(l0));
     double sin4l0 = Math.sin(4.0 * degreesToRadians(l0));
     double sin2m  = Math.sin(2.0 * degreesToRadians(m));
     double etime =  y * sin2l0 - (2.0 * e * sinm) + (4.0 * e * y * sinm * cos2l0) - 
                     (0.5 * y * y * sin4l0) - (1.25 * e * e * sin2m);
      
     // etime is in radians. It is converted to degrees and then to minutes at 4 minutes of time
     // per degree.
     return radiansToDegrees(etime)*4.0;  // in minutes of time
  }
  
  // ---------------------------------------------------------------
  
  /**
   * <p>
   * Calculate Julian Day Number and Julian Century.
   * </p>
   * 
   * @param dayOfTheYear natural day (1-365)
   * @param julianYear year for which this day is sensible
   * @return Julian centuries since J2000.
   */
  private double getJulianCenturies(int dayOfTheYear, double julianYear)
  {
    // extractMonthAndDay also copies the current local time into the helper, and that time is not
    // used here.
    DateAndTime date_time = new DateAndTime();
    extractMonthAndDay(dayOfTheYear, date_time);
    
    // The month is made one-based, and January and February are counted as months 13 and 14 of the
    // year before.
    date_time.m_iMonthOfTheYear++;  // offset from zero-based
    if (date_time.m_iMonthOfTheYear <= 2)
    {
      date_time.m_iMonthOfTheYear += 12;
      julianYear--;
    }
    
    // Julian Day
    int A = (int)Math.floor(julianYear/100);
    int B = (int)(2 - A + Math.floor(A/4.0));
    // JD is in days, and the result is measured from the J2000 epoch, JD 2451545.0.
    double JD = Math.floor(365.25 * (julianYear + 4716)) + 
                Math.floor(30.6001 * (date_time.m_iMonthOfTheYear + 1)) +
                date_time.m_iDayOfMonth + B - 1524.5;
     
    // Julian Century
    return (JD - 2451545.0)/36525;
  }
  
}  // ========================== end of libSolar class
