/*
 * Holds device and app strings that the setters overwrite, and toJson copies six of them into a
 * new JSON object on each call.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app values sent in the request headers and, through identify, as user attributes.
 * Every value defaults to "" so the headers never carry null.
 */
public class DefaultAttributes {
    public String appVersion = "";
    public String osVersion = "";
    public String appVersionCode = "";
    public String deviceModel = "";
    public String deviceManufacturer = "";
    /**
     * platform and sdk have no setters, so both stay "android".
     */
    public String platform = "android";
    public String sdk = "android";

    /**
     * A null argument replaces the "" default; JSONObject.put with a null value leaves that key
     * out of toJson's result.
     */
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    public void setAppVersionCode(String appVersionCode) { this.appVersionCode = appVersionCode; }

    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public void setDeviceManufacturer(String deviceManufacturer) { this.deviceManufacturer = deviceManufacturer; }

    public String getSdk() { return sdk; }

    public String getPlatform() { return platform; }

    public String getAppVersion() { return appVersion; }

    /**
     * sdk is not among the keys written here.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appVersion", appVersion);
            json.put("appVersionCode", appVersionCode);
            json.put("osVersion", osVersion);
            json.put("deviceModel", deviceModel);
            json.put("deviceManufacturer", deviceManufacturer);
            json.put("platform", platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
