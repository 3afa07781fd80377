/*
 * Checks against the test server that an upload is stored under the logged-in patient's uid and
 * device id "D1", and that a body which is not compressed JSON is answered with a failed Result
 * and stores nothing. One good upload goes through Uploads.send and is counted, then a direct
 * DeviceApi call sends the bad body and the count is checked again.
 */
package com.solvanex.patient.activity.myreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.volley.VolleyError;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** What the reports rest on: uploads kept per user and device, bad uploads refused. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void uploadsAreKeptPerUserAndDeviceAndBadOnesRefused() throws Exception {
        server.login("13800000010", "pass123");
        String uid = Preferences.getUserInfo().patient_uid;
        Uploads.send("sleep", "2", Uploads.spo2(Uploads.NOW, 40));
        assertEquals(1, server.server.uploadsOf(uid, "D1").size());

        DeviceTestData body = new DeviceTestData();
        // A base64 string set as is, without the compression Uploads.send applies to its JSON, so
        // it is not a measurement the server can unpack.
        body.base64 = "bm90IGRhdGE=";
        AtomicReference<Result<NewResponseDeviceData>> answer = new AtomicReference<>();
        new DeviceApi(RuntimeEnvironment.getApplication()).NewuploadSP10String(uid, "D1", "D1", "2", null, "", 0, "3", 1, 0, body,
                new BaseVolley.ResponseListener<NewResponseDeviceData>() {
                    @Override
                    public void onResponse(Result<NewResponseDeviceData> result) {
                        answer.set(result);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport error fails the test, because the refusal has to come back
                        // as a Result whose isSuccess is false.
                        throw new AssertionError(error);
                    }
                });
        // The listener runs asynchronously, so polling until it has set the answer keeps the
        // assertions from reading null.
        ServerRule.waitFor(() -> answer.get() != null);
        assertFalse(answer.get().isSuccess());
        // The count is still 1 because the refused upload added no record for this uid and device.
        assertEquals(1, server.server.uploadsOf(uid, "D1").size());
    }
}
