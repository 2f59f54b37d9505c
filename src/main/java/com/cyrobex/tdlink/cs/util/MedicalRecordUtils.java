/*
 * Converts medical readings between units (temperature, glucose, blood pressure, weight), formats
 * them in the unit chosen in stored preferences, computes BMI from a stored height, and assigns a
 * glucose reading to a meal time slot. Each get*UnitSetting method reads a preference in which the
 * string "0" means the base unit. The matching get*Value method takes a reading in that base unit
 * (mg/dL, mmHg, kg) and converts it only when the other unit is chosen. Several converters choose
 * between rounding and truncation from the decimal count that checkDigit reports, and the reverse
 * converters add 0.01 to results with fewer than two decimals. calGlucoseTimeRange parses five
 * "H:mm" settings and tests the reading's time of day against back-to-back windows in a fixed
 * order.
 */
package com.cyrobex.tdlink.cs.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum.EatTime;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum.GlucoseTimeSlot;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum.GlucoseUnit;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum.MeasureSlot;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum.PressureUnit;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum.WeightUnit;
import app.util.BluetoothHelper;
import device.model.BloodTestType;

import java.util.Calendar;
import java.util.Map;

/**
 * 處理數值單位轉換跟格式化, e.g. 血壓, 血糖
 */
public class MedicalRecordUtils {

	/**
	 * 四捨五入到指定小數位數
	 * @param value
	 * @param scale 小數位數, 必須 >= 0
	 * @return
	 */
	public static double round(double value, int scale) {
		// Scales up, adds 0.5 and truncates with the long cast, so non-negative values round half
		// up: round(3.14159, 2) gives 314.159 + 0.5 = 314.659, truncated to 314, returned as 3.14.
		if (scale > 0) {
			double factor = Math.pow(10, scale);
			value = value * factor;
			long tmp = (long) (value + 0.5);
			return (double) tmp / factor;
		} else if (scale == 0) {
			// Scale 0 uses Math.round instead, and a negative scale throws.
			return (double) Math.round(value);
		} else {
			throw new RuntimeException("scale parameter must be positive or zero");
		}
	}
	
	/**
	 * deg C to deg F
	 * @param value
	 * @return
	 */
	public static double convertCToF(double value) {
		// 9f / 5 is a float constant near 1.8, and the second step rounds to one decimal, so 37
		// gives 98.6.
		value = value * (9f / 5) + 32;
		value = Math.round(value * 10) / 10.0;
		return value;
	}

	/**
	 * deg F to deg C
	 * @param value
	 * @return
	 */
	public static double convertFToC(double value) {
		// Uses the same one-decimal rounding as convertCToF, so 98.6 returns to 37.0.
		value = (value - 32) * (5f / 9);
		value = Math.round(value * 10) / 10.0;
		return value;
	}
	
	/**
	 * mg/dl to mmol/L
	 * @param value
	 * @return
	 */
	public static double convertMgdlToMmol(double value) {
		// The branch depends on the input's decimal count. 100 is seen as "100.0" (one decimal),
		// so 5.555… is truncated to 5.5, while 100.25 has two decimals and 5.569… is rounded to
		// 5.6.
		if (checkDigit(value) >= 2) {
			value = Math.round((value / 18) * 10) / 10.0;
		} else {
			value = Math.floor((value / 18) * 10) / 10.0;
		}
		
		return value;
	}

	/**
	 * mmol/L convertMmolToMgdl mg/dl
	 * @param value
	 * @return
	 */
	public static double convertMmolToMgdl(double value) {
		// Rounds to two decimals, then adds 0.01 to a result with fewer than two decimals: 5.5
		// mmol/L gives 99.0 and then 99.01, and convertMgdlToMmol rounds that back to 5.5.
		value = Math.round((value * 18) * 100) / 100.0;
		
		if (checkDigit(value) < 2) value+=0.01;
		
		return value;
	}

