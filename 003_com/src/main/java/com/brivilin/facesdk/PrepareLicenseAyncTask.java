/*
 * Initializes the face SDK license on a background thread and reports the outcome to a listener on
 * the main thread. doInBackground calls prepareLicense, which reads the license through
 * LicenseUtils.readLicenseFromAssets and passes it to StFaceLicense.initLicense. That method
 * returns null on success and an error message otherwise. onPostExecute turns that string into one
 * of the two listener callbacks, and does nothing when no listener was given.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sensetime.faceapi.StFaceLicense;
import com.sensetime.faceapi.StResult;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PrepareLicenseAyncTask extends AsyncTask<Void, Void, String> {

    public interface LicenseResultListener {
        public void onLicenseInitSuccess();

        public void onLicenseInitFailed(String info);
    }

    private Context context = null;
    private LicenseResultListener listener = null;

    public PrepareLicenseAyncTask(Context context,
                                  LicenseResultListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return prepareLicense();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            // A non-null result always carries an error message, so null is the only success
            // signal.
            if (result != null) {
                listener.onLicenseInitFailed(result);
            } else {
                listener.onLicenseInitSuccess();
            }
        }
    }

    private String logTag = "PrepareLicenseAyncTask";

    /**
     * 读取license并进行初始化设置
     */
    private String prepareLicense() {
        // 准备license
        String errMessage = null;
        // A missing license file gets a "license not found" prefix, other IOExceptions pass their
        // own message through, and a non-OK init code is turned into text by
        // StResult.getErrorInfo.
        try {
            int rst = StFaceLicense.initLicense(LicenseUtils.readLicenseFromAssets(context));
            Log.d(logTag, "prepareLicense: StFaceLicense.initLicense:" + rst);
            if (rst != StResult.OK) {
                errMessage = StResult.getErrorInfo(rst);
            }
        } catch (FileNotFoundException e1) {
            Log.d(logTag, "prepareLicense: failed");
            errMessage = "license not found: " + e1.getLocalizedMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errMessage = e.getLocalizedMessage();
        }
        // Stays null only when initLicense returned StResult.OK and nothing threw.
        return errMessage;
    }

}
