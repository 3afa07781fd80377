/*
 * Robolectric tests for HeathInfoDetailActivity. The first test logs in through ServerRule, opens
 * the health-news tab, taps a row and checks the article screen's title and the page its WebView
 * was told to load. The second test starts the screen directly with no network and expects a toast
 * and an immediate finish.
 */
package com.solvanex.patient.activity.heathinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.HeathInfo;
import com.solvanex.patient.fragment.HeathMsgFragmentTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HeathInfoDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void articleShowsItsTitleAndBody() throws Exception {
        MainActivity main = server.login("13800000006", "pass123");
        // openTab comes from HeathMsgFragmentTest and returns the tab's filled list.
        ListView list = HeathMsgFragmentTest.openTab(main);
        // Clicks the list row at position 1, which opens the article checked below.
        list.performItemClick(list.getChildAt(1), 1, 1);

        // Builds the activity that the main screen asked to start, using that same intent.
        HeathInfoDetailActivity article = ServerRule.startNext(main);
        assertEquals("健康资讯", ((TextView) article.findViewById(R.id.bar_title)).getText().toString());
        // Robolectric's WebView loads nothing, so the test takes the last requested URL and
        // fetches that page itself from the local server.
        String url = shadowOf((WebView) article.findViewById(R.id.wv_code)).getLastLoadedUrl();
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h1>睡眠时打鼾可能是低氧的信号</h1>"));
        assertTrue(page, page.contains("<p>睡眠中反复憋醒、白天困倦，可能与睡眠呼吸暂停有关"));
    }

    @Test
    public void withoutNetworkTheArticleCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen must give up at once and not load anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        HeathInfo info = new HeathInfo();
        info.id = 12;
        // Only the id is set; the screen is expected to close before it uses any other field.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeathInfoDetailActivity.class).putExtra("EXTRA_info", info);

        HeathInfoDetailActivity article = Robolectric.buildActivity(HeathInfoDetailActivity.class, intent).setup().get();
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        // The screen must finish on its own once the toast is shown.
        assertTrue(article.isFinishing());
    }
}
