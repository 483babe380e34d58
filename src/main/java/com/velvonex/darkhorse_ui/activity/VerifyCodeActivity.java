/*
 * Shows an image captcha and checks the typed code against it. A random key is made once, and the
 * captcha bitmap is requested under it. The same key is reused by the refresh link and by the
 * submit call. A server reply whose "ret" is 1 tells NativeLogic that the login or register check
 * passed, depending on verifi_type, and closes the screen. The back key is swallowed, so passing
 * the check is the only way this code closes the screen.
 */
package com.velvonex.darkhorse_ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.react.NativeLogic;
import com.velvonex.core.server.account.AccountVerifyManager;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.view.ScrapingView;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeActivity extends BaseActivity {

    private ScrapingView darkhorse_img_verify_code;
    private EditText darkhorse_et_input_verify_code;
    private Button darkhorse_bt_submit_verify_code;
    private TextView darkhorse_tv_verify_code_refresh;
    /**
     * Set once in initView. Refresh and submit reuse it, so the code is checked against the latest
     * image fetched for this key.
     */
    private String captcha_key = "";
    private TextView darkhorse_tv_load_fail;
    /**
     * Read from the "verifi_type" extra: 1 notifies the login path, 2 the register path. Any other
     * value, including the default 0, just finishes on success.
     */
    private int verifiType = 0;

    /**
     * Starts the screen without a "verifi_type" extra, so verifiType stays 0.
     */
    public static void enter(Context context) {
        Intent intent = new Intent(context, VerifyCodeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initVariable() {
        setContentView(R.layout.darkhorse_activity_verify_code);
        verifiType = getIntent().getIntExtra("verifi_type", 0);
    }

    @Override
    protected void initView() {
        darkhorse_img_verify_code = findViewById(R.id.darkhorse_img_verify_code);
        darkhorse_et_input_verify_code = findViewById(R.id.darkhorse_et_input_verify_code);
        darkhorse_bt_submit_verify_code = findViewById(R.id.darkhorse_bt_submit_verify_code);
        darkhorse_tv_verify_code_refresh = findViewById(R.id.darkhorse_tv_verify_code_refresh);
        darkhorse_tv_load_fail = findViewById(R.id.darkhorse_tv_load_fail);


        // The key is the decimal text of a random int and may be negative, for example "-1538".
        captcha_key = "" + new Random().nextInt();

        // A successful call with a null bitmap changes nothing, so the failure label keeps its
        // current visibility.
        AccountVerifyManager.requestVerifyCode(captcha_key, new UnionCallBack<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                LogUtil.d("图片验证码加载成功");
                if (bitmap != null) {

                    darkhorse_img_verify_code.setImageBitmap(bitmap);
                    darkhorse_tv_load_fail.setVisibility(View.GONE);

                }

            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d(msg);
                darkhorse_tv_load_fail.setVisibility(View.VISIBLE);
                Toast.makeText(VerifyCodeActivity.this, "验证码加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void initListener() {
        darkhorse_bt_submit_verify_code.setOnClickListener(this);
        darkhorse_tv_verify_code_refresh.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (darkhorse_bt_submit_verify_code == v) {
            // The input is trimmed first, so whitespace-only input counts as empty and is not
            // sent.
            String verifyCode = darkhorse_et_input_verify_code.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                UiUtil.showShortToast(this, "验证码不能为空");
            } else {
                submitVerifyCode(verifyCode, captcha_key);
            }

        } else if (darkhorse_tv_verify_code_refresh == v) {
            // Refreshing reuses the existing key rather than making a new one, so only the image
            // changes.
            AccountVerifyManager.requestVerifyCode(captcha_key, new UnionCallBack<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    LogUtil.d("图片验证码加载成功");
                    if (bitmap != null) {
                        darkhorse_tv_load_fail.setVisibility(View.GONE);
                        darkhorse_img_verify_code.setImageBitmap(bitmap);
                    }


                }

                @Override
                public void onFailure(String msg) {
                    LogUtil.d(msg);
                    darkhorse_tv_load_fail.setVisibility(View.VISIBLE);
                    Toast.makeText(VerifyCodeActivity.this, "验证码加载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 提交图片验证码
     *
     * @param verifyCode 输入的验证码
     * @param captchaKey 验证码的唯一标识
     */
    private void submitVerifyCode(String verifyCode, String captchaKey) {
        AccountVerifyManager.verifyPicCode(verifyCode, captchaKey, new UnionCallBack<String>() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject object = new JSONObject(content);
                    LogUtil.e("上报角色信息返回 = " + object.toString());
                    // optInt returns 0 when "ret" is missing, so such a reply is treated as a
                    // wrong code. Unparsable content is only printed as a stack trace, with no
                    // toast.
                    int ret = object.optInt("ret");
                    if (ret == 1) {
                        if (verifiType == 1) {
                            NativeLogic.getInstance().passVerifiLogin();

                        } else if (verifiType == 2) {
                            NativeLogic.getInstance().passVerifiRegister();

                        }
                        finish();
                    } else {
                        Toast.makeText(VerifyCodeActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.showShortToast(VerifyCodeActivity.this, msg);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the user cannot dismiss the screen without
        // passing the check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
