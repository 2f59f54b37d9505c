/*
 * An Android bound service that uploads stored medical records to a telehealth system and turns
 * each upload step into a notification, a status broadcast and saved preferences. onCreate opens
 * the database and builds two handlers: BindHandler logs binds on a background HandlerThread,
 * while UploadHandler runs on the main looper. startUpload starts an UploadThread, which validates
 * its parameters, calls the TeleHealthService uploader and posts integer codes to UploadHandler.
 * The handler maps each code to text, shows it while the upload screen is hidden, records it in
 * static fields, broadcasts it, and on FINISH_UPLOAD unbinds the stored connection. Subclasses
 * reuse the handler by overriding initDatabase and the start and stop methods.
 */
package com.cyrobex.tdlink.cs;

import app.util.BluetoothHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.service.TeleHealthService;
import app.exception.ErrorCodeException;
import app.exception.NoInternetException;
import app.exception.UploadParamsException;
import app.net.tls.TeleHealthDbHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class UploadRecordService extends Service {
	/**
	 * These are Message.what values shared with subclasses. UploadHandler also switches on the
	 * literal codes 1, 2, 3, 5 and 12, so a new constant cannot reuse those numbers without a
	 * duplicate case label.
	 */
	protected static final int UPLOAD_FAIL = 4;
	protected static final int NO_INTERNET = 6;
	protected static final int UPLOAD_PARAMS_ERROR = 7;
	protected static final int UPLOAD_EXCEPTION = 8;
	protected static final int UPLOADING_KEEP_SCREEN_ON = 9;
	protected static final int FINISH_UPLOAD = 10;
	protected static final int CONNECT_FAIL = 11;

	public final IBinder binder = new LocalBinder();
	public TeleHealthDbHelper dbHelper;
	public Looper looper;
	public UploadThread uploadThread;
	public TeleHealthService uploader;
	public SQLiteDatabase database;
	public BindHandler bindHandler;
	public UploadHandler uiHandler;
	public NotificationCompat.Builder notificationBuilder;

	/**
	 * Because these are static, they keep the latest status text and code across service instances
	 * for as long as the process lives.
	 */
	public static String lastMessage = "";
	public static int lastState = 0;

	public static boolean serviceBound = false;
	/**
	 * uploading is static and shared with UploadCuraSoftService, so a running thread of either
	 * service blocks startUpload in both.
	 */
	public static boolean uploading = false;
	/**
	 * statusText keeps the previous text, which the keep-screen-on and finish codes repeat instead
	 * of producing text of their own.
	 */
	public String statusText;
	/**
	 * While this is true the handler sends no broadcasts; FINISH_UPLOAD clears it.
	 */
	public static boolean broadcastsPaused = false;
	public ServiceConnection serviceConnection;

	public UploadRecordService() {
	}

	/**
	 * Runs from onCreate before the handlers exist. UploadThread's constructor calls the uploader,
	 * so a thread cannot be built before this has run.
	 */
	public void initDatabase() {
		dbHelper = TeleHealthDbHelper.getInstance(getApplicationContext());
		this.database = this.dbHelper.getWritableDatabase();
		this.uploader = new TeleHealthService(this.database);
	}

	public void startUpload() {
		// uploading is only set inside run, so until the thread reaches that point, the non-null
		// uploadThread is what blocks a second start. The field is not cleared when a run ends, so
		// stopUpload has to be called before another upload can begin.
		if ((this.uploadThread == null) && (!uploading)) {
			this.uploadThread = new UploadThread();
			this.uploadThread.start();
		}
	}

	public void stopUpload() {
		// Only drops the reference while no upload is running; it does not interrupt a thread that
		// is already in progress.
		if ((this.uploadThread != null) && (!uploading)) {
			this.uploadThread = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// bindHandler is created in onCreate, which Android runs before onBind, so it is set by
		// the time this runs.
		Message message = this.bindHandler.obtainMessage();
		message.what = 0;
		this.bindHandler.sendMessage(message);
		return this.binder;
	}

	@Override
	public void onCreate() {
		// Bind messages are handled on this background thread.
		HandlerThread handlerThread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);

		// The thread has to be started before getLooper, which blocks until the looper exists.
		handlerThread.start();

		initDatabase();
		this.looper = handlerThread.getLooper();
		this.bindHandler = new BindHandler(this.looper, this);
		// No looper is passed, so UploadHandler binds to the main looper that runs onCreate, and
		// all status handling happens on that thread.
		this.uiHandler = new UploadHandler(this);
	}

	@Override
	public void onDestroy() {
		stopUpload();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}

	/**
	 * Holds the service weakly so that queued messages don't keep it alive; code 0 only writes a
	 * log line.
	 */
	public static final class BindHandler extends Handler {
		public final WeakReference<UploadRecordService> serviceRef;

		public BindHandler(Looper looper, UploadRecordService service) {
			super(looper);
			this.serviceRef = new WeakReference(service);
		}

		@Override
		public void handleMessage(Message message) {
			UploadRecordService service = (UploadRecordService) this.serviceRef.get();
			if (service != null) {
				switch (message.what) {
				case 0:
					Log.i("UploadRecordService", "bind upload service");
				}
			}
		}
	}

	public static class UploadHandler extends Handler {
		public final WeakReference<UploadRecordService> serviceRef;

		public UploadHandler(UploadRecordService service) {
			this.serviceRef = new WeakReference(service);
		}

		@Override
		public void handleMessage(Message message) {
			UploadRecordService service;
			String notificationTitle;
			String notificationMessage;
			Intent intent;
			String uploadMessage;

			// Each early return skips the notification, the broadcast and the state update, so a
			// message that arrives after the service has been collected has no effect.
			if (message == null) {
				return;
			}
			if (this.serviceRef == null) {
				return;
			}
			service = (UploadRecordService) this.serviceRef.get();
			if (service == null) {
				return;
			}

			notificationTitle = service.getString(R.string.data_upload);
			notificationMessage = "";

			switch (message.what) {
			case 5:
				notificationMessage = service.getString(R.string.upload_message_no_record_to_upload);
				break;
			case 1:
				notificationMessage = service.getString(R.string.upload_message_uploading);
				break;
			case 2:
				// For example, UPLOAD_RECORDS 3 selects the plural form for 3 and passes 3 as the
				// format argument.
				int records = message.getData().getInt("UPLOAD_RECORDS");

				notificationMessage = service.getResources().getQuantityString(R.plurals.upload_message_upload_records,
						records, Integer.valueOf(records));
				break;
			case 3:
				notificationMessage = service.getString(R.string.upload_message_upload_successful);
				// Only success, failure and the mapping branch of UPLOAD_EXCEPTION write
				// LAST_UPLOAD_TIME; every other code leaves it as it was.
				UploadRecordService.storeUploadTime(this.serviceRef.get(), false);
				break;
			case UPLOAD_FAIL:
				notificationMessage = service.getString(R.string.upload_message_upload_fail);
				UploadRecordService.storeUploadTime(this.serviceRef.get(), true);
				break;
			case NO_INTERNET:
				notificationMessage = service.getString(R.string.connet_to_internet);
				break;
			case UPLOAD_PARAMS_ERROR:
				notificationMessage = service.getString(R.string.upload_message_url_error);
				break;
			case UPLOAD_EXCEPTION:
				// Only the database uploader fills m2002DevIds; in UploadCuraSoftService,
				// uploader is null, so the else branch applies. When some records had no mapping,
				// the upload counts as done and the text in obj is shown as it is.
				if ((service.uploader != null) && (service.uploader.m2002DevIds != null)
						&& (service.uploader.m2002DevIds.size() > 0)) {
					UploadRecordService.storeUploadTime(this.serviceRef.get(), false);
					notificationMessage = String.valueOf(message.obj);
				} else {
					int errorType = message.arg1;
					String responseMessage = String.valueOf(message.obj);

					// With arg1 200 the server answered, so the trimmed body decides the text. A
					// body equal to the NoMappingAccount value shows the no-mapping text, and any
					// other body shows the URL error. Any other code, such as 500, shows the
					// upload-fail text.
					if (errorType == 200) {
						int resId = responseMessage.trim()
								.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue()) ? R.string.upload_message_no_mapping_result
										: R.string.upload_message_url_error;

						notificationMessage = service.getString(resId);
					} else {
						notificationMessage = service.getString(R.string.upload_message_upload_fail);
					}
				}
				break;
			case UPLOADING_KEEP_SCREEN_ON:
			case FINISH_UPLOAD:
				// Both codes reuse the previous text, so after NO_INTERNET the finish notification
				// and broadcast still carry the no-internet message.
				notificationMessage = service.statusText;
				break;
			case CONNECT_FAIL:
				notificationMessage = service.getString(R.string.upload_message_connection_fail);
				break;
			case 12:
				// Stores the CuraSoft response under a key chosen by the called API
				String responseData = message.getData().getString("CURASOFT_RESPONSE_CONTENT");
				UploadCuraSoftService castService = (UploadCuraSoftService) this.serviceRef.get();
				// Only the auth and Patient paths pick a key. For any other apiName nothing is
				// stored, but the broadcast below still goes out.
				String key = "";
				if (castService.apiName.equals("/auth/v3/app"))
					key = "CURASOFT_TOKEN";
				else if (castService.apiName.equals("/web/v3/rest/Patient")) {
					key = "CURASOFT_PATIENTS";
				}
				if (!key.isEmpty()) {
					BluetoothHelper.putPreference(castService.getApplicationContext(), key, responseData);
				}
			}

			// The notification is shown only while UploadActivity is not visible; the status
			// fields and the broadcast below are updated either way.
			if (!UploadActivity.visible) {
				UploadRecordService.showNotification(service, notificationTitle, notificationMessage, message);
			}

			// statusText is updated after the notification is built, so UPLOADING_KEEP_SCREEN_ON
			// and FINISH_UPLOAD read the text of the message that came before them.
			service.statusText = notificationMessage;
			UploadRecordService.lastState = message.what;
			UploadRecordService.lastMessage = notificationMessage;

			if (!UploadRecordService.broadcastsPaused) {
				intent = new Intent();
				uploadMessage = service.statusText;

				switch (message.what) {
				case 5:
					intent.setAction("com.cyrobex.tdlink.cs.NO_RECORD_TO_UPLOAD");
					break;
				case 1:
					intent.setAction("com.cyrobex.tdlink.cs.UPLOADING");
					break;
				case 2:
					intent.setAction("com.cyrobex.tdlink.cs.ONE_RECORD_UPLOAD_DONE");
					break;
				case 3:
					intent.setAction("com.cyrobex.tdlink.cs.UPLOAD_DONE");
					break;
				case UPLOAD_FAIL:
					intent.setAction("com.cyrobex.tdlink.cs.UPLOAD_FAIL");
					break;
				case NO_INTERNET:
					intent.setAction("com.cyrobex.tdlink.cs.NO_INTERNET");
					break;
				case UPLOAD_PARAMS_ERROR:
					intent.setAction("com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR");
					break;
				case UPLOAD_EXCEPTION:
					if (service.getClass() == UploadCuraSoftService.class) {
						// For the CuraSoft service only, the broadcast text becomes the raw
						// response and code: obj "Unauthorized" with arg1 401 gives
						// "Unauthorized(401)". The database service sends the localized statusText
						// instead.
						uploadMessage = String.format("%s(%d)", new Object[] { message.obj, Integer.valueOf(message.arg1) });
					}

					intent.setAction("com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION");
					break;
				case UPLOADING_KEEP_SCREEN_ON:
					intent.setAction("com.cyrobex.tdlink.cs.KEEP_SCREEN_ON");
					break;
				case FINISH_UPLOAD:
					intent.setAction("com.cyrobex.tdlink.cs.FINISH_UPLOAD");
					break;
				case CONNECT_FAIL:
					intent.setAction("com.cyrobex.tdlink.cs.CONNECT_FAIL");
					break;
				case 12:
					intent.setAction("com.cyrobex.tdlink.cs.INTENT_CURASOFT_RESPONSE");
				}

				// UPLOAD_MESSAGE carries the text for every action, including code 12, whose
				// notification text stays empty.
				intent.putExtra("UPLOAD_MESSAGE", uploadMessage);

				service.getApplicationContext().sendBroadcast(intent);
			}

			// 10 is FINISH_UPLOAD. The end of each run releases the stored connection once and
			// lifts the broadcast pause, after the final broadcast has been sent or skipped.
			if (message.what == 10) {
				if ((UploadRecordService.serviceBound) && (service.serviceConnection != null)) {
					service.getApplicationContext().unbindService(service.serviceConnection);
					UploadRecordService.serviceBound = false;
				}
				if (UploadRecordService.broadcastsPaused)
					UploadRecordService.broadcastsPaused = false;
			}
		}
	}

	public static void showNotification(UploadRecordService service, String title, String message, Message handlerMessage) {
		// A fresh builder is made on each call. The fixed id below makes each notify replace the
		// previous notification instead of adding another.
		// From API 26 a notification shows only on a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) service.getSystemService("notification")).createNotificationChannel(
					new NotificationChannel("UploadRecordService", title, NotificationManager.IMPORTANCE_LOW));
		}
		service.notificationBuilder = new NotificationCompat.Builder(service, "UploadRecordService");
		service.notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		service.notificationBuilder.setAutoCancel(true);

		Intent intent = new Intent(service, UploadActivity.class);
		// The intent carries START_BY_UPLOAD_SERVICE and the message code as STATE. NEW_TASK is
		// needed because a service context has no activity task.
		intent.putExtra("START_BY_UPLOAD_SERVICE", true);
		intent.putExtra("STATE", handlerMessage.what);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
		// addParentStack builds the back stack from UploadActivity's declared parents, so Back
		// from the notification goes to those parents.
		stackBuilder.addParentStack(UploadActivity.class);
		stackBuilder.addNextIntent(intent);

		// From API 31 a PendingIntent has to state its mutability, so FLAG_IMMUTABLE is added;
		// FLAG_UPDATE_CURRENT lets each call replace the extras of the earlier intent.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
				(Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

		service.notificationBuilder.setContentIntent(pendingIntent);
		service.notificationBuilder.setContentTitle(title);
		service.notificationBuilder.setContentText(message);

		// Because the builder is new, FINISH_UPLOAD shows no progress bar. Code 2 shows
		// determinate progress: UPLOAD_RECORD_SIZE 10 and UPLOAD_RECORDS 3 give 3 of 10. Every
		// other code shows an indeterminate bar.
		switch (handlerMessage.what) {
		case FINISH_UPLOAD:
			break;
		case 2:
			int uploadRecordSize = handlerMessage.getData().getInt("UPLOAD_RECORD_SIZE");
			int uploadRecords = handlerMessage.getData().getInt("UPLOAD_RECORDS");

			service.notificationBuilder.setProgress(uploadRecordSize, uploadRecords, false);
			break;
		default:
			service.notificationBuilder.setProgress(0, 0, true);
		}
		((NotificationManager) service.getSystemService("notification"))
				.notify(7831, service.notificationBuilder.build());
	}

	// Stores 0 after a failed upload, otherwise the current time
	public static void storeUploadTime(UploadRecordService service, boolean uploadFailed) {
		Long time;
		Context appContext = service.getApplicationContext();

		time = uploadFailed ? 0L : Long.valueOf(Calendar.getInstance().getTimeInMillis());

		BluetoothHelper.putPreference(appContext, "LAST_UPLOAD_TIME", time);
	}

	public class UploadThread extends Thread {
		public HashMap<String, Object> params;

		/**
		 * Runs on the caller's thread inside startUpload, so the preferences and the uploader's
		 * URL lookup are read before the worker starts.
		 */
		public UploadThread() {
			String telehealthUrl = String.valueOf(BluetoothHelper.getPreference(
					UploadRecordService.this.getApplicationContext(), "TELEHEALTH_URL", ""));
			Object gatewayId = BluetoothHelper.readPreference(UploadRecordService.this.getApplicationContext(), "iFORA_CS_UUID");

			String gatewayType = "TDLink";

			Object teleHealthSystemUrl = UploadRecordService.this.uploader.findTeleHealthUrlInfo();

			this.params = new HashMap();
			this.params.put("TELEHEALTH_URL", telehealthUrl);
			this.params.put("GATEWAY_ID", gatewayId);
			this.params.put("GATEWAY_TYPE", gatewayType);
			this.params.put("TELE_HEALTH_SYSTEM_URL", teleHealthSystemUrl);
		}

		@Override
		public void run() {
			Message message;
			try {
				// DEMO_MODE is read as text and parsed, so only a stored value whose text is
				// "true", in any case, turns demo mode on.
				boolean isDemoMode = Boolean.valueOf(BluetoothHelper.getPreference(
						UploadRecordService.this.getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());

				uploading = true;

				// Sent before the network check, so every run, even one that fails at once, is
				// bracketed by this code and FINISH_UPLOAD.
				uiHandler.sendEmptyMessage(UPLOADING_KEEP_SCREEN_ON);

				if (!BluetoothHelper.isNetworkConnected(UploadRecordService.this.getApplicationContext())) {
					throw new NoInternetException();
				}

				TDLinkEnum.UploadParamErrorCode result = UploadRecordService.this.uploader.checkUploadParams(this.params);
				if (!result.equals(TDLinkEnum.UploadParamErrorCode.NoError)) {
					throw new UploadParamsException(result);
				}

				UploadRecordService.this.uploader.uploadMedicalRecordToTelHealthSystem(this.params, UploadRecordService.this.uiHandler,
						isDemoMode, UploadRecordService.this.getApplicationContext());

				// A successful call can still leave unmapped devices in m2002DevIds. This sends
				// UPLOAD_EXCEPTION with the no-mapping text as obj and arg1 0, which the handler
				// treats as done and shows as it is.
				if ((UploadRecordService.this.uploader.m2002DevIds != null)
						&& (UploadRecordService.this.uploader.m2002DevIds.size() > 0)) {
					UploadRecordService.this.uiHandler.obtainMessage(UploadRecordService.UPLOAD_EXCEPTION,
							UploadRecordService.this.getString(R.string.upload_message_no_mapping_result)).sendToTarget();
				}

			} catch (NoInternetException e) {
				UploadRecordService.this.uiHandler.sendEmptyMessage(UploadRecordService.NO_INTERNET);
			} catch (UploadParamsException e) {
				message = UploadRecordService.this.uiHandler.obtainMessage(UploadRecordService.UPLOAD_PARAMS_ERROR, 0, 0, e.params);

				message.sendToTarget();
			} catch (ErrorCodeException e) {
				// With unmapped devices the exception message is sent, otherwise its detail; the
				// handler's mapping branch then shows the message text directly.
				if ((UploadRecordService.this.uploader.m2002DevIds != null)
						&& (UploadRecordService.this.uploader.m2002DevIds.size() > 0)) {
					message = UploadRecordService.this.uiHandler.obtainMessage(
							UploadRecordService.UPLOAD_EXCEPTION, e.errorCode, 0, e.getMessage());
				} else {
					message = UploadRecordService.this.uiHandler.obtainMessage(UploadRecordService.UPLOAD_EXCEPTION,
							e.errorCode, 0, e.detail);
				}

				message.sendToTarget();
			} catch (IllegalArgumentException e) {
				UploadRecordService.this.uiHandler.sendEmptyMessage(UploadRecordService.CONNECT_FAIL);
				Log.e("UploadRecordService", "connect web stie fail", e);
			} catch (Exception e) {
				UploadRecordService.this.uiHandler.sendEmptyMessage(UploadRecordService.UPLOAD_FAIL);
				Log.e("UploadRecordService", "upload fail", e);
			} finally {
				// FINISH_UPLOAD is queued before uploading is cleared. The handler's queue keeps
				// order, so this message arrives after the outcome message posted above.
				UploadRecordService.this.uiHandler.sendEmptyMessage(UploadRecordService.FINISH_UPLOAD);
				UploadRecordService.uploading = false;
			}
		}
	}
}
