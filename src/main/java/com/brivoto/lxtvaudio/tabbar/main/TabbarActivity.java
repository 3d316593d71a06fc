/*
 * Main tabbed screen: three radio buttons switch between the home, znjj and my fragments, which
 * are hosted in R.id.fragment_main and hidden or shown rather than replaced. On creation it checks
 * for an app update. If a username is stored, it requests a token and, on success, loads the
 * user's bindings into the "device" preferences, asking once each to bind an account or connect a
 * speaker. While the znjj tab is visible and an sn is stored, a Timer polls a status endpoint
 * every two seconds and writes the result into fg2's views. The state shared between these paths
 * is currentFg, isLogin, isBindSN, mTimer and the "user" and "device" preference files.
 */
package com.brivoto.lxtvaudio.tabbar.main;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.configure.ui.ConfirRedyActivity;
import com.brivoto.lxtvaudio.configure.utils.DensityUtil;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.manager.AppManager;
import com.brivoto.lxtvaudio.manager.UpdateManager;
import com.brivoto.lxtvaudio.tabbar.fragments.CleverFragment;
import com.brivoto.lxtvaudio.tabbar.fragments.HomeFragment;
import com.brivoto.lxtvaudio.tabbar.fragments.MineFragment;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.tabbar.ui.adapter.GuideAdapter;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.StatusBarUtil;
import com.brivoto.lxtvaudio.utils.network.EncodeNetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.Json;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own tab listener, so onCheckedChanged handles user taps and also the first
 * selection that bindViews calls directly.
 */
