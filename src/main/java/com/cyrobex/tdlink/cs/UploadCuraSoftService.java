/*
 * Runs an upload to the CuraSoft telehealth endpoint on a worker thread, reusing the base
 * service's handlers and shared status flag but not its database. The base onCreate calls the
 * overridden initDatabase to create the requester, and onBind then points that requester at the
 * API path passed by the binding client. startUpload builds a thread from the stored
 * TELEHEALTH_URL. The thread reports each outcome to uiHandler as a message code and ends with
 * FINISH_UPLOAD from its finally block.
 */
package com.cyrobex.tdlink.cs;

import app.util.BluetoothHelper;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.exception.ErrorCodeException;
import app.exception.UploadParamsException;
import app.exception.NoInternetException;
import app.telehealth.upload.TelehealthRequester;

import java.util.HashMap;

public class UploadCuraSoftService extends UploadRecordService {

	public CuraSoftUploadThread uploadThread2;

	public final IBinder binder2 = new CuraSoftBinder();

	public TelehealthRequester recordUploader;

	public String apiName = "";

	public UploadCuraSoftService() {
		super();
	}

	@Override
	public void initDatabase() {
		recordUploader = new TelehealthRequester();
	}

	@Override
	public void startUpload() {
		// uploadThread2 is not cleared when a run ends, so after one upload startUpload does
		// nothing until stopUpload resets it. The static uploading flag also blocks a start while
		// a thread of either service is running.
		if (uploadThread2 == null && !uploading) {
			uploadThread2 = new CuraSoftUploadThread();
			uploadThread2.start();
		}
	}

	@Override
	public void stopUpload() {
		if (uploadThread2 != null && !uploading) {
			uploadThread2 = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		apiName = intent.getStringExtra("CuraSoft_API_NAME");
		// The path comes from each bind's intent, so a later bind with another API name redirects
		// the next request. Case 12 of the base handler chooses where to store the response by
		// this same apiName.
		recordUploader.path = apiName;
		Message message = bindHandler.obtainMessage();
		message.what = 0;
		bindHandler.sendMessage(message);
		return binder2;
	}

	public class CuraSoftUploadThread extends Thread {
		public HashMap<String, Object> params;

		public CuraSoftUploadThread() {
			String telehealthUrl = String.valueOf(BluetoothHelper.getPreference(
					UploadCuraSoftService.this.getApplicationContext(), "TELEHEALTH_URL", ""));

			params = new HashMap<>();
			params.put("TELEHEALTH_URL", telehealthUrl);
		}

		@Override
		public void run() {
			try {
				uploading = true;

				uiHandler.sendEmptyMessage(UploadRecordService.UPLOADING_KEEP_SCREEN_ON);

				if (!BluetoothHelper.isNetworkConnected(getApplicationContext())) {
					throw new NoInternetException();
				}

				TDLinkEnum.UploadParamErrorCode result = recordUploader.validateUrl(params);
				if (!result.equals(TDLinkEnum.UploadParamErrorCode.NoError)) {
					throw new UploadParamsException(result);
				}
				recordUploader.sendRequest(params, uiHandler, getApplicationContext());

			} catch (NoInternetException e) {
				uiHandler.sendEmptyMessage(UploadRecordService.NO_INTERNET);

			} catch (UploadParamsException e) {
				uiHandler.obtainMessage(UploadRecordService.UPLOAD_PARAMS_ERROR, 0, 0, e.params).sendToTarget();

			} catch (ErrorCodeException e) {
				// arg1 carries the error code and obj the detail; the base handler formats these
				// as detail(code) in the broadcast it sends for this service.
				uiHandler.obtainMessage(UploadRecordService.UPLOAD_EXCEPTION, e.errorCode, 0, e.detail).sendToTarget();

			} catch (IllegalArgumentException e) {
				uiHandler.sendEmptyMessage(UploadRecordService.CONNECT_FAIL);
				Log.e("UploadCuraSoftService", "connect web stie fail", e);

			} catch (Exception e) {
				uiHandler.sendEmptyMessage(UploadRecordService.UPLOAD_FAIL);
				Log.e("UploadCuraSoftService", "upload fail", e);
			} finally {
				uiHandler.sendEmptyMessage(UploadRecordService.FINISH_UPLOAD);
				uploading = false;

			}
		}
	}

	public class CuraSoftBinder extends Binder {
		public UploadCuraSoftService getService() {
			return UploadCuraSoftService.this;
		}
	}

}