	/**
	 * mmHg to Kpa
	 * @param value
	 * @return
	 */
	public static double convertMmhgToKpa(double value) {
		// Every input is logged at error level before the conversion.
		Log.e("XXX:mmhg = ", String.valueOf(value));
		// The result has one decimal either way. With two or more input decimals it rounds;
		// otherwise the int cast truncates, so 125 mmHg gives 16.666…, which becomes 16.6, and 120
		// gives 16.0.
		if (checkDigit(value) >= 2) {
			value = Math.round((value / 7.5) * 10) / 10.0;
		} else {
			value = ((int)((value / 7.5) * 10)) / 10.0;
		}
		
		return value;
	}

	/**
	 * Kpa to mmHg
	 * @param value
	 * @return
	 */
	public static double convertKpaToMmhg(double value) {
		// Follows the same two-decimal rule as convertMmolToMgdl: 16.6 kPa gives 124.5, then
		// 124.51.
		value = Math.round((value * 7.5) * 100) / 100.0;
		if (checkDigit(value) < 2) value+=0.01;
		
		return value;
	}

	/**
	 * Kg to lb
	 * @param mValue
	 * @return
	 */
	public static double convertKgToLb(double mValue) {

		//判斷倒數第二位
		double value = 0d;
		// The rounding branch below is chosen from the input's decimal count, taken before the
		// conversion.
		int digit = checkDigit(mValue);
		// This works out as value × 2.2 + 0.05 in doubles: 70 kg gives (700 × 22 + 5) / 10 / 10 =
		// 154.05.
		value = ((mValue * 10) * 22 + 5) / 10 / 10.0; //針對倒數第二位做四捨五入
		//判斷倒數第一位
		if (digit >= 2) {
			value = Math.round((value * 10)) / 10.0; //只做四捨五入
		} else {
			// With fewer than two input decimals, the int cast truncates to one decimal, so 70 kg
			// ends as 154.0 lb; 70.25 kg takes the rounding branch and ends as 154.6.
			value = ((int) (value * 10)) / 10.0; //直接捨去
		}
		Log.i("XXX", "convertKgToLb: " + String.valueOf(mValue) + " : " + String.valueOf(value));
		return value;
	}

	/**
	 * 回傳數字的小數位數, Ex: 42.5 -> 1, 42.51 -> 2
	 *
	 * @param value
	 * @return
	 */
	public static int checkDigit(double value) {
		int result = 0;
		// Double.toString writes a decimal point for every finite value, so whole numbers count as
		// one decimal (42.0 gives 1), and only NaN or an infinity returns 0. For a value printed
		// in exponent form, the whole text after the point is counted, for example "0E10" for
		// 1.0E10.
		String[] strCase = String.valueOf(value).split("\\.");
		//如果沒有小數點，return 0
		if (strCase.length < 2) return result;
		result = strCase[1].length();
		return result;
	}
	
	/**
	 * lb convertLbToKg kg
	 * @param value
	 * @return
	 */
	public static double convertLbToKg(double value) {
		//四捨五入
		value = Math.round(((value * 100) - 5) / 220 * 100) / 100.0;

		// The conversion has already subtracted 0.05 lb before dividing by 2.2 and rounded to two
		// decimals. This offsets the +0.05 of convertKgToLb: 154.05 lb gives 15400 / 220 = 70, so
		// 70.0, and this step makes it 70.01.
		if (checkDigit(value) < 2) value+=0.01;
		Log.i("XXX", "convertLbToKg: " + String.valueOf(value));
		return value;
	}

	/**
	 * 目前 BMI = 體重 / 身高^2
	 * @param targetWeight 目標體重 單位：公斤
	 * @return BMI
	 */
	public static double calculateBmi(Context context, float targetWeight) {

		double bmi = 0;
		// Height is read in centimetres, defaulting to 170, and cast to Integer. 70 kg at 170 cm
		// gives 70 / 1.7² = 24.22, rounded to 24.2, and a height of zero or below leaves the BMI
		// at 0.
		int height = (Integer) (BluetoothHelper.getPreference(context, "HEIGHT", 170));
		if (height > 0) {
			bmi = targetWeight / Math.pow(height / 100.0, 2);
			bmi = Math.round(bmi * 10) / 10.0;
		}
		
		return bmi;
	}
	
