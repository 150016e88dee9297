/*
 * Builds JSON request bodies and sends them asynchronously through Retrofit ApiService proxies,
 * taken from the primary or secondary client in ApiClients; every request carries the headers
 * assembled by buildHeaders from the Plotline singleton's identity, locale, device and screen
 * state. Most responses are ignored. A few feed data back: the init response goes to a CacheStore
 * task along with the previously cached body, trigger responses go to the caller's JsonCallback,
 * action responses put the returned next flow into the flow store, and a successful push token
 * registration saves the token. The flow, story, control group and push notification methods also
 * record an analytics event through PlotlineUtils.trackEvent right after enqueuing, without
 * waiting for the server. Page capture is a chain: fetch an upload URL, upload the local image to
 * it, then delete the file.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

import so.plotline.insights.Database.CacheEntry;
import so.plotline.insights.Database.CacheStore;
import so.plotline.insights.Database.KeyValue;
import so.plotline.insights.Database.PlotlineStorage;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventTask;
import so.plotline.insights.Tasks.EventTaskCallback;
import so.plotline.insights.Tasks.FileDeleteTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Holds no state of its own; each method creates a new ApiService proxy on every call and reads
 * shared state only through Plotline.getInstance() and PlotlineStorage.
 */
public class ApiRequests {
    /**
     * Logs at error level under the tag "Plotline", so tag "Init API" with message "timeout" is
     * logged as "Error in Init API: timeout".
     */
    public static void logError(String tag, String errorMessage) {
        Log.e("Plotline", "Error in " + tag + ": " + errorMessage);
    }

    /**
     * Context may be null, and nearly every caller here passes null; only the push token and push
     * notification paths pass a context. With null, the stored fallbacks for API key and app
     * version are skipped and the in-memory values are sent as they are, even when empty.
     */
    public static Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        Plotline plotline = Plotline.getInstance();

        String apiKey = plotline.getApiKey();
        // Stored key is read only when the in-memory key is empty and a context is available to
        // reach storage.
        if (apiKey.isEmpty() && context != null) {
            apiKey = PlotlineStorage.getString(context, "apiKey", "");
        }
        headers.put("api-key",apiKey);

        // Unlike the other headers, ref-id is left out entirely when empty instead of being sent
        // as an empty string.
        String refId = plotline.getIdentityManager().getRefId();
        if (!refId.isEmpty()) {
            headers.put("ref-id", refId);
        }

        headers.put("device-id", plotline.getIdentityManager().getDeviceId());
        headers.put("locale", Plotline.getInstance().getsLocale());
        headers.put("sdk", plotline.getDefaultAttributes().getSdk());
        headers.put("platform", plotline.getDefaultAttributes().getPlatform());

        // Same fallback rule as the API key: an empty in-memory version is replaced by the stored
        // "appVersion" only when a context was given.
        String appVersion = plotline.getDefaultAttributes().getAppVersion();
        if (appVersion.isEmpty() && context != null) {
            appVersion = PlotlineStorage.getString(context, "appVersion", "");
        }
        headers.put("app-version", appVersion);
        headers.put("test-user", plotline.getIsTestUserHeader());

