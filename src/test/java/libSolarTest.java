import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The sun's position for a place, date and time. Expected values were worked out independently
 * with the Astronomical Almanac's low-precision solar formulae for 21 June 2010 at Greenwich.
 */
public class libSolarTest {

	/** Greenwich, 51.4769N 0E, GMT, on day 172 (21 June). */
	private static libSolar greenwich(double timeOfDay) {
		libSolar sun = new libSolar(null, "Greenwich", 51.4769, 0.0, 0.0);
		// Day 172 is 31 + 28 + 31 + 30 + 31 + 21, in a year of 365 days.
		sun.setDayOfTheYear(172, timeOfDay);
		return sun;
	}

	@Test
	public void sunPositionSunriseAndSunset() {
		libSolar sun = greenwich(9.0);
		assertEquals(23.44, sun.getDeclinationInDegrees(), 0.05);
		// geometric altitude 45.41 plus about 0.02 of refraction; azimuth 111.39 clockwise from north
		assertEquals(45.43, sun.getSunAltitudeInDegrees(), 0.1);
		assertEquals(111.39, sun.getSunAzimuthCWFromNorthInDegrees(), 0.2);
		// sunrise 03:42.7 and sunset 20:20.8 GMT
		assertEquals(3.712, sun.getSunriseTime(), 0.05);
		assertEquals(20.347, sun.getSunsetTime(), 0.05);

		// in the afternoon the sun is west of south, held as a negative angle
		sun.setTime(15.0);
		assertEquals(45.92, sun.getSunAltitudeInDegrees(), 0.1);
		assertEquals(247.72 - 360.0, sun.getSunAzimuthCWFromNorthInDegrees(), 0.2);
	}

	@Test
	public void daylightSavingMovesTheClockNotTheSun() {
		// Sydney on 21 December at 16:00 standard time: altitude 35.62 plus refraction, azimuth 263.78
		libSolar sun = new libSolar(null, "Sydney", -33.87, 151.21, 10.0);
		// Day 355 is 334 + 21, 21 December. Time zone +10 is Sydney's standard time.
		sun.setDayOfTheYear(355, 16.0);
		assertEquals(35.65, sun.getSunAltitudeInDegrees(), 0.1);
		assertEquals(263.78 - 360.0, sun.getSunAzimuthCWFromNorthInDegrees(), 0.2);
		double sunrise = sun.getSunriseTime();
		// the same moment is 17:00 on a daylight-saving clock, and the sun rises an hour later by it
		sun.setDaylightSaving(1);
		sun.setTime(17.0);
		assertEquals(35.65, sun.getSunAltitudeInDegrees(), 0.1);
		assertEquals(263.78 - 360.0, sun.getSunAzimuthCWFromNorthInDegrees(), 0.2);
		// Daylight saving shifts the reported sunrise by exactly one hour.
		assertEquals(sunrise + 1.0, sun.getSunriseTime(), 0.0001);
	}

	@Test
	public void defaultLocationHoldsItsSun() {
		// Greenwich on day 80 (21 March 2010) at noon GMT, with the day's declination and equation
		// of time taken at 0h GMT: altitude 38.61 plus refraction, azimuth 177.64
		libSolar sun = new libSolar(null);
		assertEquals(38.62, sun.getSunAltitudeInDegrees(), 0.1);
		assertEquals(177.64, sun.getSunAzimuthCWFromNorthInDegrees(), 0.2);
		assertTrue(sun.getSunriseTime() > 5.5 && sun.getSunriseTime() < 6.5, "sunrise " + sun.getSunriseTime());
	}

	@Test
	public void dateAndTimeStrings() {
		libSolar sun = greenwich(13.5);
		assertEquals("21 Jun", sun.getDateString());
		assertEquals("01 Jan", sun.getDateString(1));
		assertEquals("31 Dec", sun.getDateString(365));
		assertEquals("13:30", sun.getTimeString());
		// 1.9999 hours is 1h 59.994min, which rounds to 02:00, not 01:60.
		assertEquals("02:00", sun.getTimeString(1.9999));
		// 20.347 - 3.712 = 16.635 hours, or 16h 38.1min.
		assertEquals("16hrs 38min", sun.getDurationString(sun.getDaylightHours()));
		assertEquals("+5:30", sun.getTimeZoneString(5.5));
		assertEquals("-5:00", sun.getTimeZoneString(-5.0));
		assertEquals("-3:30", sun.getTimeZoneString(-3.5));
		// The sign is kept when the hours part is zero.
		assertEquals("-0:15", sun.getTimeZoneString(-0.25));
	}

