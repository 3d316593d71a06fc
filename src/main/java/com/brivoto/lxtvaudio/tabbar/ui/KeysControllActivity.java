/*
 * Acts as a remote control for the bound set-top box: each button tap sets keyCode to a key name
 * and sends that name to the epgControl endpoint. keysControll builds a JSON object from the
 * "device" preferences plus the key, encodes it with KeyUtils and posts it as the single form
 * field "data"; the reply is decoded the same way. The power and back buttons have their own
 * listeners, the direction and media keys are wired in onCreate, and the number pad stays hidden
 * until the yk_sz image is tapped. onClick must set the shared keyCode field before it calls
 * keysControll, which reads that field.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.EncodeNetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.Json;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the click listener for every direction, media and number key; power and back use
 * their own anonymous listeners.
 */
public class KeysControllActivity extends BaseActivity implements View.OnClickListener {

    private ImageView szImg;
    private LinearLayout keysLayout;

    // keys1
    private ImageView guanji;
    private ImageView back;

    // keys2
    private ImageView shang,xia,zuo,you,ok,zhuye,shezhi,caidan,fenxiang,xihuan,jingyin;
    private ImageView huikan,zhibo,dianbo;
    private Button vod_up,vod_down,pd_up,pd_down;

    // keys3
    private Button k1,k2,k3,k4,k5,k6,k7,k8,k9,k0,k10,k01;

