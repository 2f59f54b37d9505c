/*
 * Shared constant sets for the app: unit choices per measurement kind, target and pressure types,
 * layout alignment, chart day ranges, measuring slots and upload results. Several enums carry a
 * fixed value read through getValue(), while the rest are identified only by name and declaration
 * order.
 */
package com.cyrobex.tdlink.cs.constant;

public class TDLinkEnum {
	public enum TargetSettingType {
		BG, BP, Weight;
	}

	public enum TMUnit {
		c, f;
	}

	public enum WeightUnit {
		kg, lb;
	}

	public enum PressureUnit {
		mmHg, Kpa;
	}

	public enum GlucoseUnit {
		mgdL, mmolL;
	}

	public enum HeightUnit {
		cm, inch;
	}

	/**
	 * Ketone: "0" is mmol/L, the first option.
	 */
	public enum KetoneUnit {
		/**
		 * The declaration order sets ordinal(), so keeping mmolL first is what makes index 0 mean
		 * mmol/L; reordering would swap which unit index 0 selects.
		 */
		mmolL, mgdL;
	}

	/**
	 * Uric acid: "0" is mg/dL, "1" is µmol/L.
	 */
	public enum UAUnit {
		mgdL, µmolL;
	}

	public enum PressureType {
		Sys, Dia, Pulse;
	}

	public enum Alignment {
		Left, Center, Right;
	}

	public enum ScaleDay {
		/**
		 * getValue() gives the day count for each range: 7, 14 or 30.
		 */
		Seven(7), Foruteen(14), Thirdty(30);

		private final int mValue;

		ScaleDay(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * 所有, 一般, 飯前, 飯後
	 */
	public enum SlotType {
		All, Gen, AC, PC;
	}

	public enum LeavePageState {
		Back, Tab
	}

	public enum MeasureSlot {
		/**
		 * Values run from 1 to 9 in declaration order, so getValue() equals ordinal() + 1; for
		 * example, BeforeDinner has index 5 and value 6.
		 */
		Morning(1), BeforeBreakfast(2), AfterBreakfast(3), BeforeLaunch(4), AfterLaunch(
				5), BeforeDinner(6), AfterDinner(7), BedTime(8), Midnight(9);

		private final int mValue;

		MeasureSlot(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum EatTime {
		/**
		 * getValue() returns 0.5, 1.0 or 2.0, matching the constant names, as a float.
		 */
		HalfHour(0.5f), OneHour(1.0f), TwoHours(2.0f);

		private final float mValue;

		EatTime(float value) {
			mValue = value;
		}

		public float getValue() {
			return mValue;
		}
	}

	public enum ImportStatus {
		ImportSuccess, NoNeedImport, ImportFail;
	}

	/**
	 * 1.飯前 2.飯後
	 */
	public enum GlucoseTimeSlot {
		/**
		 * As in MeasureSlot, each value is ordinal() + 1; for example, AM has index 2 and value 3.
		 */
		AC(1), PC(2), AM(3), PM(4), ALL(5);

		private final int mValue;

		GlucoseTimeSlot(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum UploadStatusEnum {
		/**
		 * Codes are kept as strings, so "200" and "2000" are different codes and a lookup has to
		 * compare the full text.
		 */
		Successful("200"), DiarySuccessful("2000"), NoMappingAccount("2002"), AlreadyExistRecord(
				"2003"), MeasureDateFormatInvaild("2004"), RecordContentFormatError(
				"400"), RecordContentFail("4001"), DataTypeInvaild("4004"), ParsingContentFail(
				"4005"), ParamsEmpty("4006"), NeedParams("4007"), DecryptionFail(
				"4008"), OtherError("4010"), ServerFail("500");

		private final String mValue;

		UploadStatusEnum(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * 0 - url為空 1 - url路徑缺少schema或authority 2 - 沒有錯誤 3 - 沒有網路 4 -
	 * 沒有需要上傳的紀錄
	 */
	public enum UploadParamErrorCode {
		/**
		 * No explicit value is stored here, so the 0 to 4 numbering above is just ordinal(), and
		 * it holds only while the constants stay in this order.
		 */
		UnknownURL, InvalidURL, NoError, NoInternet, NoUploadRecord;
	}
}
