/*
 * Lets the user pick one target account from a list and hand a chat over to it with an optional
 * comment, reporting RESULT_OK to the calling screen on success. The caller starts it through
 * startActivityForResult with the chat id and friend flag as extras. onCreate reads those extras,
 * wires the list and the submit button, and asks ChatManager for the candidate accounts, which
 * fill the list shared with the adapter. The adapter tracks which row is selected. onClick reads
 * that row through getSelectAcc and passes it to ChatManager.allot together with the id, comment
 * and flag.
 */
package cn.ac.alvario.ui.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.model.AccountsForTransfer;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TransferAccountActivity extends BaseActivity implements View.OnClickListener {

    private long mChatId;
    private boolean mIsFriend;
    private RecyclerView mRecyclerView;
    private AppCompatEditText mEditText;
    private AppCompatButton mSubmitBtn;
    /**
     * The adapter holds this same list object, so it must be refilled in place, never reassigned,
     * for the adapter to see new accounts.
     */
    private List<AccountsForTransfer> mListData = new ArrayList<>();
    private AccountAdapter mAdapter;

    /**
     * The extra keys written here must match the ones read in onCreate; request is the code the
     * caller receives back in onActivityResult.
     */
    public static void startActivityForResult(Activity activity, int request, long chatId, boolean isFriend) {
        Intent oIntent = new Intent(activity, TransferAccountActivity.class);
        oIntent.putExtra("id", chatId);
        oIntent.putExtra("isFriend", isFriend);
        activity.startActivityForResult(oIntent, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_account);
        updateToolbar();
        initToolbar();

        // If the extras are absent, the chat id falls back to 0 and the friend flag to true.
        mChatId = getIntent().getLongExtra("id", 0L);
        mIsFriend = getIntent().getBooleanExtra("isFriend", true);
        mRecyclerView = findViewById(R.id.recycler);
        mEditText = findViewById(R.id.et_comment);

        mSubmitBtn = findViewById(R.id.bt_commit);
        mSubmitBtn.setOnClickListener(this);

        mAdapter = new AccountAdapter(this, mListData);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // On a non-null result the shared list is cleared and refilled before one full refresh; a
        // null result leaves any shown rows untouched and only logs.
        ChatManager.getInstance().getAccForTransList( oList -> {
            if(oList != null) {
                mListData.clear();
                mListData.addAll(oList);
                mAdapter.notifyDataSetChanged();
            } else {
                LogUtils.LOGE("acc list is null");
            }
        });
    }

    private void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle("确认转接");

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.icon_back);
        // The navigation icon behaves like the system back button, leaving without setting a
        // result.
        toolbar.setNavigationOnClickListener(view -> onNavigateClick(view));
    }

    private void onNavigateClick(View view) {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            final String comment = mEditText.getText().toString();
            AccountsForTransfer oAcc = mAdapter.getSelectAcc();
            // A null here covers both "nothing tapped yet" and a selected position that no longer
            // fits the list; either way only a dialog appears and no request is sent.
            if(oAcc == null) {
                new AlertDialog.Builder(this).setTitle("提示").setMessage("请选择目标客服").create().show();
            } else {
                // On success the result lets the caller react before the screen closes; on failure
                // the screen stays open with its selection, so the user can retry.
                ChatManager.getInstance().allot(mChatId, oAcc.id, false, comment, mIsFriend, ( bResult, strErrMsg) -> {
                    if (bResult) {
                        ToastUtil.showToast("succ");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(strErrMsg);
                    }
                });
            }
        }
    }

    /**
     * Single-choice adapter that stores the chosen row as a position, not as an account object.
     */
    class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        private Context context;
        private List<AccountsForTransfer> datas;
        private View.OnClickListener clickListener;
        /**
         * -1 means no row has been chosen.
         */
        private int currentSelect = -1;

        public AccountAdapter(Context context, List<AccountsForTransfer> datas) {
            this.context = context.getApplicationContext();
            this.datas = datas;

            // One listener serves every row and reads the position from the row's tag. Example:
            // with row 2 selected, tapping row 5 sets currentSelect to 5 and rebinds rows 5 and 2,
            // so row 2 loses its selected state.
            this.clickListener = v -> {
                int oldSelected = this.currentSelect;
                this.currentSelect = (int)v.getTag();
                this.notifyItemChanged(this.currentSelect);
                if(oldSelected != -1) {
                    this.notifyItemChanged(oldSelected);
                }
            };
        }

        public AccountsForTransfer getSelectAcc() {
            if(this.currentSelect >= 0 && this.currentSelect < this.datas.size()) {
                return this.datas.get(this.currentSelect);
            } else {
                return null;
            }
        }

        @NonNull
        @Override
        public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.item_transfer_account, viewGroup, false);
            AccountViewHolder viewHolder = new AccountViewHolder(itemView);
            viewHolder.rootView.setOnClickListener(this.clickListener);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull AccountViewHolder accountViewHolder, int i) {
            accountViewHolder.textView.setText(this.datas.get(i).getTitle());
            accountViewHolder.rootView.setSelected(this.currentSelect == i);
            // The tag is reset on every bind because recycled views move between positions, and
            // the click listener depends on it.
            accountViewHolder.rootView.setTag(i);
        }

        @Override
        public int getItemCount() {
            return this.datas.size();
        }
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView textView;
        public AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            textView = itemView.findViewById(R.id.textView);
        }
    }
}
