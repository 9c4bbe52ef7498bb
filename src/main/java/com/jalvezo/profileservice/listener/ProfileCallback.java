/*
 * Defines the callback a profile client implements to receive update results and the basic detail,
 * photo and QR code lookups, together with the Binder plumbing that carries those calls between
 * processes. The Stub side receives a transaction, checks the interface token, reads the arguments
 * from the Parcel and calls the matching method. The proxy side writes the same arguments in the
 * same order and sends them with transact. Each method has its own transaction code counted up
 * from FIRST_CALL_TRANSACTION, and a nullable parcelable is preceded by an int that is 1 when
 * present and 0 when null. Stub and proxy must agree on codes, descriptor and argument order, or
 * calls are misread.
 */
package com.jalvezo.profileservice.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;

/**
 * 资料卡回调接口.
 */
public interface ProfileCallback extends IInterface {

    /**
     * 资料卡保存结果
     * @param basicDetailResult 资料卡保存结果
     */
    void onUpdateProfile(int basicDetailResult, int photoResult, int qrCodeResult) throws RemoteException;

    /**
     * 资料卡查询回调
     * @param infoResult 查询结果
     * @param personDetails 资料卡信息
     */
    void onGetProfileBasicDetail(int infoResult, PersonDetails personDetails) throws RemoteException;

    /**
     * 头像查询回调
     * @param photoResult 查询结果
     * @param photo 头像信息
     */
    void onGetProfilePhoto(int photoResult, Photo photo) throws RemoteException;

    /**
     * 二维码查询回调
     * @param qrCodeResult 查询结果
     * @param qrCode 二维码信息
     */
    void onGetProfileQrCode(int qrCodeResult, QRCode qrCode) throws RemoteException;

    /**
     * Base class for the receiving side. An implementation subclasses it, and its own binder is
     * what crosses process boundaries.
     */
    public static abstract class Stub extends Binder implements ProfileCallback {
        /**
         * The proxy writes this interface token and onTransact checks it. Both sides use this one
         * constant, so changing it on only one side breaks every call.
         */
        private static final String DESCRIPTOR = "com.jalvezo.profileservice.listener.ProfileCallback";
        /**
         * The codes follow the method order: onUpdateProfile is FIRST_CALL_TRANSACTION and each
         * later method adds one, so inserting a method shifts the codes after it.
         */
        static final int TRANSACTION_onUpdateProfile = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onGetProfileBasicDetail = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onGetProfilePhoto = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onGetProfileQrCode = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the stub
            // itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.jalvezo.profileservice.listener.ProfileCallback interface, generating a proxy
         * if needed.
         */
        public static ProfileCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this finds the local stub, so calls reach it directly without
            // parceling; otherwise a proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ProfileCallback))) {
                return ((ProfileCallback) iin);
            }
            return new ProfileCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers a descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUpdateProfile: {
                    // enforceInterface checks the token the proxy wrote first and throws if it
                    // does not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three ints are read in the
                    // order the proxy wrote them: basic detail, photo, QR code.
                    onUpdateProfile(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetProfileBasicDetail: {
                    data.enforceInterface(DESCRIPTOR);
                    int code1 = data.readInt();
                    // The result code is read first; the helper then reads the presence flag and
                    // the details.
                    _args_1_personDetails(data, code1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetProfilePhoto: {
                    data.enforceInterface(DESCRIPTOR);
                    int code2 = data.readInt();
                    _arg1_photo(data, code2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetProfileQrCode: {
                    data.enforceInterface(DESCRIPTOR);
                    int code3 = data.readInt();
                    _arg1_qr_code(data, code3);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles the system-defined codes and
            // returns false for any other.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Reads the int flag the proxy wrote before the parcelable. A value of 0 means null;
         * anything else means a QRCode follows and is built by its CREATOR.
         */
        private void _arg1_qr_code(Parcel data, int code3) throws RemoteException {
            QRCode _arg1;
            if ((0 != data.readInt())) {
                _arg1 = QRCode.CREATOR.createFromParcel(data);
            } else {
                _arg1 = null;
            }
            this.onGetProfileQrCode(code3, _arg1);
        }

        /**
         * Uses the same flag-then-object read for a Photo.
         */
        private void _arg1_photo(Parcel data, int code2) throws RemoteException {
            Photo _arg1;
            if ((0 != data.readInt())) {
                _arg1 = Photo.CREATOR.createFromParcel(data);
            } else {
                _arg1 = null;
            }
            this.onGetProfilePhoto(code2, _arg1);
        }

        /**
         * Uses the same flag-then-object read for PersonDetails.
         */
        private void _args_1_personDetails(Parcel data, int code1) throws RemoteException {
            PersonDetails _arg1;
            if ((0 != data.readInt())) {
                _arg1 = PersonDetails.CREATOR.createFromParcel(data);
            } else {
                _arg1 = null;
            }
            this.onGetProfileBasicDetail(code1, _arg1);
        }

        static class ProfileCallbackProxy implements ProfileCallback {
            private IBinder mRemote;

            ProfileCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUpdateProfile(int basicDetailResultType, int photoResultType, int qrCodeResultType)
                    throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(basicDetailResultType);
                    _data.writeInt(photoResultType);
                    _data.writeInt(qrCodeResultType);
                    // Flag 0 makes this a two-way call: this thread waits until the other side has
                    // run onUpdateProfile and written its reply.
                    mRemote.transact(ProfileCallback.Stub.TRANSACTION_onUpdateProfile, _data, _reply, 0);
                    // Rethrows any exception the receiver recorded in the reply; on success the
                    // stub wrote writeNoException, so nothing is thrown.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetProfileBasicDetail(int basicDetailResultType, PersonDetails personDetails)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(basicDetailResultType);
                    // The 1/0 flag before the object must match the read in _args_1_personDetails.
                    if ((personDetails != null)) {
                        _data.writeInt(1);
                        personDetails.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(ProfileCallback.Stub.TRANSACTION_onGetProfileBasicDetail, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetProfilePhoto(int onGetProfilePhotoType, Photo photo)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(onGetProfilePhotoType);
                    // Uses the same presence flag as the details call; _arg1_photo reads it back.
                    if ((photo != null)) {
                        _data.writeInt(1);
                        photo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(ProfileCallback.Stub.TRANSACTION_onGetProfilePhoto, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetProfileQrCode(int qrCodeResultType, QRCode qrCode)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(qrCodeResultType);
                    // Uses the same presence flag again; _arg1_qr_code reads it back.
                    if ((qrCode != null)) {
                        _data.writeInt(1);
                        qrCode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(ProfileCallback.Stub.TRANSACTION_onGetProfileQrCode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
