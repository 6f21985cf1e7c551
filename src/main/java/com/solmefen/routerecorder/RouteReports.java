/*
 * Builds the text report for a recorded route and returns it as a padded TextView. Distance comes
 * from the map points, while time, speed and altitude come from the shared location readings in
 * RouteRecorderCore. The static MET decides whether the report shows fuel cost and consumption or
 * calories burned. createAReportView calls one private helper per figure, and those helpers read
 * their settings from RouteRecorderCore.sharedPreferences. Most helpers catch an exception, log it
 * and return 0 or the value found so far, so a bad reading still gives a report.
 */
package com.solmefen.routerecorder;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solmefen.core.Logger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

class RouteReports {

	private static final String className = RouteReports.class.getSimpleName();
	/**
	 * The value -1.0 marks driving: createAReportView then prints fuel lines instead of calories.
	 */
	public static final double METdriving = -1.0;
	public static final double METhigh = 7.0;
	public static final double METlow = 2.5;
	public static final double METmed = 4.5;
	/**
	 * This is mutable shared state that starts at METlow. caloriesBurned multiplies by it, and
	 * createAReportView compares it with METdriving.
	 */
	public static double MET = METlow;

	public static View createAReportView(Activity context, ArrayList<LatLng> routePoints, RRSharedPreferences sharedPrefs)
	{
		TextView reportOutput = new TextView(context);
		// The distance is in miles, and it stays in miles until the unit conversion below.
		double distance = returnRouteDistance(routePoints);
		ArrayList<LocationReading> locationReadings = RouteRecorderCore.getLocationReadings();

		double speedAvg = returnRouteAvgSpeed(locationReadings);
		float speedMax = returnRouteMaxSpeed(locationReadings);
		// m/s to mph
		speedAvg = speedAvg * 2.2369F;
		speedMax = speedMax * 2.2369F;
		double altMin = returnRouteMinAltitude(locationReadings);
		double altMax = returnRouteMaxAltitude(locationReadings);
		double altAvg = returnRouteAvgAltitude(locationReadings);
		// The whole minutes returned by returnRouteTime are stored as a float.
		float route_time = returnRouteTime(locationReadings);
		double calBurned = caloriesBurned(route_time, context);
		// The fuel rate is per 100 km, so it takes the distance in km (miles × 1.60934).
		double fuelConsumed = fuelConsumed(distance * 1.60934, context);
		double fuelCost = fuelCost(distance * 1.60934, context);

		String reportFuelUnit = context.getString(R.string.pref_litresU);
		String reportDistanceUnit = context.getString(R.string.pref_milesU);

		// Feet are checked before meters and kilometers, in the same order as the conversion
		// below, so the label always matches the number. If the text matches none of them, both
		// stay in miles.
		if (sharedPrefs.pref_distanceUnit)
		{
			if (sharedPrefs.pref_distanceUnitV.contains(context.getString(R.string.pref_feetU)))
				reportDistanceUnit = context.getString(R.string.pref_feetU);
			else if (sharedPrefs.pref_distanceUnitV.contains(context.getString(R.string.pref_metersU)))
				reportDistanceUnit = context.getString(R.string.pref_metersU);
			else if (sharedPrefs.pref_distanceUnitV.contains(context.getString(R.string.pref_kilometersU)))
				reportDistanceUnit = context.getString(R.string.pref_kilometersU);
		}

		// The label changes to gallons only when the setting is on and its text contains
		// "Gallons".
		if (sharedPrefs.pref_fuelUnit && sharedPrefs.pref_fuelUnitV.contains("Gallons"))
			reportFuelUnit = context.getString(R.string.pref_gallonsU);

		// distance is in miles; convert to the selected unit
		if (sharedPrefs.pref_distanceUnit)
		{
			if (sharedPrefs.pref_distanceUnitV.contains(context.getString(R.string.pref_feetU)))
				distance = distance * 5280;
			else if (sharedPrefs.pref_distanceUnitV.contains(context.getString(R.string.pref_metersU)))
				distance = distance * 1609.344;
			else if (sharedPrefs.pref_distanceUnitV.contains(context.getString(R.string.pref_kilometersU)))
				distance = distance * 1.60934;
		}

		// The "#" pattern rounds half-even with no decimals, so 12.5 prints as "12" and 13.5 as
		// "14".
		String reportOutputString = context.getString(R.string.report_time) + new DecimalFormat("#").format(route_time) + context.getString(R.string.report_minutes) + "\n\n";

		String timeStamp = "";
		if (locationReadings.size() > 0){
			Date date = new Date(locationReadings.get(0).time);
			timeStamp = DateFormat.getDateTimeInstance().format(date);
		}

		reportOutputString += context.getString(R.string.report_start_time) + timeStamp + "\n\n";

		timeStamp = "";
		// The end time is filled in only when there are at least two readings, so a single reading
		// leaves it blank.
		if (locationReadings.size() > 1){
			Date date = new Date(locationReadings.get(locationReadings.size()-1).time);
			timeStamp = DateFormat.getDateTimeInstance().format(date);
		}

		reportOutputString += context.getString(R.string.report_end_time) + timeStamp + "\n\n";

		// "#.##" keeps at most two decimals and drops trailing zeros, so 3.456 prints as "3.46"
		// and 2.0 as "2".
		reportOutputString += context.getString(R.string.report_distance) + new DecimalFormat("#.##").format(distance) + " " + reportDistanceUnit +"\n\n";
		reportOutputString += context.getString(R.string.report_speedAvg) + new DecimalFormat("#.##").format(speedAvg) + context.getString(R.string.report_mph) + "\n";
		reportOutputString += context.getString(R.string.report_speedMax) + new DecimalFormat("#.##").format(speedMax) + context.getString(R.string.report_mph) + "\n\n";

		// This is an exact comparison with -1.0. Any other MET shows calories.
		if (MET == METdriving)
		{
			reportOutputString += context.getString(R.string.report_fuelCost) + new DecimalFormat("#.##").format(fuelCost) + "\n";
			reportOutputString += context.getString(R.string.report_fuelConsumed) + new DecimalFormat("#.##").format(fuelConsumed) + " " + reportFuelUnit + "\n\n";
		}
		else
		{
			reportOutputString += context.getString(R.string.report_caloriesBurned) + new DecimalFormat("#").format(calBurned) + context.getString(R.string.report_calories) + "\n\n";
			reportOutputString += "\n";
		}

		reportOutputString += context.getString(R.string.report_altMin) + new DecimalFormat("#").format(altMin) + " *\n";
		reportOutputString += context.getString(R.string.report_altAvg) + new DecimalFormat("#").format(altAvg) + " *\n";
		reportOutputString += context.getString(R.string.report_altMax) + new DecimalFormat("#").format(altMax) + " *\n\n";
		reportOutputString += "*" + context.getString(R.string.report_aboveSea);
		reportOutput.setText(reportOutputString);

		// setPadding takes pixels, not density-independent units.
		reportOutput.setPadding(25, 25, 25, 25);
		return reportOutput;
	}

