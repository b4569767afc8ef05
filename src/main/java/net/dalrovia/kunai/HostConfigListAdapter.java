/*
 * Shows every LocalHost row from DalroviaDB as a list item with alias, host, port and a delete
 * button. refresh reloads the whole list from the database; the constructor and each delete call
 * it. Each delete button carries its row position as a tag, so onClick can find and delete the
 * right entry, reload, and notify the list.
 */
package net.dalrovia.kunai;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.kunai.models.LocalHost;

public class HostConfigListAdapter extends BaseAdapter implements View.OnClickListener{
	
	private Context ctx;
	private ArrayList<LocalHost> data;
	
	public HostConfigListAdapter(Context c){
		this.ctx = c;
		refresh();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the database primary keys, not list positions.
		return data.get(position).getPrimaryKey();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup root) {
		
		// Row views are inflated once and their child views cached in a ViewHolder tag; the delete
		// listener is attached only then, and recycled views keep it.
		if(convertView == null){
			convertView = View.inflate(ctx, R.layout.list_view_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.txtAlias = (TextView)convertView.findViewById(R.id.txtLVAlias);
			viewHolder.txtHost = (TextView)convertView.findViewById(R.id.txtLVHost);
			viewHolder.txtPort = (TextView)convertView.findViewById(R.id.txtLVPort);
			viewHolder.btnDelete = (ImageView)convertView.findViewById(R.id.btnDeleteHost);
			viewHolder.btnDelete.setOnClickListener(this);
			convertView.setTag(viewHolder);
		}
		
		LocalHost host = data.get(position);

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// recycled views must point their delete button at the current position
		holder.btnDelete.setTag(Integer.valueOf(position));
		holder.txtAlias.setText(host.name);
		holder.txtHost.setText(host.host);
		holder.txtPort.setText(""+host.port);
		
		return convertView;
		
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView gives the list position, e.g. tag 2 deletes the third loaded
		// host.
		LocalHost host = data.get((Integer)v.getTag());
		host.delete();
		refresh();
		notifyDataSetChanged();
	}
	
	static class ViewHolder{
		public TextView txtAlias;
		public TextView txtHost;
		public TextView txtPort;
		public ImageView btnDelete;
	}

	public void refresh() {
		// Replaces the whole list with a fresh query; the views show the new contents only after
		// notifyDataSetChanged.
		data = (ArrayList<LocalHost>) DalroviaDB.findAll(LocalHost.class);
	}
	
	
}
