/*
 * Test helpers that bulk-insert and query call records, both in the app's own call-log provider
 * and in the system Calls provider, logging results through NLog. insertCallLog fills the app
 * provider with random rows and queryCallLog times one bounded read back. insertTelCallLog writes
 * one number in four spellings to the system log, and queryTelCallLog checks which of them a
 * filter URI or a normalized comparison finds.
 */
package com.obvalin.rongtalk.ui.test;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.CallLogContentProvider;
import com.quavora.ucp.CallLogDao;
import com.quavora.ucp.data.CallLog;

import java.util.Random;

public class CallLogTest {

    /**
     * Column order matters: index 0 is the number read in queryTelCallLog.
     */
    private static final String[] projection = new String[]{
            Calls.NUMBER, Calls.TYPE,
            Calls.DATE, Calls.DURATION};

    public static void insertCallLog(Context context){
        NLog.i("CallLogTest","insertCallLog start");
        Random r = new Random();
        // Each of the 10000 rows is a separate provider insert, all stamped with the current time.
        for (int i = 0;i < 10000; i++) {
            ContentValues values = new ContentValues();
            values.put(CallLogDao.Properties.Number.columnName, RandomValue.getTel());
            values.put(CallLogDao.Properties.Date.columnName, System.currentTimeMillis());
            // Duration and session id are each drawn from 0 to 99, so many rows share a session.
            values.put(CallLogDao.Properties.Duration.columnName, r.nextInt(100));
            // nextInt(3) yields 0, 1 or 2, mapping to in, missed and out in roughly equal share.
            int type = r.nextInt(3);
            if(type%3==0){
                values.put(CallLogDao.Properties.Type.columnName, CallLog.Type.in.getValue());
            } else if (type%3==1) {
                values.put(CallLogDao.Properties.Type.columnName, CallLog.Type.missed.getValue());
            } else if (type%3==2) {
                values.put(CallLogDao.Properties.Type.columnName, CallLog.Type.out.getValue());
            }
            values.put(CallLogDao.Properties.Sessionid.columnName, r.nextInt(100));
            context.getContentResolver().insert(CallLogContentProvider.CONTENT_URI, values);
        }
        NLog.i("CallLogTest","insertCallLog end");
    }

    public static void queryCallLog(Context context) {
        NLog.i("CallLogTest","queryCallLog");
        long time = System.currentTimeMillis();
        // The row cap rides inside the sort-order argument, so the query orders by SESSIONID and
        // asks for 100 rows.
        Cursor cursor = context.getContentResolver().query(CallLogContentProvider.CONTENT_URI, null, null, null, " SESSIONID limit 100 ");
        NLog.i("CallLogTest","queryCallLog cursor count : "+cursor.getCount());
        cursor.close();
        // Elapsed milliseconds span the query, the count and the close.
        NLog.i("CallLogTest","queryCallLog duration : "+(System.currentTimeMillis()-time));
    }

    public static void queryTelCallLog(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        // Appending the number to the filter URI leaves the choice of which stored spellings match
        // to the system provider.
        Cursor cursor = contentResolver.query(Calls.CONTENT_FILTER_URI.buildUpon().appendPath("12345678901").build(), projection, //要取出的列
                null, //查询条件
                null, //查询条件的参数
                null); //排序
        while (cursor.moveToNext()) {
            print(cursor);
        }
        cursor.close();
        NLog.i("CallLogTest", "--------------------------------------------------\n\n");
        String[] selectionArgument = new String[]{"123-456-78901"};
        cursor = contentResolver.query(Calls.CONTENT_URI, projection, //要取出的列
                null, //查询条件
                null, //查询条件的参数
                Calls.DEFAULT_SORT_ORDER+" LIMIT 5"); //排序
        while (cursor.moveToNext()){
            String number = cursor.getString(0);
            // A row prints only when its number and the target give equal results from
            // getInternationalNumber, e.g. "123-456-78901" against "12345678901".
            if(NgccTextUtils.getInternationalNumber("12345678901").equals(NgccTextUtils.getInternationalNumber(number))){
                print(cursor);
            }
        }
        cursor.close();
    }


    public static void insertTestCallLog(Context context){
        // 100 rounds of four inserts add 400 missed-call rows.
        for(int i = 0;i<100;i++){
            insertTelCallLog(context);
        }
    }


    public static void insertTelCallLog(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The same digits are written plain, dashed, spaced and with the +86 country code, each as
        // a zero-duration missed call, to compare how lookups treat formatting.
        values.put(Calls.NUMBER, "12345678901");
        values.put(Calls.TYPE, Calls.MISSED_TYPE);
        values.put(Calls.DATE, System.currentTimeMillis());
        values.put(Calls.DURATION, 0);
        contentResolver.insert(Calls.CONTENT_URI, values);

        values = new ContentValues();
        values.put(Calls.NUMBER, "123-456-78901");
        values.put(Calls.TYPE, Calls.MISSED_TYPE);
        values.put(Calls.DATE, System.currentTimeMillis());
        values.put(Calls.DURATION, 0);
        contentResolver.insert(Calls.CONTENT_URI, values);

        values = new ContentValues();
        values.put(Calls.NUMBER, "123 456 78901");
        values.put(Calls.TYPE, Calls.MISSED_TYPE);
        values.put(Calls.DATE, System.currentTimeMillis());
        values.put(Calls.DURATION, 0);
        contentResolver.insert(Calls.CONTENT_URI, values);


        values = new ContentValues();
        values.put(Calls.NUMBER, "+8612345678901");
        values.put(Calls.TYPE, Calls.MISSED_TYPE);
        values.put(Calls.DATE, System.currentTimeMillis());
        values.put(Calls.DURATION, 0);
        contentResolver.insert(Calls.CONTENT_URI, values);
    }

    public static void print(Cursor cursor){
        NLog.i("CallLogTest", " =============cursor start==============");
        // The start banner is logged before this check, so a null or closed cursor logs it without
        // the end banner.
        if (cursor == null || cursor.isClosed()) return;
        for(int i=0;i<cursor.getColumnCount();i++){
            // Reads each column of the current row as a string, so the cursor must already sit on
            // a row.
            NLog.i("CallLogTest", " cursor i : "+ i +" getColumnName :" + cursor.getColumnName(i)+ " value \uff1a "+ (cursor.getString(i)));
        }
        NLog.i("CallLogTest", " =============cursor end==============");
    }

}
