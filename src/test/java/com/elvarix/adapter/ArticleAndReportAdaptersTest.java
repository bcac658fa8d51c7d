/*
 * Parses JSON replies with Gson into the response entities and checks that the discovery list,
 * banner grid, news list and report adapters put the expected title into each row. rowText asks an
 * adapter for a fresh row and reads one text view by id, so each assertion sees exactly what
 * getView puts on screen.
 */
package com.elvarix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.frag.entity.Article;
import com.elvarix.act.frag.entity.ArticleType;
import com.elvarix.act.frag.entity.MyReport;
import com.elvarix.act.frag.entity.ResponseArticle;
import com.elvarix.act.frag.entity.ResponseArticleType;
import com.elvarix.act.frag.entity.ResponseReport;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The discovery and report screens parse the server's reply and show each entry's title in a row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArticleAndReportAdaptersTest {

    /**
     * Application context from Robolectric, used to build every adapter.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passing null as convertView makes getView build a new row; the FrameLayout serves only as
     * the parent it inflates against.
     */
    private static String rowText(BaseAdapter adapter, int position, int textId) {
        View row = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void categoriesFromTheReplyFillTheListAndTheGrid() {
        ResponseArticleType reply = new Gson().fromJson(
                "{\"success\":true,\"content\":[{\"id\":3,\"title\":\"饮食\"},{\"id\":5,\"title\":\"运动\"}]}",
                ResponseArticleType.class);
        assertTrue(reply.isSuccess());
        // Both adapters get the list while it is still empty. The test expects a count of 2 after
        // addAll, so they must see later additions to this same list.
        List<ArticleType> list = new ArrayList<ArticleType>();
        DiscoveryListAdapter discovery = new DiscoveryListAdapter(context, list);
        BannerAdapter banner = new BannerAdapter(context, list);
        list.addAll(reply.getContent());
        assertEquals(2, discovery.getCount());
        // The second category's id 5 shows Gson filled id from the reply.
        assertEquals(5, list.get(1).getId());
        assertEquals("运动", rowText(discovery, 1, R.id.frag_discovery_item_title));
        assertEquals("饮食", rowText(banner, 0, R.id.frag_grid_item_title));
    }

    @Test
    public void articlesAndReportsShowTheirTitles() {
        ResponseArticle articles = new Gson().fromJson("{\"success\":true,\"content\":[{\"article_list\":"
                + "[{\"title\":\"控糖饮食\",\"url\":\"http://127.0.0.1/a/1\"}]}]}", ResponseArticle.class);
        // Articles sit inside the first content entry's article_list and are copied into a new
        // list for the adapter.
        List<Article> list = new ArrayList<Article>(articles.getContent().get(0).getArticle_list());
        assertEquals("http://127.0.0.1/a/1", list.get(0).getUrl());
        assertEquals("控糖饮食", rowText(new NewsListAdapter(context, list), 0, R.id.news_list_item_title));

        // The second report has a url but no title.
        ResponseReport reports = new Gson().fromJson("{\"success\":true,\"content\":["
                + "{\"title\":\"第12周报告\",\"url\":\"http://127.0.0.1/r/12\"},{\"url\":\"http://127.0.0.1/r/13\"}]}",
                ResponseReport.class);
        List<MyReport> rows = reports.getContent();
        ReportAdapter adapter = new ReportAdapter(context, rows);
        assertEquals("第12周报告", rowText(adapter, 0, R.id.item_list_doctor_report_title));
        // With no title, the second row is expected to show the report's url in the title view.
        assertEquals("http://127.0.0.1/r/13", rowText(adapter, 1, R.id.item_list_doctor_report_title));
    }
}
