// Stand-in for Capacitor's JSObject: a JSONObject whose put does not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // a non-finite number: left out, as the web layer could not read it
        }
        return this;
    }
}
