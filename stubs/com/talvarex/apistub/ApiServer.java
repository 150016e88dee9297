// Stand-in for the SDK's API server (so.plotline.insights.Network.ApiService), on loopback, for
// the tests and the app's start.
//
// Every call is POST <url()><ApiService method name> with JSON text, except the upload:
// PUT <url()>uploadImage/<key>. Each request is recorded as {"path", "headers" (lower-case
// names), "body" (parsed JSON, or null)} under the method name. Answers:
// - init: {"status":"success","data":<data file>}. The data file is stubs/apidata/<api-key>.json,
//   else stubs/apidata/default.json, served as it is: the config that ConfigInitTask reads
//   ("events", "attributes", "studies", "compositeCodeEvents" are required; "ttl" in ms), whose
//   campaigns also carry what triggerFlows hands out:
//     "flows":    [{"flowId", "trigger", "flowSteps":[...], "labels"?, ...}]
//     "journeys": [{"journeyId", "trigger", "flows":[<flow>, ...]}]
//     "studies":  [{"studyId", "trigger", "questions":[...], "showThankYouScreen",
//                   "thankYouScreenText", "delay", "labels"?}]
//     "compositeCodeEvents": [{"codeEventName", "eventName", ...}]
// - triggerFlows: of the campaigns the request offers (flowIds, journeyFlowIds, journeyIds,
//   studyIds), the first in the data file (flows, then journey flows, journeys, studies) whose
//   "trigger" is the request's triggerEvent, or a composite event (its "eventName") of it, or any
//   when the request has no triggerEvent (page, element and launch triggers), and that this device
//   has not been shown (flow: a sendAction "show"; study: an answer; journey: entered here).
//   One with "controlGroup": true is skipped, decided alike, and its id listed in the answer's
//   "newFlowsNotShown" (flow) or "newJourneysNotEntered" (journey):
//     {"data":{"campaignType":"FLOW","flowData":<flow + "journeyId" for a journey's flow>}}
//     {"data":{"campaignType":"JOURNEY","journeyData":{"nextFlow":<its first flow + "journeyId">}}}
//     {"data":{"campaignType":"STUDY","studyData":<study>}}
//     {"data":{"campaignType":"NONE"}} when none.
// - sendAction with a journeyId and isCompleted true: {"status":"success","data":{"nextFlow":
//   <the journey's flow after flowId + "journeyId">}}, or "data":{} after the last one.
// - getUploadUrl: {"status":"success","data":{"url":<url()>uploadImage/<key>,"key"}}.
// - every other call: {"status":"success","data":{}}.
package com.talvarex.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final File DATA = new File("stubs/apidata");

    private final HttpServer server;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    // What each device (device-id header) was shown: flow, study and journey ids.
    private final Map<String, Set<String>> shown = new HashMap<>();

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    public static ApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("apistub.port", 0)), 0);
        ApiServer api = new ApiServer(http);
        http.createContext("/", api::handle);
        http.start();
        return api;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<JSONObject> received(String call) {
        List<JSONObject> list = received.get(call);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized List<JSONObject> await(String call, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (long left = 10000; received(call).size() < count && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return received(call);
    }

    public void stop() {
        server.stop(0);
    }

    // Runs the server on its own (README): prints its url and serves until killed.
    public static void main(String[] args) throws IOException {
        System.out.println(start().url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1).split("/")[0];
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject headers = new JSONObject();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            JSONObject body = null;
            try {
                body = new JSONObject(text);
            } catch (JSONException e) {
                // not JSON: the uploaded image
            }
            answer = answer(call, headers, body == null ? new JSONObject() : body);
            if (answer == null) {
                status = 404;
            }
            JSONObject record = new JSONObject();
            record.put("path", exchange.getRequestURI().getPath());
            record.put("headers", headers);
            record.put("body", body == null ? JSONObject.NULL : body);
            synchronized (this) {
                received.computeIfAbsent(call, k -> new ArrayList<>()).add(record);
                notifyAll();
            }
        } catch (JSONException e) {
            // a data file that is not the config's JSON
            e.printStackTrace();
            status = 500;
        }
        byte[] bytes = status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // The answer to one call, or null for an unknown call.
    private synchronized JSONObject answer(String call, JSONObject headers, JSONObject body) throws IOException, JSONException {
        JSONObject data = new JSONObject();
        JSONObject config = config(headers.optString("api-key"));
        Set<String> seen = shown.computeIfAbsent(headers.optString("device-id"), k -> new HashSet<>());
        switch (call) {
            case "init":
                data = config;
                break;
            case "triggerFlows":
                data = trigger(config, body, seen);
                break;
            case "sendAction":
                if (body.optString("actionType").equals("show")) {
                    seen.add(body.optString("flowId"));
                }
                JSONObject journey = find(config.optJSONArray("journeys"), "journeyId", body.optString("journeyId"));
                if (journey != null && body.optBoolean("isCompleted")) {
                    JSONArray flows = journey.getJSONArray("flows");
                    for (int i = 0; i < flows.length() - 1; i++) {
                        if (flows.getJSONObject(i).optString("flowId").equals(body.optString("flowId"))) {
                            data.put("nextFlow", inJourney(flows.getJSONObject(i + 1), journey));
                        }
                    }
                }
                break;
            case "submitStudyAnswer":
                seen.add(body.optString("studyId"));
                break;
            case "getUploadUrl":
                String key = UUID.randomUUID() + ".png";
                data.put("url", url() + "uploadImage/" + key);
                data.put("key", key);
                break;
            case "sendEvent":
            case "sendUserAttributes":
            case "uploadImage":
            case "registerPage":
            case "sendEvents":
            case "registerPushToken":
            case "sendPushPermission":
            case "trackPushNotification":
            case "removePageCaptureUser":
                break;
            default:
                return null;
        }
        return new JSONObject().put("status", "success").put("data", data);
    }

    private JSONObject trigger(JSONObject config, JSONObject request, Set<String> seen) throws JSONException {
        String event = request.has("triggerEvent") ? request.getString("triggerEvent") : null;
        Set<String> offered = new HashSet<>();
        for (String ids : new String[] {"flowIds", "journeyIds", "studyIds"}) {
            JSONArray list = request.optJSONArray(ids);
            for (int i = 0; list != null && i < list.length(); i++) {
                offered.add(list.getString(i));
            }
        }
        JSONArray journeyFlows = request.optJSONArray("journeyFlowIds");
        for (int i = 0; journeyFlows != null && i < journeyFlows.length(); i++) {
            offered.add(journeyFlows.getJSONObject(i).optString("journeyId") + "/" + journeyFlows.getJSONObject(i).optString("flowId"));
        }
        JSONObject data = new JSONObject();
        JSONArray flows = config.optJSONArray("flows");
        for (int i = 0; flows != null && i < flows.length(); i++) {
            JSONObject flow = flows.getJSONObject(i);
            if (eligible(config, flow, flow.optString("flowId"), "", offered, event, seen) && !control(flow, "flowId", "newFlowsNotShown", data, seen)) {
                return data.put("campaignType", "FLOW").put("flowData", flow);
            }
        }
        JSONArray journeys = config.optJSONArray("journeys");
        for (int i = 0; journeys != null && i < journeys.length(); i++) {
            JSONObject journey = journeys.getJSONObject(i);
            JSONArray steps = journey.getJSONArray("flows");
            for (int j = 0; j < steps.length(); j++) {
                JSONObject flow = steps.getJSONObject(j);
                if (eligible(config, flow, flow.optString("flowId"), journey.optString("journeyId") + "/", offered, event, seen)) {
                    return data.put("campaignType", "FLOW").put("flowData", inJourney(flow, journey));
                }
            }
        }
        for (int i = 0; journeys != null && i < journeys.length(); i++) {
            JSONObject journey = journeys.getJSONObject(i);
            if (eligible(config, journey, journey.optString("journeyId"), "", offered, event, seen) && !control(journey, "journeyId", "newJourneysNotEntered", data, seen)) {
                seen.add(journey.optString("journeyId"));
                JSONObject first = inJourney(journey.getJSONArray("flows").getJSONObject(0), journey);
                return data.put("campaignType", "JOURNEY").put("journeyData", new JSONObject().put("nextFlow", first));
            }
        }
        JSONArray studies = config.optJSONArray("studies");
        for (int i = 0; studies != null && i < studies.length(); i++) {
            JSONObject study = studies.getJSONObject(i);
            if (eligible(config, study, study.optString("studyId"), "", offered, event, seen)) {
                return data.put("campaignType", "STUDY").put("studyData", study);
            }
        }
        return data.put("campaignType", "NONE");
    }

    // Offered (under prefix + id), not yet shown, and triggered by the event (any, when none).
    private static boolean eligible(JSONObject config, JSONObject campaign, String id, String prefix, Set<String> offered, String event, Set<String> seen) throws JSONException {
        if (!offered.contains(prefix + id) || seen.contains(id)) {
            return false;
        }
        String trigger = campaign.optString("trigger");
        if (event == null || event.equals(trigger)) {
            return true;
        }
        JSONArray composites = config.optJSONArray("compositeCodeEvents");
        for (int i = 0; composites != null && i < composites.length(); i++) {
            JSONObject composite = composites.getJSONObject(i);
            if (event.equals(composite.optString("codeEventName")) && trigger.equals(composite.optString("eventName"))) {
                return true;
            }
        }
        return false;
    }

    // A "controlGroup" campaign is decided for this device and listed by id under key instead.
    private static boolean control(JSONObject campaign, String idKey, String key, JSONObject data, Set<String> seen) throws JSONException {
        if (!campaign.optBoolean("controlGroup")) {
            return false;
        }
        seen.add(campaign.optString(idKey));
        if (!data.has(key)) {
            data.put(key, new JSONArray());
        }
        data.getJSONArray(key).put(campaign.optString(idKey));
        return true;
    }

    private static JSONObject inJourney(JSONObject flow, JSONObject journey) throws JSONException {
        return new JSONObject(flow.toString()).put("journeyId", journey.getString("journeyId"));
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject config(String apiKey) throws IOException, JSONException {
        File file = new File(DATA, apiKey + ".json");
        if (apiKey.isEmpty() || !file.isFile()) {
            file = new File(DATA, "default.json");
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
