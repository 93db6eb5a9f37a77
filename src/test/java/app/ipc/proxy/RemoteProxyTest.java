/*
 * Runs a proxy subclass against an in-process Binder, so transact reaches onTransact directly. One
 * test checks that a call carries the interface token, returns the reply and leaves the request
 * recycled; the other that an exception written by the remote side comes back with its type and
 * message.
 */
package app.ipc.proxy;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A binder proxy built on RemoteProxy. */
@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {
  private static final String DESCRIPTOR = "app.test.IEcho";
  private static final int ECHO = IBinder.FIRST_CALL_TRANSACTION;

  /** The remote side: echoes a string, or writes an exception for any other call. */
  private static final Binder REMOTE = new Binder() {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
      // enforceInterface throws unless the request begins with the DESCRIPTOR token, so a
      // successful echo shows the request carried it.
      data.enforceInterface(DESCRIPTOR);
      if (code == ECHO) {
        reply.writeNoException();
        reply.writeString("echo " + data.readString());
      } else {
        reply.writeException(new IllegalStateException("unknown call " + code));
      }
      return true;
    }
  };

  private static final class EchoProxy extends RemoteProxy {
    Parcel lastRequest;

    EchoProxy(IBinder remote) {
      super(remote, DESCRIPTOR);
    }

    String call(int code, String text) throws RemoteException {
      lastRequest = newRequest();
      lastRequest.writeString(text);
      Parcel reply = transact(code, lastRequest);
      String result = reply.readString();
      // The caller recycles the reply once its string has been read.
      reply.recycle();
      return result;
    }
  }

  @Test
  public void callCarriesTheTokenReturnsTheReplyAndRecyclesTheRequest() throws Exception {
    EchoProxy proxy = new EchoProxy(REMOTE);
    assertSame(REMOTE, proxy.asBinder());
    assertEquals("echo hi", proxy.call(ECHO, "hi"));
    // A recycled Parcel reports a data size of 0, so this shows the request was recycled after the
    // call.
    assertEquals(0, proxy.lastRequest.dataSize());
  }

  @Test
  public void anExceptionWrittenByTheRemoteSideIsRethrown() throws Exception {
    EchoProxy proxy = new EchoProxy(REMOTE);
    try {
      proxy.call(ECHO + 1, "hi");
      fail();
    } catch (IllegalStateException e) {
      // FIRST_CALL_TRANSACTION is 1, so the unknown code is 2 and the message reads unknown call
      // 2.
      assertEquals("unknown call " + (ECHO + 1), e.getMessage());
    }
    assertEquals(0, proxy.lastRequest.dataSize());
  }
}
