/*
 * A full-screen menu lists twelve fixed entries and runs an action for each tapped position: it
 * opens web pages or store listings, starts other screens, or shows dialogs to change the model's
 * clothes, pick a photo source, switch rest mode, or log out. Each dialog keeps the user's choice
 * in an instance field between its choice listener and its OK listener. Results are pushed into
 * MainActivity through its static methods and fields. The static isBGSelect flag lets the
 * background screen close this menu when it resumes. While the menu is in the foreground, a
 * battery receiver keeps the screen on during charging.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.pritelin.mirai.R;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.util.PreferencesManager;

public class MenuActivity extends Activity {

    /**
     * Binds the item strings to the list; each array index is the position handled by the click
     * listener's switch.
     */
    ArrayAdapter<String> adapter;
    /**
     * Assigned in onCreate; the clothes dialog reads MainActivity's preferences instead.
     */
    static SharedPreferences sharedPreference;

    ListView list;
    String rest;
    /**
     * Set to true in onCreate alongside the rest label.
     */
    boolean isRest;
    /**
     * Index of the photo-source choice: 0 takes a photo now, 1 picks an existing image.
     */
    int modePhoto;

    /**
     * Request codes that onActivityResult uses to tell the gallery result from the camera result.
     */
    private static final int REQUEST_GALLERY = 0,
            REQUEST_CAMERA = 1;

    /**
     * Confirmation text for the chosen rest mode; while it is empty, OK in the mode dialog changes
     * nothing.
     */
    String strSelectMode = "";
    /**
     * True when the rest entry of the mode dialog is chosen.
     */
    boolean isSelectMode;
    /**
     * Clothes choice held between the dialog's item taps and its OK button; true means uniform.
     */
    boolean isUniform;

    /**
     * Static so SelectBackGroundActivity can set it after a background is picked; onResume clears
     * it and closes this menu as well.
     */
    static boolean isBGSelect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.menu);

        rest = getString(R.string.rest_true);
        isRest = true;
        modePhoto = 0;
        sharedPreference = PreferencesManager.getSharedPreference(this);
        // メニューのリスト
        list = this.findViewById(R.id.listView1);

        // Array order fixes positions 0 to 11 in the switch below, so reordering entries means
        // renumbering the cases.
        String[] items = new String[] {
                getString(R.string.about),
                getString(R.string.news),
                getString(R.string.change_clothes),
                getString(R.string.camera),
                getString(R.string.review),
                getString(R.string.op),
                getString(R.string.bg),
                getString(R.string.mode_select),
                getString(R.string.tweet),
                getString(R.string.logout),
                getString(R.string.pritelin),
                getString(R.string.other)
                };

        TextView menu = findViewById(R.id.textView1);
        menu.setText(getString(R.string.menu));

        adapter = new ArrayAdapter<>(this, R.layout.list, items);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // AdapterView親、View内部、int位置、long id
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        String urlAbout = "http://creator.example/MiraiClock3_about";
                        Intent intentAbout = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlAbout));
                        startActivity(intentAbout);
                        break;

                    case 1:
                        String urlPriteLin = "http://creator.example/miraiclock3";
                        Intent intentPriteLin = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlPriteLin));
                        startActivity(intentPriteLin);
                        break;

                    case 2:
                        // The stored model flag picks the preselected row: true gives 0 (uniform),
                        // false gives 1 (swimsuit).
                        int def_index = PreferencesManager.getSelectModel(MainActivity.getSharedPreferences()) ? 0 : 1;
                        // Seeds isUniform from the current setting, so OK without a tap keeps the
                        // model unchanged.
                        isUniform = def_index == 0;
                        String[] strClothes = new String[] { getString(R.string.clothes_uniform),
                                getString(R.string.clothes_swimsuit)};

                        new AlertDialog.Builder(MenuActivity.this)
                                .setSingleChoiceItems(strClothes, def_index,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which matches the strClothes order: 0 is uniform,
                                                // 1 is swimsuit.
                                                switch (which) {
                                                    case 0:
                                                        isUniform = true;
                                                        break;

                                                    case 1:
                                                        isUniform = false;
                                                        break;
                                                }
                                            }
                                        })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Saves the choice first, then rebuilds the model on the
                                        // renderer's GL context; any exception is only printed,
                                        // and the menu still closes.
                                        PreferencesManager.setSelectModel(MainActivity.getSharedPreferences(), isUniform);
                                        try {
                                            MainActivity.getLive2DMgr().changeModel(MainActivity.getLive2DMgr().getGlView().getRenderer().getGL());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // キャンセル時の処理
                                    }
                                })
                                .show();

                        break;

                    case 3:
                        String[] strItemsCamera = new String[] { getString(R.string.photo_takenow), getString(R.string.photo_existing)};
                        // Reset so the field matches the preselected first row if OK is pressed
                        // without a tap.
                        modePhoto = 0;
                        new AlertDialog.Builder(MenuActivity.this)
                                .setSingleChoiceItems(strItemsCamera, 0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                modePhoto = which;
                                            }
                                        })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        switch (modePhoto) {
                                            case 0:
                                                // Computed here on the menu window and passed to the
                                                // camera screen as an extra.
                                                int statusBarHeight = getStatusBarHeight();

                                                Intent intentCamera = new Intent(MenuActivity.this,
                                                        CameraViewActivity.class);
                                                intentCamera.putExtra("useCamera", true);
                                                intentCamera.putExtra("statusBarHeight", statusBarHeight);
                                                // The result arrives in the REQUEST_CAMERA branch of
                                                // onActivityResult.
                                                startActivityForResult(intentCamera, REQUEST_CAMERA);
                                                break;

                                            case 1:
                                                Intent intent = new Intent(Intent.ACTION_PICK);
                                                intent.setType("image/*");
                                                // The picked image comes back in the REQUEST_GALLERY
                                                // branch of onActivityResult, which opens the camera
                                                // screen with that image.
                                                startActivityForResult(intent, REQUEST_GALLERY);
                                                break;
                                        }
                                        // Reset after each use so the next dialog starts from
                                        // "take now".
                                        modePhoto = 0;
                                    }
                                })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // キャンセル時の処理
                                            }
                                        }).show();

                        break;

                    case 4:
                        String urlReview = "https://play.google.com/store/apps/details?id=jp.pritelin.mirai";
                        Intent intentReview = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlReview));
                        startActivity(intentReview);
                        break;

                    case 5:
                        String urlMovie = "http://creator.example/MiraiClock3_MMOP";
                        Intent intentMovie = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlMovie));
                        startActivity(intentMovie);
                        break;

                    case 6:
                        Intent intentBG = new Intent(MenuActivity.this,
                                SelectBackGroundActivity.class);
                        startActivity(intentBG);
                        break;

                    case 7:
                        // The preselected index 2 lies past the two entries, and strSelectMode is
                        // cleared, so OK does nothing until the user taps a row.
                        def_index = 2;
                        strSelectMode = "";
                        String[] strItems = new String[] { getString(R.string.rest_false), getString(R.string.rest_true)};

                        new AlertDialog.Builder(MenuActivity.this)
                                .setSingleChoiceItems(strItems, def_index,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        isSelectMode = false;
                                                        strSelectMode = getString(R.string.description_false);
                                                        break;

                                                    case 1:
                                                        isSelectMode = true;
                                                        strSelectMode = getString(R.string.description_true);
                                                        break;

                                                    case 2:
                                                    default:
                                                        strSelectMode = "";
                                                        break;
                                                }
                                            }
                                        })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Acts only when a row was tapped, because only a tap sets
                                        // strSelectMode to a non-empty text.
                                        if (strSelectMode != "") {
                                            if (isSelectMode) {
                                                // On entering rest mode, the animation's last touch
                                                // time is stamped to now and both rest and sleep
                                                // flags are raised before setMode is called.
                                                LAppAnimation anim = MainActivity.live2DMgr.getAnimation();
                                                anim.lngLastTouchTime = System.currentTimeMillis();
                                                MainActivity.isRestMode = true;
                                                MainActivity.isSleepFlag = true;
                                            }
                                            MainActivity.setMode(isSelectMode);
                                            Toast.makeText(MenuActivity.this, strSelectMode, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // キャンセル時の処理
                                    }
                                })
                                .show();

                        break;

                    case 8:
                        // Marks MainActivity for capture, then closes the menu so the main screen
                        // is shown.
                        MainActivity.setCapturable();
                        finish();
                        break;

                    case 9:
                        new AlertDialog.Builder(MenuActivity.this)
                                .setTitle(getString(R.string.logout_q))
                                .setPositiveButton(getString(R.string.logout_y), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The logout runs only after the user confirms; the
                                        // negative button just closes the dialog.
                                        MainActivity.logoutTwitter();
                                        Toast.makeText(MenuActivity.this, getString(R.string.logout_done), Toast.LENGTH_LONG).show();
                                    }
                                })
                                .setNegativeButton(getString(R.string.logout_n), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // キャンセル時の処理
                                    }
                                })
                                .show();
                        break;

                    case 10:
                        String urlMiraiClockThree = "http://creator.example/mobile";
                        Intent intentMiraiClock = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlMiraiClockThree));
                        startActivity(intentMiraiClock);
                        break;

                    case 11:
                        // A market scheme URI, which the system passes to an installed store app.
                        String urlLive2D = "market://search?q=Live2D";
                        Intent intentLive2D = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlLive2D));
                        startActivity(intentLive2D);
                        break;
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only when the background screen has just closed after a choice; closing here
        // returns straight to the main screen.
        if (isBGSelect) {
            isBGSelect = false;
            finish();
        }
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
     * Closes the menu without any change.
     */
    public void onClick_btnBack(View v) {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, the picked content URI string is passed as imageFilename to the camera
        // screen with useCamera false; that screen is started without a result.
        if (requestCode == REQUEST_GALLERY) {
            // ギャラリーから画像
            if (resultCode == RESULT_OK) {
                int statusBarHeight = getStatusBarHeight();
                Intent intentCamera = new Intent(MenuActivity.this,
                        CameraViewActivity.class);
                intentCamera.putExtra("useCamera", false);
                intentCamera.putExtra("statusBarHeight", statusBarHeight);
                intentCamera.putExtra("imageFilename", data.getDataString());
                startActivity(intentCamera);
            }
        }
        // Closes the menu only if the camera screen returned OK with a "main screen" extra;
        // otherwise the menu stays open.
        if (requestCode == REQUEST_CAMERA) {
            // 戻りの確認
            if (resultCode == RESULT_OK && data != null) {
                // カメラから戻ってきた
                if(data.hasExtra("main screen")){
                    finish();
                }
            }
        }
    }

    /**
     * Returns the display height minus the height of the visible window frame. For example,
     * heightPixels 1920 and a visible frame from 72 to 1920 give 1920 - 1848 = 72. Any other area
     * left out of the visible frame is counted in the result too.
     */
    private int getStatusBarHeight() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        Rect rect = new Rect();
        this.getWindowManager().getDefaultDisplay();

        int wh = metrics.heightPixels;
        this.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        wh -= (rect.bottom - rect.top);

        return wh;
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON while EXTRA_PLUGGED reports AC or USB. Any other value, including
     * the default 0 and wireless charging, clears the flag.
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
