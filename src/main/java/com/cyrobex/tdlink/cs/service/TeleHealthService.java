/*
 * Uploads locally stored medical measurement rows to a remote telehealth endpoint, sending one
 * plain-text POST for each kind of measurement present in a row.
 * uploadMedicalRecordToTelHealthSystem reads rows through MedicalRecordDao, finds the encryption
 * setting for the target URL, builds key=value lines with httpLine and passes each body to
 * sendRequest. sendRequest picks httpsSend or normalHttpSend by the URL protocol, parses the
 * reply, marks or deletes the row on success and reports progress through the caller's Handler.
 * The m2002DevIds list is reset at the start of every upload and filled by sendRequest. When it is
 * non-empty after the loop, the upload ends with error code 2002.
 */
package com.cyrobex.tdlink.cs.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.DbConst;
import com.cyrobex.tdlink.cs.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.db.dao.MedicalRecordDao;
import app.db.dao.SystemUrlDao;
import app.exception.ErrorCodeException;
import app.upload.model.PendingUpload;
import com.cyrobex.tdlink.cs.util.AES128Utils;
import com.cyrobex.tdlink.cs.util.MathUtils;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import app.net.tls.HttpClientFactory;
import app.net.tls.LegacyTlsSocketFactory;
import app.util.BluetoothHelper;
import device.model.BloodTestType;
import device.model.MeasureType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class TeleHealthService {

	/**
	 * Both DAOs are built over the same SQLiteDatabase passed to the constructor, so row queries
	 * and the mark or delete calls work on one database.
	 */
	private SystemUrlDao mTeleHealthSystemURLDao;
	private MedicalRecordDao mMedicalRecordDao;

	/**
	 * Shared between the upload loop and sendRequest. It holds the glucose-device MAC of every
	 * request whose reply matched NoMappingAccount, with no duplicates. It is cleared when each
	 * upload starts, so after a call it reflects only that run.
	 */
	public List<String> m2002DevIds;

	public TeleHealthService(SQLiteDatabase sql) {
		mMedicalRecordDao = new MedicalRecordDao(sql);
		mTeleHealthSystemURLDao = new SystemUrlDao(sql);
	}

	// --------------------- Check Upload Params
	// --------------------------------------------
	public TDLinkEnum.UploadParamErrorCode checkUploadParams(
			Map<String, Object> uploadParams) {
		// Only an empty URL yields UnknownURL. Any other string is judged by Patterns.WEB_URL. For
		// example, "not a url" fails the match and returns InvalidURL, while a well-formed http
		// URL returns NoError.
		TDLinkEnum.UploadParamErrorCode uploadErrorCode = TDLinkEnum.UploadParamErrorCode.NoError;

		String urlStr = String.valueOf(uploadParams
				.get("TELEHEALTH_URL"));

		if (uploadErrorCode.equals(TDLinkEnum.UploadParamErrorCode.NoError)) {

			// check URL
			if (!TextUtils.isEmpty(urlStr)) {
				boolean isMatch = false;
				if (urlStr == null || urlStr.length() == 0) {
					uploadErrorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
				}
				isMatch = Patterns.WEB_URL.matcher(urlStr).matches();
				if (!isMatch) {
					uploadErrorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
				}
			} else {
				uploadErrorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
			}
		}

		return uploadErrorCode;
	}

	// ------------------------ Find Upload Tele Health Information
	// -------------------------------
	public List<PendingUpload> findTeleHealthUrlInfo() {
		// Returns the stored system URL entries. The upload method reads a list of the same type
		// from its parameter map under TELE_HEALTH_SYSTEM_URL to find the encryption flag and key
		// for the chosen URL.
		return mTeleHealthSystemURLDao.loadSystemUrls();
	}

	// --------------------- set time ----------------------------
	// get MedicalRecordTimeSet
	private Map<String, String> getTimeMap(Context context) {
		// Reads the five daily-schedule preferences as strings, each with an HH:mm default. For
		// example, an unset LUNCH_TIME becomes "12:00". The map only feeds the glucose time-range
		// calculation.
		Map<String, String> timeMap = new HashMap<>();
		timeMap.put(
				"GET_UP_TIME",
				String.valueOf(BluetoothHelper
						.getPreference(
								context,
								"GET_UP_TIME",
								"07:00")));

		timeMap.put(
				"BREAKFAST_TIME",
				String.valueOf(BluetoothHelper
						.getPreference(
								context,
								"BREAKFAST_TIME",
								"08:00")));

		timeMap.put(
				"LUNCH_TIME",
				String.valueOf(BluetoothHelper
						.getPreference(
								context,
								"LUNCH_TIME",
								"12:00")));

		timeMap.put(
				"DINNER_TIME",
				String.valueOf(BluetoothHelper
						.getPreference(
								context,
								"DINNER_TIME",
								"18:00")));

		timeMap.put(
				"SLEEP_TIME",
				String.valueOf(BluetoothHelper
						.getPreference(
								context,
								"SLEEP_TIME",
								"23:00")));

		return timeMap;
	}

	// ------------------------------ Upload Medical Record To Tele Health System
	// -------------------------------
	public void uploadMedicalRecordToTelHealthSystem(HashMap<String, Object> uploadParams, Handler medicalRecordToTeleHealthSystemHandler, boolean delUnuploadOnly, Context context) throws ClientProtocolException, IOException {

		// Walks every queried row in order, sending up to twelve requests per row. A timeout or an
		// ErrorCodeException aborts the whole run. Afterwards it either throws, with code 2002 for
		// unmapped devices or -1 when every row failed, or sends handler message 3. A run with no
		// rows sends message 5 and does not throw.
		boolean isEncryption = false;
		byte[] encryptionKey = null;

		// The list is reused rather than replaced, so sendRequest, which adds to it without a null
		// check, always sees a non-null list during this run.
		if (m2002DevIds == null) {
			m2002DevIds = new ArrayList<>();
		} else {
			m2002DevIds.clear();
		}

		// Upload Params
		String urlStr = String.valueOf(uploadParams
				.get("TELEHEALTH_URL"));
		String groupId = "";

		String gatewayId = String.valueOf(uploadParams
				.get("GATEWAY_ID"));

		// Tele Health system URLs
		List<PendingUpload> teleHealthSystemUrles = (List<PendingUpload>) uploadParams
				.get("TELE_HEALTH_SYSTEM_URL");

		// The first entry whose text equals the URL exactly supplies the flag and the key. If
		// nothing matches, encryption stays off and the key stays null. The list must be present
		// in the map, or the loop throws a NullPointerException.
		for (PendingUpload url : teleHealthSystemUrles) {
			if (url.getText().equals(urlStr)) {
				isEncryption = url.isEnabled();
				encryptionKey = url.getBytes();

				break;
			}
		}

		// Fixed AES-128 keys for the local servers
		if (urlStr
				.contains("http://192.168.30.33/TDCareV1.07/")) {
			isEncryption = true;
			encryptionKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0 };
		} else if (urlStr
				.contains("192.168.30.33")) {
			isEncryption = true;
			encryptionKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0 };
		}

		// HTTPS SSL
		HttpsURLConnection.setDefaultSSLSocketFactory(new LegacyTlsSocketFactory());
		// The host verifier is set on each HTTPS connection in httpsSend

		//
		// -----------------------------------------------------------------------------------------------

		// get All Medical Record
		Handler handler = medicalRecordToTeleHealthSystemHandler;

		// This method sends message 1 before the query, 3 on normal completion and 5 when there
		// are no rows. sendRequest sends message 2 once per request. What each code means is
		// decided by the handler.
		handler.sendEmptyMessage(1);
		// Each row is an Object[] read by fixed column positions below. Changing the column order
		// of the query breaks every parse that follows.
		List<Object[]> medicalRecords = mMedicalRecordDao
				.queryRecords(delUnuploadOnly);

		// setting connection time out
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 0;
		if (context.getResources().getConfiguration().locale
				.equals(Locale.TAIWAN)) {
			timeoutConnection = 120000;
		} else {
			timeoutConnection = 30000;
		}
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Delete after upload
		String delAfterUploadSetting = BluetoothHelper
				.getPreference
				(context,
				"DEL_AFTER_UPLOAD", "1").toString();
		// "0" deletes records after a successful upload

		if (medicalRecords.size() > 0) {

			// uploadedRecords grows once per request answered, whether it succeeded or failed.
			// uploadFailCounts grows once per failed request. failedRecords counts rows in which
			// every request failed.
			int uploadedRecords = 0;
			int uploadFailCounts = 0;
			int failedRecords = 0;

			for (Object[] datas : medicalRecords) {
				// These snapshots let the check after the measurements see what this row alone
				// added to the two counters.
				int uploadedBefore = uploadedRecords;
				int failedBefore = uploadFailCounts;
				// get MedicalRecordRecId
				int medicalRecordRecId = Integer.parseInt(String.valueOf(datas[0]));
				String operatorId = String.valueOf(datas[12]);
				String patientId = String.valueOf(datas[13]);
				// get record MeasureDate
				long measureDateRecord = Long.parseLong(String.valueOf(datas[1]));
				Calendar measureCalendarRecord = Calendar.getInstance();
				measureCalendarRecord.setTimeInMillis(measureDateRecord);
				// get BP MeasureDate
				long measureDateBP = Long.parseLong(String.valueOf(datas[2]));
				Calendar measureCalendarBP = Calendar.getInstance();
				measureCalendarBP.setTimeInMillis(measureDateBP);
				// get Glu MeasureDate
				long measureDateGlu = Long.parseLong(String
						.valueOf(datas[3]));
				Calendar measureCalendarGlu = Calendar.getInstance();
				measureCalendarGlu.setTimeInMillis(measureDateGlu);
				// get HearingAge MeasureDate
				long measureDateHearingAge = Long.parseLong(String
						.valueOf(datas[4]));
				Calendar measureCalendarHearingAge = Calendar.getInstance();
				measureCalendarHearingAge.setTimeInMillis(measureDateHearingAge);
				// get ActivityTracker MeasureDate
				long measureDateActivityTracker = Long.parseLong(String
						.valueOf(datas[5]));
				Calendar measureCalendarActivityTracker = Calendar
						.getInstance();
				measureCalendarActivityTracker
						.setTimeInMillis(measureDateActivityTracker);
				// get Weight MeasureDate
				long measureDateWeight = Long.parseLong(String.valueOf(datas[6]));
				Calendar measureCalendarWeight = Calendar.getInstance();
				measureCalendarWeight.setTimeInMillis(measureDateWeight);

				// A weight date of 0 falls back to the row's record date. This calendar also
				// stamps the watch-clock, manual weight and steps requests, so it affects all
				// three.
				if (measureCalendarWeight.getTimeInMillis() == 0) {
					measureCalendarWeight.setTimeInMillis(measureCalendarRecord.getTimeInMillis());
				}

				// get BP DeviceModelName
				String deviceModelNameBP = datas[7].toString();
				if (TextUtils.isEmpty(deviceModelNameBP)) {
					deviceModelNameBP = "iFORA";
				}
				// get Glu DeviceModelName
				String deviceModelNameGlu = datas[8].toString();
				if (TextUtils.isEmpty(deviceModelNameGlu)) {
					deviceModelNameGlu = "iFORA";
				}
				// get HearingAge DeviceModelName
				String deviceModelNameHearingAge = datas[9].toString();
				if (TextUtils.isEmpty(deviceModelNameHearingAge)) {
					deviceModelNameHearingAge = "iFORA";
				}
				// get ActivityTracker DeviceModelName
				String deviceModelNameActivityTracker = datas[10].toString();
				if (TextUtils.isEmpty(deviceModelNameActivityTracker)) {
					deviceModelNameActivityTracker = "iFORA";
				}
				// get WatchClock DeviceModelName
				String deviceModelNameWatchClock = datas[11].toString();
				if (TextUtils.isEmpty(deviceModelNameWatchClock)) {
					deviceModelNameWatchClock = "iFORA";
				}

				// weightValue and steps drive the two manual requests, with DataType 901 and 902.
				double weightValue = Double.parseDouble(String.valueOf(datas[14]));
				long steps = Long.parseLong(String.valueOf(datas[15]));

				// Blood Pressure
				String dataBPHighPressure = String.valueOf(datas[16]);
				float highPressure = Float.parseFloat(dataBPHighPressure);
				String dataBPLowPressure = String.valueOf(datas[17]);
				float lowPressure = Float.parseFloat(dataBPLowPressure);
				String dataBPPulse = String.valueOf(datas[18]);
				float pulse = Float.parseFloat(dataBPPulse);
				String dataBPValue6 = String.valueOf(datas[19]);
				int bpValue6 = Integer.parseInt(dataBPValue6);
				String dataBPValue5 = String.valueOf(datas[20]);
				int bpValue5 = Integer.parseInt(dataBPValue5);

				// Blood Glucose
				String dataGluValue = String.valueOf(datas[21]);
				float gluValue = Float.parseFloat(dataGluValue);
				String dataGluYear = String.valueOf(datas[22]);
				float glY = Float.parseFloat(dataGluYear);
				String dataGluMonth = String.valueOf(datas[23]);
				float glM = Float.parseFloat(dataGluMonth);
				String dataGluEatState = String.valueOf(datas[24]);
				int glu_cf = Integer.parseInt(dataGluEatState);
				String GluistimeAfterDinner = String.valueOf(datas[25]);
				Integer Gluistime = Integer.parseInt(GluistimeAfterDinner);

				// Hearing Age
				String HearingAgeLeBase = String.valueOf(datas[26]);
				float LeBase = Float.parseFloat(HearingAgeLeBase);
				Log.e("WS_VALUE_1", String.valueOf(LeBase));
				String HearingAgeReBase = String.valueOf(datas[27]);
				float ReBase = Float.parseFloat(HearingAgeReBase);
				String HearingAgePerBase = String.valueOf(datas[28]);
				float PerBase = Float.parseFloat(HearingAgePerBase);
				String HearingAgeLeHf = String.valueOf(datas[29]);
				int LeHf = Integer.parseInt(HearingAgeLeHf);
				String HearingAgeReHf = String.valueOf(datas[30]);
				int ReHf = Integer.parseInt(HearingAgeReHf);

				// Activity Tracker
				String ActivityTrackerSteps = String.valueOf(datas[31]);
				float ActivityStep = Float.parseFloat(ActivityTrackerSteps);
				String ActivityTrackerDistance = String.valueOf(datas[32]);
				float ActivityMeter = Float.parseFloat(ActivityTrackerDistance);
				String ActivityTrackerCal = String.valueOf(datas[33]);
				float ActivityCal = Float.parseFloat(ActivityTrackerCal);
				String ActivityTrackerActivityHours = String.valueOf(datas[34]);
				int ActivityHours = Integer.parseInt(ActivityTrackerActivityHours);
				String ActivityTrackerActivityLevel = String.valueOf(datas[35]);
				int ActivityLevel = Integer.parseInt(ActivityTrackerActivityLevel);

				// BP (WatchClock)
				String WatchClockHighPressureMean = String.valueOf(datas[36]);
				float HighPressureMean = Float.parseFloat(WatchClockHighPressureMean);
				String WatchClockLowPressureMean = String.valueOf(datas[37]);
				float LowPressureMean = Float.parseFloat(WatchClockLowPressureMean);
				String WatchClockPulseMean = String.valueOf(datas[38]);
				float WatchClockPulse = Float.parseFloat(WatchClockPulseMean);
				String WatchClockMeaHasArrhTypeOfHFS = String.valueOf(datas[39]);
				int MeaHasArrhTypeOfHF = Integer.parseInt(WatchClockMeaHasArrhTypeOfHFS);
				String WatchClockMeasureCntS = String.valueOf(datas[40]);
				int WatchClockMeasureCnt = Integer.parseInt(WatchClockMeasureCntS);

				int historyFlag = Integer.parseInt(String
						.valueOf(datas[41]));
				String glucoseMeasureRecId = String.valueOf(datas[42]);

				String gluDeviceMac = String.valueOf(datas[43]);
				String bpDeviceType = datas[44].toString();
				if (TextUtils.isEmpty(bpDeviceType)) {
					bpDeviceType = "iFORA";
				}
				String gluDeviceType = datas[45].toString();
				if (TextUtils.isEmpty(gluDeviceType)) {
					gluDeviceType = "iFORA";
				}
				String hearingAgeDeviceType = datas[46].toString();
				if (TextUtils.isEmpty(hearingAgeDeviceType)) {
					hearingAgeDeviceType = "iFORA";
				}
				String activityTrackerDeviceType = datas[47].toString();
				if (TextUtils.isEmpty(activityTrackerDeviceType)) {
					activityTrackerDeviceType = "iFORA";
				}
				// The watch-clock type is defaulted the other way round, but the result is the
				// same: an empty column gives "iFORA".
				String watchClockDeviceType = "iFORA";
				if (!TextUtils.isEmpty(datas[48].toString())) {
					watchClockDeviceType = datas[48].toString();
				}

				int bpFlag = Integer.parseInt(String.valueOf(datas[49]));

				int NowSteps = Integer.parseInt(String.valueOf(datas[50]));

				int BPDeviceUploadedType = Integer.parseInt(String.valueOf(datas[51]));

				// This column value is sent as the DataType of the activity request, unlike the
				// other kinds, which use fixed codes.
				int ActivityTrackerType = Integer.parseInt(String.valueOf(datas[52]));

				int weightDataType = Integer.parseInt(String.valueOf(datas[53]));

				// Header shared by every request of this record
				StringBuilder diarys = new StringBuilder();
				// These header lines are common to every request built from this row. Each
				// measurement copies them into a new builder, so one measurement's fields never
				// leak into the next request.
				diarys.append(httpLine("GatewayType", "I_CS_A"));
				diarys.append(httpLine("GatewayID", gatewayId));
				diarys.append(httpLine("ExtensionID", "0"));
				diarys.append(httpLine("FunctionName", "AddNewData"));

				// The group id is read again for every row. sendRequest stores a GROUP_ID
				// preference from any four-line reply, so later rows carry the value the server
				// returned.
				groupId = BluetoothHelper
						.getPreference
								(context,
								"GROUP_ID", "").toString();

				diarys.append(httpLine("GroupID", groupId));
				diarys.append(httpLine("PatientID", patientId));
				diarys.append(httpLine("OperatorID", operatorId));
				// Glucose
				try {
					// Glucose is sent only for a positive value. A zero or negative value skips
					// the request, and the same rule applies to each kind below.
					if (gluValue > 0) {

						if (historyFlag == 0) {
							TDLinkEnum.EatTime eatTime = MedicalRecordUtils
									.getEatTime((Float) BluetoothHelper
											.getPreference(context, "EAT_TIME", PreferenceDefaultValue.EAT_TIME));
							Map<String, String> timeMap = getTimeMap(context);

							BloodTestType glucoseType = BloodTestType.QC;
							switch (glu_cf) {
								case 0:
									glucoseType = BloodTestType.General;
									break;
								case 1:
									glucoseType = BloodTestType.AC;
									break;
								case 2:
									glucoseType = BloodTestType.PC;
									break;
							}
							int[] timeRange = MedicalRecordUtils.calGlucoseTimeRange(glucoseType, measureCalendarRecord.getTimeInMillis(),
									timeMap, eatTime);
							boolean isBeforeBreakfast = timeRange[1] == TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
						}
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", deviceModelNameGlu));
						req_content.append(httpLine("DeviceType", gluDeviceType));
						req_content.append(httpLine("DataType", "1"));
						// Calendar.MONTH counts from zero, so a March date reads 2 and is sent as
						// "3".
						req_content.append(httpLine("Year", String.valueOf(measureCalendarGlu.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarGlu.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarGlu.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarGlu.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarGlu.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarGlu.get(Calendar.SECOND))));
						// Value1 is the glucose value passed through MathUtils.round with 0
						// digits. Value4 carries the raw eat-state code from the row.
						req_content.append(httpLine("Value1", String.valueOf(MathUtils.round(gluValue, 0))));
						req_content.append(httpLine("Value4", String.valueOf(glu_cf)));

						// The counters are passed by value, so the two-element result must be
						// assigned back, or the next request would start from stale counts.
						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}

					// Blood Pressure
					if (highPressure > 0) {
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", deviceModelNameBP));
						req_content.append(httpLine("DeviceType", bpDeviceType));
						req_content.append(httpLine("DataType", "2"));
						req_content.append(httpLine("Year", String.valueOf(measureCalendarBP.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarBP.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarBP.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarBP.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarBP.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarBP.get(Calendar.SECOND))));
						req_content.append(httpLine("Value1", String.valueOf(MathUtils.round(highPressure, 0))));
						req_content.append(httpLine("Value2", String.valueOf(MathUtils.round(lowPressure, 0))));
						req_content.append(httpLine("Value3", String.valueOf(MathUtils.round(pulse, 0))));
						req_content.append(httpLine("Value5", String.valueOf(bpValue5)));
						req_content.append(httpLine("Value6", String.valueOf(bpValue6)));

						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}

					// Hearing Age
					if (LeBase > 0) {
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", deviceModelNameHearingAge));
						req_content.append(httpLine("DeviceType", hearingAgeDeviceType));
						req_content.append(httpLine("DataType", "8"));
						req_content.append(httpLine("Year", String.valueOf(measureCalendarHearingAge.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarHearingAge.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarHearingAge.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarHearingAge.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarHearingAge.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarHearingAge.get(Calendar.SECOND))));
						req_content.append(httpLine("Value1", MathUtils.convertValueToString(LeBase, "##0.0")));
						req_content.append(httpLine("Value2", String.valueOf(ReBase)));
						req_content.append(httpLine("Value3", String.valueOf(PerBase)));

						Log.e("WS_VALUE_params", req_content.toString());

						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}
					// Activity Tracker
					if (ActivityStep > 0) {
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", deviceModelNameActivityTracker));
						req_content.append(httpLine("DeviceType", activityTrackerDeviceType));
						req_content.append(httpLine("DataType", String.valueOf(ActivityTrackerType)));
						req_content.append(httpLine("Year", String.valueOf(measureCalendarActivityTracker.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarActivityTracker.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarActivityTracker.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarActivityTracker.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarActivityTracker.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarActivityTracker.get(Calendar.SECOND))));
						req_content.append(httpLine("Value1", String.valueOf(ActivityStep)));

						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}

					// BP (WatchClock)
					if (HighPressureMean > 0) {
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", deviceModelNameWatchClock));
						req_content.append(httpLine("DeviceType", watchClockDeviceType));
						req_content.append(httpLine("DataType", "7"));
						req_content.append(httpLine("Year", String.valueOf(measureCalendarWeight.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarWeight.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarWeight.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarWeight.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarWeight.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarWeight.get(Calendar.SECOND))));
						req_content.append(httpLine("Value1", String.valueOf(HighPressureMean)));
						req_content.append(httpLine("Value2", String.valueOf(LowPressureMean)));

						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}
					// Manual input
					if (weightValue > 0) {
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", "MANUAL"));
						req_content.append(httpLine("DeviceType", "MANUAL"));
						req_content.append(httpLine("DataType", String.valueOf(901)));
						req_content.append(httpLine("Year", String.valueOf(measureCalendarWeight.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarWeight.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarWeight.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarWeight.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarWeight.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarWeight.get(Calendar.SECOND))));
						req_content.append(httpLine("Value1", MathUtils.convertValueToString(weightValue, "#0.0")));

						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}

					// Steps
					if (steps > 0) {
						StringBuilder req_content = new StringBuilder(diarys);
						req_content.append(httpLine("DeviceID", "MANUAL"));
						req_content.append(httpLine("DeviceType", "MANUAL"));
						req_content.append(httpLine("DataType", String.valueOf(902)));

						req_content.append(httpLine("Year", String.valueOf(measureCalendarWeight.get(Calendar.YEAR))));
						req_content.append(httpLine("Month", String.valueOf(measureCalendarWeight.get(Calendar.MONTH) + 1)));
						req_content.append(httpLine("Day", String.valueOf(measureCalendarWeight.get(Calendar.DAY_OF_MONTH))));
						req_content.append(httpLine("Hour", String.valueOf(measureCalendarWeight.get(Calendar.HOUR_OF_DAY))));
						req_content.append(httpLine("Minute", String.valueOf(measureCalendarWeight.get(Calendar.MINUTE))));
						req_content.append(httpLine("Second", String.valueOf(measureCalendarWeight.get(Calendar.SECOND))));
						req_content.append(httpLine("Value1", String.valueOf(steps)));

						List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
								urlStr, encryptionKey, req_content,
								httpParameters, medicalRecordRecId, delAfterUploadSetting,
								delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
								medicalRecords.size(), gluDeviceMac);
						uploadedRecords = updateMedicalRecordDiaryCount.get(0);
						uploadFailCounts = updateMedicalRecordDiaryCount.get(1);

					}

					// Ketone, HCT, HB, cholesterol and uric acid: times at 55-59, device ids at 60-64,
					// device types at 65-69 and first values at 71, 76, 82, 87 and 92
					MeasureType[] otherTypes = { MeasureType.KT, MeasureType.HEMATOCRIT, MeasureType.HB, MeasureType.CHOL, MeasureType.UA };
					// Position i in both arrays describes one type. For example, i=2 (HB) reads
					// its value from column 82, its time from 57, its model from 62 and its device
					// type from 67. The DataType sent is that MeasureType's code.
					int[] otherValueIndexes = { 71, 76, 82, 87, 92 };
					for (int i = 0; i < otherTypes.length; i++) {
						float otherValue = Float.parseFloat(String.valueOf(datas[otherValueIndexes[i]]));
						if (otherValue > 0) {
							Calendar measureCalendarOther = Calendar.getInstance();
							measureCalendarOther.setTimeInMillis(Long.parseLong(String.valueOf(datas[55 + i])));
							String deviceModelNameOther = datas[60 + i].toString();
							String otherDeviceType = datas[65 + i].toString();
							StringBuilder req_content = new StringBuilder(diarys);
							req_content.append(httpLine("DeviceID", TextUtils.isEmpty(deviceModelNameOther) ? "iFORA" : deviceModelNameOther));
							req_content.append(httpLine("DeviceType", TextUtils.isEmpty(otherDeviceType) ? "iFORA" : otherDeviceType));
							req_content.append(httpLine("DataType", String.valueOf(otherTypes[i].code)));
							req_content.append(httpLine("Year", String.valueOf(measureCalendarOther.get(Calendar.YEAR))));
							req_content.append(httpLine("Month", String.valueOf(measureCalendarOther.get(Calendar.MONTH) + 1)));
							req_content.append(httpLine("Day", String.valueOf(measureCalendarOther.get(Calendar.DAY_OF_MONTH))));
							req_content.append(httpLine("Hour", String.valueOf(measureCalendarOther.get(Calendar.HOUR_OF_DAY))));
							req_content.append(httpLine("Minute", String.valueOf(measureCalendarOther.get(Calendar.MINUTE))));
							req_content.append(httpLine("Second", String.valueOf(measureCalendarOther.get(Calendar.SECOND))));
							req_content.append(httpLine("Value1", String.valueOf(otherValue)));

							List<Integer> updateMedicalRecordDiaryCount = sendRequest(context, isEncryption,
									urlStr, encryptionKey, req_content,
									httpParameters, medicalRecordRecId, delAfterUploadSetting,
									delUnuploadOnly, uploadedRecords, uploadFailCounts, handler,
									medicalRecords.size(), gluDeviceMac);
							uploadedRecords = updateMedicalRecordDiaryCount.get(0);
							uploadFailCounts = updateMedicalRecordDiaryCount.get(1);
						}
					}

				} catch (ConnectTimeoutException e) {
					throw e;
				} catch (ErrorCodeException e) {
					throw e;
				}

				// A row counts as failed when it had at least one failure and every new response
				// was a failure. For example, three requests that all fail add 3 and 3, so the row
				// counts. Three requests with one failure add 3 and 1, so it does not. A row with
				// no positive measurement adds nothing and is not counted.
				if (uploadFailCounts > failedBefore && uploadedRecords - uploadedBefore == uploadFailCounts - failedBefore) {
					failedRecords++;
				}

			}

			// The unmapped-device error takes precedence over the all-rows-failed error, even when
			// every row also failed.
			if (m2002DevIds != null && m2002DevIds.size() > 0) {
				String error = context.getString(R.string.group_id_error);
				ErrorCodeException uploadException = new ErrorCodeException(error, 2002, "");
				throw uploadException;
			} else if (failedRecords == medicalRecords.size()) {
				// Build Exception
				String error = context.getString(
						R.string.upload_message_upload_fail);
				ErrorCodeException uploadException = new ErrorCodeException(
						error, -1, "");
				throw uploadException;
			} else {
				handler.sendEmptyMessage(3);
			}
		} else {
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * Sends one request body and folds its outcome into the running counters. The result is the
	 * list [uploadedRecords, uploadFailCounts] after this request. On success the row is marked
	 * and may be deleted. Every reply, success or failure, raises the first count and posts
	 * progress message 2.
	 */
	private List<Integer> sendRequest(Context context, boolean isEncryption, String urlStr, byte[] encryptionKey, StringBuilder req, HttpParams httpParameters, int medicalRecordRecId, String delAfterUploadSetting, boolean delUnuploadOnly, int uploadedRecords, int uploadFailCounts, Handler handler, int uploadRecordCounts, String gluDeviceMac) throws ConnectTimeoutException, ErrorCodeException, IOException {
		List<Integer> updateMedicalRecordDiaryCount = new ArrayList<>();
		HttpsAndHttpResponseResult httpsAndHttpResponseResult;
		// Choose the sender by the URL protocol
		String type = new URL(urlStr).getProtocol();
		if (type.toLowerCase(Locale.US).equals("https")) {
			httpsAndHttpResponseResult = httpsSend(urlStr, req.toString(), context);
		} else {
			httpsAndHttpResponseResult = normalHttpSend(urlStr, req.toString(), context, encryptionKey, isEncryption);
		}
		// Upload message
		String uploadMessage = "";
		int returnCode = 0;
		returnCode = httpsAndHttpResponseResult.responseCodeSync;
		// First line is the result code, optionally followed by group id, patient id and record id
		String reponseStringSplit2[] = httpsAndHttpResponseResult.responseStringSync.split("\r\n");
		try {
			// parseInt runs before uploadMessage is set, so a first line that is not a bare
			// integer leaves uploadMessage empty. Leading spaces count, so " 0" is not a bare
			// integer. An empty body behaves the same way.
			int resultCode = Integer.parseInt(reponseStringSplit2[0]);
			uploadMessage = reponseStringSplit2[0].trim();
			if (reponseStringSplit2.length == 4) {
				String groupid = reponseStringSplit2[1].trim();
				String patientid = reponseStringSplit2[2].trim();
				String measureRecId = reponseStringSplit2[3].trim();
				BluetoothHelper.putPreference(context, "PATIENT_ID", patientid);
				BluetoothHelper.putPreference(context, "GROUP_ID", groupid);
			}
		} catch (NumberFormatException e) {
			// A reply whose first line is not numeric, together with status 404, becomes an
			// UnknownHostException, an IOException that aborts the whole upload.
			if (httpsAndHttpResponseResult.responseCodeSync == 404) {
				throw new UnknownHostException();
			}
		}

		if (isUploadSuccessful(returnCode, uploadMessage)) {
			// --------------------------------------------------------------------------------------------------------------------------------------
			// Mark the record as uploaded
			mMedicalRecordDao.markRecordDeleted(medicalRecordRecId);

			// The preference value "0" also deletes the record by id, then calls the bulk delete
			// with the same delUnuploadOnly flag.
			if (delAfterUploadSetting.equals("0")) {
				mMedicalRecordDao.deleteRecord(delUnuploadOnly, medicalRecordRecId);
				mMedicalRecordDao.deleteRecords(delUnuploadOnly, true);
			}


			// Progress message 2 carries the total row count as UPLOAD_RECORD_SIZE and this
			// per-request counter as UPLOAD_RECORDS.
			uploadedRecords++;

			if (uploadedRecords > 0) {
				Bundle bundle = new Bundle();
				Message message = handler.obtainMessage(2);

				bundle.clear();
				bundle.putInt("UPLOAD_RECORD_SIZE", uploadRecordCounts);
				bundle.putInt("UPLOAD_RECORDS", uploadedRecords);
				message.setData(bundle);

				handler.sendMessage(message);
			}
		} else {
			// --------------------------------------------------------------------------------------------------------------------------------------
			// Upload fail
			uploadFailCounts++;

			// The message was trimmed when it was parsed, so this compares the first reply line.
			// The MAC is added once, however many of its requests fail.
			if (uploadMessage.trim().equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())) {
				if (!m2002DevIds.contains(gluDeviceMac)) {
					m2002DevIds.add(gluDeviceMac);
				}
			}

			// A failure also raises the answered-request count. The all-failed test for a row
			// depends on both counters moving together on failure.
			uploadedRecords++;

			if (uploadedRecords > 0) {
				Bundle bundle = new Bundle();
				Message message = handler.obtainMessage(2);

				bundle.clear();
				bundle.putInt("UPLOAD_RECORD_SIZE", uploadRecordCounts);
				bundle.putInt("UPLOAD_RECORDS", uploadedRecords);
				message.setData(bundle);

				handler.sendMessage(message);
			}
		}
		updateMedicalRecordDiaryCount.add(uploadedRecords);
		updateMedicalRecordDiaryCount.add(uploadFailCounts);
		return updateMedicalRecordDiaryCount;
	}


	/**
	 * && binds tighter than ||, so the result is true when the status is 200 and one of three
	 * things holds. The message is empty; or it equals DiarySuccessful untrimmed; or its trimmed
	 * form is not NoMappingAccount and equals Successful, AlreadyExistRecord or
	 * MeasureDateFormatInvaild. Any status other than 200 is false, and a null message throws.
	 */
	public static boolean isUploadSuccessful(int responseCode, String message) {
		// Successful when the response code is 200 and the result is empty,
		// DiarySuccessful, Successful, AlreadyExistRecord or MeasureDateFormatInvaild
		if (responseCode == 200 && (message.length() == 0
				|| message.equals(TDLinkEnum.UploadStatusEnum.DiarySuccessful.getValue())
				|| !message.trim().equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())
				&& (message.trim().equals(TDLinkEnum.UploadStatusEnum.Successful.getValue())
				|| message.trim().equals(TDLinkEnum.UploadStatusEnum.AlreadyExistRecord.getValue())
				|| message.trim().equals(TDLinkEnum.UploadStatusEnum.MeasureDateFormatInvaild.getValue())))) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Send by HTTPS
	 *
	 * @param httpUrl URL
	 */
	public HttpsAndHttpResponseResult httpsSend(String httpUrl, String req_content, Context context) {
		// Never throws. Any exception leaves the defaults, an empty body and status -1, or the
		// body alone if the failure comes after reading it. For error statuses, getInputStream
		// throws, so those also end as "" and -1.
		HttpsURLConnection urlConn = null;
		String responseStringSync = "";
		int responseCodeSync = -1;

		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(new LegacyTlsSocketFactory());
			// The default verifier is captured before the anonymous class is built, so the class
			// can hand listed hosts to the platform's usual check.
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			// Host name verifier that accepts only the known tele health hosts
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				// Hosts are compared case-insensitively with the host of each
				// DbConst.TELE_HEALTH_URLS entry, and entries that fail to parse are skipped. An
				// unlisted host gets false, which fails the connection. A listed host gets
				// whatever the default verifier decides.
				public boolean verify(String hostname, SSLSession session) {
					for(String url : DbConst.TELE_HEALTH_URLS) {
						try {
							URL tempURL = new URL(url);
							if (tempURL.getHost().toLowerCase(Locale.US).equals(hostname.toLowerCase(Locale.US))) {
								return defaultVerifier.verify(hostname, session);
							}
						} catch (Exception e) {
						}
					}
					return false;
				}
			};
			// Install the host verifier on this connection
			// Get url
			URL url = new URL(httpUrl);
			urlConn = (HttpsURLConnection) url.openConnection();
			// The verifier is set on this connection only, so it leaves other HTTPS connections
			// unchanged.
			urlConn.setHostnameVerifier(allHostsValid);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			// Ignoring cache is permitted
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			// Use POST to send
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");
			int timeoutConnection = 0;
			// Only the country is compared here, so any locale with country TW gets the 120000 ms
			// connect timeout, whatever its language.
			if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
				timeoutConnection = 120000;
			} else {
				timeoutConnection = 30000;
			}
			urlConn.setConnectTimeout(timeoutConnection);

			int timeoutSocket = 5000;
			urlConn.setReadTimeout(timeoutSocket);
			//----------------------------------------------------------------------------------------------------
			DataOutputStream du = new DataOutputStream(urlConn.getOutputStream());

			// writeBytes writes only the low byte of each char, which matches the US-ASCII content
			// type. Any non-ASCII character in a value loses its high byte.
			du.writeBytes(req_content);

			du.flush();
			du.close();

			// Read values
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedReader responseBufferedReader = new BufferedReader(new InputStreamReader(bis));

			StringBuilder responseSb = new StringBuilder();
			String responseLine;

			// readLine strips line ends and the loop appends CRLF after each line, so the body
			// always ends in CRLF. A body "0" becomes "0\r\n", which sendRequest splits back into
			// lines.
			while ((responseLine = responseBufferedReader.readLine()) != null) {
				responseSb.append(responseLine);
				responseSb.append("\r\n");
			}

			responseBufferedReader.close();
			responseStringSync = responseSb.toString();

			bis.close();

			responseCodeSync = urlConn.getResponseCode();
			urlConn.disconnect();
		} catch (Exception e) {
		}

		return new HttpsAndHttpResponseResult(responseStringSync, responseCodeSync);
	}

	/**
	 * Posts the body over plain HTTP with its own timeouts: 120000 ms or 30000 ms to connect by
	 * country, and 5000 ms to read. It returns the body and the status. Any failure, including a
	 * connect timeout, is caught and ends as status -1 with an empty or partial body.
	 */
	public HttpsAndHttpResponseResult normalHttpSend(String url, String req_content, Context context, byte[] encryptionKey, boolean isEncryption) {
		// Send by HTTP, with an AES-128 encrypted body when required
		String responseStringSync = "";
		// setting connection time out

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 0;
		if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
			timeoutConnection = 120000;
		} else {
			timeoutConnection = 30000;
		}
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		int responseCodeSync = -1;

		try {
			HttpPost request = new HttpPost(url);

			ByteArrayEntity entity = null;

			// With encryption on, the x-encryption header marks the body as the output of
			// AES128Utils.doEncrypt under the key. Without it, the body is the string's bytes in
			// the platform default charset.
			if (isEncryption) {
				request.addHeader("x-encryption", "aes-128");
				entity = new ByteArrayEntity(AES128Utils.doEncrypt(encryptionKey, req_content));
			} else {
				entity = new ByteArrayEntity(req_content.getBytes());
			}
			entity.setContentType("text/plain;charset=US-ASCII");

			request.setEntity(entity);

			HttpClient httpClient = HttpClientFactory.createClient(httpParameters);

			HttpResponse response;
			try {
				response = httpClient.execute(request);

			} catch (ConnectTimeoutException e) {
				throw new ConnectTimeoutException();
			}

			// An encrypted response is decrypted as a whole, whatever its reported length, and
			// that result becomes the body.
			if (isEncryption) {
				// Decrypt
				String result = AES128Utils.doDecrypt(encryptionKey, EntityUtils.toByteArray(response.getEntity()));

				responseStringSync = result;


			} else if (response.getEntity().getContentLength() > 0) {

				if (response.getEntity().getContentLength() >= 4) {
					BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
					// available() gives only an initial capacity. The buffer grows as bytes are
					// appended one at a time until end of stream.
					ByteArrayBuffer baf = new ByteArrayBuffer(bis.available());

					for (; ; ) {
						int current = bis.read();
						if (current == -1) {
							break;
						}

						baf.append((byte) current);
					}
					responseStringSync = new String(baf.toByteArray());
				}
			}

			responseCodeSync = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			responseCodeSync = -1;
		}

		return new HttpsAndHttpResponseResult(responseStringSync, responseCodeSync);
	}


	/**
	 * Builds one body line. For example, httpLine("Day", "7") gives "Day=7\r\n". Values are not
	 * escaped, so a value containing CRLF would add extra lines to the body.
	 */
	private String httpLine(String key, String value) {
		return key + "=" + value + "\r\n";
	}

	/**
	 * Pairs a response body with its HTTP status. The defaults, "" and -1, are what the senders
	 * return when no response was read.
	 */
	private class HttpsAndHttpResponseResult {
		private String responseStringSync = "";
		private int responseCodeSync = -1;

		public HttpsAndHttpResponseResult(String responseStringSync, int responseCodeSync) {
			this.responseStringSync = responseStringSync;
			this.responseCodeSync = responseCodeSync;
		}
	}
}
