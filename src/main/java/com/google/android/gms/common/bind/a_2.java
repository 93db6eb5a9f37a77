/*
 * Process-wide helper for binding and unbinding services. Callers get the shared instance from
 * a(), bind through the four- or five-argument a, and later release the connection with the
 * two-argument a. Binding returns false without calling bindService when the intent names an
 * explicit component and b_2.a returns true for that component's package. Otherwise it returns
 * bindService's result.
 */
package com.google.android.gms.common.bind;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.android.gms.common.util.b_2;

public class a_2 {

    private static final Object lock = new Object();
    private static volatile a_2 instance = null;

    private a_2() {
    }

    /**
     * Lazy singleton with double-checked locking. instance is volatile, so a thread that sees it
     * non-null also sees the finished constructor.
     */
    public static a_2 a() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new a_2();
                }
            }
        }
        return instance;
    }

    @SuppressLint({"UntrackedBindService"})
    public void a(Context context, ServiceConnection serviceConnection) {
        // Context.unbindService throws IllegalArgumentException for a connection that is not
        // bound, so only pass a connection whose bind succeeded.
        context.unbindService(serviceConnection);
    }

    public boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // Passes the caller's class name as callerName.
        return a(context, context.getClass().getName(), intent, serviceConnection, flags);
    }

    public final boolean a(Context context, String callerName, Intent intent, ServiceConnection serviceConnection, int flags) {
        ComponentName component = intent.getComponent();
        // An implicit intent has no component, skips the package check and goes straight to
        // bindService.
        if (component != null && b_2.a(context, component.getPackageName())) {
            return false;
        }
        return context.bindService(intent, serviceConnection, flags);
    }
}
