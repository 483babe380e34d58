/*
 * Shows the login-prevention notice built from intent extras (content text, last login time, user
 * type, auth type) and routes the user onward. The confirm button starts AddicationActivity for a
 * result and passes authType on; a RESULT_OK reply for that request finishes this screen without
 * logging out. The close icon and the back key both log the user out through UnionSDK and finish.
 * The root layout is visible only while the activity is resumed.
 */
package com.velvonex.usercenter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.utils.TimeUtil;
import com.velvonex.darkhorse_res.R;

public class PreventActivity extends FragmentActivity {

    private TextView darkhorse_tv_prevent_sure;

    private TextView darkhorse_tv_prevent_time;

    private TextView darkhorse_tv_prevent_content;

    private RelativeLayout rl_prevent_root;

    private ImageView darkhorse_img_close;

    /**
     * Matches the result in onActivityResult to the AddicationActivity start.
     */
    private static final int PREVENT_REQUEST_CODE = 1000;

    private int authType;

    private LinearLayout ll_prevent_root;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.darkhorse_activity_prevent);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the notice is drawn only while this screen is in the foreground,
        // including after returning from AddicationActivity.
        rl_prevent_root.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        rl_prevent_root.setVisibility(View.GONE);
    }

    private void initView() {
        darkhorse_tv_prevent_sure = findViewById(R.id.darkhorse_tv_prevent_sure);
        darkhorse_tv_prevent_time = findViewById(R.id.darkhorse_tv_prevent_time);
        darkhorse_tv_prevent_content = findViewById(R.id.darkhorse_tv_prevent_content);
        rl_prevent_root = findViewById(R.id.rl_prevent_root);
        darkhorse_img_close = findViewById(R.id.darkhorse_img_close);

        if (getIntent() != null) {
            // Defaults to 0 when absent and is formatted by TimeUtil.dateChange for the last-login
            // line.
            int time = getIntent().getIntExtra("loginTime", 0);
            String preventContent = getIntent().getStringExtra("preventContent");
            int userType = getIntent().getIntExtra("userType", 0);

            // Defaults to 0 here. Because 0 is still passed on, AddicationActivity then matches
            // neither weak nor strong auth: its close button keeps the layout's visibility and
            // back works.
            authType = getIntent().getIntExtra("authType", 0);

            // Missing or empty content keeps the text from the layout.
            if (!TextUtils.isEmpty(preventContent)) {
                darkhorse_tv_prevent_content.setText(preventContent);
            }

            darkhorse_tv_prevent_time.setText("最后登录时间：" + TimeUtil.dateChange(time));

            // With userType 1 the confirm button is gone, so only close and back remain, and both
            // log out.
            if (userType == 1) {
                darkhorse_tv_prevent_sure.setVisibility(View.GONE);
            }
        }

        darkhorse_tv_prevent_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddicationActivity();
            }
        });

        darkhorse_img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishPage();
            }
        });

    }

    public void startAddicationActivity() {
        Intent intent = new Intent(this, AddicationActivity.class);
        intent.putExtra("authType", authType);
        startActivityForResult(intent, PREVENT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel, leaves the notice on screen.
        if (requestCode == PREVENT_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes through the default handler and also logs out through finishPage.
        super.onBackPressed();
        finishPage();
    }

    private void finishPage() {
        // Logout runs before finish, so each path that leaves this screen except the RESULT_OK one
        // signs the user out.
        UnionSDK.getInstance().logout(this);
        finish();
    }
}
