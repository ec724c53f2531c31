/*
 * Defines a cross-process contract for managing downloads over Android Binder. A caller can add,
 * start, pause, cancel or remove a Download, and can query lists of them by ids, by status or
 * against a filter Download. Stub is the service side: it registers itself under a descriptor, so
 * asInterface returns the object itself within one process and wraps a remote binder in Proxy
 * otherwise. Proxy writes each call into a Parcel under a numeric transaction code, and
 * Stub.onTransact reads the fields back in the same order and dispatches to the implementation. A
 * process-wide fallback, set once through setDefaultImpl, is used by Proxy when the remote side
 * does not handle a code.
 */
package download.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telritra.quickbrowser.download.Download;

import java.util.List;

/**
 * Every method declares RemoteException because, through Proxy, each call crosses a process
 * boundary; the query methods return lists rebuilt from the reply Parcel, and those lists can be
 * null.
 */
public interface Downloader extends IInterface {
    void add(Download download) throws RemoteException;

    void cancel(Download download) throws RemoteException;

    List<Download> getDownloadsByStatus(int status) throws RemoteException;

    void pause(Download download) throws RemoteException;

    List<Download> queryByIds(int[] ids, int status) throws RemoteException;

    /**
     * The argument order here (filter, ids, status) is also the order in which Proxy writes the
     * values and onTransact reads them.
     */
    List<Download> queryWithFilter(Download download, int[] ids, int status) throws RemoteException;

    void remove(Download download) throws RemoteException;

    void start(Download download) throws RemoteException;

    /**
     * Does nothing: every action is empty, every query returns null, and asBinder returns null, so
     * there is no binder to hand to another process; it fits as a placeholder or as the argument
     * to setDefaultImpl.
     */
    public static class DefaultDownloader implements Downloader {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void add(Download download) throws RemoteException {
        }

        @Override
        public void start(Download download) throws RemoteException {
        }

        @Override
        public void pause(Download download) throws RemoteException {
        }

        @Override
        public void cancel(Download download) throws RemoteException {
        }

        @Override
        public void remove(Download download) throws RemoteException {
        }

        @Override
        public List<Download> queryByIds(int[] ids, int state) throws RemoteException {
            return null;
        }

        @Override
        public List<Download> queryWithFilter(Download download, int[] uids, int state) throws RemoteException {
            return null;
        }

