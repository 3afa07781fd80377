/*
 * Tests the news tab of MainActivity against the test server: the first page of ten items, the
 * banner slider, paging at the end of the list, retry after a failed page, the list shown from
 * cache when the server is stopped, and a banner tap. openTab is the shared entry step; it clicks
 * the tab and waits first for the list and then for the banners. The Robolectric main looper is
 * advanced by hand so that delayed work on it runs.
 */
package com.solvanex.patient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.HeathInfo;
import com.solvanex.patient.net.BaseVolley;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HeathMsgFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Opens the news tab and waits for the first page of news and for the banners to show. */
    public static ListView openTab(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.tab_news).performClick();
        ListView list = main.findViewById(R.id.info_list);
        // Ten items is the size of the first page, and the tests below count on it.
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // The banners show 3 s after their answer, which may come after the list's.
        ServerRule.waitFor(() -> {
            // Each poll moves the main looper's clock 500 ms, so the banner show posted 3 s later
            // runs within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return main.findViewById(R.id.oranger_default_slider).getVisibility() == View.VISIBLE
                    && findText(main.findViewById(R.id.slider), "冬季心脑血管健康") != null;
        });
        return list;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when there is none.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tabShowsBannersAndNewsAndLoadsTheNextPageAtTheEnd() throws Exception {
        MainActivity main = server.login("13800000006", "pass123");
        ListView list = openTab(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.oranger_default_slider).getVisibility());
        assertNotNull(findText(main.findViewById(R.id.slider), "冬季心脑血管健康"));
        assertEquals("冬季如何预防心脑血管疾病", ((HeathInfo) list.getItemAtPosition(0)).title);

        // Selecting the last of the ten items asks for the next page, and a count of 12 means that
        // page added two.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("戒烟对肺功能的好处", ((HeathInfo) list.getItemAtPosition(11)).title);
    }

    @Test
    public void aPageThatFailedLoadsAtTheNextScroll() throws Exception {
        ListView list = openTab(server.login("13800000006", "pass123"));
        // A loopback socket on a free port with backlog 1 that never sends a reply, so the page
        // request fails.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(BaseVolley.SERVER_PROPERTY, "http://127.0.0.1:" + down.getLocalPort());
            // Accept gives up after 30 s instead of blocking the test forever if no request comes.
            down.setSoTimeout(30000);
            list.setSelection(9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            down.accept().close(); // the page is asked for and gets no answer
        }
        // The test server's address is restored before retrying, so the next request can succeed.
        System.setProperty(BaseVolley.SERVER_PROPERTY, server.server.url());
        ServerRule.waitFor(() -> {
            // Scrolling away and back to the end on each poll asks again for the page that failed,
            // until the count reaches 12.
            list.setSelection(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.setSelection(9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter().getCount() == 12;
        });
    }

    @Test
    public void serverDownShowsTheCachedList() throws Exception {
        openTab(server.login("13800000006", "pass123"));
        server.server.stop();

        // A fresh MainActivity with the server stopped; the list is asserted without waiting, so
        // its ten items come from what the first visit stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_news).performClick();
        ListView list = main.findViewById(R.id.info_list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("冬季如何预防心脑血管疾病", ((HeathInfo) list.getItemAtPosition(0)).title);
    }

    @Test
    public void bannerTapOpensItsLink() throws Exception {
        MainActivity main = server.login("13800000006", "pass123");
        openTab(main);
        TextView caption = findText(main.findViewById(R.id.slider), "冬季心脑血管健康");
        ((View) caption.getParent().getParent()).performClick();

        // The banner view two levels above the caption took the click, and it starts an
        // ACTION_VIEW intent with the banner's link on the test server.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.server.url() + "/news/12.html", intent.getDataString());
    }
}