        // Add screen related info
        headers.put("screen-height-dp", String.valueOf(DimensionUtils.getScreenHeightDp()));
        headers.put("screen-width-dp", String.valueOf(DimensionUtils.getScreenWidthDp()));
        headers.put("screen-orientation", PlotlineUtils.getOrientation());
        headers.put("is-tablet", String.valueOf(PlotlineUtils.isTablet()));
        headers.put("screen-density", String.valueOf(PlotlineUtils.getDisplayDensity()));
        return headers;
    }

    /**
     * The callback is never called from this method; it is handed to the CacheStore task together
     * with the old and new bodies, so what happens to it is decided there.
     */
    public static void sendInitRequest(final JsonCallback callback) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();
        // With no cache entry, oldResponseBody stays null, the key is not added and the request
        // body is just "{}".
        CacheEntry entry = CacheStore.getLatest(); // Read Cache
        final String oldResponseBody = entry != null ? entry.data : null;
        if (oldResponseBody != null) {
            try {
                params.put("oldResponseBody", oldResponseBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Call<ResponseBody> call = service.init(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for non-2xx responses, so those go to the
                    // errorBody branch and are only logged.
                    if (response.body() != null) {
                        // string() consumes the response stream, so the body can be read only
                        // once; the parsed JSONObject is what gets passed on.
                        final String body = response.body().string();
                        final JSONObject json = new JSONObject(body);
                        // Reached only when the body parsed as a JSON object; on an IO or parse
                        // error nothing is cached and the callback is not passed on.
                        TaskRunner.execute(new CacheStore(oldResponseBody, json, callback));
                    }
                    else if (response.errorBody() != null) {
                        logError("Init API", response.errorBody().string());
                    }
                } catch (IOException | JSONException e) {
                    logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is only logged; the callback is not invoked on this path.
                if (t != null) {
                    logError("Init API", t.toString());
                }
            }
        });

    }

    /**
     * Fire-and-forget: null lists and a null activity name are left out of the body rather than
     * sent as empty values, and both the response and failure callbacks do nothing.
     */
    public static void trackEvent(String eventName,
                                  List<String> propertyKeys,
                                  String activityName,
                                  List<String> androidIds) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("eventName", eventName);
            if (propertyKeys != null) {
                JSONArray propertyKeyArray = new JSONArray();
                // List order and duplicates are kept as given, e.g. ["a","a"] is sent as
                // ["a","a"].
                for (String key : propertyKeys) {
                    propertyKeyArray.put(key);
                }
                params.put("propertyKeys", propertyKeyArray);
            }
            if (activityName != null) {
                params.put("activityName", activityName);
            }
            if (androidIds != null) {
                JSONArray androidIdsArray = new JSONArray();
                for (String id : androidIds) {
                    androidIdsArray.put(id);
                }
                params.put("androidIds", androidIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendEvent(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Wraps the array under "attributes"; org.json removes a key put with null, so a null array
     * produces the body "{}". The response is ignored.
     */
    public static void sendUserAttributes(JSONArray attributes) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("attributes", attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendUserAttributes(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * All four values go into the body; a null argument drops its key, because org.json's put with
     * null removes the mapping. The response is ignored.
     */
    public static void submitStudyAnswer(String studyId,
                                         String questionId,
                                         JSONArray answer,
                                         Boolean isCompleted) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("studyId", studyId);
            params.put("questionId", questionId);
            params.put("answer", answer);
            params.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.submitStudyAnswer(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }


    /**
     * Page Capture API Requests
     */

    public static void uploadPageCapture(String clientPageId, final String imagePath, final JsonCallback callback) {
        // The request goes through the secondary client and also passes the test user token. The
        // image file at imagePath is deleted on every path: null body, missing "data", IO error,
        // and both the success and failure of the upload. The callback runs only when the upload
        // call returns a response.
        ApiService service = ApiClients.getSecondaryClient().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject params = new JSONObject();

        try {
            params.put("clientPageId", clientPageId);
            params.put("operation", "putObject");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.getUploadUrl(buildHeaders(null), plotline.getTestUserToken(), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                // Non-2xx responses have a null body; the image is removed here, because otherwise
                // it would stay on disk with no upload attempted.
                if (response.body() == null) {
                    new FileDeleteTask(imagePath).execute();
                    return;
                }
                try {
                    String body = response.body().string();

                    final JSONObject json = new JSONObject(body);

                    // Call Upload API
                    final JSONObject jsonData = json.getJSONObject("data");
                    ApiService uploadService = ApiClients.getSecondaryClient().create(ApiService.class);
                    File fileImage = new File(imagePath);
                    // OkHttp reads the file when the upload request is written, so the file must
                    // still exist at that point; that is why deletion happens only in the upload
                    // callbacks and not right after this line.
                    RequestBody requestImage = RequestBody.create(MediaType.parse("image/*"), fileImage);
                    Call<ResponseBody> uploadCall = uploadService.uploadImage(jsonData.getString("url"), requestImage);
                    uploadCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                            // Retrofit calls onResponse for any HTTP status, so the file is
                            // deleted and the callback receives the "data" object whatever status
                            // the upload got.
                            new FileDeleteTask(imagePath).execute();
                            callback.onSuccess(jsonData);
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // On a failed upload the caller's callback is never called; only a log
                            // line and the file deletion happen.
                            new FileDeleteTask(imagePath).execute();
                            logError("Screenshot Image Upload", t.toString());
                        }
                    });

                } catch (JSONException e) {
                    // Both catch branches delete the image so a failed parse or read does not
                    // leave the screenshot on disk.
                    e.printStackTrace();
                    new FileDeleteTask(imagePath).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    new FileDeleteTask(imagePath).execute();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Cleanup - Delete the image file
                new FileDeleteTask(imagePath).execute();
            }
        });
    }

    /**
     * Sends the key of the uploaded page screenshot together with its size, element tags and
     * orientation. The response is ignored and only transport failures are logged.
     */
    public static void registerPage(String imageKey,
                                    String clientPageId,
                                    int height,
                                    int width,
                                    JSONArray tags,
                                    String orientation) {
        // Uses the secondary client, as the upload does; a null tags array or orientation is
        // dropped from the body by org.json.
        ApiService service = ApiClients.getSecondaryClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("clientPageId", clientPageId);
            params.put("pageImage", imageKey);
            params.put("pageHeight", height);
            params.put("pageWidth", width);
            params.put("pageElements", tags);
            params.put("pageOrientation", orientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerPage(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }


    /**
     * Trigger Flows, Studies
     */
    // campaigns: a list of Story/Flow Objects
    public static void triggerFlows(List<Campaign> campaigns, String triggerEvent, JSONObject overrideProperties, final JsonCallback callback) {
        ApiService service = ApiClients.getClient().create(ApiService.class);

        // Collect the event property whitelists of all campaigns
        // & filter the attributes in a background task
        Set<String> eventPropsWhitelist = new HashSet<>();
        HashMap<String, Set<String>> platformSpecificEventProps = new HashMap<>();
        for (Campaign campaign : campaigns) {
            eventPropsWhitelist.addAll(campaign.eventPropertyKeys);
            // Each campaign's platform-specific property map is converted to string sets and
            // merged into one map through PlotlineUtils before filtering.
            PlotlineUtils.mergeStringSetMaps(platformSpecificEventProps, PlotlineUtils.toStringSetMap(campaign.platformEventProperties));
        }

        TaskRunner.execute(new EventTask(new ArrayList<>(eventPropsWhitelist), platformSpecificEventProps, new EventTaskCallback() {
            @Override
            public void onComplete(final List<KeyValue> filteredUserKVs, final HashMap<String, String> filteredEventAttributes) {
                JSONObject params = new JSONObject();
                JSONArray flowIds = new JSONArray();
                JSONArray flowJourneyIds = new JSONArray();
                JSONArray studyIds = new JSONArray();
                JSONArray journeyIds = new JSONArray();
                JSONObject userAttributes = new JSONObject();

                try {
                    // Collect the Flow, studies,  and journey ids for network call
                    for (Campaign campaign : campaigns) {
                        // Campaign types other than STUDY, FLOW and JOURNEY are skipped, so they
                        // add no id to the request.
                        switch(campaign.type) {
                            case "STUDY":
                                studyIds.put(campaign.id); // add the id to studyIds array
                                break;
                            case "FLOW":
                                // A campaign typed "FLOW" must be a Flow instance; a
                                // ClassCastException here is not caught by the JSONException
                                // handler.
                                final Flow flow = (Flow) campaign;
                                // Flows in a journey are sent as pairs, e.g. journeyId "j1" with
                                // id "f1" adds {"journeyId":"j1","flowId":"f1"} to journeyFlowIds,
                                // while a flow without a journeyId adds just "f1" to flowIds.
                                if (flow.journeyId != null) {
                                    JSONObject ids = new JSONObject();
                                    ids.put("journeyId", flow.journeyId);
                                    ids.put("flowId", flow.id);
                                    // this is a flow sent as a part of a journey
                                    flowJourneyIds.put(ids);
                                    // add the id and journey id to flowJourneyIds array
                                } else {
                                    flowIds.put(flow.id); // add the id to flowIds array
                                }
                                break;
                            case "JOURNEY":
                                journeyIds.put(campaign.id); // add the id to journeyIds array
                                break;
                            default:
                                // Nothing to do here
                        }
                    }

                    // If two pairs share a key, the later one overwrites the earlier in
                    // userAttributes.
                    for (KeyValue pair : filteredUserKVs) {
                        userAttributes.put(pair.key, pair.value);
                    }

                    JSONObject eventAttributes = new JSONObject(filteredEventAttributes);

                    params.put("flowIds", flowIds);
                    params.put("studyIds", studyIds);
                    params.put("journeyIds", journeyIds);
                    params.put("journeyFlowIds", flowJourneyIds);
                    params.put("triggerEvent", triggerEvent);

                    // Add overrideProperties params
                    if (overrideProperties != null) {
                        params.put("properties", overrideProperties);
                    } else {
                        params.put("properties", new JSONObject());
                    }

                    // Send in User Attributes & Event Attributes:
                    params.put("userAttributes", userAttributes);
                    params.put("eventAttributes", eventAttributes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Call<ResponseBody> call = service.triggerFlows(buildHeaders(null), params.toString());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        // A null body (for example a non-2xx status) ends here without calling the
                        // callback, and onFailure is empty too, so the caller hears back only on a
                        // parsed success.
                        if (response.body() == null) return;

                        try {
                            String body = response.body().string();
                            JSONObject json = new JSONObject(body);
                            callback.onSuccess(json);

                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
            }
        }));
    }

    /**
     * Same as the rewarded variant with a null reward id, so "userRewardId" is never sent.
     */
    public static void sendFlowStepAction(String flowId,
                                          String flowStepId,
                                          String journeyId,
                                          String actionType,
                                          String action,
                                          Boolean isCompleted,
                                          String actionProperties) {
        sendFlowStepActionWithReward(flowId, flowStepId, journeyId, actionType, action, isCompleted, actionProperties, null);
    }

    /**
     * Two independent steps: the action is enqueued to the server, and an analytics event is
     * tracked at once without waiting for the reply. Optional fields are omitted when null or
     * empty.
     */
    public static void sendFlowStepActionWithReward(String flowId,
                                          String flowStepId,
                                          String journeyId,
                                          String actionType,
                                          String action,
                                          Boolean isCompleted,
                                          String actionProperties,
                                          String userRewardId) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("flowId", flowId);
            params.put("stepId", flowStepId);
            params.put("actionType", actionType);
            params.put("action", action);
            params.put("isCompleted", isCompleted);
            // actionProperties is sent as a string holding JSON text, not as a nested object; the
            // same text is parsed below for the event.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                params.put("actionProperties", actionProperties);
            }
            if (userRewardId != null && !userRewardId.isEmpty()) {
                params.put("userRewardId", userRewardId);
            }
            if (journeyId != null && !journeyId.isEmpty()) {
                params.put("journeyId", journeyId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendAction(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // As with the other action calls, a null body or a network failure leaves the flow
                // store unchanged.
                if (response.body() == null) return;

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    // Update Next Flow in current variables & Local storage
                    JSONObject nextFlow = json.getJSONObject("data").getJSONObject("nextFlow");
                    JSONArray nextFlowArr = new JSONArray();
                    nextFlowArr.put(nextFlow);
                    // addFlows takes an array, so the single next flow is wrapped in a one-element
                    // array.
                    Plotline.getInstance().getFlowStore().addFlows(nextFlowArr);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        // Track Plotline Event - Start
        try {
            // The flow's stored properties go along with the event; an unknown flowId gives null
            // properties and the event is still tracked.
            Flow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
            JSONObject flowPropertiesJSON = null;
            if (flow != null) {
                flowPropertiesJSON = flow.properties;
            }

            String eventName = "Plotline Flow Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", flowId);
            eventProperties.put("stepId", flowStepId);

            // "show" yields "Plotline Flow Shown" with only flowId and stepId; any other type
            // yields "Plotline Flow Action" plus actionType and actionId. A null actionType throws
            // inside this try block, so no event is tracked then.
            if (!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);
            }

            // Append event properties from the action
            if (actionProperties != null && !actionProperties.isEmpty()) {
                // Invalid JSON throws and skips the event entirely. getString coerces values to
                // text, so {"step":2} adds "step":"2"; keys put here overwrite earlier ones, so an
                // action property named "flowId" replaces the real flowId in the event.
                JSONObject actionPropertiesJSON = new JSONObject(actionProperties);
                for(Iterator<String> iter = actionPropertiesJSON.keys(); iter.hasNext();) {
                    String key = iter.next();
                    eventProperties.put(key, actionPropertiesJSON.getString(key));
                }
            }

            PlotlineUtils.trackEvent(eventName, eventProperties, flowPropertiesJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Track Plotline Event - End
    }

    /**
     * Sends the same action request as a flow "show", using the flowId as the step id, an empty
     * action and isCompleted false, then handles the next flow in the reply the same way as
     * sendFlowStepActionWithReward.
     */
    public static void assignControlGroup(String flowId) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();
        try {
            params.put("flowId", flowId);
            params.put("stepId", flowId);
            params.put("actionType", "show");
            params.put("action", "");
            params.put("isCompleted", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendAction(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) return;

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    // Update Next Flow in current variables & Local storage
                    JSONObject nextFlow = json.getJSONObject("data").getJSONObject("nextFlow");
                    JSONArray nextFlowArr = new JSONArray();
                    nextFlowArr.put(nextFlow);
                    Plotline.getInstance().getFlowStore().addFlows(nextFlowArr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        // Track PL flow shown in Control Group
        try {
            // Tracked right after enqueuing, with only the flowId plus the flow's stored
            // properties, or null properties when the flow is unknown.
            JSONObject flowPropertiesJSON = null;
            Flow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
            if (flow != null) {
                flowPropertiesJSON = flow.properties;
            }
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", flowId);

            PlotlineUtils.trackEvent("Plotline Control Group Assigned", eventProperties, flowPropertiesJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The response is ignored; the event follows the flow naming rule but never passes extra
     * properties, so its third argument is null.
     */
    public static void sendStoryAction(String storyId,
                                       String slideId,
                                       String actionType,
                                       String action,
                                       Boolean isCompleted) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("storyId", storyId);
            params.put("slideId", slideId);
            params.put("actionType", actionType);
            params.put("action", action);
            params.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendAction(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        // Track Plotline Event - Start
        try {
            // Also track event
            String eventName = "Plotline Story Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("storyId", storyId);
            eventProperties.put("slideId", slideId);

            // "show" gives "Plotline Story Shown"; any other type gives "Plotline Story Action"
            // with actionType and actionId added.
            if (!actionType.equals("show")) {
                eventName = "Plotline Story Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);
            }

            PlotlineUtils.trackEvent(eventName, eventProperties, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Track Plotline Event - End
    }

    /**
     * The callback may be null, in which case the result is simply dropped. On success it gets an
     * empty JSONObject, not the server reply.
     */
    public static void sendEvents(JSONArray eventsJSONData, final ResultCallback callback) {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("eventsData", eventsJSONData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendEvents(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (callback != null) {
                    try {
                        // A non-2xx reply has a null body, so string() throws here and the catch
                        // reports onFailure.
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        // Only an explicit "success" status counts; a missing status defaults to
                        // "error", so {"ok":true} is reported as a failure.
                        String status = json.optString("status", "error");
                        if (status.equals("success")) {
                            callback.onSuccess(new JSONObject());
                        } else {
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Notification FCM Token API & MISC APIs Methods
     */

    public static void registerPushToken(final Context context, final String token, final String platform) {
        final Plotline plotline = Plotline.getInstance();
        plotline.getIdentityManager().initialize(context);
        String endpoint = PlotlineStorage.getString(context, "endpoint", "");
        // The last known user is stored per platform, so the key for "fcm" is
        // "lastKnownUserIdfcm".
        String lastKnownUserId = PlotlineStorage.getString(context, "lastKnownUserId" + platform, "");

        if (endpoint.isEmpty()) return;

        // The stored endpoint is set on the singleton before the client is obtained below.
        Plotline.getInstance().setEndpoint(endpoint);
        final ApiService service = ApiClients.getClient().create(ApiService.class);

        String lastRegisteredToken = "";

        // Only "fcm" and "huawei" have a stored token; for any other platform lastRegisteredToken
        // stays empty, so the skip check below can only match an empty token, and nothing is saved
        // on success.
        switch (platform) {
            case "fcm":
                lastRegisteredToken = PlotlineStorage.getString(context, "fcmToken", "");
                break;
            case "huawei":
                lastRegisteredToken = PlotlineStorage.getString(context, "huaweiToken", "");
                break;
        }
        // Both conditions must hold to skip: the same token sent for a different user since the
        // last registration is sent again.
        if (lastRegisteredToken.equals(token) && plotline.getIdentityManager().isCurrentUser(lastKnownUserId)) return;

        JSONObject params = new JSONObject();

        try {
            params.put("token", token);
            params.put("platform", platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerPushToken(buildHeaders(context), params.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Storage is updated only on a successful HTTP status; after a failure the old
                // token stays stored, so the next call with the new token sends the request again.
                if (response.isSuccessful()) {
                    switch (platform) {
                        case "fcm":
                            PlotlineStorage.putString(context, "fcmToken", token);
                            break;
                        case "huawei":
                            PlotlineStorage.putString(context, "huaweiToken", token);
                            break;
                    }

                    // track default event - Push Token Registered
                    JSONObject eventProps = new JSONObject();
                    try {
                        eventProps.put("platform", platform);
                        eventProps.put("token", token);
                    } catch (JSONException e) {}
                    // The current user id is saved after the event is tracked, marking which user
                    // this token was last registered for.
                    Plotline.track("Default: Push Token Registered", eventProps);
                    PlotlineStorage.putString(context, "lastKnownUserId" + platform, plotline.getIdentityManager().getUserId());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Uses the secondary client; a null granted drops the key from the body, and the response is
     * ignored.
     */
    public static void sendPushPermission(final Boolean granted) {
        ApiService service = ApiClients.getSecondaryClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        try {
            params.put("granted", granted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.sendPushPermission(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Needs both a stored endpoint and a stored app version; if either is empty it returns before
     * sending anything and before tracking the event.
     */
    public static void trackPushNotification(Context context, String notificationId, String campaignId, String actionType) {
        Plotline.getInstance().getIdentityManager().initialize(context);
        String endpoint = PlotlineStorage.getString(context, "endpoint", "");
        String appVersion = PlotlineStorage.getString(context, "appVersion", "");

        if (endpoint.isEmpty() || appVersion.isEmpty()) return;

        Plotline.getInstance().setEndpoint(endpoint);
        ApiService service = ApiClients.getClient().create(ApiService.class);

        JSONObject params = new JSONObject();
        try {
            params.put("campaignId", campaignId);
            params.put("notificationId", notificationId);
            params.put("actionType", actionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.trackPushNotification(buildHeaders(context), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        // Track Plotline Event - Start
        try {
            String eventName = "Plotline Push Notification Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("campaignId", campaignId);
            eventProperties.put("notificationId", notificationId);

            // Any type other than "show", not just a click, is tracked as "Plotline Push
            // Notification Clicked" with the actionType added.
            if (!actionType.equals("show")) {
                eventName = "Plotline Push Notification Clicked";
                eventProperties.put("actionType", actionType);
            }
            PlotlineUtils.trackEvent(eventName, eventProperties, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Track Plotline Event - End
    }

    /**
     * Sends an empty JSON object "{}"; a successful body is never read, and only an error body, a
     * read error or a transport failure is logged.
     */
    public static void removePageCaptureUser() {
        ApiService service = ApiClients.getClient().create(ApiService.class);
        JSONObject params = new JSONObject();

        Call<ResponseBody> call = service.removePageCaptureUser(buildHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        if (response.errorBody() != null) {
                            logError("Remove Page Capture User API", response.errorBody().string());
                        }
                        return;
                    }
                } catch (Exception e) {
                    logError("Remove Page Capture User API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    logError("Remove Page Capture User API", t.toString());
                }
            }
        });
    }
}
