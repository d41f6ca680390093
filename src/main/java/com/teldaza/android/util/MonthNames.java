/*
 * Maps a month index to a fixed name: 0 gives "Januara", 11 gives "Decembra", and any value
 * outside 0 to 11, such as 12 or -1, returns null.
 */
package com.teldaza.android.util;

public class MonthNames {

	public static String getMonthName(int month) {
		String monthName = null;
		switch (month) {
			case 0:
				monthName = "Januara";
				break;
			case 1:
				monthName = "Februara";
				break;
			case 2:
				monthName = "Marta";
				break;
			case 3:
				monthName = "Aprila";
				break;
			case 4:
				monthName = "Maja";
				break;
			case 5:
				monthName = "Juna";
				break;
			case 6:
				monthName = "Jula";
				break;
			case 7:
				monthName = "Avgusta";
				break;
			case 8:
				monthName = "Septembra";
				break;
			case 9:
				monthName = "Oktobra";
				break;
			case 10:
				monthName = "Novembra";
				break;
			case 11:
				monthName = "Decembra";
				break;
		}
		return monthName;
	}
}
