/*
 * Splash screen that makes sure a color theme is stored, shows the app version, and fetches a
 * remote JSON config on a background task. Each known config field is copied into the shared
 * settings store. When the task finishes it posts message 1 to a Handler. The Handler either opens
 * MainActivity at once when auto-start is 1, or swaps the progress bar for a start button and
 * enables tap-to-launch. The config's versionApp value, if read, goes to MainActivity as the
 * strVersionApp extra.
 */
package com.mitara.songfree.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitara.songfree.MainActivity;
import com.mitara.songfree.R;

import org.json.JSONObject;

import unnamed.ColorTheme;
import unnamed.DefaultThemes;
import unnamed.BackgroundTask;
import unnamed.ApiEndpoints;
import okhttp3.OkHttpClient;
import unnamed.AppUtils;
import okhttp3.Request;

public class HomeActivity extends AppCompatActivity implements View.OnTouchListener {

    public ProgressBar progressBar;
    public Button startButton;
    public TextView appNameText;
    public TextView versionText;

    /**
     * Becomes true only once the config task has finished without auto-start; until then touches
     * on the main view are ignored.
     */
    public boolean launchReady = false;

    /**
     * Filled from the config's versionApp field. It keeps its initial value when the fetch fails
     * or the key is missing.
     */
    public String versionApp = "";

    /**
     * Kept so that a repeated loadConfig can cancel a running fetch before starting a new one.
     */
    public BackgroundTask configTask;

    public ApiEndpoints settings;
    public View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_home);

        settings = new ApiEndpoints(this);

        // An id of 0 is treated as no theme saved yet, so the default theme is stored before
        // anything below reads it.
        if (settings.getColorTheme().getId() == 0) {
            settings.setColorTheme(DefaultThemes.getDefault());
        }

        // Both values are reset to 0 every time this screen is created.
        settings.setStartCounter(0);
        settings.setStartState(0);

        ColorTheme theme = settings.getColorTheme();

        mainView = this.findViewById(R.id.view_main);
        // Once launchReady is set, a touch anywhere on the main view launches MainActivity, just
        // as the button does.
        mainView.setOnTouchListener(this);
        mainView.setBackgroundColor(theme.getBackgroundColor());

        progressBar = this.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        startButton = this.findViewById(R.id.btn_start_app);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainActivity();
            }
        });

        appNameText = this.findViewById(R.id.txt_name_app);

        versionText = this.findViewById(R.id.txt_version_app);
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // If the package info cannot be read, the version text stays unset and only the stack
            // trace is logged.
            versionText.setText("Version " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setTextColor(Color.WHITE);
        appNameText.setTextColor(Color.WHITE);

        applyStatusBarColor(theme);

        loadConfig();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (launchReady) {
            openMainActivity();
        }
        // Returning false leaves the touch unconsumed, so child views still receive it.
        return false;
    }

    public final void loadConfig() {
        //cancel earlier task
        if (configTask != null) {
            configTask.cancel();
            configTask = null;
        }

        //show progress bar for wait
        startButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        configTask = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    String url = AppUtils.getServerUrl("");
                    OkHttpClient httpClient = new OkHttpClient();
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    // The request runs synchronously on the background thread. Every network or
                    // parsing failure is caught inside doInBackground, so the method returns
                    // normally on both success and failure.
                    String config = httpClient.newCall(builder.build()).execute().body().string();

                    // A body that is empty or lacks the text packageName is not taken as a config,
                    // and the stored settings stay as they were.
                    if (TextUtils.isEmpty(config) || !config.contains("packageName")) {
                        return;
                    }

                    // Each field below is read in its own try, so a missing or wrongly typed key
                    // skips only that one setting. For example, a config without isHD still stores
                    // small, developer and the tags.
                    JSONObject objInfo = new JSONObject(config);

                    try {
                        versionApp = objInfo.getString("versionApp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setLarge(objInfo.getInt("large"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setIsHD(objInfo.getInt("isHD"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setIsParserOnlineGD(objInfo.getInt("isParserOnlineGD"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setSmall(objInfo.getInt("small"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setDeveloper(objInfo.getString("developer"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setIsDownload(objInfo.getInt("isDownload"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag1(objInfo.getString("tag1"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag2(objInfo.getString("tag2"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag3(objInfo.getInt("tag3"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag4(objInfo.getInt("tag4"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag5(objInfo.getString("tag5"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag6(objInfo.getInt("tag6"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag7(objInfo.getInt("tag7"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag8(objInfo.getString("tag8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag9(objInfo.getString("tag9"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        settings.setTag10(objInfo.getInt("tag10"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Hands the result to the Handler; message 1 is the only code it acts on.
                notifyHandler(1);
            }
        };

        configTask.start();
    }

    public final void openMainActivity() {
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        intent.putExtra("strVersionApp", versionApp);
        startActivity(intent);
        // finish drops the splash from the back stack, so pressing back in MainActivity does not
        // return here.
        finish();
    }

    /**
     * Created while the activity is being built on the main thread, so messages are handled there
     * and may update views.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            int request = data.getInt("message");

            if (request == 1) {
                // An auto-start value of 1 skips the button and opens the main screen directly;
                // any other value waits for a tap.
                if (settings.getAutoStart() == 1) {
                    openMainActivity();
                } else {
                    progressBar.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                    launchReady = true;
                }
            }
            return false;
        }
    });

    public void notifyHandler(int process) {
        // The request code travels in the message's data bundle under the key message, which
        // handleMessage reads back.
        Message msg = new Message();
        Bundle extras = new Bundle();
        extras.putInt("message", process);
        msg.setData(extras);
        handler.sendMessage(msg);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void applyStatusBarColor(ColorTheme colorTheme) {
        // Status bar coloring exists only from Lollipop on; older platforms keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colorTheme.getStatusBarColor());
        }
    }
}
