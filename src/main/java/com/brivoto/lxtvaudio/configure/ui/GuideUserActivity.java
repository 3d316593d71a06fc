/*
 * Walks a freshly bound speaker through up to four spoken commands. It shows each prompt and posts
 * the current step, with its spoken text, to the guide endpoint until the server reports success.
 * onCreate sends step 1 and starts a two-second poll of the upgrade endpoint; an upgrade "yes"
 * sets isOTA, which is passed into each guide post, and shows a blocking dialog. Replies carry a
 * request counter, so only the newest is acted on. Success advances the step after a delay, error
 * resends it, and offline swaps the prompts for a tutorial video. Accounts starting with "DX"
 * leave after step 3 instead of step 4.
 */
package com.brivoto.lxtvaudio.configure.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.StatusBarUtil;
import com.brivoto.lxtvaudio.utils.network.EncodeNetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.Json;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideUserActivity extends AppCompatActivity implements
    View.OnClickListener {

  private JCVideoPlayerStandard player;
  private String videoUrl = "https://video.example/guide/tutorial.mp4";
  private TextView nextTV;
  private TextView contentTV;
  private TextView subTV;
  private TextView titleTV;
  private Button nextBtn;
  /**
   * Indexes tts and content from 1, so tts[step - 1] is the text sent; the next link is hidden
   * once step reaches the last entry the account uses.
   */
  private int step = 1;
  /**
   * Bumped by every guide request and sent with it; a reply whose trailing number is smaller than
   * the current value is discarded.
   */
  private int count = 1;
  /**
   * Such accounts finish the guide on success at step 3.
   */
  private boolean isDX = false;
  private AlertDialog dialog;
  private AlertDialog.Builder builder;
  private Timer mTimer;
  private TimerTask mTimerTask;
  /**
   * Set by an upgrade "yes" and cleared only by 确定 in the resume prompt; handed to postGuid with
   * every guide request.
   */
  private boolean isOTA = false;
  // Holds the pending advance of a success reply; a tap on 下一步 or 确定 cancels it.
  private Handler handler = new Handler();

  private String[] tts = {"恭喜您完成音箱绑定，试着和我说查天气,记得用小度小度唤醒我哦", "很好，我们很有默契，下面试着和我说我想听相声,记得用小度小度唤醒我哦",
        "相声很有趣吧，不想听了怎么办呢？试着和我说停止播放,记得用小度小度唤醒我哦", "接下来让我们开启操控电视之旅，请您打开电视机和机顶盒，试着和我说打开电视教程,记得用小度小度唤醒我哦"};
  private String[] content = {"小度小度，明天天气", "小度小度，我想听相声", "小度小度，停止播放", "小度小度，打开电视教程"};

  // 10毫秒后，每隔2秒检查一次设备是否在升级
  private void timeLoop2() {
    // The task runs on the Timer's own thread, and the timer is cancelled only in onDestroy.
    mTimer = new Timer();
    mTimerTask = new TimerTask() {
      @Override
      public void run() {
        isDeviceInOta();
      }
    };
    mTimer.schedule(mTimerTask, 10, 2000);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mTimer != null)
      mTimer.cancel();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_guide_user);
    setDarkTextBar();
    nextBtn = findViewById(R.id.next_btn);
    ImageButton backBtn = findViewById(R.id.back_btn);
    TextView trapBtn = findViewById(R.id.trap_btn);
    nextTV = findViewById(R.id.next_tv);
    nextTV.setOnClickListener(this);
    nextBtn.setOnClickListener(this);
    backBtn.setOnClickListener(this);
    trapBtn.setOnClickListener(this);
    contentTV = findViewById(R.id.content_tv);
    contentTV.setTextColor(Color.parseColor("#ffffff"));
    subTV = findViewById(R.id.sub_tv);
    titleTV = findViewById(R.id.title_tv);
    builder = new AlertDialog.Builder(this);
    // Built once and not cancelable, so only code can close it; isDeviceInOta shows and dismisses
    // it.
    View view = LayoutInflater.from(this).inflate(R.layout.ota_alart, null);
    builder.setView(view);
    builder.setCancelable(false);
    dialog = builder.create();
    SharedPreferences sp = getSharedPreferences("device", MODE_PRIVATE);
    // A missing account reads as the default, which yields false.
    isDX = sp.getString("account", "").startsWith("DX");
    player = findViewById(R.id.player_list_video);
    // Only prepares the player; playback starts in the offline branch of the guide reply.
    player.setUp(videoUrl, 1, "电视教程");
    getUserGuide();
    timeLoop2();
  }

  @Override
  public void onClick(View view) {
    // Only the next link advances; next_btn, back_btn and trap_btn all open TabbarActivity and
    // close this screen.
    if (view.getId() == R.id.next_tv) {
      // Drops a delayed advance from an earlier success, so the step is not bumped twice.
      handler.removeCallbacksAndMessages(null);
      // Pre-increment: at step 1 this sets step to 2 and shows content[1].
      contentTV.setText(content[++step - 1]);
      // Parsed as (step == 3 && isDX) || step == 4, hiding the link on the last step the account
      // reaches.
      if (step == 3 && isDX || step == 4) {
        nextTV.setVisibility(View.GONE);
      }
    } else {
      Intent mainIntent = new Intent(this, TabbarActivity.class);
      startActivity(mainIntent);
      finish();
      return;
    }
    getUserGuide();
  }

  private void getUserGuide() {
    // Bumped before sending, so the first call from onCreate sends count 2 and every later call
    // makes older replies stale.
    ++count;
    SharedPreferences sp = getSharedPreferences("device", MODE_PRIVATE);
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("fc", sp.getString("fc", ""));
    m.put("pk", sp.getString("pk", ""));
    // The ak field carries the stored sn value.
    m.put("ak", sp.getString("sn", ""));
    m.put("step", step);
    m.put("tts", tts[step - 1]);
    String jsonStr = Json.getJsonStr(m);
    KeyUtils keyUtils = new KeyUtils();
    // If encryption throws, this stays null and is still posted.
    String encryptedData = null;
    try {
      encryptedData = keyUtils.EncodeHttpDate(jsonStr);
    } catch (Exception e) {
      e.printStackTrace();
    }
    RequestAction action = new RequestAction(NetUrl.userGuide);
    action.putBody("data", encryptedData);
    action.putBody("count", count);
    action.contentType = "application/x-www-form-urlencoded";
    EncodeNetWorkUtils encodeNetWorkUtils = new EncodeNetWorkUtils(this);
    encodeNetWorkUtils.postGuid(isOTA, action, new NetworkResult() {
      @Override
      public void sucess(Map<String, Object> param, String responseInfo) throws JSONException {
        // The reply reads "<cipher>-<count>": for "ab12-5", encryptedReply is "ab12" and respCount
        // is 5, taken from the part after the first dash with the dashes removed.
        String encryptedReply = responseInfo.substring(0, responseInfo.indexOf("-"));
        int respCount = Integer.valueOf(responseInfo.substring(responseInfo.indexOf("-")).replace("-", ""));
        // 忽略过期请求的响应
        if (respCount < count) {
          return;
        }
        KeyUtils keyUtils = new KeyUtils();
        String decodeStr = null;
        try {
          decodeStr = keyUtils.DecodeHttpData(encryptedReply);
        } catch (Exception e) {
          e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject(decodeStr);
        // Error resends the same step under a new count.
        if (jsonObject.get("done").equals("error")) {
          getUserGuide();
        } else if (jsonObject.get("done").equals("success")) {
          // Success at step 4 ends the guide on the main screen.
          if (step < 4) {
            // DX accounts leave on success at step 3 instead of moving to step 4.
            if (isDX && step == 3) {
              Intent mainIntent = new Intent(GuideUserActivity.this, TabbarActivity.class);
              startActivity(mainIntent);
              finish();
            } else {
              // Step 2 waits 20000 ms before moving on; steps 1 and 3 wait 10 ms.
              int time = step == 2 ? 20000 : 10;
              handler.postDelayed(new Runnable() {
                public void run() {
                  ++step;
                  contentTV.setText(content[step - 1]);
                  if (step == 3 && isDX || step == 4) {
                    nextTV.setVisibility(View.GONE);
                  }
                  getUserGuide();
                }
              }, time);
            }
          } else {
            Intent mainIntent = new Intent(GuideUserActivity.this, TabbarActivity.class);
            startActivity(mainIntent);
            finish();
          }
        } else if (jsonObject.get("done").equals("offline")) {
          // Offline hides the prompts and the next link and shows nextBtn, which leads to the main
          // screen, plus the playing video; no further guide request is sent.
          subTV.setVisibility(View.GONE);
          contentTV.setVisibility(View.GONE);
          titleTV.setText("电视教程");
          nextTV.setVisibility(View.GONE);
          nextBtn.setVisibility(View.VISIBLE);
          player.setVisibility(View.VISIBLE);
          player.startVideo();
        }
      }

      @Override
      public void failed(Object object) {
        String msg = object.toString();
        // No network only toasts and stops retrying; "try again" toasts and resends; any other
        // failure resends silently, each time with a fresh count.
        if (msg.contains("没有网络")) {
          Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
        } else if (msg.contains("try again")) {
          Toast.makeText(getApplicationContext(), "请再说一次", Toast.LENGTH_SHORT).show();
          getUserGuide();
        } else {
          getUserGuide();
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    // When the video player consumes the back press, the activity stays open.
    if (JCVideoPlayer.backPress()) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops playback whenever the screen leaves the foreground.
    JCVideoPlayer.releaseAllVideos();
  }

  /**
   * 设置状态栏字体为黑色
   */
  public void setDarkTextBar() {
    StatusBarUtil.setImmersiveStatusBar(this, true);
    StatusBarUtil.setTranslucentStatus(this);
    StatusBarUtil.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);    // 设置状态栏字体为深色
  }

  private void isDeviceInOta() {
    SharedPreferences sp = getSharedPreferences("device", MODE_PRIVATE);
    // Sends the same device fields as getUserGuide, without step or tts.
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("fc", sp.getString("fc", ""));
    m.put("pk", sp.getString("pk", ""));
    m.put("ak", sp.getString("sn", ""));
    String jsonStr = Json.getJsonStr(m);
    KeyUtils keyUtils = new KeyUtils();
    String encryptedData = null;
    try {
      encryptedData = keyUtils.EncodeHttpDate(jsonStr);
    } catch (Exception e) {
      e.printStackTrace();
    }
    RequestAction action = new RequestAction(NetUrl.isDeviceInOta);
    action.putBody("data", encryptedData);
    action.contentType = "application/x-www-form-urlencoded";
    EncodeNetWorkUtils encodeNetWorkUtils = new EncodeNetWorkUtils(this);
    // Uses plain post with no counter, so every poll reply is handled.
    encodeNetWorkUtils.post(action, new NetworkResult() {
      @Override
      public void sucess(Map<String, Object> param, String responseInfo) throws JSONException {
        KeyUtils keyUtils = new KeyUtils();
        String decodeStr = null;
        try {
          decodeStr = keyUtils.DecodeHttpData(responseInfo);
        } catch (Exception e) {
          e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject(decodeStr);
        if (jsonObject.get("done").equals("no")) {
          // Upgrade finished while the dialog was up; the prompt shows once, as it dismisses the
          // dialog. The button labelled 取消 goes to the main screen; 确定 drops the pending
          // advance, clears isOTA and resends the current step.
          if (isOTA && dialog.isShowing()) {
            dialog.dismiss();
            new com.brivoto.lxtvaudio.customview.AlertDialog(GuideUserActivity.this).builder()
                  .setCancelable(false)
                  .setMsg("是否继续未完成的操作")
                  .setPositiveButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      Intent mainIntent = new Intent(GuideUserActivity.this, TabbarActivity.class);
                      startActivity(mainIntent);
                      finish();
                    }
                  }).setNegativeButton("确定", new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                handler.removeCallbacksAndMessages(null);
                isOTA = false;
                getUserGuide();
              }
            }).show();
          }
        } else if (jsonObject.get("done").equals("yes")) {
          // Each repeated "yes" calls show again on the same dialog.
          isOTA = true;
          dialog.show();
        }
      }

      @Override
      public void failed(Object object) {
        // A failed poll only toasts; with the two-second timer, the toast repeats while the
        // network is down.
        Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is reported as unhandled without calling super, so the base key handling for back is
    // skipped.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
}
