/*
 * Defines the callback that receives friends' photos one target at a time and then a single
 * finishing result, together with the Binder stub and proxy that carry those two calls between
 * processes. The proxy writes the interface token and the arguments, with a 1/0 presence flag
 * before a photo, and then makes a blocking transact. The stub checks the token and reads the same
 * fields in the same order before calling the implementation. onGetFriendPhoto uses
 * FIRST_CALL_TRANSACTION and onGetFriendPhotosFinished the next code.
 */
package com.jalvezo.profileservice.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalvezo.profileservice.model.Photo;

/**
 * Declare ProfileFriendPhotosCallback interface for getting Photos of friends.
 */
public interface ProfileFriendPhotosCallback extends IInterface {

    /**
     * Get one friend photo info
     * @param target the target
     * @param photo photo info
     */
    void onGetFriendPhoto(String target, Photo photo) throws RemoteException;

    /**
     * Get All friend photos finished
     * @param photoResultType photo result type
     */
    void onGetFriendPhotosFinished(int photoResultType) throws RemoteException;

    /**
     * Receiving-side base class; an implementation subclasses it and supplies the two callbacks.
     */
    public static abstract class Stub extends Binder implements ProfileFriendPhotosCallback {
        /**
         * Token shared by stub and proxy; onTransact rejects a call whose token differs.
         */
        private static final String DESCRIPTOR = "com.jalvezo.profileservice.listener.ProfileFriendPhotosCallback";
        static final int TRANSACTION_onGetFriendPhoto = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes follow declaration order, so reordering the methods changes them.
         */
        static final int TRANSACTION_onGetFriendPhotosFinished = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.jalvezo.profileservice.listener.ProfileFriendPhotosCallback interface,
         * generating a proxy if needed.
         */
        public static ProfileFriendPhotosCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the stub itself for a same-process binder, which skips parceling; otherwise
            // a proxy is made.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ProfileFriendPhotosCallback))) {
                return ((ProfileFriendPhotosCallback) iin);
            }
            return new ProfileFriendPhotosCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGetFriendPhoto: {
                    data.enforceInterface(DESCRIPTOR);
                    // The target string comes first, then the presence flag, then the Photo when
                    // the flag is nonzero.
                    String targetNumber = data.readString();
                    Photo photo;
                    if (data.readInt() != 0) {
                        photo = Photo.CREATOR.createFromParcel(data);
                    } else {
                        photo = null;
                    }
                    // A null photo is passed through unchanged, so implementations must handle it.
                    onGetFriendPhoto(targetNumber, photo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetFriendPhotosFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    onGetFriendPhotosFinished(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        static class ProfileFriendPhotosCallbackProxy implements
                ProfileFriendPhotosCallback {
            private IBinder mRemote;

            ProfileFriendPhotosCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onGetFriendPhoto(String targetNumber, Photo photo) throws RemoteException {
                // The parcels are recycled in finally even when the transaction throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(targetNumber);
                    // The 1/0 flag lets a null photo cross the call; the stub reads it before
                    // deciding whether to build a Photo.
                    if ((photo != null)) {
                        _data.writeInt(1);
                        photo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Two-way call: the thread blocks until the receiver has run onGetFriendPhoto,
                    // and readException then rethrows any exception written to the reply.
                    mRemote.transact(ProfileFriendPhotosCallback.Stub.TRANSACTION_onGetFriendPhoto,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetFriendPhotosFinished(int resultCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(resultCode);
                    // Carries only the result code, with the same blocking and exception handling
                    // as onGetFriendPhoto.
                    mRemote.transact(
                            ProfileFriendPhotosCallback.Stub.TRANSACTION_onGetFriendPhotosFinished,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
