/*
 * Shows a modal update prompt built from values set beforehand. updateContent is read when show
 * builds the dialog, and downLoadUrl only when the update button is clicked. The dialog cannot be
 * closed with back or an outside tap. "更新" opens the address in another app and leaves the dialog
 * up. "取消" closes it and reports to the callback.
 */
package com.norretia.juhesdk.middle.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norretia.juhesdk.sdk.CheckUpdateCallback;

/**
 * 更新提示弹窗：显示更新内容，"更新"在应用外打开下载地址，"取消"关闭弹窗并回调 onCancelClick
 */
public class CheckUpdateView {
    private Activity activity;
    private CheckUpdateCallback callback;
    private int needUpdate;
    private String downLoadUrl;
    private String updateContent;

    public CheckUpdateView(Activity activity, CheckUpdateCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setNeedUpdate(int needUpdate) {
        this.needUpdate = needUpdate;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本");
        builder.setMessage(updateContent);
        // Without this, back or an outside tap would close the dialog and the callback would never
        // hear of it.
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // downLoadUrl must be set by the time of the click, because Uri.parse throws on
                // null.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downLoadUrl));
                // Needed when the activity is not in the foreground task, and lets the viewer open
                // in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Throws ActivityNotFoundException if no installed app can view the address.
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // callback must not be null; the only message ever passed is the literal "cancel".
                callback.onCancelClick("cancel");
            }
        });
        builder.create().show();
    }
}
