/*
 * Starts the Capacitor bridge activity with WeldatiaPlugin registered before the bridge is built.
 */
package ru.weldatia.control

import android.os.Bundle

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(WeldatiaPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
