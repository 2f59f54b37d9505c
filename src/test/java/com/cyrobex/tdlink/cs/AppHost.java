package com.cyrobex.tdlink.cs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: Robolectric hands a bound client a null binder unless told which service answers, so the app's
 * own services are created for real and their binders handed to bindService, as Android does. Each test gets a
 * new application whose database the last one closed, so the app's static store singletons start anew too.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindRealServices() {
        TeleHealthDbHelper.instance = null;
        MedicalRecordStore.instance = null;
        ConfigStore.sInstance = null;
        bind(MonitorMeterConnectionService.class);
        bind(ImportMeterRecordService.class);
        bind(UploadRecordService.class);
        bind(UploadCuraSoftService.class);
    }

    private static void bind(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
