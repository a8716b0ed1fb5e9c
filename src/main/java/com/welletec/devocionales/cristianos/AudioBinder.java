package com.welletec.devocionales.cristianos;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder a local service returns from onBind; clients read the service from serviceRef. */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
