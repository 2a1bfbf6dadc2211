/*
 * Base Binder for the location callback stubs: it registers itself under a descriptor and routes
 * incoming transactions to dispatchTransaction.
 */
package location.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LocationBinderStub extends Binder implements IInterface {
    protected LocationBinderStub(String descriptor) {
        super();
        // attachInterface lets queryLocalInterface return this object for the same descriptor.
        // getInterfaceDescriptor later returns that descriptor for the check in onTransact.
        this.attachInterface(this, descriptor);
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the last user transaction are handled by the framework first
        if(code > 16777215) {
            if(super.onTransact(code, data, reply, flags)) {
                return true;
            }
        }
        else {
            // For ordinary codes the caller must have written the matching descriptor; otherwise
            // enforceInterface throws a SecurityException before any argument is read.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.dispatchTransaction(code, data, reply, flags);
    }
}
