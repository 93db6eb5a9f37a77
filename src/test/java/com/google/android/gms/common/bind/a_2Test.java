/*
 * Installs packages with chosen application flags into Robolectric's package manager and binds to
 * an explicit service component in them. The shadow application records which connections were
 * bound and unbound, and the tests read those records back.
 */
package com.google.android.gms.common.bind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binding through a_2, which b_2 may refuse. */
@RunWith(RobolectricTestRunner.class)
public class a_2Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) { }
    @Override public void onServiceDisconnected(ComponentName name) { }
  };

  private void install(String pkg, int flags) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.flags = flags;
    // These flags are what b_2.a reads, so passing FLAG_STOPPED marks the package as stopped.
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private static Intent serviceOf(String pkg) {
    // Names the service by package and class, so the target package is known from the component.
    return new Intent().setComponent(new ComponentName(pkg, pkg + ".RemoteService"));
  }

  @Test
  public void bindGoesToBindServiceAndUnbindReleasesIt() {
    install("com.example.running", 0);
    assertTrue(a_2.a().a(app, serviceOf("com.example.running"), connection, Context.BIND_AUTO_CREATE));
    assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
    a_2.a().a(app, connection);
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
  }

  @Test
  public void bindIsRefusedOnlyForAStoppedPackage() {
    install("com.example.stopped", ApplicationInfo.FLAG_STOPPED);
    assertFalse(a_2.a().a(app, serviceOf("com.example.stopped"), connection, Context.BIND_AUTO_CREATE));
    // A refused bind must not leave the connection registered.
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    // A package that is not installed is not refused, matching b_2.a, which answers false when the
    // name is not found.
    assertTrue(a_2.a().a(app, serviceOf("com.example.missing"), connection, Context.BIND_AUTO_CREATE));
  }
}