	/**
	 * Falls back to a 30-year-old male, 66 in, 150 lb for any setting that is off, empty or not a
	 * number.
	 */
	private static double caloriesBurned(float time, Activity context)
	{
		// Each default is kept as text so that it goes through the same parseOr path as a user
		// setting.
		int age_default = 30;
		String age_global = Integer.toString(age_default);
		String gender_global = context.getString(R.string.male);
		String height_global = "66"; // default of 5'6"
		String weight_global = "150";   // default of 150 lb

		// A setting replaces its default only when its switch is on and its text is not empty.
		if (RouteRecorderCore.sharedPreferences.pref_age && !RouteRecorderCore.sharedPreferences.pref_ageV.equals(""))
			age_global = RouteRecorderCore.sharedPreferences.pref_ageV;

		if (RouteRecorderCore.sharedPreferences.pref_gender && !RouteRecorderCore.sharedPreferences.pref_genderV.equals(""))
			gender_global = RouteRecorderCore.sharedPreferences.pref_genderV;

		if (RouteRecorderCore.sharedPreferences.pref_height && !RouteRecorderCore.sharedPreferences.pref_heightV.equals(""))
			height_global = RouteRecorderCore.sharedPreferences.pref_heightV;

		if (RouteRecorderCore.sharedPreferences.pref_weight && !RouteRecorderCore.sharedPreferences.pref_weightV.equals(""))
			weight_global = RouteRecorderCore.sharedPreferences.pref_weightV;

		// An age of "30.5" counts as 30.
		int age = (int) parseOr(age_global, age_default);
		double height = parseOr(height_global, 66);
		double weight = parseOr(weight_global, 150);
		double calories;

		// height in inches
		if (RouteRecorderCore.sharedPreferences.pref_heightUnit)
		{
			// The height is converted to inches: 170 cm × 0.3937 ≈ 66.9 in, and 5.5 ft × 12 = 66
			// in.
			if (RouteRecorderCore.sharedPreferences.pref_heightUnitV.contains(context.getString(R.string.pref_centimetersU)))
				height = height * 0.3937;
			else if (RouteRecorderCore.sharedPreferences.pref_heightUnitV.contains(context.getString(R.string.pref_feetU)))
				height = height * 12;
		}

		// weight in pounds
		if (RouteRecorderCore.sharedPreferences.pref_weightUnit)
		{
			// To pounds: 10 st × 14 = 140 lb; 70 kg × 2.2046 ≈ 154.3 lb.
			if (RouteRecorderCore.sharedPreferences.pref_weightUnitV.contains(context.getString(R.string.pref_stoneU)))
				weight = weight * 14;
			else if (RouteRecorderCore.sharedPreferences.pref_weightUnitV.contains(context.getString(R.string.pref_kilogramsU)))
				weight = weight * 2.2046;
		}

		// time is in minutes: 90 min uses 1.5 h, 30 min uses 0.5 h.
		double hours = time / 60.0F;
		//Harris-Benedict formula (imperial units)
		if (gender_global.contains(context.getString(R.string.male)))
		{
			// This is the daily base rate, divided by 24 to get a rate per hour. With the defaults
			// it is 934.5 + 838.2 − 204 + 66 = 1634.7, about 68.1 per hour, so MET 2.5 for one
			// hour gives about 170. With METdriving the result is negative, but the report then
			// shows fuel lines instead.
			calories = (6.23 * weight) + (12.7 * height) - (6.8 * age) + 66;
			calories = (calories/24) * MET * hours;
		}
		else if (gender_global.contains(context.getString(R.string.female)))
		{
			calories = (4.35 * weight) + (4.7 * height) - (4.7 * age) + 655;
			calories = (calories/24) * MET * hours;
		}
		else
		{
			calories = 0; //in case FEMALE or MALE is not selected
		}

		return calories;
	}

