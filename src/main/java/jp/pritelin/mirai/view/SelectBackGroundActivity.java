/*
 * Shows five background buttons. Each button saves its number, 1 to 5, through MainActivity, tells
 * the live renderer to switch to that background, and sets MenuActivity.isBGSelect before closing,
 * so the menu underneath also closes when it resumes. While this screen is in the foreground, the
 * same battery receiver as the menu keeps the screen on during charging.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.pritelin.mirai.R;
import jp.pritelin.mirai.live2d.view.LAppRenderer;

public class SelectBackGroundActivity extends Activity {

    LAppRenderer renderer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.back_ground);

        TextView bg = findViewById(R.id.textView1);
        bg.setText(getString(R.string.bg));

        ImageButton bg1 = findViewById(R.id.bg1);
        ImageButton bg2 = findViewById(R.id.bg2);
        ImageButton bg3 = findViewById(R.id.bg3);
        ImageButton bg4 = findViewById(R.id.bg4);
        ImageButton bg5 = findViewById(R.id.bg5);

        // All five listeners follow the same pattern with their own number; the flag must be set
        // before finish so MenuActivity sees it in onResume.
        bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSelectedBG(1);
                MainActivity.live2DMgr.getGlView().getRenderer().backGroundSelect(1);
                MenuActivity.isBGSelect = true;
                finish();
            }
        });

        bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSelectedBG(2);
                MainActivity.live2DMgr.getGlView().getRenderer().backGroundSelect(2);
                MenuActivity.isBGSelect = true;
                finish();
            }
        });

        bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSelectedBG(3);
                MainActivity.live2DMgr.getGlView().getRenderer().backGroundSelect(3);
                MenuActivity.isBGSelect = true;
                finish();
            }
        });

        bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSelectedBG(4);
                MainActivity.live2DMgr.getGlView().getRenderer().backGroundSelect(4);
                MenuActivity.isBGSelect = true;
                finish();
            }
        });

        bg5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSelectedBG(5);
                MainActivity.live2DMgr.getGlView().getRenderer().backGroundSelect(5);
                MenuActivity.isBGSelect = true;
                finish();
            }
        });
    }

    /**
     * Closes without setting isBGSelect, so the user returns to the menu instead of the main
     * screen.
     */
    public void onClick_btnBack(View v) {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // バッテリー状態の取得
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // バッテリー状態の取得停止
        unregisterReceiver(batteryReceiver);
    }

    /**
     * Keeps the screen on while EXTRA_PLUGGED is AC or USB, and clears the flag for any other
     * value, including unplugged.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int stateOfBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                if (stateOfBattery == BatteryManager.BATTERY_PLUGGED_AC ||
                        stateOfBattery == BatteryManager.BATTERY_PLUGGED_USB) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    };

}
