package com.cyrobex.tdlink.cs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: Robolectric hands a bound client a null binder unless told which service answers, so the app's
 * own services are created for real and their binders handed to bindService, as Android does.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindRealServices() {
        // a new process holds no store: drop those an earlier test left on its closed database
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
