/*
 * Shows the discover tab as a list of article categories fetched from the server. initData builds
 * an empty list and adapter, then starts the fetch with this fragment as the callback.
 * OnReceivedData parses the reply, and on success replaces the list contents and refreshes the
 * adapter. On failure it reacts to two error codes: 404 shows the server's description, and 10
 * logs the user out and sends them to login. Tapping a category opens DiscoverListActivity with
 * that category's id and title.
 */
package com.elvarix.act.frag;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.act.chart.DiscoverListActivity;
import com.elvarix.act.MyFavoriteActivity;
import com.elvarix.act.frag.entity.ArticleType;
import com.elvarix.act.frag.entity.ResponseArticleType;
import com.elvarix.adapter.DiscoveryListAdapter;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现
 */
public class HomeDiscoverFrag extends Fragment implements OnReceivedDataFromHttpUtil {

    private View mView = null;
    private ListView listView;
    /**
     * Shared with the adapter and refilled in place, so notifyDataSetChanged is enough to show new
     * content.
     */
    private List<ArticleType> list;
    private Context context;
    private DiscoveryListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frag_home_discover, null);
        initHeader();
        initData();
        return mView;
    }

    private void initData() {
        list = new ArrayList<ArticleType>();
        adapter = new DiscoveryListAdapter(getActivity(), list);
        listView = (ListView) mView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(getActivity(), DiscoverListActivity.class);
                Log.d("avery", "文章分sss类id" + list.get(position).getId());
                // The category id and title go to the list screen under "type" and "name".
                intent.putExtra("type", list.get(position).getId());
                intent.putExtra("name", list.get(position).getTitle());
                getActivity().startActivity(intent);
            }
        });
        // Starts the fetch only after the list, adapter and click handler exist, since the
        // callback writes into them.
        DataExchangeUtil.pullDiscovery(this);
    }

    private void initHeader() {
        TextView titleName = (TextView) mView.findViewById(R.id.header_title);
        titleName.setText("发现");

        TextView titleLeft = (TextView) mView.findViewById(R.id.header_left);
        titleLeft.setVisibility(View.GONE);

        TextView titleRight = (TextView) mView.findViewById(R.id.header_right);
        titleRight.setText("我的收藏");
        // The favourites button is hidden, so its click handler cannot fire while it stays GONE.
        titleRight.setVisibility(View.GONE);
        titleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyFavoriteActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("avery", "result \n" + result);
        // A null reply from fromJson would make the isSuccess call below fail.
        ResponseArticleType response = new Gson().fromJson(result, ResponseArticleType.class);
        if (response.isSuccess()) {
            list.clear();
            list.addAll(response.getContent());
            adapter.notifyDataSetChanged();
            Log.d("avery", "list \n" + list.size());
        } else {
            ErrorMessage error = DataExchangeUtil.getError(result);
            if (error != null) {
                // Error codes other than 404 and 10, and replies with no parsable error, are
                // ignored without feedback.
                if (error.code == 404) {
                    UiHelper.toast(getActivity(), error.description);

                } else if (error.code == 10) {
                    UiHelper.toast(getActivity(), "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                    // Code 10 clears the login state, opens the login screen and closes the
                    // hosting activity, in that order.
                    Config.setLogoutStatus(getActivity());
                    Config.gotoLogin(getActivity());
                    getActivity().finish();
                }
            }
        }
    }

}
