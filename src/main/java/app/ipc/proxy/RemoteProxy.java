/*
 * Base class for Binder client proxies. A subclass calls newRequest to get a Parcel already
 * stamped with its interface token, writes its arguments, then passes it to transact. transact
 * sends the call synchronously and returns the reply, which the subclass reads and must recycle.
 * asBinder exposes the wrapped remote binder.
 */
package app.ipc.proxy;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

    protected RemoteProxy(IBinder remote, String interfaceName) {
        this.binder = remote;
        this.interfaceName = interfaceName;
    }

    protected final Parcel newRequest() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(interfaceName);
        return data;
    }

    /**
     * The request is always recycled here, so callers must not touch it afterwards. The reply is
     * recycled only when readException rethrows a runtime exception sent back by the remote side.
     */
    protected final Parcel transact(int transactionId, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(transactionId, request, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        return reply;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    private final IBinder binder;
    private final String interfaceName;
}
