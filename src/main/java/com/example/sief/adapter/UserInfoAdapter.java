/*
 * Shows a list of SPUserInfo as rows with name, id, portrait and a checkbox, and records the
 * checked users in cbSelectUserInfo. getView restores each checkbox from that selection and
 * attaches a listener that adds or removes the row's user when the box changes.
 * getSelectUserInfoList hands that same list to the caller. A true flag hides the checkboxes,
 * leaving a plain list.
 */
package com.example.sief.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.sief.R;
import com.example.sief.pa.SPUserInfo;

import java.util.ArrayList;
import java.util.List;

	public class UserInfoAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		List<SPUserInfo> list;

		// 为true时隐藏勾选框
		private Boolean state;
		
		/* 保存被选中的用户信息，并返回给发送列表Activity */
		private List<SPUserInfo> cbSelectUserInfo = new ArrayList<SPUserInfo>();

		public UserInfoAdapter(LayoutInflater ila, List<SPUserInfo> userInfoList, Boolean flag)
		{
			super();
			this.inflater = ila;
			this.list = userInfoList;
			this.state = flag;
		}
		
		/**
		 * Filters the given selection in place to users found in userInfoList, using SPUserInfo
		 * equals, and then keeps that same list object, so the caller's list changes as boxes are
		 * ticked. With selection [A, B] and users [B, C], the selection becomes [B].
		 */
		public UserInfoAdapter(LayoutInflater ila, List<SPUserInfo> userInfoList, Boolean flag, List cbList)
		{
			super();
			this.inflater = ila;
			this.list = userInfoList;
			this.state = flag;
			cbList.retainAll(userInfoList);
			this.cbSelectUserInfo = cbList;
		}

		@Override
		public int getCount()
		{
			if (this.list != null)
				return this.list.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0)
		{
			if (this.list != null)
				return this.list.get(arg0);
			else
				return null;
		}
		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Log.d("测试 Adapter", "测试准备更新Adapter   size" + list.size());
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_friend_list, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView_username);
				holder.tv_uid = (TextView) convertView.findViewById(R.id.textView_uid);
				holder.iv_portrait = (ImageView) convertView.findViewById(R.id.imageView_portrait);
				// state is read only when a row is inflated, which is enough because nothing
				// changes it after construction. It is unboxed here, so a null flag fails.
				holder.cb_state = (CheckBox) convertView.findViewById(R.id.checkBox_state);
				
				//在发送列表Activity中使用此UserInfoAdapter的时候 复用 此时要隐藏checkBox的
				if(state)
					holder.cb_state.setVisibility(View.GONE);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(list.get(position).getUserName());
			holder.tv_uid.setText(list.get(position).getUserID());
			holder.iv_portrait.setImageBitmap(list.get(position).getUserPhoto());
			
			//保持UI中checkBox勾选的状态
			// A recycled view still holds the previous row's listener and check: the listener is
			// taken off before the check is set, so restoring it fires no listener, and the new
			// listener is attached after.
			holder.cb_state.setOnCheckedChangeListener(null);
			// indexOf compares with equals, so a row counts as checked when an equal SPUserInfo is
			// in the selection.
			holder.cb_state.setChecked(cbSelectUserInfo.indexOf(list.get(position)) != -1);
			
			// position is captured for this bind, and the listener is replaced at every bind, so a
			// recycled checkbox always updates the user of the row it currently shows.
			holder.cb_state.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					
					if (isChecked){
						cbSelectUserInfo.add(list.get(position));
					}
					else
					{
						cbSelectUserInfo.remove(list.get(position));
					}
				}
			});
			return convertView;
		}
		
		
		
		
		/* 获取已经被选中的持有用户信息链表 */
		public List<SPUserInfo> getSelectUserInfoList()
		{
			// Returns the live selection list rather than a copy, so it reflects checks made after
			// the call.
			return cbSelectUserInfo;
		}
		
		/* UserInfoAdapter 初始化时 选中这些用户 */
		public void setCbSelectUserInfo(List cbList)
		{
			// Appends the given users as they are, with neither the retainAll filtering of the
			// four-argument constructor nor any check for users already selected.
			cbSelectUserInfo.addAll(cbList);
		}

		class ViewHolder
		{
			TextView tv_name, tv_uid;

			CheckBox cb_state;

			ImageView iv_portrait;
		}
	}
