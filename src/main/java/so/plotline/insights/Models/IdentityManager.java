package so.plotline.insights.Models;

import android.content.Context;

import java.util.UUID;

import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.Network.ApiRequests;

/**
 * Keeps the device id (created once and stored) and the host's identity (refId). An empty refId
 * means an anonymous user, who is known by the device id.
 */
public class IdentityManager {
    public String deviceId = "";
    public String refId = "";
    public String fcmToken = "";

    /**
     * Sets the identity given to init and stores it. Without a context nothing is stored.
     */
    public void initialize(Context context, String identity) {
        // Loads the stored ids first, so a device id exists; the given identity then replaces any
        // refId that was loaded.
        initialize(context);
        refId = identity;
        if (context != null) {
            PlotlineStorage.putString(context, "refId", refId);
        }
    }

    /**
     * Loads the stored ids, e.g. in a push callback before init; an identity already in memory is
     * kept.
     */
    public void initialize(Context context) {
        if (context == null) {
            return;
        }
        // The device id is generated only when none is in memory or storage, then stored, so later
        // calls reuse it.
        if (deviceId.isEmpty()) {
            deviceId = PlotlineStorage.getString(context, "deviceId", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                PlotlineStorage.putString(context, "deviceId", deviceId);
            }
        }
        if (refId.isEmpty()) {
            refId = PlotlineStorage.getString(context, "refId", "");
        }
    }

    public String getUserId() {
        return refId.isEmpty() ? deviceId : refId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * A null id never matches, not even an anonymous user's.
     */
    public boolean isCurrentUser(String userId) {
        return userId != null && userId.equals(getUserId());
    }

    /**
     * Logout: forgets the identity in memory and storage; the device id stays.
     */
    public void reset(Context context) {
        // deviceId is left alone, so after logout the user falls back to the same device id.
        refId = "";
        PlotlineStorage.putString(context, "refId", "");
    }

    public void setFcmToken(String token) {
        fcmToken = token;
    }

    /**
     * Registers the known push token again for the identity just initialised; registerPushToken
     * skips it when neither the token nor the user changed.
     */
    public void refreshIdentity(Context context) {
        // Falls back to the stored token when none was set in this process; with no token at all,
        // nothing is sent.
        String token = fcmToken.isEmpty() ? PlotlineStorage.getString(context, "fcmToken", "") : fcmToken;
        if (!token.isEmpty()) {
            ApiRequests.registerPushToken(context, token, "fcm");
        }
    }
}
