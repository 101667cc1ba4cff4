/*
 * Collects the user ids of members whose model is flagged isOwnerOrAdmin into selectedUserIds. Ids
 * are added at construction, in setMembers, during binding and in updateSelection, and are removed
 * only by updateSelection. Rows are expected to be sorted by their letters string. A heading
 * appears on the first row whose letter matches, followed by the count of consecutive rows sharing
 * that exact string. When footerView is set, one extra row of view type 0 sits at index
 * members.size().
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Member list grouped under letter headings, with an optional footer as the last row. Selection
 * follows each model's isOwnerOrAdmin flag.
 */
public class GroupSetAdministerSortAdapter extends RecyclerView.Adapter{
    private View footerView;
    private List<GroupMemberModel> members;
    private LayoutInflater inflater;
    /**
     * Duplicate ids are kept out by contains checks before each add. The order of ids follows the
     * order in which they were first added.
     */
    private List<String> selectedUserIds;
    public GroupSetAdministerSortAdapter(Context context, List<GroupMemberModel> members) {
        inflater = LayoutInflater.from(context);
        this.members = members;
        selectedUserIds = new ArrayList<>();
        addFlaggedMembers();
    }

    /**
     * Only adds ids. A member who has lost the flag keeps its id until updateSelection is called
     * for its position, and setMembers keeps ids from the previous list.
     */
    private void addFlaggedMembers() {
        if (members == null) {
            return;
        }
        for (GroupMemberModel m : members) {
            if (m.isOwnerOrAdmin() && !selectedUserIds.contains(m.getUserId())) {
                selectedUserIds.add(m.getUserId());
            }
        }
    }
    // 获取已选择的数量
    public int getSelectedCount() {
        return selectedUserIds.size();
    }
    // 更新选中状态
    public void updateSelection(int position) {
        // This does not toggle. It mirrors the model's isOwnerOrAdmin flag, so the caller must
        // update that flag before calling.
        boolean isSelected = members.get(position).isOwnerOrAdmin();
        // Position must be a member index below members.size(), not the footer row.
        LogUtil.e("更新选中状态","进来了"+isSelected);
        if (isSelected) {
            if (!selectedUserIds.contains(members.get(position).getUserId())) {
                selectedUserIds.add(members.get(position).getUserId());
                LogUtil.e("更新选中状态","添加");
            }
        } else {
            LogUtil.e("更新选中状态","取消选择");
            if (selectedUserIds.contains(members.get(position).getUserId())) {
                selectedUserIds.remove(members.get(position).getUserId());
                LogUtil.e("更新选中状态","移除");
            }
        }
        notifyItemChanged(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is returned only for the footer slot. Every member row uses type 1 and inflates
        // the member layout.
        if (footerView != null && viewType == 0) {
            return new FooterViewHolder(footerView);
        }
        View view = inflater.inflate(R.layout.item_group_set_administer_list,parent,false);
        ViewHolder holder = new ViewHolder(view);
        holder.tagText = (TextView) view.findViewById(R.id.tag);
        holder.nameText = (TextView) view.findViewById(R.id.name);
        holder.userTagText = (TextView) view.findViewById(R.id.tv_user_tag);
        holder.selectImage = (ImageView) view.findViewById(R.id.iv_select);
        holder.avatarImage = (CircleImageView) view.findViewById(R.id.iv_user_pic);

        holder.avatarImage.setBorderWidth(0);

        // The admin label text is fixed here. Each bind decides only whether it is visible.
        holder.userTagText.setText("管理员");
        // Forces the content area to the full screen width, whatever the parent's width is.
        LayoutUtils.setLayoutWidth(view.findViewById(R.id.ll_content), ScreenUtils.getScreenWidth());
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            return;
        }
        ViewHolder holder1 = (ViewHolder) holder;
        final GroupMemberModel model = members.get(position);
        // The section is the raw first char of the row's letters. getPositionForSection uppercases
        // only the candidates it compares. Example: with rows "A","A","B", row 1 gets section 'A',
        // the match is index 0, and so no heading is shown on row 1.
        int section = getSectionLetter(position);
        int sectionStart = getPositionForSection(section);
        // 分组的第一项显示字母标题和人数
        if (position == sectionStart) {
            // The count runs from this row forward while the whole letters string is equal.
            // Example: rows A,A,A,B at position 0 give 3, shown as "A  (3人)".
            holder1.tagText.setVisibility(View.VISIBLE);
            int count = countSectionItems(position, model.getLetters());
            holder1.tagText.setText(model.getLetters()+"  ("+count+"人)");
        }else {
            holder1.tagText.setVisibility(View.GONE);
        }
        // Binding also records flagged members; the constructor and setMembers record them
        // up front as well.
        if (model.isOwnerOrAdmin()){
            // The selected look mirrors the flag, and a flagged member's id is added here if
            // missing.
            holder1.selectImage.setSelected(true);
            if (!selectedUserIds.contains(model.getUserId())) {
                selectedUserIds.add(model.getUserId());
            }
        }else {
            holder1.selectImage.setSelected(false);
        }

        holder1.nameText.setText(members.get(position).getName());

        String imag_url = "https://media.example"+model.getHeadPicture();
        GlobalUtil.imageLoad(holder1.avatarImage,imag_url);

        // A state equal to "2" shows the admin label. Any other value, including null, hides it.
        if ("2".equals(members.get(position).getState())){
            holder1.userTagText.setVisibility(View.VISIBLE);
        }else {
            holder1.userTagText.setVisibility(View.GONE);
        }

        // The click handler is attached only if a listener exists at bind time. Rows bound earlier
        // get one only after they are bound again.
        if (memberClickListener != null) {
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    memberClickListener.onMemberClick(model,position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row when a footer is present. With an empty member list and a footer, the
        // footer is the only row.
        if (footerView == null) {
            return members.size();
        } else {
            return members.size() + 1;
        }
    }

    private OnMemberClickListener memberClickListener;
    public void setMemberClickListener(OnMemberClickListener l) {
        this.memberClickListener = l;
    }

    public void setMembers(List<GroupMemberModel> members){
        this.members = members;
        addFlaggedMembers();
        notifyDataSetChanged();
    }

    public interface OnMemberClickListener {
        void onMemberClick(GroupMemberModel model,int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView tagText,nameText,userTagText;
        CircleImageView avatarImage;
        ImageView selectImage;

        public ViewHolder(View inflate) {
            super(inflate);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Without a footer, every row is type 1. With one, only index members.size() is type 0.
        if (footerView == null) {
            return 1;
        }

        if (position == members.size()) {
            return 0;
        } else {
            return 1;
        }
    }
    private int getSectionLetter(int position){
        return members.get(position).getLetters().charAt(0);
    }
    /**
     * Linear scan that returns the first index whose uppercased first letter equals section, or -1
     * when none match.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getLetters().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    private int countSectionItems(int position, String section) {
        int count = 0;
        int memberCount = members.size();
        for (int i = position; i < memberCount; i++) {
            // 检查当前项的首字母是否相同
            if (!members.get(i).getLetters().equals(section)) {
                break;
            }
            count++;
        }

        return count;
    }


    /**
     * Returns the adapter's own list, not a copy, so changes made by callers alter the adapter's
     * selection.
     */
    public List<String> getSelectedUserIds() {
        return selectedUserIds;
    }
}