	/**
	 * 量測類型
	 * @param position
	 * @return
	 */
	public static BloodTestType getBloodGlucoseType(int position) {
		
		BloodTestType type = null;
		
		// Positions 0 to 3 select General, AC, PC and QC; any other position returns null.
		switch (position) {
		case 0:
			type = BloodTestType.General;
			break;
		case 1:
			type = BloodTestType.AC;
			break;
		case 2:
			type = BloodTestType.PC;
			break;
		case 3:
			type = BloodTestType.QC;
			break;
		}
		return type;
	}
	
	/**
	 * 用餐時間
	 * @param position
	 * @return
	 */
	public static EatTime getEatTime(float position) {
		
		EatTime eatTime = EatTime.OneHour;
		
		// Uses exact float comparisons: 0.5 gives HalfHour, 1 gives OneHour, and every other
		// value, including 0 or 2, gives TwoHours.
		if (position == 0.5f) {
			eatTime = EatTime.HalfHour;
		} else if (position == 1) {
			eatTime = EatTime.OneHour;
		} else {
			eatTime = EatTime.TwoHours;
		}
		return eatTime;
	}
	
	/**
	 * 血糖單位
	 * @param context
	 * @return
	 */
	public static GlucoseUnit getGlucoseUnitSetting(Context context) {
		GlucoseUnit glucoseUnit = GlucoseUnit.mgdL;
		
		// String.valueOf accepts the stored value whether it is a string or a boxed number; only
		// the text "0" means mg/dL, and any other value means mmol/L.
		String basicSetting = String.valueOf(BluetoothHelper.getPreference(context, "GLUCOSE_UNIT", "0"));
		
		if (basicSetting.equals("0")) {
			glucoseUnit = GlucoseUnit.mgdL;
		} else {
			glucoseUnit = GlucoseUnit.mmolL;
		}
		
		return glucoseUnit;
	}
	
	public static String getGlucoseValue(double value, GlucoseUnit glucoseUnit, Resources resources) {
		
		String val = "";
		double outputValue = 0;
		
		// The value is taken as mg/dL. mmol/L output goes through convertMgdlToMmol and a
		// one-decimal pattern.
		switch (glucoseUnit) {
		case mgdL:
			outputValue = value;
			val = MathUtils.convertValueToString(outputValue, "###");
			break;
		case mmolL:
			outputValue = convertMgdlToMmol(value);
			val = MathUtils.convertValueToString(outputValue, "#0.0");
			break;
		}
		return val;
	}
	
	/**
	 * 壓力單位
	 * @param context
	 * @return
	 */
	public static PressureUnit getPressureUnitSetting(Context context) {
		PressureUnit pressureUnit = PressureUnit.mmHg;
		
		// As with the glucose setting, only "0" selects mmHg and anything else selects kPa.
		String basicSetting = String.valueOf(BluetoothHelper.getPreference(context, "PRESSURE_UNIT", "0"));
		
		if (basicSetting.equals("0")) {
			pressureUnit = PressureUnit.mmHg;
		} else {
			pressureUnit = PressureUnit.Kpa;
		}
		
		return pressureUnit;
	}
	
	public static String getPressureValue(double value, PressureUnit pressureUnit, Resources resources) {
		
		String val = "";
		double outputValue = 0;
		
		// The value is taken as mmHg and is converted only for kPa output.
		switch (pressureUnit) {
		case mmHg:
			outputValue = value;
			val = MathUtils.convertValueToString(outputValue, "###");
			break;
		case Kpa:
			outputValue = convertMmhgToKpa(value);
			val = MathUtils.convertValueToString(outputValue, "#0.0");
			break;
		}
		
		return val;
	}
	
