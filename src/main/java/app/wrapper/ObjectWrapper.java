/*
 * Binder interface bound to a fixed descriptor. The stub's asInterface returns the same-process
 * implementation when the binder has one, and otherwise wraps the binder in an ObjectWrapperProxy.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {

    abstract class ObjectWrapperStub extends zzb implements ObjectWrapper {

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder iBinder) {
            // A null binder gives a null result rather than a proxy.
            if (iBinder == null) return null;
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return localInterface instanceof ObjectWrapper ? (ObjectWrapper) localInterface : new ObjectWrapperProxy(iBinder);
        }
    }
}
