/*
 * Shows the "mine" tab: the user name, the bound account, a menu, and a button that either logs
 * out or opens login/registration. Login state is read once in onActivityCreated from the "user"
 * preferences and picks one of two menu arrays, five rows when logged in and three otherwise; the
 * menu adapter and the row-click positions both depend on that choice. Logout and account
 * cancellation go through showAlert, whose confirm button posts a form request, clears stored
 * preferences and restarts TabbarActivity. onResume re-reads the bound account so it stays current
 * after returning from other screens.
 */
package com.brivoto.lxtvaudio.tabbar.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.IPTVSettingActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.tabbar.ui.SystemAuthorityActivity;
import com.brivoto.lxtvaudio.tabbar.ui.UserActivity;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.Arrays;
import java.util.Map;

public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Points at titleAll or titleSub, chosen once in onActivityCreated; MineAdapter and the
     * row-click positions are read against it.
     */
    private String[] title;
    private String[] titleAll = {"IPTV设置", "帮助与反馈", "账号注销", "隐私协议", "系统权限管理"};
    /**
     * Subset of titleAll, so the same title sits at a different position: the privacy row is
     * position 3 in titleAll but 1 here.
     */
    private String[] titleSub = {"帮助与反馈", "隐私协议", "系统权限管理"};
    /**
     * One icon for each title of titleAll; a row's icon is found by its title, so the shorter list
     * gets the same icons.
     */
    private int[] img = {R.drawable.iptvset, R.drawable.fankuiset,
            R.drawable.iptvout, R.drawable.iptvys, R.drawable.iptvqx};

    /**
     * Set once from the stored user name and not recomputed in onResume.
     */
    private boolean isLogin;
    private TextView nickNameTV, iptvID;
    private String nickName;
    private AlertDialog myDialog;
    private LoadingDialog loadingDialog;
    /**
     * 1.当fargment被加载期间就会执行onCreateView方法
     * 功能:创建该Fragment的视图,该方法可被调用多次
     * 2.调用lnflater.infate(int resId, ViewGroup,boolean)
     * 第1个参数传入cireateView的views
     * 第2个参数是当前视图的父视图,为功generateLayoutParams(attrs)提供获取父视图中的参数(高,宽等...)
     * 第3个参数是指定渲染的view是否传入到由第2个参数决定父视图节点上
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onActivityCreated, so iptvID is already bound here; when logged in
        // it re-reads the account, showing a newly bound account after returning from the binding
        // flow.
        if (isLogin) {
            SharedPreferences d = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
            String account = d.getString("account", "暂未绑定");
            iptvID.setText(account);
        }
    }

    /**
     * onActivityCreated（）方法是在Activity和Fragment做完了onCreate（）之后调用。
     * 同样，在这里去获取任何子视图引用
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        iptvID = getView().findViewById(R.id.id_iptv);

        SharedPreferences d = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
        SharedPreferences s = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        nickName = s.getString("username", "注册/登录");
        nickNameTV = getView().findViewById(R.id.name_mine);
        nickNameTV.setText(nickName);
        // Example: no stored username yields the default "注册/登录", which contains "注册", so isLogin
        // is false; any stored name without that text counts as logged in.
        isLogin = !nickName.contains("注册");
        myDialog = new AlertDialog(getContext()).builder();
        loadingDialog = new LoadingDialog(getContext(), R.style.CustomDialog);
        Button loginoutBtn = getView().findViewById(R.id.login_out);

        if (isLogin) {
            title = titleAll;
            String account = d.getString("account", "暂未绑定");
            iptvID.setText(account);
            loginoutBtn.setText("退出账号");
        } else {
            title = titleSub;
            iptvID.setText("未登录");
            loginoutBtn.setText("注册/登录");
            // The name label is only clickable when logged out, where it opens SelectActivity.
            nickNameTV.setOnClickListener(this);
        }
        loginoutBtn.setOnClickListener(this);
        getView().findViewById(R.id.head_img).setOnClickListener(this);
        ListView listView = getView().findViewById(R.id.list_mine);
        listView.setAdapter(new MineAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position meaning depends on the menu in use: logged in it is 0 IPTV settings, 1
                // help, 2 cancel account, 3 privacy, 4 permissions; logged out it is 0 help, 1
                // privacy, 2 permissions.
                if (isLogin) {
                    if (position == 0) {
                        // An empty stored account means no IPTV account is bound yet; the settings
                        // page opens only when one is.
                        String name = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE).getString("account", "");
                        if (name.length() > 0) {
                            Intent intent = new Intent(getActivity(), IPTVSettingActivity.class);
                            startActivity(intent);
                        } else {
                            // This message contains "IPTV", so showAlert shows the bind dialog and
                            // the empty title is not used.
                            showAlert("", "您还未绑定IPTV账号，立即去绑定！");
                        }
                    } else if (position == 1) {
                        myDialog.setCancelable(false).setGone().setTitle("帮助与反馈").setMsg("请关注公众号【河北IPTV会员】，联系客服反馈意见").setPositiveButton("知道了", null).show();

                    } else if (position == 2) {
                        // This message contains "注销", so confirming it runs rigsterOut.
                        showAlert("提示", "账号永久注销，无法登录，所有产品数据将无法找回，您是否继续注销账号？");
                    } else if (position == 3) {
                        Intent intent = new Intent(getActivity(), NewsActivity.class);
                        intent.putExtra("url", NetUrl.privacyPolicy);
                        intent.putExtra("title", "隐私协议");
                        startActivity(intent);
                    } else if (position == 4) {
                        Intent intent = new Intent(getActivity(), SystemAuthorityActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (position == 0) {
                        myDialog.setCancelable(false).setGone().setTitle("帮助与反馈").setMsg("请关注公众号【河北IPTV会员】，联系客服反馈意见").setPositiveButton("知道了", null).show();
                    } else if (position == 1) {
                        Intent intent = new Intent(getActivity(), NewsActivity.class);
                        intent.putExtra("url", NetUrl.privacyPolicy);
                        intent.putExtra("title", "隐私协议");
                        startActivity(intent);
                    } else if (position == 2) {
                        Intent intent = new Intent(getActivity(), SystemAuthorityActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Code 200 is sent after a successful logout and relaunches TabbarActivity; any other code,
     * such as the -100 sent on request failure, shows a "check the network" toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    Intent intent = new Intent(getActivity(), TabbarActivity.class);
                    startActivity(intent);
                    break;
                default:
                    Toast.makeText(getActivity().getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The dialog and its action are chosen by the message text. A message containing "IPTV" gives
     * a bind dialog that opens OptionSelActivity. Otherwise a confirm dialog runs rigsterOut if
     * the text contains "注销" and loginOut if not; the logout prompt "您是否要退出登录" contains neither,
     * so it leads to loginOut. Rewording a message changes which action runs.
     */
    private void showAlert(String title, String meg) {
        if (meg.contains("IPTV")) {
            myDialog.setCancelable(false).setGone().setMsg(meg).setPositiveButton("去绑定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OptionSelActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton("暂不绑定", null).show();
        } else {
            myDialog.setCancelable(false).setGone().setTitle(title).setMsg(meg).setNegativeButton("取消", null).setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (meg.contains("注销")) {
                        rigsterOut();
                    } else {
                        loginOut();
                    }
                }
            }).show();
        }
    }

    /**
     * Posts a form-encoded request carrying the stored username and password, with the stored
     * token as the Authorization header; a missing value is sent as an empty string.
     */
    private void rigsterOut() {
        loadingDialog.show();
        SharedPreferences su = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        RequestAction requestAction = new RequestAction(NetUrl.registerout);
        requestAction.putBody("username", su.getString("username", ""));
        requestAction.putBody("password", su.getString("password", ""));
        requestAction.putHeader("Authorization", su.getString("token", ""));
        requestAction.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils utils = new NetWorkUtils(getActivity());
        utils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> map, String data) throws Exception {
                // Success wipes the "user" and "device" preferences, sets isDLXY in "data" to
                // "false", then starts TabbarActivity directly rather than through the handler.
                Log.d("data", "成功");
                loadingDialog.dismiss();
                //清除user、device表数据
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                SharedPreferences.Editor editor1 = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE).edit();
                editor1.clear();
                editor1.commit();
                //清除data表的isDLXY:true
                SharedPreferences.Editor editor2 = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor2.putString("isDLXY", "false");
                editor2.commit();
                //重置mainactivity
                Intent intent = new Intent(getActivity(), TabbarActivity.class);
                startActivity(intent);
            }

            @Override
            public void failed(Object map) {
                loadingDialog.dismiss();
                Log.d("data", "失败");
                // When the server reports the user does not exist, only the "user" preferences are
                // cleared and login selection opens; any other failure posts -100, which shows the
                // network toast.
                if (map.toString().contains("用户不存在")) {
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(getActivity(), SelectActivity.class);
                    startActivity(intent);
                } else {
                    Message message = new Message();
                    message.what = -100;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Same flow as rigsterOut but uses the logout URL and sends no Authorization header.
     */
    private void loginOut() {
        loadingDialog.show();
        SharedPreferences s = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        RequestAction requestAction = new RequestAction(NetUrl.logout);
        requestAction.putBody("username", s.getString("username", ""));
        requestAction.putBody("password", s.getString("password", ""));
        requestAction.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils utils = new NetWorkUtils(getActivity());
        utils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> map, String data) throws Exception {
                Log.d("data", "成功");
                loadingDialog.dismiss();
                // Unlike cancellation, logout leaves the "data" preferences untouched, and it
                // restarts TabbarActivity through handler message 200.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                SharedPreferences.Editor editor1 = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE).edit();
                editor1.clear();
                editor1.commit();
                Message message = new Message();
                message.what = 200;
                handler.sendMessage(message);
            }

            @Override
            public void failed(Object map) {
                loadingDialog.dismiss();
                Log.d("data", "失败");
                // Failure handling matches rigsterOut: a missing user clears the "user"
                // preferences and opens login selection; anything else shows the network toast.
                if (map.toString().contains("用户不存在")) {
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(getActivity(), SelectActivity.class);
                    startActivity(intent);
                } else {
                    Message message = new Message();
                    message.what = -100;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The logout/login button, the name label and the avatar all route here; the name label is
        // only registered when logged out.
        switch (v.getId()) {
            case R.id.login_out:
                if (isLogin) {
                    showAlert("提示", "您是否要退出登录");
                } else {
                    startActivity(new Intent(getActivity(), SelectActivity.class));
                }
                break;
            case R.id.name_mine:
                startActivity(new Intent(getActivity(), SelectActivity.class));
                break;
            // The avatar opens the user page only when logged in; otherwise the click does
            // nothing.
            case R.id.head_img:
                if (isLogin) {
                    startActivity(new Intent(getActivity(), UserActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists whichever array title points to; it reads title at each call rather than copying it.
     */
    public class MineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return title.length;
        }

        @Override
        public Object getItem(int position) {
            return title[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // Inflates and caches child views only for a new row; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_mine, null);
                h = new ViewHolder();
                h.img = convertView.findViewById(R.id.left_img);
                h.rightImg = convertView.findViewById(R.id.right_icon);
                h.textView = convertView.findViewById(R.id.title_tv);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            h.textView.setText(title[position]);
            h.textView.setTextColor(Color.parseColor("#666666"));
            // The icon is found by looking up the row title in titleAll and using that index into
            // img. Example: titleSub[1] is "隐私协议", index 3 in titleAll, so it gets
            // R.drawable.iptvys. Every title shown must also appear in titleAll, or indexOf
            // returns -1 and the array lookup throws.
            h.img.setImageDrawable(getResources().getDrawable(img[Arrays.asList(titleAll).indexOf(title[position])]));
            h.rightImg.setImageDrawable(getResources().getDrawable(R.drawable.xiangqian));
            // The right icon's layout params are cast to MarginLayoutParams and set on every bind
            // to 50 by 50 with top and right margins of 50; LayoutParams values are in pixels.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) h.rightImg.getLayoutParams();
            layoutParams.width = 50;
            layoutParams.topMargin = 50;
            layoutParams.rightMargin = 50;
            layoutParams.height = 50;
            h.rightImg.setLayoutParams(layoutParams);
            return convertView;
        }

        public class ViewHolder {
            public ImageView img, rightImg;
            public TextView textView;
        }
    }
}
