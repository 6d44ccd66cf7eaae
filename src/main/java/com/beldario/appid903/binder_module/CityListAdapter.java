/*
 * Feeds a two-level expandable list. Each group map supplies a groupName shown with an expand or
 * chevron icon. The list at the same index in cities supplies cityName rows, and both row kinds
 * inflate one layout, reusing convertView when one is given.
 */
package com.beldario.appid903.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter extends BaseExpandableListAdapter {
	Context context;
	ArrayList<Map<String,String>> groups;
	/**
	 * Parallel to groups: cities.get(i) holds the children of groups.get(i), so a group without a
	 * matching entry makes getChildrenCount throw.
	 */
	ArrayList<ArrayList<Map<String,String>>> cities;
	ArrayList<Map<String, String>> extraItems;
	
	
	public CityListAdapter(Context context, ArrayList<Map<String,String>> groups, ArrayList<ArrayList<Map<String,String>>> cities, ArrayList<Map<String, String>> extraItems){
		this.context = context;
		this.groups = groups;
		this.cities = cities;
		this.extraItems = extraItems;	
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return cities.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return cities.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions only and repeat across groups; hasStableIds returning false
		// stops the list from relying on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot false lets the list attach the row itself while still
			// using the parent's layout params.
			convertView = infalInflater.inflate(R.layout.standart_listview_item, parent, false);
		}

		TextView tv = (TextView)convertView.findViewById(R.id.standart_listview_item_text);
		tv.setText(groups.get(groupPosition).get("groupName"));
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.standart_listview_item_icon);
		// Forced visible on every bind, since a reused view may carry over earlier state.
		iv.setVisibility(View.VISIBLE);
		
		// Expanded groups show the expand-more arrow and collapsed ones the right chevron.
		if (isExpanded) iv.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
		else iv.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.standart_listview_item, parent, false);
		}
		
		TextView tv = (TextView)convertView.findViewById(R.id.standart_listview_item_text);
		// A city map without cityName yields null, which shows as empty text.
		tv.setText(cities.get(groupPosition).get(childPosition).get("cityName"));
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	
}
