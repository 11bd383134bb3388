/*
 * Keeps the app up to date: it asks the server whether a build with a higher version code exists,
 * then on request downloads the package, checks its MD5 against the expected value and hands it to
 * the system installer. Outcomes are reported only through Events listeners held in a
 * copy-on-write list on the single instance from getInstance. A check that reaches the server
 * fires onCheckForUpdate and then onUpdateFound or onNoUpdateFound; the caller then starts the
 * download with initiateUpdate, which fires onUpdateBegin, onUpdateProgress per chunk and finally
 * onUpdateEnd, or onNoUpdateFound when any step fails.
 */
package com.solretia.mobi2goprinter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.BuildConfig;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CopyOnWriteArrayList;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

    final String TAG = AppUpdater.class.getSimpleName();

    private static boolean isInstantiated = false;
    private static AppUpdater instance;

    private Context context;

    private CopyOnWriteArrayList<Events> eventListeners;

    private AppUpdater(Context c) {
        context = c;
        eventListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The first Context passed is kept for file paths, the FileProvider and activity starts; later
     * arguments are ignored.
     */
    public static AppUpdater getInstance(Context context) {
        if (!isInstantiated) {
            instance = new AppUpdater(context);
            isInstantiated = true;
        }
        return instance;
    }

    public void checkServerUpdateVersion() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "checkServerUpdateVersion ");
        // Listeners hear onCheckForUpdate before the API key test, so when the key is "-1" they
        // get no follow-up event.
        for (Events r : eventListeners) {
            r.onCheckForUpdate();
        }

        String locationIds = getLocationIds();
        final String apiKey = SolreTiaHelperUtils.getApiKey();
        if ("-1".equals(apiKey)) return;

        String credentials = SolreTiaHelperUtils.getInstance(context).getCredentials();

        // Sends the installed VERSION_CODE, the API key, the polled location ids as one
        // comma-separated list and the device serial.
        String url = SolreTiaConstants.SOLRETIA_SERVER_CHECK_UPDATE_URL + "?version=" + BuildConfig.VERSION_CODE + "&apiKey=" + apiKey + "&locations=" + locationIds + "&deviceSerial=" + SolreTiaHelperUtils.getSerialNumber();
        url = SolreTiaHelperUtils.resolveServerUrl(url);

        SolreTiaLog.getInstance().writeToConsole(TAG, "checkServerUpdateVersion url " + url);
        SolreTiaLog.getInstance().toFile(context, "E=checking_for_update, class=" + TAG + ", url=" + url, "INFO");

        AuthenticationJSONObjectRequest authObjReq = new AuthenticationJSONObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    SolreTiaLog.getInstance().writeToConsole(TAG, "checkServerUpdateVersion " + response.toString());
                    try {
                        // getInt also accepts a numeric string such as "27" and throws if the key
                        // is missing, which lands in the catch below.
                        int updateVersion = response.getInt("version");

                        int byteCount = response.getInt("bytes");
                        // A byte count of 0 falls back to APK_BYTE_COUNT; in this method the value
                        // is only written to the log.
                        if (byteCount == 0) {
                            byteCount = SolreTiaConstants.APK_BYTE_COUNT;
                        }

                        SolreTiaLog.getInstance().toFile(context, "E=checking_for_update_response, class=" + TAG + ", updateVersion=" + updateVersion + ", byteCount=" + byteCount, "INFO");

                        // Only a strictly higher version counts: server 27 against installed 26
                        // reports an update, while 26 or 27 against installed 27 reports none.
                        if (updateVersion > BuildConfig.VERSION_CODE) {
                            SolreTiaLog.getInstance().writeToConsole(TAG, "CheckServerUpdateVersion updating v" + updateVersion);
                            AppUpdateModel appUpdateModel = new AppUpdateModel();
                            // The nested update object is parsed into the model; if it is missing,
                            // getJSONObject throws and the catch reports no update.
                            appUpdateModel.fromJSON(response.getJSONObject("update").toString());
                            for (Events r : eventListeners) {
                                r.onUpdateFound(appUpdateModel);
                            }
                        } else {
                            for (Events r : eventListeners) {
                                r.onNoUpdateFound();
                            }
                        }
                    } catch (Exception e) {
                        RaygunClient.Send(e);
                        e.printStackTrace();
                        // A malformed answer ends the check as the error answer below does.
                        for (Events r : eventListeners) {
                            r.onNoUpdateFound();
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error also ends the check with onNoUpdateFound, so
                    // listeners see the same outcome as for an up-to-date app.
                    for (Events r : eventListeners) {
                        r.onNoUpdateFound();
                    }

                    SolreTiaLog.getInstance().toFile(context, "E=checking_for_update_error, class=" + TAG + ", reason=" + (error.getMessage() != null ? error.getMessage() : "unknown"), "ERROR");
                    SolreTiaLog.getInstance().writeToConsole(TAG, "checkServerUpdateVersion  ERROR response 1 " + ConnectionStateManager.retrieveError(context, error).getErrorMessage() + " " + error.getMessage());
                }
            }, "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), context);
        ServerConnection.getInstance().addToRequestQueue(authObjReq, "auth_req");
    }


    /**
     * Callbacks from both the version check and the download task; the download callbacks arrive
     * on the main thread because AsyncTask delivers them there.
     */
    public interface Events {
        void onCheckForUpdate();

        void onNoUpdateFound();

        void onUpdateFound(AppUpdateModel appUpdateModel);

        /**
         *
         * @param progress number of bytes downloaded so far
         */
        void onUpdateProgress(Integer progress);

        /**
         * onUpdateBegin comes before any byte is downloaded; onUpdateEnd only after the installer
         * activity has been started.
         */
        void onUpdateBegin();
        void onUpdateEnd();
    }

    /**
     * Starts a new download task for the package at url, to be checked against md5;
     * AsyncTask.execute runs tasks one at a time, so repeated calls queue behind each other.
     */
    public void initiateUpdate(String url, String md5) {
        new UpdateApp().execute(url, md5);
    }


    /**
     * The Boolean result is true only when the hash matched and the install intent was started.
     */
    private class UpdateApp extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            for (Events event : eventListeners) {
                event.onUpdateBegin();
            }
        }

        @Override
        protected Boolean doInBackground(String... arg) {
            try {
                // arg[0] is the package URL and arg[1] the expected MD5 hex string, in the order
                // initiateUpdate passes them.
                String urlString = arg[0];
                String md5String = arg[1];
                URL url = new URL(urlString);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                // From Android 7 the installer reads the package through the FileProvider, so it is
                // kept in the app's own files, where no other app can swap it after the MD5 check.
                String PATH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : Environment.getExternalStorageDirectory().getPath();
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "update.apk");
                // Any old update.apk is removed first, so the hash below covers only this
                // download.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1;
                int total = 0;
                // Reads 1024-byte chunks and publishes the running total, e.g. 1024, 2048, 3072
                // after three full reads; the last read may be shorter.
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    total += len1;
                    publishProgress(total);
                }
                fos.close();
                is.close();

                // A hash mismatch leaves the file in place and returns false, which listeners see
                // as onNoUpdateFound.
                if (checkMD5(md5String, outputFile)) {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority must match a FileProvider declared in the app manifest, or
                        // getUriForFile throws and the update fails through the catch.
                        Uri apkUri = FileProvider.getUriForFile(context, "com.solretia.mobi2goprinter.v2.fileprovider", outputFile);
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(apkUri);
                        // Grants the installer read access to the content URI, which it could not
                        // open otherwise.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Before Android 7 a plain file URI with the package MIME type is handed
                        // to the viewer.
                        Uri apkUri = Uri.fromFile(outputFile);
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(intent);
                } else {
                    SolreTiaLog.getInstance().writeToConsole("UpdateAPP", "Update error: md5 don't match to the server.");
                    return false;
                }
            } catch (Exception e) {
                // Any failure, from a bad URL to a failed activity start, is sent to Raygun and
                // ends the task with false.
                RaygunClient.Send(e);
                SolreTiaLog.getInstance().writeToConsole("UpdateAPP", "Update error! " + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread with the value from doInBackground; failure reuses
            // onNoUpdateFound rather than a separate error event.
            if (success) {
                for (Events event : eventListeners) {
                    event.onUpdateEnd();
                }
            } else {
                for (Events event : eventListeners) {
                    event.onNoUpdateFound();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            for (Events event : eventListeners) {
                // progress[0] is the cumulative byte count from publishProgress, not a percentage.
                event.onUpdateProgress(progress[0]);
            }
       }

        /**
         * An empty expected hash, a null file or an unreadable file all count as a mismatch; the
         * comparison ignores case, so upper-case hex from the server still matches.
         */
        private boolean checkMD5(String md5, File updateFile) {
            if (TextUtils.isEmpty(md5) || updateFile == null) {
                return false;
            }

            String calculatedDigest = getMD5Hash(updateFile.getPath());

            if (calculatedDigest == null) {
                return false;
            }
            return calculatedDigest.equalsIgnoreCase(md5);
        }

        public String getMD5Hash(final String filePath) {
            InputStream is = null;
            try {
                is = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                MessageDigest complete = MessageDigest.getInstance("MD5");
                int numRead = 0;
                // The loop runs once more after the last data; the numRead > 0 test skips the
                // final -1 that marks end of stream.
                while (numRead != -1) {
                    numRead = is.read(buffer);
                    if (numRead > 0)
                        complete.update(buffer, 0, numRead);
                }

                byte[] digest = complete.digest();
                return convertHashToString(digest);
            } catch (Exception e) {
                // Any read or digest failure yields null, which checkMD5 treats as a mismatch; the
                // stream is closed in finally either way.
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // silently close
                    }
                }
            }
        }

        private String convertHashToString(byte[] md5Bytes) {
            String returnVal = "";
            // Each byte becomes exactly two lower-case hex digits: masking gives 0..255, adding
            // 0x100 forces three digits and substring(1) drops the leading 1. Byte 0x0a gives 266,
            // "10a", then "0a"; byte -1 gives 511, "1ff", then "ff"; a 16-byte MD5 gives 32
            // characters.
            for (int i = 0; i < md5Bytes.length; i++) {
                returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
            }
            return returnVal;
        }

        /**
         * Computes the same hex digest by another route with 8192-byte reads: BigInteger(1, ...)
         * treats the digest as positive and toString(16) drops leading zeros, so %32s pads and the
         * spaces become zeros; a digest starting 00 1f yields 30 digits, padded back to 32. I/O
         * errors are rethrown unchecked instead of returning null.
         */
        private String calculateMD5(File updateFile) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
            InputStream is;
            try {
                is = new FileInputStream(updateFile);
            } catch (FileNotFoundException e) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
                byte[] md5sum = digest.digest();
                BigInteger bigInt = new BigInteger(1, md5sum);
                String output = bigInt.toString(16);
                output = String.format("%32s", output).replace(' ', '0');
                return output;
            } catch (IOException e) {
                throw new RuntimeException("Unable to process file for MD5", e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A listener already present is not added again, so each registered listener hears every event
     * once.
     */
    public void addListener(Events listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeListener(Events listener) {
        if (eventListeners.contains(listener)) {
            eventListeners.remove(listener);
        }
    }

    /**
     * Joins the ids of POLLING_LOCATION_LIST with commas: ids 5 and 9 give "5,9", a single id
     * gives "5" and an empty list gives an empty string; index only marks whether the first id has
     * been written.
     */
    private String getLocationIds() {
        String locationIds = "";
        int index = 0;
        for (SolreTiaLocation l : SolreTiaConstants.POLLING_LOCATION_LIST) {
            if (index == 0) {
                locationIds += l.getId();
                index++;
            } else {
                locationIds += "," + l.getId();
            }
        }
        return locationIds;
    }

    /**
     * Gives each listener an onUpdateFound built from a fixed JSON answer without any network
     * call; the JSON is parsed per listener, and a parse failure only skips that listener.
     */
    public void test() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "test");
        for (Events r : eventListeners) {
            try {
                String test = "{\"is_up_to_date\":false,\"version\":\"27\",\"bytes\":0,\"update\":{\"version\":\"27\",\"changelog\":\"UnitTestRelease[27]\",\"force_update\":false,\"asset\":{\"url\":\"androidprinter_asset_27\",\"md5\":\"androidprinter_asset_md5_27\"}}}";
                JSONObject response = new JSONObject(test);
                AppUpdateModel appUpdateModel = new AppUpdateModel();
                appUpdateModel.fromJSON(response.getJSONObject("update").toString());
                r.onUpdateFound(appUpdateModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
