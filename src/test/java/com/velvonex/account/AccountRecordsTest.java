/*
 * Checks what the device stores about its accounts. The virtual code from the server must end up
 * in AccountVerifyManager, in system settings and alongside the server's login count. The register
 * count and the set of accounts logged in must restart when the stored record is from an earlier
 * day.
 */
package com.velvonex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.velvonex.TestSupport;
import com.velvonex.core.common.bean.CheatEntity;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.AccountVerifyManager;
import com.velvonex.core.utils.PreferenceUtil;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the device keeps about its accounts: the virtual code, registers per day, accounts logged in per day. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecordsTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void virtualCodeFromServerIsKept() {
        TestSupport.startServer();
        // The grant lets the code be written to system settings, which the test reads back below.
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        AtomicReference<CheatEntity> got = new AtomicReference<>();
        AccountVerifyManager.requestVirtualCode(ctx, new UnionCallBack<CheatEntity>() {
            @Override
            public void onSuccess(CheatEntity entity) {
                got.set(entity);
            }

            @Override
            public void onFailure(String msg) {
                // A failure reply fails the test rather than leaving got empty until the timeout.
                throw new AssertionError(msg);
            }
        });
        TestSupport.await(() -> got.get() != null);
        String code = got.get().virtualCode;
        assertTrue(code.length() > 0);
        assertEquals(code, AccountVerifyManager.getVirtualCode(ctx));
        // The same code must also be readable straight from system settings under this key.
        assertEquals(code, Settings.System.getString(ctx.getContentResolver(), "sdk_virtual_code_key_"));
        // The server sends loginTimes as a string; it is stored as an int under LOGIN_TIMES_KEY.
        assertEquals(Integer.parseInt(got.get().loginTimes), PreferenceUtil.getInt(ctx, AccountVerifyManager.LOGIN_TIMES_KEY));
    }

    @Test
    public void countsStartAgainOnANewDay() {
        // A stored register record from a past day must not count toward today. After it the count
        // reads 0, and two saves today make it 2.
        PreferenceUtil.putString(ctx, AccountVerifyManager.REGISTER_KEY, "2000-01-017");
        assertEquals(0, AccountVerifyManager.getCurrentRegisterTimes(ctx));
        AccountVerifyManager.saveRegisterTimes(ctx);
        AccountVerifyManager.saveRegisterTimes(ctx);
        assertEquals(2, AccountVerifyManager.getCurrentRegisterTimes(ctx));

        // The login record works the same way: an old-day value gives an empty set.
        PreferenceUtil.putString(ctx, AccountVerifyManager.LOGIN_KEY, "x=y=2000-01-01");
        assertTrue(AccountVerifyManager.getLastLoginAccount(ctx).isEmpty());
        AccountVerifyManager.saveLoginAccount(ctx, "a");
        AccountVerifyManager.saveLoginAccount(ctx, "b");
        // Saving "a" a second time adds nothing, so the set keeps one entry per account.
        AccountVerifyManager.saveLoginAccount(ctx, "a");
        assertEquals(Set.of("a", "b"), AccountVerifyManager.getLastLoginAccount(ctx));
    }
}
