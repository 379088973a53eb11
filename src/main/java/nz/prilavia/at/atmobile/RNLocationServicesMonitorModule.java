package nz.prilavia.at.atmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNLocationServicesMonitorModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    /**
     * Field initializers run right after super(), so this receiver exists before the constructor
     * registers it.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                // The event carries no payload, so listeners must query the current provider state
                // themselves.
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LOCATION_PROVIDERS_CHANGED", null);
            }
        }
    };

    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return "RNLocationServicesMonitorAndroid";
    }

    public RNLocationServicesMonitorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Provider changes reach JavaScript from module creation until invalidate.
        reactContext.registerReceiver(mGpsSwitchStateReceiver,
                new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * React Native calls this when it tears the module down (a reload or a destroyed instance), so
     * the receiver goes with the module.
     */
    @Override
    public void invalidate() {
        reactContext.unregisterReceiver(mGpsSwitchStateReceiver);
        super.invalidate();
    }
}
