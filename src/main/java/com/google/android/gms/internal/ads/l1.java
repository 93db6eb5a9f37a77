/*
 * Binder interface exposing a Uri, a wrapped object, width, height and a double.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

public interface l1 extends IInterface {
    Uri i();

    app.play.services.client.wrapper.WrappedObject S0();

    int getWidth();

    int getHeight();

    double L();
}
