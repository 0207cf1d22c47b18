/*
 * Feeds an expandable list with one group per header string and, under each group, the TokenInfo
 * entries stored in the map under that same string. Every group or child lookup goes from group
 * index to header title to map entry, so each header needs a map entry. Child rows show a short
 * label and highlight the token equal to the one TokenInfo.getTokenInfo returns. Group rows choose
 * an icon, text color and arrow from the exact title text and from whether that group has any
 * children.
 */
package com.sina.vdun;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.vdun.bean.TokenInfo;

import java.util.HashMap;
import java.util.List;

public class ExpandableMenuListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<String> _listDataHeader; // header titles
	// child tokens keyed by header title
	private HashMap<String, List<TokenInfo>> _listDataChild;

	/**
	 * Keeps the given list and map themselves rather than copies, so later changes to them are
	 * seen by every later lookup.
	 */
	public ExpandableMenuListAdapter(Context context,
			List<String> listDataHeader,
			HashMap<String, List<TokenInfo>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Resolves the group index to its header title, then the title to its child list; an index
		// out of range throws.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		TokenInfo tokenInfo = (TokenInfo) getChild(groupPosition, childPosition);
		// Label rule: start from SN; a non-empty name replaces it; for TYPE_EMAIL only the part
		// before the first "@" is kept, so "user@host" shows as "user".
		String childText = tokenInfo.SN;
		if (tokenInfo.name != null && !TextUtils.isEmpty(tokenInfo.name)){
			childText = tokenInfo.name;
			if(tokenInfo.type == TokenInfo.TYPE_EMAIL){
				childText = tokenInfo.name.split("@")[0];
			}
		}		
		
		// Reuses the recycled row when one is passed in and inflates a new one only otherwise.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.menu_list_item, null);
		}
		
		TextView txtListChild = (TextView) convertView
				.findViewById(R.id.menu_item_text);
		ImageView imgListChild = (ImageView) convertView.findViewById(R.id.menu_item_select);
		txtListChild.setText(childText);
		// Both branches set visibility and color because a recycled row keeps whatever the
		// previous token left on it. INVISIBLE rather than GONE keeps the check image's space, so
		// labels stay aligned.
		if(TokenInfo.getTokenInfo(_context).equals(tokenInfo)){
			imgListChild.setVisibility(View.VISIBLE);
			txtListChild.setTextColor(_context.getResources().getColorStateList(R.color.blue));
		}else{
			imgListChild.setVisibility(View.INVISIBLE);
			txtListChild.setTextColor(_context.getResources().getColorStateList(R.color.text_color));
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		// Same recycling as child rows: inflate only when no view is passed in.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.menu_list_group, null);
		}
		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.menu_group_text);

		ImageView lblListHeaderImg = (ImageView) convertView
				.findViewById(R.id.menu_group_img);

		ImageView lblListIndicaderImg = (ImageView) convertView
				.findViewById(R.id.menu_group_select);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);
		// Titles are matched by exact text. A title that matches none of the four branches keeps
		// the icon, color and arrow its recycled view already had.
		if (headerTitle.equals("微博（邮箱）")) {
			lblListHeaderImg.setImageResource(R.drawable.menu_weibo_normal);
			// An empty group shows gray text and no arrow. Otherwise the text is black and the
			// arrow is expend_list_down when expanded, expend_list_up when collapsed.
			if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() == 0){
				lblListIndicaderImg.setVisibility(View.INVISIBLE);
				lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.gray));
			}else{
				lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.black));
				lblListIndicaderImg.setVisibility(View.VISIBLE);
				if (isExpanded) {
					lblListIndicaderImg.setImageResource(R.drawable.expend_list_down);
				} else {
					lblListIndicaderImg.setImageResource(R.drawable.expend_list_up);
				}
			}
		} else if (headerTitle.equals("企业邮箱")) {
			lblListHeaderImg.setImageResource(R.drawable.menu_email_normal);
			if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() == 0){
				lblListIndicaderImg.setVisibility(View.INVISIBLE);
				lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.gray));
			}else{
				lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.black));
				lblListIndicaderImg.setVisibility(View.VISIBLE);
				if (isExpanded) {
					lblListIndicaderImg.setImageResource(R.drawable.expend_list_down);
				} else {
					lblListIndicaderImg.setImageResource(R.drawable.expend_list_up);
				}
			}
		} else if (headerTitle.equals("微钱包")) {
			lblListHeaderImg.setImageResource(R.drawable.menu_wpay_normal);
			if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() == 0){
				lblListIndicaderImg.setVisibility(View.INVISIBLE);
				lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.gray));
			}else{
				lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.black));
				lblListIndicaderImg.setVisibility(View.VISIBLE);
				if (isExpanded) {
					lblListIndicaderImg.setImageResource(R.drawable.expend_list_down);
				} else {
					lblListIndicaderImg.setImageResource(R.drawable.expend_list_up);
				}
			}
		} else if (headerTitle.equals("添加帐号")) {
			// The add-account row never shows the arrow, whatever its child count.
			lblListHeader.setTextColor(_context.getResources().getColorStateList(R.color.black));
			lblListHeaderImg.setImageResource(R.drawable.menu_add_count);
			lblListIndicaderImg.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be clicked.
		return true;
	}
}