	/**
	 * This returns consumption in litres, or in gallons when the fuel unit setting contains the
	 * gallons label. The distance must be in kilometers.
	 */
	private static double fuelConsumed(double distance, Activity context){

		double defaultFuelRate = 9;
		String fuelRate_global=null;
		// An empty or disabled rate setting falls back to 9 per 100 km. Text that is not a number
		// falls back to the same value through parseOr.
		if (RouteRecorderCore.sharedPreferences.pref_litresPer100km && !RouteRecorderCore.sharedPreferences.pref_litresPer100kmV.equals(""))
			fuelRate_global = RouteRecorderCore.sharedPreferences.pref_litresPer100kmV;
		else
			fuelRate_global = Double.toString(defaultFuelRate);

		double fuelRate = parseOr(fuelRate_global, defaultFuelRate);

		// Litres to (imperial) gallons: 9 l is about 1.98 gal.
		if (RouteRecorderCore.sharedPreferences.pref_fuelUnit)
			if (RouteRecorderCore.sharedPreferences.pref_fuelUnitV.contains(context.getString(R.string.pref_gallonsU)))
				fuelRate = fuelRate / 4.54609;

		// Rate per 100 km, default 9 litres: 50 km × 9 / 100 = 4.5.
		double fuelConsumed = distance / 100  * fuelRate;
		return fuelConsumed;
	}

	/**
	 * The price is applied to whatever unit fuelConsumed returns, litres or gallons. Example: 50
	 * km at the defaults is 4.5 × 1.5 = 6.75.
	 */
	private static double fuelCost(double distance, Activity context)
	{
		String gasPrice_global=null;
		double defaultGasCost = 1.5;
		if (RouteRecorderCore.sharedPreferences.pref_costPerLitre && !RouteRecorderCore.sharedPreferences.pref_costPerLitreV.equals(""))
			gasPrice_global = RouteRecorderCore.sharedPreferences.pref_costPerLitreV;
		else
			gasPrice_global = Double.toString(defaultGasCost);

		double gasPrice = parseOr(gasPrice_global, defaultGasCost);
		double fuelCost = fuelConsumed(distance, context) * gasPrice;
		return fuelCost;
	}


	/**
	 * This returns whole minutes between the first and last reading, minus paused gaps. Example:
	 * readings at 0, 600000 (endFlag), 900000 and 1500000 ms give 1500000 − 300000 = 1200000 ms,
	 * which is 20 minutes.
	 */
	private static long returnRouteTime(ArrayList<LocationReading> reading)
	{
		String startTime = "0";
		String endTime = "0";
		long pausedTime = 0;
		boolean isStarttime = true;
		long elapsedTime = 0;

		try{
			for(int indx = 0; indx < reading.size(); indx++)
			{
				LocationReading a;
				a = reading.get(indx);

				String time = Long.toString(a.time);
				// time between a pause and the next reading is not counted
				if (a.endFlag)
				{
					// The last reading has no next reading, so its endFlag adds no paused time.
					if ((indx+1) != reading.size())
					{
						LocationReading b;
						b = reading.get(indx+1);
						pausedTime = pausedTime + (b.time - a.time);
					}
				}

				// Only the first reading sets startTime. Each later reading overwrites endTime,
				// which ends as the last reading.
				if (isStarttime){
					startTime = time;
					isStarttime = false;
				}
				else
					endTime = time;
			}

			long st = Long.parseLong(startTime);
			long et = Long.parseLong(endTime);

			// With a single reading, endTime stays "0", the result is negative and the clamp below
			// turns it into 0.
			elapsedTime = (et - st) - pausedTime;

			// Integer division truncates, so 119999 ms counts as 1 minute.
			long minutes = elapsedTime / 60000;
			if (minutes < 0)
				return 0;
			return minutes;
		}
		catch(Exception e){
			Logger.logException(e, className);
			return 0;
		}
	}