    /**
     * Holds the last key chosen in onClick; keysControll reads it, and it keeps its old value
     * between taps.
     */
    private String keyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys_controll);
        setDarkTextBar();
        initTopKeys();
        initMiddleKeys();

        // keysLayout is assigned after this listener is set; this works because the listener only
        // runs on a later tap, after onCreate has finished.
        szImg = (ImageView) findViewById(R.id.yk_sz);
        szImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                szImg.setVisibility(View.GONE);
                keysLayout.setVisibility(View.VISIBLE);
                // The number keys are looked up and wired only when the pad is revealed, so until
                // then their buttons have no listener.
                initNumKeys();
            }
        });
        keysLayout = (LinearLayout) findViewById(R.id.keys_layout);
    }

    private void initTopKeys(){
        guanji = (ImageView) findViewById(R.id.turn_off);
        back = (ImageView) findViewById(R.id.back);
        guanji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The power key sends nothing to the box; it only shows a not-yet-available
                // notice.
                Toast toast = Toast.makeText(getApplicationContext(),"暂未开放，敬请期待!",Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    private void initMiddleKeys(){
        shang = (ImageView) findViewById(R.id.shang);
        xia = (ImageView) findViewById(R.id.xia);
        zuo = (ImageView) findViewById(R.id.zuo);
        you = (ImageView) findViewById(R.id.you);
        ok = (ImageView) findViewById(R.id.ok);
        fenxiang = (ImageView) findViewById(R.id.fenxiang);
        xihuan = (ImageView) findViewById(R.id.xihuan);
        shezhi = (ImageView) findViewById(R.id.shezhi);
        caidan = (ImageView) findViewById(R.id.caidan);
        zhuye = (ImageView) findViewById(R.id.zhuye);
        jingyin = (ImageView) findViewById(R.id.jingyin);
        dianbo = (ImageView) findViewById(R.id.dianbo);
        zhibo = (ImageView) findViewById(R.id.zhibo);
        huikan = (ImageView) findViewById(R.id.huikan);
        vod_up = (Button) findViewById(R.id.vod_jia);
        vod_down = (Button) findViewById(R.id.vod_jian);
        pd_up = (Button) findViewById(R.id.pd_jia);
        pd_down = (Button) findViewById(R.id.pd_jian);
        shang.setOnClickListener(this);
        xia.setOnClickListener(this);
        zuo.setOnClickListener(this);
        you.setOnClickListener(this);
        ok.setOnClickListener(this);
        shezhi.setOnClickListener(this);
        caidan.setOnClickListener(this);
        fenxiang.setOnClickListener(this);
        xihuan.setOnClickListener(this);
        zhuye.setOnClickListener(this);
        jingyin.setOnClickListener(this);
        huikan.setOnClickListener(this);
        zhibo.setOnClickListener(this);
        dianbo.setOnClickListener(this);
        vod_up.setOnClickListener(this);
        vod_down.setOnClickListener(this);
        pd_down.setOnClickListener(this);
        pd_up.setOnClickListener(this);
    }
    private void initNumKeys(){
        k1 = (Button) findViewById(R.id.key_1);
        k2 = (Button) findViewById(R.id.key_2);
        k3 = (Button) findViewById(R.id.key_3);
        k4 = (Button) findViewById(R.id.key_4);
        k5 = (Button) findViewById(R.id.key_5);
        k6 = (Button) findViewById(R.id.key_6);
        k7 = (Button) findViewById(R.id.key_7);
        k8 = (Button) findViewById(R.id.key_8);
        k9 = (Button) findViewById(R.id.key_9);
        k0 = (Button) findViewById(R.id.key_0);
        k10 = (Button) findViewById(R.id.key_10);
        k01 = (Button) findViewById(R.id.key_01);
        k1.setOnClickListener(this);
        k2.setOnClickListener(this);
        k3.setOnClickListener(this);
        k4.setOnClickListener(this);
        k5.setOnClickListener(this);
        k6.setOnClickListener(this);
        k7.setOnClickListener(this);
        k8.setOnClickListener(this);
        k9.setOnClickListener(this);
        k0.setOnClickListener(this);
        k10.setOnClickListener(this);
        k01.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Every view registered with this listener has a case here, so keyCode is set again before
        // each send. fenxiang sends BACK_KEY, shezhi sends OPTION_KEY, key_10 sends STAR_KEY and
        // key_01 sends POUND_KEY.
        switch (v.getId()){
            case R.id.shang:  keyCode="UP_KEY";         break;
            case R.id.xia:    keyCode="DOWN_KEY";       break;
            case R.id.zuo:    keyCode="LEFT_KEY";       break;
            case R.id.you:    keyCode="RIGHT_KEY";      break;
            case R.id.ok:     keyCode="OK_KEY";         break;
            case R.id.caidan: keyCode="MENU_KEY";       break;
            case R.id.fenxiang:keyCode="BACK_KEY";      break;
            case R.id.zhuye:  keyCode="PORTAL_KEY";     break;
            case R.id.jingyin:keyCode="SILENT_KEY";     break;
            case R.id.key_1:  keyCode="ONE_KEY";        break;
            case R.id.key_2:  keyCode="TWO_KEY";        break;
            case R.id.key_3:  keyCode="THREE_KEY";      break;
            case R.id.key_4:  keyCode="FOUR_KEY";       break;
            case R.id.key_5:  keyCode="FIVE_KEY";       break;
            case R.id.key_6:  keyCode="SIX_KEY";        break;
            case R.id.key_7:  keyCode="SEVEN_KEY";      break;
            case R.id.key_8:  keyCode="EIGHT_KEY";      break;
            case R.id.key_9:  keyCode="NINE_KEY";       break;
            case R.id.key_10: keyCode="STAR_KEY";       break;
            case R.id.key_0:  keyCode="ZERO_KEY";       break;
            case R.id.key_01: keyCode="POUND_KEY";      break;
            case R.id.shezhi: keyCode="OPTION_KEY";      break;
            case R.id.xihuan: keyCode="FAVORITE_KEY";   break;
            case R.id.huikan: keyCode="TVOD_KEY";       break;
            case R.id.zhibo:  keyCode="BTV_KEY";        break;
            case R.id.dianbo: keyCode="VOD_KEY";        break;
            case R.id.vod_jia:  keyCode="VOLUMEUP_KEY";      break;
            case R.id.vod_jian: keyCode="VOLUMEDOWN_KEY";     break;
            case R.id.pd_jia:   keyCode="CHANNELUP_KEY";      break;
            case R.id.pd_jian:  keyCode="CHANNELDOWN_KEY";    break;
        }
        // Errors while building or encoding the request are only printed, so a failed tap shows
        // nothing and does not crash the activity.
        try {
            keysControll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void keysControll() throws Exception{
        // Missing preference values become empty strings; the stored "sn" value is sent under the
        // key "ak".
        SharedPreferences preferences = getSharedPreferences("device",MODE_PRIVATE);
        Map<String,Object> que = new HashMap<String, Object>();
        que.put("fc",preferences.getString("fc",""));
        que.put("pk",preferences.getString("pk",""));
        que.put("ak",preferences.getString("sn",""));
        que.put("keyCode",keyCode);

        // The JSON text is encoded before posting, and sucess applies the matching decode to the
        // reply.
        String jsonstr = Json.getJsonStr(que);
        String content = (new KeyUtils()).EncodeHttpDate(jsonstr);

        RequestAction request = new RequestAction(NetUrl.epgControl);
        // The whole encoded payload travels as one form field.
        request.putBody("data", content);
        request.contentType = "application/x-www-form-urlencoded";
        // EncodeNetWorkUtils is used here instead of NetWorkUtils, which is why the reply is
        // decoded by hand in sucess.
        new EncodeNetWorkUtils(this).post(request, new NetworkResult() {
            @Override
            public void sucess(Map<String,Object> datas,String original) throws Exception {
                // The encoded reply arrives in the original argument, not in datas. Only "done"
                // equal to "error" is shown to the user; success is silent.
                Map<String,Object> backm = Json.getMap((new KeyUtils()).DecodeHttpData(original));
                if(backm.get("done").equals("error")){
                    Toast.makeText(getApplicationContext(),backm.get("msg").toString(),Toast.LENGTH_SHORT).show();
                }else if(backm.get("done").equals("success")){

                }
            }

            @Override
            public void failed(Object msg) {

                // The user sees only a check-network toast for any failure; the failure message
                // itself is not shown.
                Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

}
