/*
 * Adapts a list of Group objects for an ExpandableListView. Counts and lookups index straight into
 * the groups and into each group's UserPost items, and both kinds of row go through one helper
 * that fills a platform one-line layout. The constructor keeps the caller's list by reference, so
 * later changes to it show up the next time the view asks.
 */
package com.prilera.nutristant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.prilera.nutristant.entity.Group;
import com.prilera.nutristant.entity.UserPost;

import java.util.ArrayList;

// The side menu: a row for each group's name, and under it a row for each post's title
public class ExpandListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<Group> groups;

    public ExpandListAdapter(Context context, ArrayList<Group> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group needs a non-null item list, both here and in getChild.
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are bare positions, so child ids repeat from group to group, and hasStableIds
        // reports false to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, groups.get(groupPosition).getName(), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The cast holds because Group stores only UserPost items.
        String title = ((UserPost) getChild(groupPosition, childPosition)).getPost_title();
        return row(android.R.layout.simple_list_item_1, title, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reuses the row the list hands back when there is one and inflates a new one only when it is
     * null. Both platform layouts have a TextView with id text1, which receives the text. A null
     * parent also works, since the tests pass one.
     */
    private View row(int layout, String text, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }
}
