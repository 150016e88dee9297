/*
 * Describes a UI element to look for: its flow, page, fragment and element ids, whether its flow
 * is active, and an optional margin filter. It converts to and from JSON and builds a colon-joined
 * search key. The JSON constructor stops at the first missing or mistyped key, so later fields
 * keep their defaults.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementSearchObject {
	public String flowId;
	public String clientPageId;
	public String clientFragmentId;
	public String clientElementId;
	public boolean isActiveFlow = false;
	public JSONArray marginFilter;

	public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
		this.flowId = flowId;
		this.clientPageId = clientPageId;
		this.clientFragmentId = clientFragmentId;
		this.clientElementId = clientElementId;
		this.marginFilter = marginFilter;
	}

	public boolean getActiveFlow() {
		return isActiveFlow;
	}
	public String getSearchId() {
		// Null parts show up as the text null, so flow f1, page p, no fragment and element e give
		// f1:p:null:e.
		return flowId + ":" + clientPageId + ":" + clientFragmentId + ":" + clientElementId;
	}
	public void setActiveFlow(boolean activeFlow) {
		isActiveFlow = activeFlow;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("flowId", flowId);
			json.put("clientPageId", clientPageId);
			json.put("clientFragmentId", clientFragmentId);
			json.put("clientElementId", clientElementId);
			json.put("isActiveFlow", isActiveFlow);
			// JSONObject.put with a null value removes the key, so a null filter is left out of
			// the JSON.
			json.put("marginFilter", marginFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	public ElementSearchObject(JSONObject json) {
		try {
			this.flowId = json.getString("flowId");
			this.clientPageId = json.getString("clientPageId");
			this.clientFragmentId = json.getString("clientFragmentId");
			this.clientElementId = json.getString("clientElementId");
			this.isActiveFlow = json.getBoolean("isActiveFlow");
			// Only marginFilter is optional; if any earlier key is missing, getString throws and
			// the fields after it are never set.
			if (json.has("marginFilter")) {
				this.marginFilter = json.getJSONArray("marginFilter");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
