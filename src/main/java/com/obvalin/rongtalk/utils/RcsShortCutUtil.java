/*
 * Adds a launcher shortcut for the calling activity at most once per install, tracked by the
 * "create_shortcut" flag in SharedPreferencesUtil. CreateRcsShortcut reads the flag and broadcasts
 * the launcher install-shortcut intent only below API level M. It then sets the flag whether or
 * not a broadcast was sent. installShortcut assembles that broadcast from a name, an icon resource
 * and a MAIN/LAUNCHER intent aimed at the given activity class.
 */
package com.obvalin.rongtalk.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.mms.util.Utils;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.jalvezo.rongxin.R;

public class RcsShortCutUtil
{

    public static void CreateRcsShortcut(Activity activity)
    {
        boolean isCreateShortcut = SharedPreferencesUtil.getCreateShortcut(activity);
        if (!isCreateShortcut)
        {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                installShortcut(App.getContext(),Utils.getAppName(activity), activity.getPackageName(), R.drawable.ic_launcher_big, activity.getClass().getName());
            }
            // The flag is saved on M and above too, so later calls skip both branches even though
            // no shortcut was requested there.
            SharedPreferencesUtil.saveCreateShortcut(activity, true);
        }
    }

    private static void installShortcut(Context context, String name, String pkgName, int resId, String rum)
    {
        //创建快捷方式的intent广播
        NLog.d("RcsShortCutUtil", "createShortcut" + name + ", pkgName " + pkgName);
        Intent installShortcut=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        //是否允许重复创建
        installShortcut.putExtra("duplicate",false);
        //设置快捷方式的名称
        installShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,name);
        //快捷方式的图标
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context, resId);
        installShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        Context otherContext = null;
        try
        {
            // Resolves the icon against the target package's own context when that package is
            // found. If the lookup fails, the icon built from the passed context stays in the
            // extras and only a stack trace is printed.
            otherContext = context.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (otherContext != null)
        {
            icon = Intent.ShortcutIconResource.fromContext(otherContext, resId);
            installShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        }
        //创建快捷方式的intent跳转
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // rum is the activity class the shortcut opens; from CreateRcsShortcut it is the calling
        // activity's class name.
        ComponentName cn = new ComponentName(pkgName, rum);
        intent.setComponent(cn);
        installShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.getApplicationContext().sendBroadcast(installShortcut);
    }
}