	/**
	 * 體重單位
	 * @param context
	 * @return
	 */
	public static WeightUnit getWeightUnitSetting(Context context) {
		WeightUnit weightUnit = WeightUnit.kg;
		
		// Only "0" selects kg; anything else selects lb.
		String basicSetting = String.valueOf(BluetoothHelper.getPreference(context, "WEIGHT_UNIT", "0"));
		
		if (basicSetting.equals("0")) {
			weightUnit = WeightUnit.kg;
		} else {
			weightUnit = WeightUnit.lb;
		}
		
		return weightUnit;
	}
	/**
	 * @param mweightUnit 輸出數值的格式
	 * */
	public static String getWeightValue(double value, WeightUnit weightUnit, Resources resources, String mweightUnit) {

		String val = "";
		double outputValue = 0;

		// The value is taken as kg, and the caller's pattern is applied to both units.
		switch (weightUnit) {
			case kg:
				outputValue = value;
				val = MathUtils.convertValueToString(outputValue, mweightUnit);
				break;
			case lb:
				outputValue = convertKgToLb(value);
				val = MathUtils.convertValueToString(outputValue, mweightUnit);
				break;
		}

		return val;
	}

	public static String getWeightValue(double value, WeightUnit weightUnit, Resources resources) {
		
		String val = "";
		double outputValue = 0;
		
		// Works like the pattern-taking overload, but with a fixed pattern for each unit.
		switch (weightUnit) {
		case kg:
			outputValue = value;
			val = MathUtils.convertValueToString(outputValue, "##0.0");
			break;
		case lb:
			outputValue = convertKgToLb(value);
			val = MathUtils.convertValueToString(outputValue, "#0.0");
			break;
		}
		
		return val;
	}
	
	public static String getBmiValue(Context context, float value) {
		// The value is a weight in kg, which calculateBmi divides by the square of the stored
		// height.
		return MathUtils.convertValueToString(calculateBmi(context, value), "#0.0");
	}

	private static long getSetUpTime(String time){
		// Expects "H:mm"; a missing colon, a non-numeric part or a null setting throws.
		// DateUtils.calculateTimeInMillis is also applied to the reading's hour and minute in
		// calGlucoseTimeRange, so settings and reading share one time base.
		String[] tmp = time.split(":");
		int setHour = Integer.parseInt(tmp[0]);
		int setMinute = Integer.parseInt(tmp[1]);
		
		return DateUtils.calculateTimeInMillis(setHour, setMinute);
	}
	
	public static long getSetUpTime2(String time){
		String[] tmp = time.split(":");
		long setHour = Integer.parseInt(tmp[0]);
		long setMinute = Integer.parseInt(tmp[1]);
		
		// Takes today's date from Calendar.getInstance, then sets the given hour and minute and
		// sets the seconds to zero.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, (int)setHour);
		calendar.set(Calendar.MINUTE, (int)setMinute);
		calendar.set(Calendar.SECOND, 0);
		long value = calendar.getTimeInMillis();
		
		return value;
	}
	
	/**
	 * 早餐前，當下時間 > 本日起床時間 && <= (本日早餐時間 + 用餐時間)
	 * @param currentTime
	 */
	private static boolean isBeforeBreakfast(long currentTime, long get_up_time, long breakfast_time, EatTime eatTime) {
		// eatTime.getValue() is multiplied by the milliseconds in an hour, so it counts hours.
		// With a value of 1 and breakfast at 07:00, this window runs from just after get-up time
		// through 08:00.
		return (currentTime > get_up_time && currentTime <= (long)(breakfast_time + 3600 * 1000 * eatTime.getValue()));
	}
	
	/**
	 * 早餐後，當下時間 > (本日早餐時間 + 用餐時間) && <= (本日午餐時間 - 1 小時)
	 * @param currentTime
	 */
	private static boolean isAfterBreakfast(long currentTime, long breakfast_time, long lunch_time, EatTime eatTime) {
		// Starts where isBeforeBreakfast ends and stops one hour before lunch, where isBeforeLunch
		// begins. Breakfast at 07:00, eat time 1 and lunch at 12:00 give (08:00, 11:00].
		return currentTime > (long)(breakfast_time + 3600 * 1000 * eatTime.getValue())
				&& currentTime <= (lunch_time - 3600 * 1000);
	}
	
	/**
	 * 午餐前，當下時間 > （本日午餐時間 - 1 小時) && <= (本日午餐時間 + 用餐時間) : 午餐前
	 * @param currentTime
	 */
	private static boolean isBeforeLunch(long currentTime, long lunch_time, EatTime eatTime) {
		// Covers the hour before lunch plus the eat time after it; lunch at 12:00 with eat time 1
		// gives (11:00, 13:00].
		return currentTime > lunch_time - 3600 * 1000
				&& currentTime <= (long)(lunch_time + 3600 * 1000 * eatTime.getValue());
	}
	
