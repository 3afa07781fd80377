/*
 * Checks three parts of BaseVolley. getParams builds a query string, toServer points the app's
 * hosts at the rule's server, and performGetRequest delivers an HTTP error to its listener. The
 * first two are plain string calls. The third sends a request to the ServerRule server and waits
 * for either callback.
 */
package com.solvanex.patient.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.VolleyError;
import com.solvanex.patient.Const;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseVolleyTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void getParamsEncodesValuesAndJoinsAnExistingQuery() {
        // A LinkedHashMap keeps insertion order, which both expected strings depend on: keyword
        // comes before start.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("keyword", "张 三&");
        params.put("start", "0");
        // Values are form-encoded as UTF-8. The space becomes +, the ampersand becomes %26 and
        // each non-ASCII character becomes its percent-encoded bytes, so a value cannot split the
        // query.
        assertEquals("https://dev.server.example/a?keyword=%E5%BC%A0+%E4%B8%89%26&start=0",
                BaseVolley.getParams("https://dev.server.example/a", params));
        // When the URL already has a ?, the parameters are appended after & instead of opening a
        // second query.
        assertEquals("https://dev.server.example/a?x=1&keyword=%E5%BC%A0+%E4%B8%89%26&start=0",
                BaseVolley.getParams("https://dev.server.example/a?x=1", params));
    }

    @Test
    public void onlyTheAppsHostsArePointedAtTheServerSetting() {
        String base = server.server.url();
        // Scheme and host are replaced by the server's base URL. The path and an already encoded
        // query such as %20 pass through unchanged.
        assertEquals(base + "/api/users/patientlogin?a=%20b",
                BaseVolley.toServer("https://dev.example/api/users/patientlogin?a=%20b"));
        assertEquals(base + "/api/x", BaseVolley.toServer("https://dev.patient-app.example/api/x"));
        // A host outside the app's own is returned as it was, scheme included.
        assertEquals("http://www.app-vendor.example/about", BaseVolley.toServer("http://www.app-vendor.example/about"));
    }

    @Test
    public void anHttpErrorReachesOnErrorResponseWithItsCode() throws Exception {
        // One-element arrays let the anonymous listener, which can only capture effectively final
        // locals, hand its results back to the test.
        final VolleyError[] error = new VolleyError[1];
        final Object[] result = new Object[1];
        new BaseVolley(RuntimeEnvironment.getApplication()).performGetRequest(Const.ServerUrl.Base_url + "/api/none",
                new BaseVolley.ResponseListener<User>() {
                    @Override
                    public void onResponse(Result<User> r) {
                        result[0] = r;
                    }

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        error[0] = e;
                    }
                }, User.class);
        // The wait covers either callback. A wrong success then ends the wait too and fails on
        // assertNull instead of timing out.
        ServerRule.waitFor(() -> error[0] != null || result[0] != null);
        assertNull(result[0]);
        // The server does not serve /api/none, so its 404 must arrive through getErrorCode.
        assertEquals(404, error[0].getErrorCode());
    }
}
