package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.mcenter.Data.MyFamilyMainData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.Consumer;

/** Family members: added through the add screen, renamed and unbound as the family list calls the server. */
@RunWith(RobolectricTestRunner.class)
public class MyFamilyTest {
    private static final String MOBILE = "13800000020";
    @Rule
    public ServerRule server = new ServerRule();

    /** Opens the add screen as the family list does, fills it in and taps 添加. */
    private static MyFamilyAddActivity add(MainActivity main, String nickname, String username, String password) {
        MyFamilyAddActivity add = Robolectric.buildActivity(MyFamilyAddActivity.class,
                new Intent(main, MyFamilyAddActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.et_nickname)).setText(nickname);
        ((EditText) add.findViewById(R.id.et_username)).setText(username);
        ((EditText) add.findViewById(R.id.et_password)).setText(password);
        add.findViewById(R.id.tv_add).performClick();
        return add;
    }

    /** Sends one request of the app's BaseVolley and returns the server's answer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Result<T> call(Consumer<BaseVolley.ResponseListener> request) throws Exception {
        final Result<?>[] answer = new Result[1];
        request.accept(new BaseVolley.ResponseListener() {
            @Override
            public void onResponse(Result result) {
                answer[0] = result;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        ServerRule.waitFor(() -> answer[0] != null);
        return (Result<T>) answer[0];
    }

    @Test
    public void addTwoMembersRenameOneUnbindTheOther() throws Exception {
        server.server.addAccount("13800000021", "pw21", "13800000021");
        server.server.addAccount("13800000022", "pw22", "13800000022");
        MainActivity main = server.login(MOBILE, "pw");
        for (String[] member : new String[][]{{"爸爸", "13800000021", "pw21"}, {"妈妈", "13800000022", "pw22"}}) {
            MyFamilyAddActivity add = add(main, member[0], member[1], member[2]);
            ServerRule.waitFor(add::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        }
        assertEquals(Map.of("13800000021", "爸爸", "13800000022", "妈妈"), server.server.familyOf(MOBILE));

        BaseVolley volley = new BaseVolley(main);
        MyFamilyMainData[] family = MyFamilyTest.<MyFamilyMainData[]>call(volley::getMyFamilyList).data;
        assertEquals("13800000021", family[0].account);
        assertTrue(call(l -> volley.EditMyFamilyName(family[0].family_uid, "父亲", l)).isSuccess());
        assertTrue(call(l -> volley.unbindMyFamily(family[1].family_uid, l)).isSuccess());
        assertEquals(Map.of("13800000021", "父亲"), server.server.familyOf(MOBILE));
    }

    @Test
    public void anEmptyFieldOrAWrongAccountIsRefused() throws Exception {
        server.server.addAccount("13800000031", "pw31", "13800000031");
        MainActivity main = server.login(MOBILE, "pw");
        String[][] forms = {{" ", "13800000031", "pw31", "请填写名称"}, {"爸爸", "", "pw31", "请填写账号"}, {"爸爸", "13800000031", "", "请填写密码"}};
        for (String[] form : forms) {
            assertFalse(add(main, form[0], form[1], form[2]).isFinishing());
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
        }
        MyFamilyAddActivity unknown = add(main, "爸爸", "13800000039", "pw31");
        BaseVolley volley = new BaseVolley(main);
        assertEquals(411, call(l -> volley.AddMyFamily("13800000039", "pw31", "爸爸", l)).serverCode);
        assertEquals(412, call(l -> volley.AddMyFamily("13800000031", "wrong", "爸爸", l)).serverCode);
        assertFalse(unknown.isFinishing());
        assertTrue(server.server.familyOf(MOBILE).isEmpty());
        assertTrue(call(l -> volley.AddMyFamily("13800000031", "pw31", "爸爸", l)).isSuccess());
        assertEquals(418, call(l -> volley.AddMyFamily("13800000031", "pw31", "爸爸", l)).serverCode);
    }
}