	/**
	 * 午餐後，當下時間 > (本日午餐時間 + 用餐時間) && <= (本日晚餐時間 - 1 小時)：午餐後
	 * @param currentTime
	 */
	private static boolean isAfterLunch(long currentTime, long lunch_time, long dinner_time, EatTime eatTime) {
		// Fills the gap from the end of the lunch window to one hour before dinner.
		return currentTime > (long)(lunch_time + 3600 * 1000 * eatTime.getValue())
				&& currentTime <= dinner_time - 3600 * 1000;
	}
	
	/**
	 * 晚餐前，當下時間 > （本日晚餐時間 - 1 小時) && <= (本日晚餐時間 + 用餐時間) : 晚餐前
	 * @param currentTime
	 */
	private static boolean isBeforeDinner(long currentTime, long dinner_time, EatTime eatTime) {
		// Mirrors isBeforeLunch for dinner: dinner at 18:00 with eat time 1 gives (17:00, 19:00].
		return currentTime > dinner_time - 3600 * 1000
				&& currentTime <= (long)(dinner_time + 3600 * 1000 * eatTime.getValue());
	}
	
	/**
	 * 晚餐後，當下時間 > (本日晚餐時間 + 用餐時間) && <= (本日睡覺時間 - 1 小時)：晚餐後
	 * @param currentTime
	 */
	private static boolean isAfterDinner(long currentTime, long dinner_time, long sleep_time, EatTime eatTime) {
		// Runs from the end of the dinner window to one hour before sleep time, where
		// isBeforeSleep begins.
		return currentTime > (long)(dinner_time + 3600 * 1000 * eatTime.getValue())
				&& currentTime <= sleep_time - 3600 * 1000;
	}
	
	/**
	 * (1) 本日睡覺時間 - 1 小時 < 當下量測時間 && 當下量測時間 <= 本日睡覺時間
	 * @param currentTime
	 */
	private static boolean isBeforeSleep(long currentTime, long sleep_time) {
		// Covers the last hour up to and including sleep time.
		return (currentTime > sleep_time - 3600 * 1000 && currentTime <= sleep_time);
	}
	
