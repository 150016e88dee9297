/*
 * Starts the Capacitor web bridge with the Plotline plugin added to it.
 */
package com.talvarex.operatorapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.daltatra.PlotlinePlugin.PlotlinePlugin;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, where the bridge is built from the registered plugins.
        this.registerPlugin(PlotlinePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
