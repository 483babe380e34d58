package com.velvonex.usercenter.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.velvonex.darkhorse_res.R;

/**
 * One row of the user centre's left bar: the tab text, its red point and the divider. The ListView
 * checks the row through Checkable, and the text follows the check state.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final CheckedTextView textView;

    private boolean checked;

    public CheckableRelativeLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.dalan_uc_item_left_bar, this, true);
        textView = (CheckedTextView) findViewById(R.id.dalan_uc_item_tv);
    }

    public CheckedTextView getTextView() {
        return textView;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            textView.setChecked(checked);
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
