/*
 * Carries five profile calls across a binder boundary. The nested Proxy flattens each call into a
 * Parcel under transaction codes 1 to 5, and Stub.onTransact reads the same fields back in the
 * same order before calling the server's implementation. Stub.asInterface gives a client either
 * the local object or a Proxy around a remote binder. No call returns data: results come back
 * later through the callback binder written as the last field, and the reply carries only an
 * exception status. A change to a field's order or type must be made in both the Proxy method and
 * its onTransact case.
 */
package com.jalvezo.profileservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalvezo.profileservice.listener.ProfileCallback;
import com.jalvezo.profileservice.listener.ProfileFriendPhotosCallback;

import java.util.List;
import java.util.Map;

public interface IRCSProfileService extends IInterface {
    /**
     * The third string is the number whose photo is wanted, which Proxy calls target. The boolean
     * crosses as an int, 1 for true and 0 for false.
     */
    void getPhoto(String number, String tid, String number2, boolean quality, ProfileCallback callback) throws RemoteException;

    /**
     * The targets list is sent whole. A null list arrives as null on the server, since
     * writeStringList and createStringArrayList both encode its absence.
     */
    void getPhotos(String number, String tid, boolean quality, List<String> targets, ProfileFriendPhotosCallback listener) throws RemoteException;

    void getProfileInfo(String number, String tid, ProfileCallback callback) throws RemoteException;

    void getQRCode(String number, String tid, ProfileCallback callback) throws RemoteException;

    void setProfileInfo(String number, String tid, Map profileInfo, ProfileCallback callback) throws RemoteException;

    /**
     * Server-side base: an implementation subclasses it and supplies the five methods. The
     * constructor registers the instance under DESCRIPTOR, so queryLocalInterface finds it within
     * the same process.
     */
    abstract class Stub extends Binder implements IRCSProfileService {
        /**
         * Every Proxy call writes this first, and every numbered case checks it with
         * enforceInterface. If the two sides differ, enforceInterface throws SecurityException and
         * the call fails.
         */
        private static final String DESCRIPTOR = "com.jalvezo.profileservice.IRCSProfileService";

        /**
         * Client side of the contract. Each method takes two pooled Parcels and writes the token
         * and arguments. It then blocks in transact until the reply comes, since flags 0 is not
         * one-way, and rethrows any exception the server recorded. Both parcels are recycled in
         * finally, even when transact throws.
         */
        static class Proxy implements IRCSProfileService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void setProfileInfo(String number, String tid, Map profileInfo, ProfileCallback callback) throws RemoteException {
                // Stays null when no callback is given, so a null binder is written and the server
                // receives no callback.
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRCSProfileService.Stub.DESCRIPTOR);
                    _data.writeString(number);
                    _data.writeString(tid);
                    // writeMap marshals each value with Parcel.writeValue. A value of a type
                    // Parcel cannot write makes this throw RuntimeException before anything is
                    // sent.
                    _data.writeMap(profileInfo);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    // Code 1 selects case 1 in onTransact; each method here uses the code of its
                    // matching case.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getProfileInfo(String number, String tid, ProfileCallback callback) throws RemoteException {
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRCSProfileService.Stub.DESCRIPTOR);
                    _data.writeString(number);
                    _data.writeString(tid);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getQRCode(String number, String tid, ProfileCallback callback) throws RemoteException {
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRCSProfileService.Stub.DESCRIPTOR);
                    _data.writeString(number);
                    _data.writeString(tid);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getPhoto(String number, String tid, String target, boolean originPhoto, ProfileCallback callback) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRCSProfileService.Stub.DESCRIPTOR);
                    _data.writeString(number);
                    _data.writeString(tid);
                    _data.writeString(target);
                    if (originPhoto) {
                        i = 1;
                    }
                    // onTransact reads any nonzero int as true.
                    _data.writeInt(i);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getPhotos(String number, String tid, boolean originPhoto, List<String> mNumbers, ProfileFriendPhotosCallback listener) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRCSProfileService.Stub.DESCRIPTOR);
                    _data.writeString(number);
                    _data.writeString(tid);
                    if (originPhoto) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    _data.writeStringList(mNumbers);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process, queryLocalInterface yields the Stub
         * itself, so calls run directly without parceling. A remote binder is wrapped in a new
         * Proxy.
         */
        public static IRCSProfileService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRCSProfileService)) {
                return new Proxy(obj);
            }
            return (IRCSProfileService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each numbered case checks the token, reads the arguments in exactly the order Proxy
         * wrote them, calls the implementation, then writes the no-exception header that the
         * caller's readException expects.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean z = false;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // readHashMap uses this class's loader to rebuild any Parcelable values, and
                    // the implementation receives a new HashMap.
                    setProfileInfo(data.readString(), data.readString(), data.readHashMap(getClass().getClassLoader()), ProfileCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    getProfileInfo(data.readString(), data.readString(), ProfileCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    getQRCode(data.readString(), data.readString(), ProfileCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // z starts false and every case returns, so it is set at most once per
                    // transaction. An int of 1 from Proxy gives true; 0 leaves it false.
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    getPhoto(_arg0, _arg1, _arg2, z, ProfileCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg02 = data.readString();
                    String readString = data.readString();
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    getPhotos(_arg02, readString, z, data.createStringArrayList(), ProfileFriendPhotosCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Answered with the descriptor alone, with no token check.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
