/*
 * Holds process-wide state on the Application object so any component can share it: a login flag,
 * a captured OCR image as raw bytes, and an API path and parameter pair. All of it lives only in
 * memory and starts fresh when the process restarts.
 */
package jp.co.soltalix.esm.remix;

import android.app.Application;

public class EsmApplication extends Application {

    private boolean isNowLogin = false;
    
    private byte[] ocrImage;

    private String apiPath = "";
    private String apiParam = "";

    @Override
    public void onCreate() {
        super.onCreate();

    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void setOcrImage(byte[] imageData) {
        ocrImage = imageData;
    }
    /**
     * Returns the stored array reference itself, and null after clearOcrImage or before any set.
     */
    public byte[] getOcrImage() {
        return ocrImage;
    }
    public void clearOcrImage() {
        ocrImage = null;
    }

    public void setIsNowLogin(boolean isNow) {
        isNowLogin = isNow;
    }

    public boolean getIsNowLogin() {
        return isNowLogin;
    }

    public void setApiPath(String path) {
        apiPath = path;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiParam(String param) {
        apiParam = param;
    }

    public String getApiParam() {
        return apiParam;
    }

    /**
     * Resets both to empty strings, matching their initial values, so the getters return "" rather
     * than null after a clear.
     */
    public void clearApiInfo() {
        apiPath = "";
        apiParam = "";
    }
}
