/*
 * Starts phone calls, SMS and email through intents. callCS, sendSMS and sendEmail follow one
 * pattern: log and return on a null context, show a toast on an empty target, then start an intent
 * in a new task. If no activity handles that intent, they show a toast. callCS and sendSMS first
 * convert the number with getNationalNumber. callInCallUI sends a custom audio or video call
 * action from App's context. It targets this app's package if it contains the in-call activity,
 * and otherwise the com.obvalin.phone package.
 */
package com.obvalin.rongtalk.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;

public class TelephoneUtils
{
    public static final String NUMBER_SEPARATOR = ",";

    public static void callCS(Context context, String number)
    {
        NLog.i("TelephoneUtils", "callCS number : " + number);
        if (context == null)
        {
            NLog.e("TelephoneUtils", "callCS context is null");
            return;
        }
        if (TextUtils.isEmpty(number))
        {
            NLog.e("TelephoneUtils", "callCS number is null");
            showToast(context, R.string.rt_number_is_null);
            return;
        }

        number = NgccTextUtils.getNationalNumber(number);
        NLog.d("TelephoneUtils", "callCS number : "+number);
        try
        {
            // ACTION_CALL places the call directly instead of opening the dialer; Android requires
            // the CALL_PHONE permission for it.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            // FLAG_ACTIVITY_NEW_TASK allows a context that is not an activity to start the call
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            NLog.e("TelephoneUtils", e);
            showToast(context, R.string.rt_app_not_install);
        }
    }

    private static void showToast(Context context, int resId)
    {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
    }

    public static void callInCallUI(String number, boolean isAudio, boolean isForceMultiCall)
    {
        // An empty number returns silently, without the toast the other methods show.
        if (TextUtils.isEmpty(number)) return;

        if (number.contains(NUMBER_SEPARATOR))
        {
        }
        // isAudio picks the audio or video action. The number is passed unchanged in the tel: URI,
        // unlike callCS, which converts it first.
        Intent intent = new Intent(
                isAudio ? "com.obvalin.phone.RCS_CALL" : "com.obvalin.phone.RCS_VIDEO_CALL",
                Uri.parse("tel:" + number));
        // Carries the logged-in number from LoginState and the force-multi-call flag to the
        // receiving activity.
        intent.putExtra("com.obvalin.phone.EXTRA_SELF_NUMBER", LoginState.getNumber());
        intent.putExtra("com.obvalin.phone.EXTRA_FORCE_MULTI_CALL", isForceMultiCall);

        // NEW_TASK is required because the application context starts this activity.
        // EXCLUDE_FROM_RECENTS keeps the call screen out of the recent-tasks list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Context context = App.getContext();

        // use the in-call UI bundled in this app if present, otherwise the separate phone app
        try
        {
            String appName = context.getPackageName();
            // getActivityInfo throws NameNotFoundException when this package lacks the in-call
            // activity, which selects the fallback package.
            context.getPackageManager().getActivityInfo(new ComponentName(appName, "com.obvalin.phone.incallui.InCallActivity"), PackageManager.GET_SERVICES);
            intent.setPackage(appName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            intent.setPackage("com.obvalin.phone");
        }
        // If no activity matches, the ActivityNotFoundException from startActivity reaches the
        // caller.
        context.startActivity(intent);
    }

    public static void sendSMS(Context context, String number)
    {
        NLog.i("TelephoneUtils", "sendSMS number : " + number);
        if (context == null)
        {
            NLog.e("TelephoneUtils", "sendSMS context is null");
            return;
        }
        if (TextUtils.isEmpty(number))
        {
            NLog.e("TelephoneUtils", "sendSMS number is null");
            showToast(context, R.string.rt_number_is_null);
            return;
        }

        number = NgccTextUtils.getNationalNumber(number);
        NLog.d("TelephoneUtils", "sendSMS number : "+number);
        try
        {
            // smsto: opens a compose screen addressed to the number, with no message body
            // supplied.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            NLog.e("TelephoneUtils", e);
            showToast(context, R.string.rt_app_not_install);
        }
    }

    public static void sendEmail(Context context, String email)
    {
        NLog.i("TelephoneUtils", "sendEmail address : " + email);
        if (context == null)
        {
            NLog.e("TelephoneUtils", "sendEmail context is null");
            return;
        }
        if (TextUtils.isEmpty(email))
        {
            NLog.e("TelephoneUtils", "sendEmail address is null");
            showToast(context, R.string.rt_email_address_is_null);
            return;
        }

        NLog.d("TelephoneUtils", "sendEmail address : "+email);
        try
        {
            // mailto: uses the address as given, with no subject or body extras.
            Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
        catch (ActivityNotFoundException e)
        {
            NLog.e("TelephoneUtils", e);
            showToast(context, R.string.rt_app_not_install);
        }
    }
}
