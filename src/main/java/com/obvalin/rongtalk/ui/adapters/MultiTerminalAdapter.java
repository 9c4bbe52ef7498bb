/*
 * Lists the endpoints given to update and shows each one's client type and version in a recycled
 * row. A row's kick button is hidden for the endpoint whose epid is "-1". Otherwise the button
 * calls the activity's KickTerminal with that row's endpoint.
 */
package com.obvalin.rongtalk.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvalin.rongtalk.activites.MultiTerminalActivity;
import com.obvalin.sdk.session.EndPoint;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's logged-in devices, each with its client type and version. Every device but this one
 * (the first row, epid "-1") has a button that logs it out through the activity.
 */
public class MultiTerminalAdapter extends BaseAdapter {
    private final MultiTerminalActivity activity;
    private final LayoutInflater inflater;
    private List<EndPoint> endPoints = new ArrayList<EndPoint>();

    public MultiTerminalAdapter(MultiTerminalActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * The list is kept by reference and redrawn at once; passing null would make getCount throw.
     */
    public void update(List<EndPoint> endPoints) {
        this.endPoints = endPoints;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return endPoints.size();
    }

    @Override
    public EndPoint getItem(int position) {
        return endPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.multi_terminal_item, parent, false);
        }
        final EndPoint endPoint = getItem(position);
        ((TextView) convertView.findViewById(R.id.terminal_type)).setText(endPoint.clientType);
        ((TextView) convertView.findViewById(R.id.terminal_version)).setText(endPoint.clientVersion);
        // The listener is set again on every bind, so a recycled row always kicks the endpoint it
        // now shows, not the one it held before.
        View kick = convertView.findViewById(R.id.terminal_kick);
        // Visibility is set both ways because rows are reused; setting only GONE would leave a
        // recycled row's button hidden.
        kick.setVisibility("-1".equals(endPoint.epid) ? View.GONE : View.VISIBLE);
        kick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.KickTerminal(endPoint);
            }
        });
        return convertView;
    }
}