	private static double returnRouteMaxAltitude (ArrayList<LocationReading> reading)
	{
		// The search starts at 0, so an empty list or all-negative altitudes return 0.
		double maxAlt = 0;
		try{
			double altMax;
			for(LocationReading a : reading)
			{
				altMax = a.location.getAltitude();
				if (altMax > maxAlt)
					maxAlt = altMax;
			}
		}
		catch(Exception e){
			Logger.logException(e, className);
		}
		return maxAlt;
	}

	private static double returnRouteAvgAltitude (ArrayList<LocationReading> reading){
		try{
			double rawReading;
			double totalAltitude = 0;
			int readings = 0;
			for(LocationReading a : reading)
			{
				rawReading = a.location.getAltitude();
				totalAltitude += rawReading;
				readings++;
			}
			// An empty list gives 0, as the other altitudes do.
			if (readings == 0)
				return 0;
			return (totalAltitude / readings);
		}
		catch(Exception e){
			Logger.logException(e, className);
			return 0;
		}
	}

	/**
	 * The float sum is averaged and returned in m/s. The caller converts it to mph.
	 */
	private static float returnRouteAvgSpeed(ArrayList<LocationReading> reading)
	{
		try{
			float rawReading;
			float totalSpeed = 0;
			int readings = 0;

			for(LocationReading a : reading)
			{
				rawReading = a.location.getSpeed();
				totalSpeed += rawReading;
				readings++;
			}
			// Speeds are m/s; an empty list gives 0.
			if (readings == 0)
				return 0;
			return totalSpeed / readings;
		}
		catch(Exception e){
			Logger.logException(e, className);
			return 0;
		}
	}

	private static double returnRouteMinAltitude (ArrayList<LocationReading> reading)
	{
		// 99999 is a sentinel for "no reading below it yet".
		double altMin = 99999;
		try{
			double rawReading;
			for(LocationReading a : reading)
			{
				rawReading = a.location.getAltitude();
				if (rawReading < altMin)
					altMin = rawReading;
			}
		}
		catch(Exception e){
			Logger.logException(e, className);
		}

		// If no reading went below the sentinel, for example with an empty list, the minimum falls
		// back to the maximum. That maximum is 0 for an empty list.
		if (altMin == 99999)
		{
			altMin = returnRouteMaxAltitude(reading);
		}
		return altMin;
	}

	private static float returnRouteMaxSpeed(ArrayList<LocationReading> reading)
	{
		// Starting at 0 means an empty list reports a top speed of 0.
		float speedMax = 0;
		try{
			float rawReading;
			for(LocationReading a : reading)
			{
				rawReading = a.location.getSpeed();
				if (rawReading > speedMax)
					speedMax = rawReading;
			}
		}
		catch(Exception e){
			Logger.logException(e, className);
		}
		return speedMax;
	}

	/** The number in a setting's text, or the fallback when the text is not a number. */
	private static double parseOr(String text, double fallback)
	{
		try{
			// Double.parseDouble ignores surrounding whitespace, so " 150 " reads as 150.
			return Double.parseDouble(text);
		}
		catch(NumberFormatException e){
			Logger.logException(e, className);
			return fallback;
		}
	}

	/**
	 * This sums the straight-line meters between each pair of neighboring points and converts the
	 * total to miles. With fewer than two points the loop never runs and the result is 0. Example:
	 * 1609.344 m × 0.000621371192 ≈ 1 mile.
	 */
	private static double returnRouteDistance (ArrayList<LatLng> geoPoints)
	{
		// The two Location objects are reused for every pair; only their coordinates are reset
		// each time.
		Location startPoint = new Location("Start");
		Location endPoint = new Location("End");
		double distance = 0;

		for(int counter = 0; counter < (geoPoints.size()-1); counter++)
		{
			startPoint.setLatitude(geoPoints.get(counter).latitude);
			startPoint.setLongitude(geoPoints.get(counter).longitude);
			endPoint.setLatitude(geoPoints.get(counter+1).latitude);
			endPoint.setLongitude(geoPoints.get(counter+1).longitude);
			distance = distance + startPoint.distanceTo(endPoint);
		}
		// meters to miles
		return distance * 0.000621371192;
	}


}
