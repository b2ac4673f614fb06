package app.wrapper;

import android.os.IBinder;

import com.google.android.gms.internal.common.a_2;

/**
 * Uses the same descriptor as the stub so transactions match on both ends.
 */
public final class ObjectWrapperProxy extends a_2 implements ObjectWrapper {

    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