	@Test
	public void dayOfTheYearRoundTrip() {
		libSolar sun = greenwich(12.0);
		libSolar.DateAndTime date = sun.new DateAndTime();
		// Days 31 and 32 sit on either side of a month boundary, and 1 and 365 are the year's
		// ends.
		for (int day : new int[] {1, 31, 32, 172, 365}) {
			sun.extractMonthAndDay(day, date);
			assertEquals(day, sun.extractDayOfTheYear(date));
		}
	}

	@Test
	public void outOfRangeMonthIsRejected() {
		// Months count from 0, so 11 is December and 12 is out of range.
		assertFalse(libSolar.GenericYear.isValidMonth(12));
		assertFalse(libSolar.GenericYear.isValidMonth(-1));
		assertEquals(0, libSolar.GenericYear.getDaysInMonth(12));
		assertEquals("", libSolar.GenericYear.getMonthName(12));
		assertEquals(0, libSolar.GenericYear.getDayOfTheYear(12, 0));
		// Month 1 is February, and its day 0 gives 32, the day of the year of 1 February.
		assertEquals(32, libSolar.GenericYear.getDayOfTheYear(1, 0));
		// a day past the month's end is held to its last day
		assertEquals(31, libSolar.GenericYear.getDayOfTheYear(0, 40));
	}

	@Test
	public void listenersHearOfLocationDateAndTimeChanges() {
		libSolar sun = greenwich(9.0);
		StringBuilder heard = new StringBuilder();
		libSolar.SolarEventListener listener = sun.new SolarEventListener() {
			public void handleLocationChanged() { heard.append('L'); }
			public void handleDateChanged() { heard.append('D'); }
			public void handleTimeChanged() { heard.append('T'); }
		};
		assertTrue(sun.addSolarEventListener(listener));
		// A listener already added is refused, so it is not notified twice.
		assertFalse(sun.addSolarEventListener(listener));
		sun.setTime(10.0);
		assertEquals("T", heard.toString());
		heard.setLength(0);
		// a new day moves the sun at the same time of day
		sun.setDayOfTheYear(173);
		// Notices come time first, then date, then location.
		assertEquals("TD", heard.toString());
		heard.setLength(0);
		sun.setLocation(0.7, 0.1, 0.0);
		assertEquals("TDL", heard.toString());

		assertTrue(sun.removeSolarEventListener(listener));
		heard.setLength(0);
		sun.setTime(11.0);
		sun.setLocation(0.8, 0.1);
		assertEquals("", heard.toString());
	}

	@Test
	public void timeZonesComeFromTheMap() {
		// A running sketch lets the time-zone map be used.
		libSolar sun = new libSolar(Sketch.shared(), "Greenwich", 51.4769, 0.0, 0.0);
		assertEquals(1.0, sun.determineTimeZoneUsingDegrees(40.42, -3.70), 0.001);
		assertEquals(5.5, sun.determineTimeZoneUsingDegrees(28.61, 77.21), 0.001);
		assertEquals(-5.0, sun.determineTimeZoneUsingDegrees(40.71, -74.01), 0.001);
		// without a map, the longitude is rounded to the nearest 15 degrees
		libSolar mapless = new libSolar(null, "Greenwich", 51.4769, 0.0, 0.0);
		// Without a map, -3.70 / 15 = -0.25 rounds to 0, and 77.21 / 15 = 5.15 rounds to 5.
		assertEquals(0.0, mapless.determineTimeZoneUsingDegrees(40.42, -3.70), 0.001);
		assertEquals(5.0, mapless.determineTimeZoneUsingDegrees(28.61, 77.21), 0.001);
	}
}
