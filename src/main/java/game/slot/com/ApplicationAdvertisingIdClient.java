/*
 * Fetches the device's advertising id by binding straight to the Play services identifier service
 * and making one raw binder call. getGoogleAdId blocks: it binds, waits up to five seconds for the
 * connection callback to hand over the binder through a one-slot queue, writes the interface
 * token, sends the first transaction and reads back one string. It must run off the main thread,
 * because onServiceConnected is delivered on the main thread and could not arrive while that
 * thread waits in poll.
 */
package game.slot.com;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ApplicationAdvertisingIdClient {

    //向 Google Play 服务直接获取广告 ID, 需在子线程调用
    public static String getGoogleAdId(Context context) throws Exception {
        // Capacity one: only the first binder handed over is kept, and offer drops any later one
        // instead of blocking the main thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return means the service could not be bound, so nothing will ever connect and
        // the method fails at once.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Waits at most five seconds; poll gives null on timeout, which becomes the
            // IOException below, and the finally block still unbinds.
            IBinder binder = binders.poll(5, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // readException rethrows any exception the service wrote into the reply; otherwise the
            // next value is the id string.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
            // Runs after every outcome once binding succeeded, including timeout and a failed
            // transaction, so the connection does not outlive the call.
            context.unbindService(connection);
        }
    }
}
