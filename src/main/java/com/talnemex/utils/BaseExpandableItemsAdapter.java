package com.talnemex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group positions follow the order of the groups list. Each group's children come from the map,
 * and a group missing from the map has no children.
 */
public abstract class BaseExpandableItemsAdapter<Item, Group> extends
		BaseExpandableListAdapter {
	private final LayoutInflater mInflater;
	private final List<Group> mGroups;
	private final Map<Group, List<Item>> mData;
	
	public BaseExpandableItemsAdapter(final LayoutInflater inflater, final List<Group> groups, final Map<Group, List<Item>> data) {
		mGroups = groups;
		mInflater = inflater;
		
		// The given map is stored as is, so later changes to it show in the adapter.
		mData = initMap(groups, data);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are built from positions and hasStableIds is false, so ids shift whenever positions
		// shift.
		return getCombinedChildId(groupPosition, childPosition);
	}
	
	public Item getChildItem(final int groupPosition, final int childPosition) {
		List<Item> items = mData.get(getGroupItem(groupPosition));
		// A group with no entry in the map gives a null child.
		if (items == null) return null;
		return items.get(childPosition);
	}
	
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Object holder;
		if (convertView == null) {
			// Inflation and createChildTag run only for new views. A recycled view reuses its tag,
			// so fillData must accept any holder made by createChildTag.
			convertView = mInflater.inflate(getLayoutRes(groupPosition, childPosition), parent, false);
			holder = createChildTag(convertView, groupPosition, childPosition);
			convertView.setTag(holder);
		}
		else {
			holder = convertView.getTag();
		}
		
		fillData(holder, groupPosition, childPosition);
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		// Looks up the same key as getGroupItem, through the Object-typed getter.
		List<Item> items = mData.get(getGroup(groupPosition));
		return items == null ? 0 : items.size();
	}

	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	public long getGroupId(int groupPosition) {
		return getCombinedGroupId(groupPosition);
	}

	public Group getGroupItem(final int position) {
		return mGroups.get(position);
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Object holder;
		if (convertView == null) {
			convertView = mInflater.inflate(getLayoutRes(groupPosition), parent, false);
			holder = createGroupTag(convertView, groupPosition, isExpanded);
			convertView.setTag(holder);
		}
		else {
			holder = convertView.getTag();
		}
		
		fillData(holder, groupPosition, isExpanded);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// No child is ever selectable.
		return false;
	}
	
	/**
	 * Create view holder for child item
	 * @param view Item view. All view find operation by id must be in this method only. It helps to increase speed.
	 * @param groupPosition Position of parent group
	 * @param childPosition Position of chide within group
	 * @return New view holder
	 */
	protected abstract Object createChildTag(final View view, final int groupPosition, final int childPosition);
	
	/**
	 * Create view holder for group item
	 * @param view Item view. All view find operation by id must be in this method only. It helps to increase speed.
	 * @param groupPosition Position of parent group
	 * @param isExpanded If group expanded
	 * @return New view holder
	 */
	protected abstract Object createGroupTag(final View view, final int groupPosition, final boolean isExpanded);
	
	/**
	 * Fill child view type with data
	 * @param tag View holder to be filled
	 * @param groupPosition Position of parent group
	 * @param childPosition Position of chide within group
	 */
	protected abstract void fillData(final Object tag, final int groupPosition, final int childPosition);
	
	/**
	 * Fill group view for view type with data
	 * @param tag View holder to be filled
	 * @param groupPosition Position of parent group
	 * @param isExpanded If group expanded
	 */
	protected abstract void fillData(final Object tag, final int groupPosition, final boolean isExpanded);
		
	/**
	 * Return group view layout
	 * @param groupPos Position of group
	 * @return Layout res for LayoutInflater
	 */
	protected abstract int getLayoutRes(final int groupPos);
	
	/**
	 * Return child view layout
	 * @param groupPos Position of parent group
	 * @param childPos Position of child within group
	 * @return Layout res for LayoutInflater
	 */
	protected abstract int getLayoutRes(final int groupPos, final int childPos);
	
	/**
	 * If initData is null, every group gets its own empty list; groups must then be non-null. A
	 * non-null initData is returned unchanged.
	 */
	public Map<Group, List<Item>> initMap(final List<Group> groups, final Map<Group, List<Item>> initData) {
		if (initData == null) {
			Map<Group, List<Item>> data = new HashMap<Group, List<Item>>(groups.size());
			for (Group group : groups) {
				data.put(group, new ArrayList<Item>());
			}
			return data;
		}
		else {
			return initData;
		}
	}
}
