/*
 * Keeps one process-wide DaoSession over the "ucp" database, opened on the first request;
 * getDaoSession is synchronized so concurrent first callers share one session.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class UcpDB {

    private static DaoSession instance = null;

    public static synchronized DaoSession getDaoSession(Context context) {
        if (null == instance) {
            instance = openSession(context);
        }
        return instance;
    }

    /**
     * Opens the database for writing, wraps it in a DaoMaster, creates the session and runs
     * initDao with the context.
     */
    private static DaoSession openSession(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "ucp", null);
        helper.getWritableDatabase();
        SQLiteDatabase database = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(database);
        DaoSession session = daoMaster.newSession();
        daoMaster.initDao(context);
        return session;
    }
}
