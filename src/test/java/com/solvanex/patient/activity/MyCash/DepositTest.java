/*
 * Drives the deposit feature against the server held by ServerRule. Each test stocks two devices
 * and logs in, then either walks the screens from the home page's deposit entry or calls CashApi
 * directly. Screen steps chain activities through ServerRule.startNext and read list rows only
 * after the list is measured and laid out. API steps go through call, which turns CashApi's
 * callbacks into a waited-for answer so that status codes and server state can be checked in
 * order. The server object belongs to the rule, so orders placed through the app are inspected
 * directly with ordersOf.
 */
package com.solvanex.patient.activity.MyCash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.standin.PatientServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Consumer;

/** Deposits: scan a device, order and ask to pay; the orders, a payment, a refund. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    /**
     * The account used to log in, and also the key for reading that user's orders from the server.
     */
    private static final String MOBILE = "13800000012";
    @Rule
    public ServerRule server = new ServerRule();
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // Both devices must be in stock before login so that the deposit list has two rows and the
        // serials resolve. The arguments are serial, type id, type name and price, as the later
        // checks on 299.00 and 500.00 show.
        server.server.stockDevice("SPO-0001", "1", "血氧仪", "299.00");
        server.server.stockDevice("BPW-0002", "2", "血压手表", "500.00");
        main = server.login(MOBILE, "pw123456");
    }

    /**
     * Reads the text of a view under parent. The cast fails if the id does not name a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list laid out as on a screen. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A fixed 1080 by 1920 measure and layout makes the RecyclerView create its visible row
        // views. Until layout runs it has no children, and getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Row i of a list once it has n rows. */
    private static View row(RecyclerView list, int n, int i) throws Exception {
        // The test waits on the adapter count before layout so that rows are not read before the
        // server's answer arrives. For example, row(list, 2, 0) waits until both orders are loaded
        // and then returns the first row view.
        ServerRule.waitFor(() -> list.getAdapter().getItemCount() == n);
        return laidOut(list).getChildAt(i);
    }

    /** The home page's deposit entry. */
    private CashMainActivity cashScreen() {
        // startNext returns the activity that main was asked to start, so the click must come
        // first.
        main.findViewById(R.id.home_cash).performClick();
        return ServerRule.startNext(main);
    }

    /** Sends one request of the app's CashApi and returns the server's answer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Result<?> call(Consumer<BaseVolley.ResponseListener> request) throws Exception {
        // A one-element array lets the anonymous listener store the result, because captured
        // locals must be effectively final.
        final Result<?>[] answer = new Result[1];
        request.accept(new BaseVolley.ResponseListener() {
            @Override
            public void onResponse(Result result) {
                answer[0] = result;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error fails the test at once instead of leaving waitFor waiting on a
                // null answer.
                throw new AssertionError(error);
            }
        });
        ServerRule.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void scanShowsTheDepositAndPayingLeavesAnUnpaidOrder() throws Exception {
        CashMainActivity cash = cashScreen();
        // Row 0 of the two-row device list opens the scan screen.
        row(cash.findViewById(R.id.swipe_target), 2, 0).performClick();
        SaoMaMainActivity saoMa = ServerRule.startNext(cash);
        // Camera permission is granted on the application shadow before the barcode icon is
        // tapped, so the camera check passes.
        shadowOf(saoMa.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        saoMa.findViewById(R.id.iv_tiaoma).performClick();
        // The scanner is launched for a result. The test builds that activity itself from the
        // captured intent, feeds a serial through handleDecode, and hands the scanner's result
        // code and intent back to the scan screen by hand.
        Intent request = shadowOf(saoMa).getNextStartedActivityForResult().intent;
        SaoMaActivity scanner = Robolectric.buildActivity(SaoMaActivity.class, request).setup().get();
        scanner.handleDecode("SPO-0001");
        shadowOf(saoMa).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        PayMainActivity pay = ServerRule.startNext(saoMa);
        // The price label reaching 299.00 shows that the pay screen's lookup of SPO-0001 returned
        // the stocked price.
        ServerRule.waitFor(() -> "299.00".equals(text(pay.getWindow().getDecorView(), R.id.tv_deviceprice)));

        pay.findViewById(R.id.tv_paydialog).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("SPO-0001", text(dialog, R.id.tv_device_sn));
        // Confirming in the dialog creates the order on the server, where payStatus "0" marks it
        // unpaid.
        dialog.findViewById(R.id.tv_suretopay).performClick();
        ServerRule.waitFor(() -> !server.server.ordersOf(MOBILE).isEmpty());
        PatientServer.Order order = server.server.ordersOf(MOBILE).get(0);
        assertEquals("SPO-0001", order.deviceSn);
        assertEquals("299.00", order.rentalprice);
        assertEquals("0", order.payStatus);
    }

    @Test
    public void ordersByTabDetailPaymentAndRefund() throws Exception {
        // Two orders are placed through the API and only the first is paid on the server. This
        // gives one paid and one unpaid order for the tabs.
        CashApi api = new CashApi(main);
        call(l -> api.genorder("1", "SPO-0001", "1", "299.00", "1009", l));
        call(l -> api.genorder("2", "BPW-0002", "2", "500.00", "1009", l));
        PatientServer.Order paid = server.server.ordersOf(MOBILE).get(0);
        server.server.payOrder(paid.id);

        CashMainActivity cash = cashScreen();
        // The total shows 299.00, the paid deposit alone, out of the 799.00 ordered.
        ServerRule.waitFor(() -> "¥ 299.00".equals(text(cash.getWindow().getDecorView(), R.id.tv_allprice)));
        cash.findViewById(R.id.bt_checkdetail).performClick();
        PayDetailMainActivity orders = ServerRule.startNext(cash);
        RecyclerView list = orders.findViewById(R.id.swipe_target);
        // The unfiltered list must hold both orders before a tab is tapped.
        row(list, 2, 0);
        // The waiting-pay tab narrows the list to the unpaid BPW-0002 order.
        orders.findViewById(R.id.tv_waitingpay).performClick();
        ServerRule.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("未付款", text(row(list, 1, 0), R.id.tv_paystatus));
        assertEquals("BPW-0002", text(row(list, 1, 0), R.id.tv_devicesn));
        orders.findViewById(R.id.tv_waitingwatch).performClick();
        // After the switch to the other tab the count is still 1, so the wait checks the row's
        // serial instead of the count.
        ServerRule.waitFor(() -> "SPO-0001".equals(text(laidOut(list).getChildAt(0), R.id.tv_devicesn)));
        View item = row(list, 1, 0);
        assertEquals("已付款", text(item, R.id.tv_paystatus));

        // The detail screen shows the paid state and the device id the server gave the paid order.
        item.findViewById(R.id.tv_checkdetail).performClick();
        CashDetailActivity detail = ServerRule.startNext(orders);
        ServerRule.waitFor(() -> "订单支付成功".equals(text(detail.getWindow().getDecorView(), R.id.tv_paystatus)));
        assertEquals(paid.deviceId, text(detail.getWindow().getDecorView(), R.id.tv_devicebleid));

        // On a paid row this button opens the refund dialog. Confirming it starts the refund
        // screen, and the server stores back_status "1", the first state in OrderDetail's refund
        // list.
        item.findViewById(R.id.tv_payagain).performClick();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyPayTuiKuanDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        CashTuiKuanActivity refund = ServerRule.startNext(orders);
        ServerRule.waitFor(() -> "用户申请退款".equals(text(refund.getWindow().getDecorView(), R.id.tv_paystatus)));
        assertEquals("1", server.server.ordersOf(MOBILE).get(0).backStatus);
    }

    @Test
    public void noDeviceNoPaymentNoSecondRefund() throws Exception {
        CashApi api = new CashApi(main);
        // An unknown serial gives serverCode 404 both for the device lookup and for ordering.
        assertEquals(404, call(l -> api.getAddDevice("NO-SUCH", "血氧仪", "1", l)).serverCode);
        assertEquals(404, call(l -> api.genorder("1", "NO-SUCH", "1", "299.00", "1009", l)).serverCode);
        // The order is sent with price "1", yet the server stores the stocked 299.00, so the price
        // comes from stock and not from the request.
        call(l -> api.genorder("1", "SPO-0001", "1", "1", "1009", l));
        List<PatientServer.Order> orders = server.server.ordersOf(MOBILE);
        assertEquals(1, orders.size());
        assertEquals("299.00", orders.get(0).rentalprice);
        String id = orders.get(0).id;
        // orderaction fails on an unpaid order and returns 200 once the order is paid. A second
        // call on the same order fails again, so only one refund request succeeds.
        assertFalse(call(l -> api.orderaction(id, null, null, "1009", l)).isSuccess());
        server.server.payOrder(id);
        assertEquals(200, call(l -> api.orderaction(id, null, null, "1009", l)).serverCode);
        assertFalse(call(l -> api.orderaction(id, null, null, "1009", l)).isSuccess());
    }
}
