/*
 * Shows the home tab: a list of content sections with a banner carousel as its header, both filled
 * from one GET request. onActivityCreated builds the list, adapter and banner, wires
 * pull-to-refresh, then fires the request; pull-to-refresh and a "refresh" result from the news
 * page fire it again. The success callback splits the response: entries whose "code" is "carousel"
 * fill two parallel lists of links and pictures, and every other entry goes into mainList, which
 * the adapter reads by reference. UI updates then go through handler message 2000, which notifies
 * the adapter and rebuilds the banner.
 */
package com.brivoto.lxtvaudio.tabbar.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.banner.BannerUtils;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.tabbar.ui.adapter.HomeListAdapter;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {
    /**
     * Banner link URLs, index-aligned with images: entry i of each comes from the same carousel
     * item, so a banner click position picks the matching link.
     */
    private List<String> list;
    private RefreshLayout refreshLayout;
    private HomeListAdapter adapter;
    private Banner mBanner;
    /**
     * Banner picture URLs, in the same order as list.
     */
    private ArrayList<String> images;
    private ListView listView;
    /**
     * Non-carousel sections kept as raw response maps; the adapter holds this same list object, so
     * it is cleared and refilled in place and never reassigned.
     */
    private List<Object> mainList;
    /**
     * Pairs the startActivityForResult call from a banner click with the check in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WEB = 21;
    /**
     * Two message codes are handled: 200 re-runs the request, and 2000 pushes freshly parsed data
     * to the list and banner; any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    getCarouselAndContent();
                    break;
                case 2000:
                    adapter.notifyDataSetChanged();
                    // Rebuilds the banner from the refilled images list; the last argument is
                    // passed to BannerUtils as is, and differs from the one used at setup.
                    BannerUtils.initBanner(getContext(), mBanner, images, 10);
                    break;
                default:
                    break;
            }
        }
    };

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
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    /**
     * onActivityCreated（）方法是在Activity和Fragment做完了onCreate（）之后调用。
     * 同样，在这里去获取任何子视图引用
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDataAndViews();
        initRefreshLayout();
        getCarouselAndContent();
    }

    private void initDataAndViews() {
        images = new ArrayList<>();
        list = new ArrayList<>();
        mainList = new ArrayList<>();
        // getView() is only non-null after onCreateView has returned, which is why view lookups
        // happen here, called from onActivityCreated.
        listView = getView().findViewById(R.id.main_list);

        adapter = new HomeListAdapter((TabbarActivity) getActivity(), mainList);
        listView.setAdapter(adapter);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The banner layout is inflated on its own and added as a list header, so it scrolls with
        // the list and takes header position 0.
        View head = layoutInflater.inflate(R.layout.layout_banner, null);
        listView.addHeaderView(head);

        mBanner = head.findViewById(R.id.banner);
        // Starts the banner with an empty images list; it is rebuilt once the request fills
        // images.
        BannerUtils.initBanner(getContext(), mBanner, images, 20);
        mBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                // position indexes list; because list and images are filled in one loop, position
                // i opens the link of picture i.
                intent.putExtra("url", list.get(position));
                intent.putExtra("title", "推荐");
                // Started for a result so a returned "refresh" extra can trigger a reload.
                startActivityForResult(intent, REQUEST_CODE_WEB);
            }
        });
    }

    public void initRefreshLayout() {
        // Must be assigned before any request callback runs, since both callbacks call
        // finishRefresh on it; onActivityCreated calls this before getCarouselAndContent.
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                getCarouselAndContent();
            }
        });
    }

    public void initViews() {
    }

    /**
     * Builds a new request and NetWorkUtils per call; every trigger ends in the callbacks below.
     */
    private void getCarouselAndContent() {
        RequestAction requestAction = new RequestAction(NetUrl.getCarouselAndContent);
        NetWorkUtils utils = new NetWorkUtils(getActivity());
        utils.getRequest(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> map, String data) {
                Log.d("data", data);
                refreshLayout.finishRefresh();
                // All three lists are cleared before refilling so a refresh replaces old data
                // rather than appending; this runs even for an empty map, so an empty response
                // empties the page.
                images.clear();
                list.clear();
                mainList.clear();
                // Example: data [{code:"carousel", data:[{link:L1, pic:P1}]}, {code:"news", ...}]
                // gives list [L1], images [P1] and mainList holding the "news" map.
                if (map.size() > 0) {
                    List list1 = (List) map.get("data");
                    for (int i = 0; i < list1.size(); i++) {
                        Map map1 = (Map) list1.get(i);
                        if (map1.get("code").toString().equals("carousel")) {
                            List list2 = (List) map1.get("data");
                            for (int j = 0; j < list2.size(); j++) {
                                Map map2 = (Map) list2.get(j);
                                list.add(map2.get("link").toString());
                                images.add(map2.get("pic").toString());
                            }
                        } else {
                            mainList.add(map1);
                        }
                    }
                }
                // The UI is refreshed through the handler rather than here directly.
                Message message = new Message();
                message.what = 2000;
                handler.sendMessage(message);
            }

            @Override
            public void failed(Object map) {
                // Closes the pull-to-refresh header after a 2000 ms delay and marks the refresh as
                // failed.
                refreshLayout.finishRefresh(2000, false);
                Toast.makeText(getActivity().getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the news page closes without setting a result intent.
        if (requestCode == REQUEST_CODE_WEB && data != null) {
            // A "YES" value posts message 200, which re-runs the request.
            if (data.getStringExtra("refresh").equals("YES")) {
                Message message = new Message();
                message.what = 200;
                handler.sendMessage(message);
            }
        }
    }
}