public class TabbarActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup rgroupTabMenu;
	private RadioButton rbtnChannel;
	private RadioButton rtbZNJJ;
	private RadioButton rbtnMy;
	//首页的Fragment
	private HomeFragment fg1;
	//第二个标签页的Fragment
	private CleverFragment fg2;
	//我的Fragment
	private MineFragment fg4;
	//用于对Fragment进行管理
	private FragmentManager fManager;
	/**
	 * Built once in onCreate and reused by showAlert and showAlertTwo; each call reconfigures this
	 * one dialog before showing it.
	 */
	private AlertDialog myDialog;
	private Dialog bottomDialog;
	/**
	 * Holds the tag of the visible tab ("home", "znjj" or "my") and is empty until bindViews runs;
	 * onResume, getUserBinds and the login guard in onCheckedChanged read it.
	 */
	private String currentFg = "";
	private boolean isLogin;
	/**
	 * Static, so it keeps its value across new instances of this activity in the same process.
	 * onResume skips getUserBinds while it is 0 because onCreate's getToken already ends in
	 * getUserBinds.
	 */
	private static int count = 0;

	private UpdateManager m_update_manager = null;

	//计时器
	private Timer mTimer;
	//计时器任务
	private TimerTask mTimerTask;
	/**
	 * Milliseconds: the first poll runs 2000 ms after scheduling, then one runs every 2000 ms.
	 */
	private static final int DELAY = 2 * 1000;
	private static final int PERIOD = 2 * 1000;

	private LinearLayout linearLayout;

	/**
	 * True when the "device" preferences hold a non-empty sn; recomputed in onResume and whenever
	 * the znjj tab is selected.
	 */
	private boolean isBindSN;
	/**
	 * Cancels the previous Timer before creating a new one; a cancelled Timer cannot be
	 * rescheduled, and repeated calls would otherwise leave several pollers running. getYXStatus
	 * runs on the Timer's own thread, not the UI thread.
	 */
	private void timeLoop2(){
		if (mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				getYXStatus();
			}
		};
		mTimer.schedule(mTimerTask, DELAY,PERIOD);

	}
	/**
	 * Looked up from fg2's view on first use by hideTip or isViliableAboutYK and cached
	 * afterwards.
	 */
	private ImageView yxImg,ykImg;
	private LinearLayout yxll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbar);
		myDialog = new AlertDialog(TabbarActivity.this).builder();
		//获取一个Fragment管理器
		fManager = getFragmentManager();
		// A recreated activity gets its tabs' fragments back from the saved state.
		fg1 = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
		fg2 = (CleverFragment) getSupportFragmentManager().findFragmentByTag("znjj");
		fg4 = (MineFragment) getSupportFragmentManager().findFragmentByTag("my");
		//绑定组件
		bindViews();
		//检查应用最新更新
		m_update_manager = new UpdateManager(TabbarActivity.this);
		// Starts the update check before any login work, regardless of login state.
		m_update_manager.checkUpdate();

		// An absent key falls back to "", so a missing sn or username gives false.
		isBindSN = (getSharedPreferences("device",MODE_PRIVATE).getString("sn","").length() > 0);
		isLogin = (getSharedPreferences("user",MODE_PRIVATE).getString("username","").length() > 0);
		if (isLogin){
			// Success in getToken chains into getUserBinds, which refreshes the stored device
			// binding.
			getToken();
		}
	}

	/**
	 * Sends the stored fc and pk values and the sn (under key "ak") as JSON, encoded by KeyUtils
	 * into one form field named "data". The reply is decoded the same way. Only a "success" reply
	 * updates the status text and icon in fg2.
	 */
	private void getYXStatus(){
		SharedPreferences spf = getSharedPreferences("device",MODE_PRIVATE);
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("fc",spf.getString("fc",""));
		map.put("pk",spf.getString("pk",""));
		map.put("ak",spf.getString("sn",""));

		String mapJson = Json.getJsonStr(map);
		KeyUtils keyUtils = new KeyUtils();
		String data = null;
		try {
			// If encoding throws, data stays null and the request is still posted.
			data = keyUtils.EncodeHttpDate(mapJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RequestAction action = new RequestAction(NetUrl.getTVSpiritStatus);
		action.putBody("data",data);
		action.contentType = "application/x-www-form-urlencoded";
		EncodeNetWorkUtils encodeNetWorkRequest = new EncodeNetWorkUtils(TabbarActivity.this);
		encodeNetWorkRequest.post(action, new NetworkResult(){
			@Override
			public void sucess(Map<String, Object> map, String data) throws JSONException {
				KeyUtils keyUtils = new KeyUtils();
				String jsonStr = null;
				try {
					// If decoding throws, jsonStr stays null and is passed to the JSONObject
					// constructor as is.
					jsonStr = keyUtils.DecodeHttpData(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				JSONObject jsonObject = new JSONObject(jsonStr);
				// An "error" reply is ignored, and any value other than "success" also changes
				// nothing.
				if (!jsonObject.get("done").equals("error")){
					if (jsonObject.get("done").equals("success")){
						TextView yxTextView = (TextView) fg2.getView().findViewById(R.id.yx_statu_tv);
						ImageView ykImageView = (ImageView) fg2.getView().findViewById(R.id.yx_statu_img);
						JSONArray array1 = (JSONArray)jsonObject.get("data");
						// The payload is read as an array of arrays and only the first inner array
						// is used; e.g. [[{"type":"online"}]] sets the connected text and the
						// green icon.
						JSONArray array2 = array1.getJSONArray(0);
						// Each matching entry overwrites the views, so the last "online" or
						// "offline" entry wins; entries with other types leave the views as they
						// were.
						for (int i = 0 ; i < array2.length(); i ++){
							JSONObject jsonObject1 = array2.getJSONObject(i);
							if (jsonObject1.getString("type").equals("online")){
								yxTextView.setText("已连接");
								ykImageView.setImageResource(R.drawable.green);
								Log.d("ces","连接");
							} else if (jsonObject1.getString("type").equals("offline")){
								yxTextView.setText("已断开");
								ykImageView.setImageResource(R.drawable.grey);
								Log.d("ces","断开");
							}
						}
					}
				}
			}

			@Override
			public void failed(Object data) {
			}
		});
	}

	/**
	 * Fetches the user's bindings with the stored token as the Authorization header and rebuilds
	 * the "device" preferences from the reply.
	 */
	private void getUserBinds() {
		final SharedPreferences spf = getSharedPreferences("user",MODE_PRIVATE);
		RequestAction action = new RequestAction(NetUrl.getUserBinds);
		action.putHeader("Authorization",spf.getString("token",""));
		NetWorkUtils netWorkRequest = new NetWorkUtils(TabbarActivity.this);
		netWorkRequest.getRequest(action, new NetworkResult(){
			@Override
			public void sucess(Map<String, Object> map, String data) throws Exception {
				Log.d("data","成功");
				SharedPreferences spf = getSharedPreferences("device",MODE_PRIVATE);
				SharedPreferences.Editor editor = spf.edit();
				// The device file is cleared and committed first, so a binding removed on the
				// server also disappears locally; the same editor is then reused for the new
				// values.
				editor.clear();
				editor.commit();
				// String.valueOf on a missing map entry gives "null", hence the check against that
				// literal as well as against length.
				String account = String.valueOf(map.get("account"));
				String YXSN = String.valueOf(map.get("sn"));
				if (account.length() > 0 && !account.equals("null")){
					editor.putString("account",String.valueOf(map.get("account")));
					editor.commit();
					if (YXSN.length() > 0 && !YXSN.equals("null")){
						editor.putString("sn",String.valueOf(map.get("sn")));
						editor.putString("fc",String.valueOf(map.get("fc")));
						editor.putString("pk",String.valueOf(map.get("pk")));
						editor.putString("sk",String.valueOf(map.get("sk")));
						editor.commit();
					} else {
						String askSN = getSharedPreferences("user",MODE_PRIVATE).getString("askSN","");
						// The askSN flag in "user" limits this prompt to once, until the "user"
						// file is cleared.
						if (!askSN.equals("yes")){
							SharedPreferences userSpf = getSharedPreferences("user",MODE_PRIVATE);
							SharedPreferences.Editor editor2 = userSpf.edit();
							editor2.putString("askSN","yes");
							editor2.commit();
							showAlertTwo("提示","您尚未连接灵犀音箱，是否马上连接");
						}
					}
					// Refreshes the visible znjj tab so it matches the device data just stored.
					if (currentFg.equals("znjj")){
						isViliableAboutYK();
					}
				} else {
					String askAccount = getSharedPreferences("user",MODE_PRIVATE).getString("askAccount","");
					// askAccount works like askSN, so the bind-account prompt also appears only
					// once.
					if (!askAccount.equals("yes")){
						SharedPreferences userSpf = getSharedPreferences("user",MODE_PRIVATE);
						SharedPreferences.Editor editor2 = userSpf.edit();
						editor2.putString("askAccount","yes");
						editor2.commit();
						showAlert("您还未绑定IPTV账号，立即去绑定！");
					}
				}
			}

			@Override
			public void failed (Object data){
				Log.d("data","失败");
				// A failure mentioning "token" fetches a new token, and getToken's success calls
				// this method again.
				if (data.toString().contains("token")){
					getToken();
				} else if (data.toString().contains("用户不存在")){
					SharedPreferences spf = getSharedPreferences("user",MODE_PRIVATE);
					SharedPreferences.Editor editor2 = spf.edit();
					editor2.clear();
					editor2.commit();
					Intent intent = new Intent(TabbarActivity.this, SelectActivity.class);
					startActivity(intent);
				}
			}
		});
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Login state is re-read on every resume, because other screens can change the "user"
		// file.
		if (getSharedPreferences("user",MODE_PRIVATE).getString("username","").length() > 0){
			isLogin = true;
		} else {
			isLogin = false;
		}
		if (isLogin){
			if (currentFg.equals("znjj")){
				if (getSharedPreferences("device",MODE_PRIVATE).getString("sn","").length() > 0){
					isBindSN = true ;
				} else {
					isBindSN = false;
				}
				// Polling restarts here because onStop cancels the timer; it only runs when the
				// znjj tab is visible and an sn is stored.
				if (isBindSN){
					timeLoop2();
				}
			}
			// Example: the first logged-in resume sees count 0, skips the fetch and sets count to
			// 1; every later resume refetches bindings.
			if (count!= 0){
				getUserBinds();
			}
			count ++;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null){
			mTimer.cancel();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Stops polling while the screen is not visible; onResume reschedules it when appropriate.
		if (mTimer != null){
			mTimer.cancel();
		}
	}

	/**
	 * Shows a bottom-sheet dialog with three guide pages, sized to the full screen width with an 8
	 * dp bottom margin.
	 */
	private void showGuideView() {
		bottomDialog = new Dialog(this, R.style.BottomDialog);
		View contentView = LayoutInflater.from(this).inflate(R.layout.layout_viewpager_guide, null);
		bottomDialog.setContentView(contentView);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
		layoutParams.width = getResources().getDisplayMetrics().widthPixels;
		layoutParams.bottomMargin = DensityUtil.dp2px(this, 8);
		contentView.setLayoutParams(layoutParams);
		ViewPager vp = (ViewPager) contentView.findViewById(R.id.main_vp);
		// The page images and progress images are paired by index, so both arrays must have the
		// same length.
		int[] ivs = new int[]{R.drawable.p1, R.drawable.p2, R.drawable.p3};
		int[] jds = new int[]{R.drawable.jindu1, R.drawable.jindu2, R.drawable.jindu3};
		GuideAdapter mainAdapter = new GuideAdapter(this, ivs, jds);
		vp.setAdapter(mainAdapter);
		contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
		bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
		bottomDialog.show();
	}

	/*去关闭*/
	public void cancel() {
		// Requires showGuideView to have created bottomDialog first.
		bottomDialog.dismiss();
	}

	/**
	 * Chooses the dialog by a substring of msg: a re-login message, a not-logged-in message, or by
	 * default the IPTV binding prompt.
	 */
	private void showAlert (String msg) {
		if (msg.contains("重新登录")) {
			myDialog.setCancelable(false).setGone().
			setMsg(msg).
			setPositiveButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TabbarActivity.this, SelectActivity.class);
					startActivity(intent);
				}
			}).setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling a re-login clears both the "user" and "device" files, then restarts
				// this activity so onCreate sees no login.
				SharedPreferences spf = getSharedPreferences("user", MODE_PRIVATE);
				SharedPreferences.Editor editor = spf.edit();
				editor.clear();
				editor.commit();
				spf = getSharedPreferences("device", MODE_PRIVATE);
				editor = spf.edit();
				editor.clear();
				editor.commit();
				Intent intent = new Intent(TabbarActivity.this, TabbarActivity.class);
				startActivity(intent);
				finish();
			}
		}).show();
		} else if (msg.contains("未登录")){
			myDialog.setCancelable(false).setGone().
					setMsg(msg).
					setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TabbarActivity.this,SelectActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
		}
		else {
		// Default branch: the positive button opens OptionSelActivity to bind an account.
		myDialog.setCancelable(false).setGone().
				setMsg(msg).
				setPositiveButton("去绑定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TabbarActivity.this, OptionSelActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton("暂不绑定", null).show();
	}}

	/**
	 * Connect-speaker prompt; its positive button opens ConfirRedyActivity.
	 */
	private void showAlertTwo(String title,String msg){
		myDialog.setCancelable(false).setGone().
				setTitle(title).
				setMsg(msg).
				setNegativeButton("取消", null).
				setPositiveButton("去连接", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TabbarActivity.this,ConfirRedyActivity.class);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * 初始化组件
	 */
	private void bindViews() {
		rgroupTabMenu = (RadioGroup) findViewById(R.id.radiogroup);
        rbtnChannel = (RadioButton) findViewById(R.id.btn_0);
        rtbZNJJ = (RadioButton) findViewById(R.id.btn_1);
        rbtnMy = (RadioButton) findViewById(R.id.btn_3);

        Drawable drawable = getResources().getDrawable(R.drawable.radio_home);
        // Bounds are 64×64 pixels; setCompoundDrawables uses these bounds as set instead of the
        // drawable's intrinsic size.
        drawable.setBounds(0, 0, 64, 64);
        rbtnChannel.setCompoundDrawables(null, drawable, null, null);
        Drawable drawable1 = getResources().getDrawable(R.drawable.radio_znjj);
        drawable1.setBounds(0, 0, 64, 64);
        rtbZNJJ.setCompoundDrawables(null, drawable1, null, null);
        Drawable drawable3 = getResources().getDrawable(R.drawable.radio_my);
        drawable3.setBounds(0, 0, 64, 64);
        rbtnMy.setCompoundDrawables(null, drawable3, null, null);

        // Checked before the listener is attached, so this does not fire onCheckedChanged; the
        // explicit call then shows the home tab once.
        rbtnChannel.setChecked(true);
		rgroupTabMenu.setOnCheckedChangeListener(this);
		onCheckedChanged(rgroupTabMenu,R.id.btn_0);
		currentFg = "home";
	}
	//隐藏所有Fragment
	private void hideAllFragment(FragmentTransaction fragmentTransaction){
		// Fragments not yet created are null and are skipped.
		if (fg1 != null) {
			fragmentTransaction.hide(fg1);
		}
		if (fg2 != null) {
			fragmentTransaction.hide(fg2);
		}
		if (fg4 != null) {
			fragmentTransaction.hide(fg4);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		//开启一个Fragment事务
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		switch (checkedId) {
			case R.id.btn_0:
				hideAllFragment(fTransaction);
				// The first visit adds the fragment under the tag that onCreate uses to find it
				// again; later visits only show it.
				if (null == fg1) {
					fg1 = new HomeFragment();
					fTransaction.add(R.id.fragment_main, fg1, "home");
				} else {
					fTransaction.show(fg1);
				}
				setNavBar(true);
				currentFg = "home";
				// Leaving the znjj tab stops the status polling.
				if (mTimer != null){
					mTimer.cancel();
				}
				break;
			case R.id.btn_1:
				// The znjj tab requires login; without it the check goes back to the previous tab
				// and a login prompt is shown.
				if (isLogin){
					hideAllFragment(fTransaction);
					if (null == fg2) {
						fg2 = new CleverFragment();
						fTransaction.add(R.id.fragment_main, fg2, "znjj");
					} else {
                        fTransaction.show(fg2);
						// Only runs for an existing fg2, since a newly added fragment has no view
						// until the transaction is committed and executed.
						isViliableAboutYK();
						hideTip();
					}
					currentFg = "znjj";

					setWhiteTextBar();
					isBindSN = getSharedPreferences("device",MODE_PRIVATE).getString("sn","").length() > 0;
					if (isBindSN){
						timeLoop2();
					}
				} else {
					// setChecked here re-enters onCheckedChanged for that tab, which runs and
					// commits its own transaction. An empty currentFg falls back to the home
					// button.
					if (currentFg.equals("my")){
						rbtnMy.setChecked(true);
					} else {
						rbtnChannel.setChecked(true);
					}
					showAlert("您还未登录账户，请先去登录！");
				}
				break;
			case R.id.btn_3:
				hideAllFragment(fTransaction);
				if (null == fg4) {
					fg4 = new MineFragment();
					fTransaction.add(R.id.fragment_main, fg4, "my");
				} else {
					fTransaction.show(fg4);
				}
				setWhiteTextBar();

				currentFg = "my";
				if (mTimer != null){
					mTimer.cancel();
				}
				break;
			default:
				break;
		}
		fTransaction.commit();
	}

	private void hideTip(){
		// Hides the tip image and the large background view and sets the fixed background on
		// yx_bg.
		fg2.getView().findViewById(R.id.jb_img).setVisibility(View.GONE);
		if (yxImg == null){
			yxImg = (ImageView) fg2.getView().findViewById(R.id.yx_bg);
		}
		yxImg.setImageResource(R.drawable.bg_jj);
		fg2.getView().findViewById(R.id.big_bg).setVisibility(View.GONE);
	}

	/**
	 * Shows the status image and layout only when an sn is stored; with no sn it also hides the
	 * device title and shows the empty-state image and help button.
	 */
	public void isViliableAboutYK(){
		if (yxImg == null){
			yxImg = (ImageView) fg2.getView().findViewById(R.id.yx_bg);
			yxll = (LinearLayout) fg2.getView().findViewById(R.id.yx_layout);
		}
		String sn = getSharedPreferences("device",MODE_PRIVATE).getString("sn","");
		if (sn.length() > 0){
			yxImg.setVisibility(View.VISIBLE);
			yxll.setVisibility(View.VISIBLE);
		} else {
			yxImg.setVisibility(View.GONE);
			yxll.setVisibility(View.GONE);
		}
		if (sn.length() == 0){
			fg2.getView().findViewById(R.id.my_device_tv).setVisibility(View.GONE);
			fg2.getView().findViewById(R.id.nothing_img).setVisibility(View.VISIBLE);
			fg2.getView().findViewById(R.id.question_btn).setVisibility(View.VISIBLE);
		}
	}

	//设置沉浸式状态栏
	private void setNavBar(boolean isdark) {
		// Called with true for the home tab; the other tabs use setWhiteTextBar instead.
		if (isdark) {
			StatusBarUtil.setImmersiveStatusBar(this, true);
		} else {
			StatusBarUtil.setImmersiveStatusBar(this, false);
		}
	}

	/**
	 * Logs in again with the stored username, password and device ID; on success it stores the
	 * token and chains into getUserBinds.
	 */
	private void getToken() {
		final SharedPreferences spf = getSharedPreferences("user",MODE_PRIVATE);
		RequestAction action = new RequestAction(NetUrl.gainToken);
		action.putBody("username",spf.getString("username",""));
		action.putBody("password",spf.getString("password",""));
		action.putBody("devicecode",KeyUtils.getDeviceID());
		action.contentType = "application/x-www-form-urlencoded";
		NetWorkUtils netWorkRequest = new NetWorkUtils(TabbarActivity.this);
		netWorkRequest.post(action, new NetworkResult(){
			@Override
			public void sucess(Map<String, Object> map, String data) {
				final SharedPreferences spf = getSharedPreferences("user",MODE_PRIVATE);
				SharedPreferences.Editor editor = spf.edit();
				editor.putString("token",String.valueOf(map.get("token")));
				editor.commit();
				getUserBinds();
			}

			@Override
			public void failed(Object data) {
				String msg = data.toString();
				// Failures are told apart by substrings of the message: logged in on another
				// device, password, unknown user, and anything else, which is reported as a
				// network problem.
				if (msg.contains("其他设备登录")) {
					showAlert("该账号已在其他设备登录，请重新登录！");
				} else if (msg.contains("密码")) {
					Intent intent = new Intent(TabbarActivity.this,LoginActivity.class);
					startActivity(intent);
				} else if (data.toString().contains("用户不存在")){
					SharedPreferences spf = getSharedPreferences("user",MODE_PRIVATE);
					SharedPreferences.Editor editor = spf.edit();
					editor.clear();
					editor.commit();
					Intent intent = new Intent(TabbarActivity.this, SelectActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(TabbarActivity.this.getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Uses REQUEST_CODE_WEB so onActivityResult passes the result back to fg1.
	 */
	public void goToNewsDetail(String url,String title){
		Intent intent = new Intent(TabbarActivity.this,NewsActivity.class);
		intent.putExtra("url",url);
		intent.putExtra("title",title);
		startActivityForResult(intent,REQUEST_CODE_WEB);
	}


	private void getAppDetailSettingIntent(Context context) {
		Intent intent = new Intent();
		// NEW_TASK lets this intent start from any context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// API 9 and later open the app-details settings screen for this package; older versions
		// open the settings component by class name.
		if (Build.VERSION.SDK_INT >= 9) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= 8) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
		}
		startActivity(intent);
	}

	/**
	 * 21 only identifies results that come back from NewsActivity.
	 */
	private static final int REQUEST_CODE_WEB = 21;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_WEB){
			// Forwarded by hand to fg1, because the request was started from the activity, not
			// from the fragment.
			fg1.onActivityResult(requestCode,resultCode,data);
		}
	}

	private long startTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Double-press to exit. Example: with startTime 0, a press at 5000 ms shows the toast
			// and records 5000; a second press at 5600 ms gives 600 ≤ 1000 and finishes every
			// activity through AppManager.
			if ((System.currentTimeMillis() - startTime) > 1000) {
				startTime = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), "再按一次返回", Toast.LENGTH_SHORT).show();
				// Both branches return false without calling super, so the default back handling
				// does not run for this key.
				return false;
			} else {
				AppManager.getAppManager().finishAllActivity();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
