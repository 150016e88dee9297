/*
 * Declares the Retrofit endpoints the SDK calls, each returning a Call over the raw response body,
 * so callers parse the JSON text themselves. Every method except uploadImage posts a JSON string
 * to a path relative to the base URL and sends the caller's header map. getUploadUrl also adds a
 * test-user-token header. uploadImage then PUTs the image bytes to the absolute URL that call
 * returned, with no header map.
 */
package so.plotline.insights.Network;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * The API's calls. Each body is JSON text; the path is the method's name.
 */
public interface ApiService {
    /**
     * Nothing is sent until the caller executes or enqueues the returned Call.
     */
    @POST("init")
    Call<ResponseBody> init(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("sendEvent")
    Call<ResponseBody> sendEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("sendUserAttributes")
    Call<ResponseBody> sendUserAttributes(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("submitStudyAnswer")
    Call<ResponseBody> submitStudyAnswer(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Retrofit leaves out a header whose value is null, so a null token sends the request without
     * test-user-token.
     */
    @POST("getUploadUrl")
    Call<ResponseBody> getUploadUrl(@HeaderMap Map<String, String> headers, @Header("test-user-token") String token, @Body String body);

    // The url is the absolute one that getUploadUrl returned.
    @PUT
    Call<ResponseBody> uploadImage(@Url String url, @Body RequestBody image);

    @POST("registerPage")
    Call<ResponseBody> registerPage(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("triggerFlows")
    Call<ResponseBody> triggerFlows(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("sendAction")
    Call<ResponseBody> sendAction(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("sendEvents")
    Call<ResponseBody> sendEvents(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("registerPushToken")
    Call<ResponseBody> registerPushToken(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("sendPushPermission")
    Call<ResponseBody> sendPushPermission(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("trackPushNotification")
    Call<ResponseBody> trackPushNotification(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("removePageCaptureUser")
    Call<ResponseBody> removePageCaptureUser(@HeaderMap Map<String, String> headers, @Body String body);
}