        @Override
        public List<Download> getDownloadsByStatus(int state) throws RemoteException {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements Downloader {
        /**
         * These codes identify each method on the wire, and Proxy and onTransact must use the same
         * values; a code outside this set falls through to Binder's own handling in onTransact.
         */
        public static final int TRANSACTION_add = 4;
        public static final int TRANSACTION_cancel = 3;
        public static final int TRANSACTION_getDownloadsByStatus = 8;
        public static final int TRANSACTION_pause = 2;
        public static final int TRANSACTION_queryByIds = 6;
        public static final int TRANSACTION_queryWithFilter = 7;
        public static final int TRANSACTION_remove = 5;
        public static final int TRANSACTION_start = 1;
        /**
         * Proxy writes this token first in every request, and onTransact checks it with
         * enforceInterface, so both sides must use the identical string; it is also the key under
         * which the Stub registers itself for local lookup.
         */
        public static final String DESCRIPTOR = "com.telritra.quickbrowser.download.IDownloader";

        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on this binder
            // return it, which is how asInterface recognizes a caller in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when the binder is local and
         * implements Downloader; otherwise it returns a new Proxy that marshals each call, so each
         * call with a remote binder creates a separate Proxy.
         */
        public static Downloader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof Downloader)) {
                return new Proxy(obj);
            }
            return (Downloader) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int _status;
            Download _arg0;
            Download _item;
            int[] _ids;
            switch (code) {
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    // A zero marker means the caller passed null, so the implementation receives
                    // null and no Download body is read.
                    if (data.readInt() != 0) {
                        _arg0 = Download.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    start(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pause:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _item = Download.CREATOR.createFromParcel(data);
                    } else {
                        _item = null;
                    }
                    pause(_item);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg0 = Download.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    cancel(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_add:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg0 = Download.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    add(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_remove:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg0 = Download.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    remove(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_queryByIds:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the id array is read before the
                    // status int, matching the order of Proxy's writes.
                    List<Download> _result = queryByIds(data.createIntArray(), data.readInt());
                    reply.writeNoException();
                    // If the result is null, writeTypedList writes a length of -1, and
                    // createTypedArrayList on the Proxy side turns that back into null rather than
                    // an empty list.
                    reply.writeTypedList(_result);
                    return true;
                case TRANSACTION_queryWithFilter:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _item = Download.CREATOR.createFromParcel(data);
                    } else {
                        _item = null;
                    }
                    _ids = data.createIntArray();
                    _status = data.readInt();
                    List<Download> _filtered = queryWithFilter(_item, _ids, _status);
                    reply.writeNoException();
                    reply.writeTypedList(_filtered);
                    return true;
                case TRANSACTION_getDownloadsByStatus:
                    data.enforceInterface(DESCRIPTOR);
                    List<Download> _byStatus = getDownloadsByStatus(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(_byStatus);
                    return true;
                // Replies with the descriptor so a remote caller can ask which interface this
                // binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder's default handling returns false for codes it does not know, which
                    // makes transact on the calling side return false and lets Proxy try its
                    // fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements Downloader {
            /**
             * Static, so one value is shared by every Proxy in the process; it is written through
             * setDefaultImpl and read through getDefaultImpl.
             */
            public static Downloader sDefaultImpl;
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Answers from the local constant without contacting the remote side.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void add(Download item) throws RemoteException {
                // Both parcels come from a pool and must be handed back with recycle; the finally
                // block does this on every path, including when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (item != null) {
                        // Marker 1 tells onTransact that a Download body follows; marker 0 stands
                        // for null and has no body.
                        _data.writeInt(1);
                        item.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The reply is read when transact returns true, and also when it returns false
                    // with no fallback set; only a false return with a fallback installed sends
                    // the call to that fallback, and readException rethrows any exception the
                    // service wrote into the reply.
                    if (this.mRemote.transact(Stub.TRANSACTION_add, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().add(item);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same wire layout as add (token, marker, optional body), differing only in the
             * transaction code.
             */
            @Override
            public void start(Download d) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (d != null) {
                        _data.writeInt(1);
                        d.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().start(d);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as add, sent under the pause code.
             */
            @Override
            public void pause(Download d) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (d != null) {
                        _data.writeInt(1);
                        d.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().pause(d);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as add, sent under the cancel code.
             */
            @Override
            public void cancel(Download d) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (d != null) {
                        _data.writeInt(1);
                        d.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().cancel(d);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as add, sent under the remove code.
             */
            @Override
            public void remove(Download d) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (d != null) {
                        _data.writeInt(1);
                        d.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_remove, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().remove(d);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<Download> queryByIds(int[] uids, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeIntArray writes the length first, using -1 for a null array, so
                    // createIntArray on the service side rebuilds either null or an array of the
                    // exact length.
                    _data.writeIntArray(uids);
                    _data.writeInt(status);
                    if (this.mRemote.transact(Stub.TRANSACTION_queryByIds, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The return expression is evaluated before the finally block runs, so the
                        // list is fully built before the reply parcel is recycled.
                        return _reply.createTypedArrayList(Download.CREATOR);
                    }
                    return Stub.getDefaultImpl().queryByIds(uids, status);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<Download> queryWithFilter(Download filter, int[] uids, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The request holds the marker and filter, then the ids, then the status,
                    // which is the order the matching onTransact case reads them back.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (filter != null) {
                        _data.writeInt(1);
                        filter.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeIntArray(uids);
                    _data.writeInt(status);
                    if (this.mRemote.transact(Stub.TRANSACTION_queryWithFilter, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.createTypedArrayList(Download.CREATOR);
                    }
                    return Stub.getDefaultImpl().queryWithFilter(filter, uids, status);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<Download> getDownloadsByStatus(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the status int follows the token; the reply carries a typed list that
                    // may come back as null.
                    _data.writeInt(status);
                    if (this.mRemote.transact(Stub.TRANSACTION_getDownloadsByStatus, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.createTypedArrayList(Download.CREATOR);
                    }
                    return Stub.getDefaultImpl().getDownloadsByStatus(status);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static Downloader getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Installs a fallback at most once: it returns false and keeps the current value if a
         * fallback is already set or if impl is null. For example, a second call with a different
         * implementation returns false and changes nothing.
         */
        public static boolean setDefaultImpl(Downloader impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }
    }
}
