/*
 * Lets the user pick one member of an IM group, other than themselves, from a searchable list
 * indexed by letter, and returns that member's user id and display name to the caller with result
 * code 3. onCreate reads the group id and requests the member list page by page through
 * V2TIMManager. Each page drops the logged-in user, is turned into GroupMemberModel objects on a
 * shared single-thread executor, and is appended to members. When the page whose nextSeq is 0 has
 * been converted, the list is sorted on the UI thread and handler message 3 builds the adapter,
 * side bar and search watcher. Search text is filtered on the same executor and posted back to the
 * main thread for the adapter.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupMemberListAdapter;
import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PinyinComparator;
import com.melnelix.peiyinkuang.utils.PinyinUtils;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.view.customView.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupMemberSelectActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private ImageView searchIcon, clearButton;
    private EditText searchInput;
    private GroupMemberListAdapter adapter;
    private RecyclerView recyclerView;
    private List<GroupMemberModel> members;
    private String groupId;
    private LinearLayoutManager layoutManager;
    private SideBar sideBar;
    private PinyinComparator pinyinComparator;
    /**
     * Static, so all instances share it; model building and filtering run one at a time in
     * submission order, and a filter task therefore waits behind any page conversions still
     * queued.
     */
    private static final ExecutorService memberExecutor = Executors.newSingleThreadExecutor();

    /**
     * Created with the no-argument constructor on the main thread, so messages run there; 0 shows
     * the network error toast and 3 builds the list UI once all pages are converted.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 3:
                    setupListAndAdapter();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_select);
        readGroupIdFromIntent();
        bindViews();
        initComparatorAndTouch();
        // A nextSeq of 0 requests the first page; later pages are chained from the callback.
        loadGroupMembers(0);
    }

    private void initComparatorAndTouch() {
        pinyinComparator = new PinyinComparator();
        recyclerView.setOnTouchListener((view, motionEvent) -> hideKeyboardOnTouch(view, motionEvent));
    }

    /**
     * Returns false on every path so the touch is not consumed and the list still scrolls while
     * the keyboard is dismissed.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return false;
        } else {
            if (inputMethodManager.isActive()) {
                searchInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
            return false;
        }
    }

    private void bindViews() {
        searchIcon = (ImageView) findViewById(R.id.iv_icon_search);
        searchInput = (EditText) findViewById(R.id.edt_search_input);
        clearButton = (ImageView) findViewById(R.id.iv_clear_text);
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        TextView dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        clearButton.setOnClickListener(this);
    }

    private void loadGroupMembers(long nextSeq) {
        V2TIMManager.getGroupManager().getGroupMemberList(
                groupId,
                0,
                nextSeq,
                new V2TIMValueCallback<V2TIMGroupMemberInfoResult>() {

                    @Override
                    public void onSuccess(V2TIMGroupMemberInfoResult result) {
                        onMembersLoaded(result);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        // Failures are logged and a network error toast is shown. The handler never
                        // gets message 3, so the list and adapter are not set up.
                        LogUtil.e("loadGroupMembers failed, code: " + code + "|desc: " + desc);
                        handler.sendEmptyMessage(0);
                    }

                    public void onMembersLoaded(V2TIMGroupMemberInfoResult result) {
                        List<V2TIMGroupMemberFullInfo> memberList = new ArrayList<>();
                        //需要将自己从成员列表中剔除
                        for (int i = 0 ; i < result.getMemberInfoList().size() ; i ++){
                            if (result.getMemberInfoList().get(i).getUserID().equals(V2TIMManager.getInstance().getLoginUser())){

                            }else {
                                 memberList.add(result.getMemberInfoList().get(i));
                            }
                        }
                        // hasNoMorePages also starts the request for the next page when nextSeq is
                        // non-zero, so fetching continues while earlier pages convert. Example:
                        // pages returning nextSeq 50, 100, then 0 give false, false, true, and
                        // only the third batch is flagged complete.
                        boolean isComplete = hasNoMorePages(result.getNextSeq());
                        processMembersAsync(memberList, isComplete);
                    }
                });
    }

    private boolean hasNoMorePages(long nextSeq) {
        if (nextSeq != 0) {
            loadGroupMembers(nextSeq);
            return false;
        }
        return true;
    }

    private void processMembersAsync(List<V2TIMGroupMemberFullInfo> memberList, boolean isComplete) {
        // Created before the first task is queued; every later batch appends to this same list.
        if (members == null) members = new ArrayList<>();
        memberExecutor.execute(() -> buildMemberModels(memberList, isComplete));
    }

    /**
     * Runs on a single background thread once per page, in arrival order, and appends to the same
     * members list. Sorting and the
     * list refresh are started only for the page flagged complete.
     */
    private void buildMemberModels(List<V2TIMGroupMemberFullInfo> memberList, boolean isComplete) {
        int size = memberList.size();
        for (int i = 0; i < size; i++) {
            V2TIMGroupMemberFullInfo memberInfo = memberList.get(i);
            // Uses the nickname if it is non-empty, otherwise the name card, which may itself be
            // empty.
            String displayName = TextUtils.isEmpty(memberInfo.getNickName()) ? memberInfo.getNameCard() : memberInfo.getNickName();
            String userId = memberInfo.getUserID();
            String headPicUrl = memberInfo.getFaceUrl();
            GroupMemberModel model = new GroupMemberModel();
            model.setName(displayName);
            model.setHeadPicture(headPicUrl);
            model.setUserId(userId);
            // The section letter is the first character of the pinyin, uppercased: pinyin "zhang"
            // gives "Z", while one starting with "3" fails the [A-Z] test and gets "#". Empty
            // pinyin also goes to "#".
            String pinyin = PinyinUtils.getPingYin(displayName);
            if (!TextUtils.isEmpty(pinyin)) {
                String sortString = pinyin.substring(0, 1).toUpperCase();
                model.setOwnerOrAdmin(false);
                if (sortString.matches("[A-Z]")) {
                    model.setLetters(sortString.toUpperCase());
                } else {
                    model.setLetters("#");
                }
                members.add(model);
            } else {
                model.setOwnerOrAdmin(false);
                model.setLetters("#");
                members.add(model);
            }
        }
        if (isComplete) {
            // Only the batch flagged complete triggers this, so sorting and message 3 happen once,
            // after every earlier batch has been appended by the same thread.
            ThreadUtils.runOnUiThread(() -> sortMembersAndRefresh());
        }
    }

    private void sortMembersAndRefresh() {
        // Sorts members in place, and the adapter is later given this same list, so it shows the
        // sorted order.
        Collections.sort(members, pinyinComparator);
        handler.sendEmptyMessage(3);
    }

    private void filterMembersAsync(String filterText) {
        memberExecutor.execute(() -> filterMembers(filterText));
    }

    private void filterMembers(String filterString) {
        List<GroupMemberModel> filterMemberList = new ArrayList<>();
        // An empty filter reuses the full members list itself, already sorted, rather than a copy.
        if (TextUtils.isEmpty(filterString)) {
            filterMemberList = members;
        } else {
            filterMemberList.clear();
            for (GroupMemberModel model : members) {
                String name = model.getName();
                // A member matches if the name contains the filter text, or if getFirstSpell's
                // result starts with it as-is, lowercased or uppercased; so typing "zs" matches a
                // first-spell result of "ZS" through the lowercase test.
                if (name.contains(filterString) || PinyinUtils.getFirstSpell(name).startsWith(filterString)
                        || PinyinUtils.getFirstSpell(name).toLowerCase().startsWith(filterString) || PinyinUtils.getFirstSpell(name).toUpperCase().startsWith(filterString)) {
                    filterMemberList.add(model);
                }
            }
            Collections.sort(filterMemberList, pinyinComparator);
        }
        // Handed to the poster from getPostMainThread(), so the adapter is not touched from the
        // executor thread.
        final List list = filterMemberList;
        OkHttpUtils.getInstance().getPostMainThread().post(() -> updateAdapterData(list));
    }

    private void updateAdapterData(List<GroupMemberModel> filterMemberList) {
        adapter.setmData(filterMemberList);
    }

    /**
     * Runs only from message 3, so the adapter, letter jumps and search are not wired until the
     * whole member list has loaded.
     */
    private void setupListAndAdapter() {
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GroupMemberListAdapter(this, members);
        adapter.setListener((position) -> onMemberSelected(position));
        recyclerView.setAdapter(adapter);
        sideBar.setOnTouchingLetterChangedListener((letter) -> scrollToLetter(letter));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Every change queues a filter, including clearing the text, which restores the
                // full list.
                filterMembersAsync(sequence.toString());
                if (sequence.length() == 0) {
                    searchIcon.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.GONE);
                } else {
                    if (searchIcon.getVisibility() == View.VISIBLE) {
                        searchIcon.setVisibility(View.GONE);
                    }
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onMemberSelected(int pos) {
        // The position refers to the adapter's current data, filtered or full, so the member is
        // taken from the adapter rather than from members.
        GroupMemberModel memberModel = adapter.getDataForPosition(pos);
        Intent intent = new Intent();
        intent.putExtra("user_namecard_select", memberModel.getName());
        intent.putExtra("user_id_select", memberModel.getUserId());
        // Result code 3 carries the display name chosen above (nickname or name card) and the user
        // id.
        setResult(3, intent);
        finish();
    }

    private void scrollToLetter(String letter) {
        // Looks up the first row of the touched letter's section; -1 means no member has that
        // letter, so nothing scrolls. Offset 0 puts the row at the top.
        int position = adapter.findPositionForSection(letter.charAt(0));
        if (position != -1) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_clear_text) {
            // Setting empty text fires onTextChanged, which restores the full list and swaps the
            // clear button back to the search icon.
            searchInput.setText("");
        }
    }

    private void readGroupIdFromIntent() {
        // Stays null if the extra is missing and is passed unchanged to getGroupMemberList.
        groupId = getIntent().getStringExtra("groupId");
    }
}
