/*
 * Base for every chart page: it inflates a WebView that loads a local HTML chart from mUrl, plus a
 * "no data" label. Subclasses must set mUrl and title before calling super.onCreateView, because
 * initWebView loads mUrl at once and onPageFinished passes title to the page script. refreshData
 * here only recomputes the start to current time window; subclasses then fetch, plot and post a
 * what code to handler, which shows or hides the label. After each page load the host
 * ChartActivity's initChart runs, which calls callBackA on all pages.
 */
package com.elvarix.act.chart.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.act.chart.ChartActivity;
import com.elvarix.act.chart.MyChromeClient;
import com.elvarix.act.chart.fragment.helper.ChartDataHelper;

/**
 * 图表类
 */
public class BaseChartFragment extends Fragment {

    /**
     * Message codes that show the label with a page-specific text. Code 123 hides it.
     */
    public static final int xt_what = 0;
    public static final int xy_what = 1;
    public static final int xh_what = 2;
    public static final int tz_what = 3;
    protected View view;
    protected WebView mWebView;
    protected TextView textViewBack;

    protected ChartActivity mActivity;
    private Bundle bundle;

    protected String mUrl = "";
    protected String[] labels = {"1", "2", "3", "4"};
    protected String title = "";
    protected long current = System.currentTimeMillis();
    protected long start = 0;
    protected TextView noData;
    protected Gson gson = new Gson();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and the
     * adapter does that in getItem, so label changes run on that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any code not listed keeps the current visibility but still sets this generic text.
            // Code 123 also sets it while hiding the label.
            String text = "当前时间段没有数据";
            switch (msg.what) {
                case xt_what:
                    noData.setVisibility(View.VISIBLE);
                    text = "当前时间段没有血糖数据";
                    break;
                case xy_what:
                    noData.setVisibility(View.VISIBLE);
                    text = "当前时间段没有血压数据";
                    break;
                case xh_what:
                    noData.setVisibility(View.VISIBLE);
                    text = "当前时间段没有糖化血红蛋白数据";
                    break;
                case tz_what:
                    noData.setVisibility(View.VISIBLE);
                    text = "当前时间段没有体重数据";
                    break;
                case 123:
                    noData.setVisibility(View.GONE);
                    break;
            }
            noData.setText(text);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_chart, null);
        mWebView = (WebView) view.findViewById(R.id.webView);
        initWebView();
        noData = (TextView) view.findViewById(R.id.nodata);
        // The label starts hidden until a data callback reports an empty series.
        noData.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChartActivity)
            mActivity = (ChartActivity) activity;
    }

    public void refreshData(int days) {
        current = System.currentTimeMillis();
        // The window ends now and begins days spans of ChartDataHelper.oneDay earlier; for
        // example, days 7 covers seven such spans ending at current.
        start = current - days * ChartDataHelper.oneDay;
    }

    private void initWebView() {
        // webview 设置
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setWebChromeClient(new MyChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            // Every link navigation is loaded inside this same WebView instead of leaving it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true; // then it is not handled by default action
            }

            public void onPageFinished(WebView view, String url) {// 修改title
                super.onPageFinished(view, url);
                // Runs the page's setTitle script with title, so each chart HTML must define
                // setTitle.
                mWebView.loadUrl("javascript:setTitle('" + title + "')");
                // getActivity is null once the fragment is detached, and this check skips
                // initChart in that case.
                if (((ChartActivity) getActivity()) != null)
                    ((ChartActivity) getActivity()).initChart();
            }
        });
        // 本地化
        mWebView.loadUrl(mUrl);
    }
}