	/** 
	 * (1) 當下量測時間 > 00:00:00 && 當下量測時間 <= 本日起床時間
	 * (2) 當下量測時間 >= (本日睡覺時間 + 1 分鐘)
	 * @param currentTime
	 */
	private static boolean isMorning(long currentTime, long get_up_time, long sleep_time) {
		// Matches times up to and including get-up time, or from one minute after sleep time
		// onward. The first clause excludes a time of exactly 0.
		return (currentTime > 0 && currentTime <= get_up_time)
				|| (currentTime >= (sleep_time + 60000L));
	}
	
	
	/**
	 * 計算血糖所在時段
	 * @param requestDateTime 量測時間
	 * @param settingHashMap 設定時間
	 * @return
	 */
	public static int[] calGlucoseTimeRange(BloodTestType type, long requestDateTime, Map<String, String> settingHashMap, EatTime eatTime) {
		
		// The result is [GlucoseTimeSlot value, MeasureSlot value]; QC returns {-1, -1} before any
		// setting is read.
		int[] range = null;
		
		/* Return immediately for QC */
		if (type == BloodTestType.QC) return new int[]{-1, -1};
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(requestDateTime);
		
		// Only the reading's hour and minute are kept, converted the same way as the settings, so
		// the date part of requestDateTime has no effect.
		long currentTime = DateUtils.calculateTimeInMillis(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

		/* 本日起床時間 */
		long get_up_time = getSetUpTime(settingHashMap.get("GET_UP_TIME"));
		/* 本日早餐時間 */
		long breakfast_time = getSetUpTime(settingHashMap.get("BREAKFAST_TIME"));
		/* 本日午餐時間 */
		long lunch_time = getSetUpTime(settingHashMap.get("LUNCH_TIME"));
		/* 本日晚餐時間 */
		long dinner_time = getSetUpTime(settingHashMap.get("DINNER_TIME"));
		/* 本日睡覺時間 */
		long sleep_time = getSetUpTime(settingHashMap.get("SLEEP_TIME"));
		
		/* 初醒 */
		if (isMorning(currentTime, get_up_time, sleep_time)) {
			// In the morning window, General gets the AM / Midnight slot, while AC and PC are tied
			// to breakfast. A type not listed in the switch leaves the array as {0, 0}.
			range = new int[2];
			switch (type) {
			case General:
				range[0] = GlucoseTimeSlot.AM.getValue();
				range[1] = MeasureSlot.Midnight.getValue();
				break;
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeBreakfast.getValue();
				break;
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterBreakfast.getValue();
				break;
			default:
				break;
			}
		}

		/* 早餐前 */
		if (range == null && isBeforeBreakfast(currentTime, get_up_time, breakfast_time, eatTime)) {
			// Each later window is tested only while range is still null, so wherever user
			// settings make windows overlap, the first match in this order wins.
			range = new int[2];
			// From here on, General follows the window, while AC always takes the before-meal slot
			// and PC the after-meal slot of the same meal.
			switch (type) {
			case General:
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeBreakfast.getValue();
				break;
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterBreakfast.getValue();
				break;
			default:
				break;
			}
		}
		
		/* 早餐後 */
		if (range == null && isAfterBreakfast(currentTime, breakfast_time, lunch_time, eatTime)) {
			range = new int[2];
			switch (type) {
			case General:
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterBreakfast.getValue();
				break;
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeBreakfast.getValue();
				break;
			default:
				break;
			}
			
		}

		/* 午餐前 */
		if (range == null && isBeforeLunch(currentTime, lunch_time, eatTime)) {
			range = new int[2];
			switch (type) {
			case General:
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeLaunch.getValue();
				break;
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterLaunch.getValue();
				break;
			default:
				break;
			}
		}

		/* 午餐後 */
		if (range == null && isAfterLunch(currentTime, lunch_time, dinner_time, eatTime)) {
			range = new int[2];
			switch (type) {
			case General:
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterLaunch.getValue();
				break;
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeLaunch.getValue();
				break;
			default:
				break;
			}
		}
		
		/* 晚餐前 */
		if (range == null && isBeforeDinner(currentTime, dinner_time, eatTime)) {
			range = new int[2];
			switch (type) {
			case General:
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeDinner.getValue();
				break;
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterDinner.getValue();
				break;
			default:
				break;
			}
			
		}
		
		/* 晚餐後 */
		if (range == null && isAfterDinner(currentTime, dinner_time, sleep_time, eatTime)) {
			range = new int[2];
			switch (type) {
			case General:
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterDinner.getValue();
				break;
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeDinner.getValue();
				break;
			default:
				break;
			}
		}
		
		/* 睡前 */
		if (range == null && isBeforeSleep(currentTime, sleep_time)) {
			// In the bedtime hour, General gets PM / BedTime, and AC and PC keep the dinner slots.
			range = new int[2];
			switch (type) {
			case General:
				range[0] = GlucoseTimeSlot.PM.getValue();
				range[1] = MeasureSlot.BedTime.getValue();
				break;
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeDinner.getValue();
				break;
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterDinner.getValue();
				break;
			default:
				break;
			}
		}
		
		
		// A time that matched no window gets the same result as the morning window. This includes
		// times between sleep time and one minute later, and gaps left by settings out of order.
		if (range == null) {
			range = new int[2];
			switch (type) {
			case General:
				range[0] = GlucoseTimeSlot.AM.getValue();
				range[1] = MeasureSlot.Midnight.getValue();
				break;
			case AC:
				range[0] = GlucoseTimeSlot.AC.getValue();
				range[1] = MeasureSlot.BeforeBreakfast.getValue();
				break;
			case PC:
				range[0] = GlucoseTimeSlot.PC.getValue();
				range[1] = MeasureSlot.AfterBreakfast.getValue();
				break;
			default:
				break;
			}
		}
		
		return range;
	}
}
