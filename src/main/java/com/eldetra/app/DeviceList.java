/*
 * Fills a LinearLayout from Device objects: for each one it inflates a row with the device name
 * and a delete button, then adds one row per wallet name right after it. Only the delete button
 * reacts to taps, reporting the device id to the caller's listener.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceList extends LinearLayout {
    public interface OnClickDeleteDeviceListener {
        void onClickDeleteDevice(String deviceId);
    }

    public DeviceList(Context context) {
        super(context);
    }

    public DeviceList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views are appended without clearing existing children, so calling init twice shows every
     * device twice; remove the old views before refilling.
     */
    public void init(ArrayList<Device> devices, LayoutInflater inflater, OnClickDeleteDeviceListener listener)
    {
        for(final Device device:devices)
        {
            View deviceView = inflater.inflate(R.layout.settings_device,null);
            deviceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView)deviceView.findViewById(R.id.settingsDeviceName)).setText(device.name);
            deviceView.findViewById(R.id.settingsDeviceDelete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the id and not the name, which is the value
                    // CoreInterface.deleteDevice takes.
                    listener.onClickDeleteDevice(device.deviceId);
                }
            });

            addView(deviceView);

            for(String wallet:device.wallets)
            {
                View walletView = inflater.inflate(R.layout.settings_wallet,null);
                ((TextView)walletView.findViewById(R.id.settingsWalletName)).setText(wallet);

                addView(walletView);
            }

        }
    }
}
