/*
 * Binds GroupCallActivity.UserBean items to rows of the invite-user layout. Each row shows the
 * user's id as its name, a fixed default avatar, and a check icon chosen by whether the user is
 * already in the room.
 */
package com.velvetra.demo.groupcall.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.GroupCallActivity;

import java.util.List;

/**
 * Check list adapter
 */
public class UserListAdapter extends BaseQuickAdapter<GroupCallActivity.UserBean, BaseViewHolder> {
    private Context context;

    public UserListAdapter(List<GroupCallActivity.UserBean> datas, Context context) {
        super(R.layout.item_group_call_invite_user, datas);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupCallActivity.UserBean item) {
        helper.setText(R.id.tv_user_name, item.getId());
        helper.setImageResource(R.id.iv_header, R.mipmap.icon_head_default);
        // Both branches set the icon because rows are reused. Without the else, a recycled row
        // would keep the previous item's checked icon.
        if (item.isInRoom()) {
            helper.setImageResource(R.id.iv_checkbox, R.mipmap.icon_checked);
        } else {
            helper.setImageResource(R.id.iv_checkbox, R.mipmap.icon_check_none);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
