/*
 * Implements the Application-level hooks as no-ops and supplies one real step, the runtime
 * permission check. checkedPermission reads every permission the manifest requests and keeps those
 * whose base protection level is dangerous and that are not yet granted. It asks for all of them
 * in a single request. It answers true only when nothing is missing, so a caller that gets false
 * has to wait for the permission result before going on.
 */
package com.norretia.juhesdk.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norretia.juhesdk.activity.JuheSplashActivity;
import com.norretia.juhesdk.interfaces.IAppApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 各渠道共用的 Application 层实现，渠道没有要在 Application 中做的事
 */
public class DefaultAppImp implements IAppApi {

    @Override
    public void initApp() {
    }

    @Override
    public void attachBaseContext(Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void loadLib() {
    }

    /**
     * 申请清单中声明、尚未授予的危险权限，结果回到 JuheSplashActivity.onRequestPermissionsResult
     */
    @Override
    public boolean checkedPermission(Activity activity) {
        List<String> missing = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        // Stays null if the package lookup fails. The loop condition then skips every check, and
        // the method returns true.
        String[] requested = null;
        try {
            requested = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        for (int i = 0; requested != null && i < requested.length; i++) {
            try {
                PermissionInfo permissionInfo = pm.getPermissionInfo(requested[i], 0);
                // Masking with PROTECTION_MASK_BASE strips the flag bits, so a dangerous level
                // with extra flags still equals PROTECTION_DANGEROUS. Normal and signature
                // permissions are never requested here.
                if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        && ContextCompat.checkSelfPermission(activity, requested[i]) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(requested[i]);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // 系统不认识的权限不需要申请
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The splash screen's request code is used, so that code is what the result handler has to
        // match.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), JuheSplashActivity.REQUEST_PERMISSION_CODE);
        return false;
    }
}
