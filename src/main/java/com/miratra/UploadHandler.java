/*
 * Handles a file-upload request whose result goes to an android.webkit ValueCallback, by launching
 * a camera or content picker. openFileChooser stores the callback, derives a capture mode from its
 * arguments and starts an activity with request code 40001. The host must then pass the outcome to
 * onResult. createCameraIntent records mCameraFilePath, which onResult reads when the camera
 * returns no Uri. If no app handles the intent, startActivity falls back to the default picker and
 * sets a flag so that a cancel of that fallback returns without calling the callback.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.myxy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadHandler {
    /**
     * While this is non-null, openFileChooser ignores further requests.
     */
    private ValueCallback<Uri> mUploadMessage;
    private Activity mActivity;
    private String mCameraFilePath;
    /**
     * Becomes true once onResult has delivered a value to the callback.
     */
    private boolean mHandled;
    private boolean mCaughtActivityNotFoundException;

    public UploadHandler(Activity activity) {
        this.mActivity = activity;
    }

    String getFilePath() {
        return mCameraFilePath;
    }

    boolean handled() {
        return mHandled;
    }

    public void onResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
            mCaughtActivityNotFoundException = false;
            return;
        }
        // Only RESULT_OK with data yields the returned Uri; a cancel or missing data gives null
        // here.
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        // No Uri returned: the camera wrote the picture to mCameraFilePath
        if (result == null && resultCode == Activity.RESULT_OK) {
            File cameraFile = new File(mCameraFilePath);
            // If the file is absent, result stays null and null is delivered.
            if (cameraFile.exists()) {
                result = Uri.fromFile(cameraFile);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                // 最后通知图库更新
                mActivity.sendBroadcast(scanIntent);
            }
        }
        mUploadMessage.onReceiveValue(result);
        mHandled = true;
        mCaughtActivityNotFoundException = false;
    }

    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        final String filesystem = "filesystem";
        if (mUploadMessage != null) {
            return;
        }
        mUploadMessage = uploadMsg;

        String[] acceptTypes = acceptType.split(";");
        String allTypes = acceptTypes[0];

        // A non-empty capture argument becomes the mode, and an empty one means "filesystem".
        if (capture.length() > 0) {
            acceptType = capture;
        } else {
            acceptType = filesystem;
        }

        if (capture.equals(filesystem)) {
            for (String type: acceptTypes) {
                String[] splitType = type.split("=");
                if (splitType.length == 2 && "capture".equals(splitType[0])) {
                    acceptType = splitType[1];
                }
            }
        }

        mCameraFilePath = null;
        // Images get a chooser offering camera plus gallery unless the mode is camera. Every other
        // type goes to the default picker, which itself asks for images.
        if (allTypes.equals("image/*")) {
            if (acceptType.equals("camera")) {
                startActivity(createCameraIntent());
                return;
            }
            Intent chooser = createChooserIntent(createCameraIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
            startActivity(chooser);
            return;
        }

        startActivity(createDefaultOpenableIntent());
    }

    private void startActivity(Intent intent) {
        try {
            // The host sees request code 40001 for both the first launch and the fallback.
            mActivity.startActivityForResult(intent, 40001);
        } catch (ActivityNotFoundException e) {
            // No installed app was able to handle the intent that
            // we sent, so fallback to the default file upload control.
            try {
                // Set before the fallback launch so that onResult ignores a cancel from it.
                mCaughtActivityNotFoundException = true;
                mActivity.startActivityForResult(createDefaultOpenableIntent(), 40001);
            } catch (ActivityNotFoundException e2) {
                // Nothing can return us a file, so file upload is effectively disabled.
                Toast.makeText(mActivity, R.string.msg_upload_disable,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private Intent createDefaultOpenableIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        Intent chooser = createChooserIntent(createCameraIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, mActivity.getResources().getString(R.string.title_choose_file));
        return chooser;
    }

    private Intent createOpenableIntent(String type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }

    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String cameraDirPath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Uses the public DCIM folder when external storage is mounted, and otherwise a DCIM
            // folder under the parent of the data directory.
            cameraDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/";
        } else {
            cameraDirPath = Environment.getDataDirectory().getParentFile().getAbsolutePath()+"/DCIM/";
        }
        File cameraDataDir = new File(cameraDirPath);
        if(!cameraDataDir.exists()) {
            cameraDataDir.mkdirs();
        }
        Date curtDate = new Date(System.currentTimeMillis());
        // File names are "zw_" followed by the local time as yyyyMMddHHmmss, then ".jpg".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("'zw_'yyyyMMddHHmmss");
        String imgName = formatter.format(curtDate) + ".jpg";
        // Records the path for onResult, which reads it when the camera returns no Uri.
        mCameraFilePath = cameraDirPath + imgName;
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }
}
