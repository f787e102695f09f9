/*
 * Lists camera events as rows showing time, event kind and an icon, either for one camera (when
 * built with a Camera) or for all cameras. Refresh swaps the backing Group and Add appends to it,
 * and both trigger a rebind in which getView reads each row through getItem. The camera field
 * chooses the row layout, hides or shows the clickable camera name, and decides whose serial
 * number builds the motion thumbnail key. In the all-cameras mode, tapping a name opens
 * CameraHistoryActivity for that event's camera.
 */
package com.telterio.d3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Event;
import com.telterio.d3.data.Group;
import com.telterio.d3.ui.CameraHistoryActivity;
import com.telterio.d3.utils.ImageDownloader;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

public class HistoryEventAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflate;
	private Group<Event> group;
	private Camera camera;
	private ImageDownloader mImageDownloader;
	/**
	 * Single-camera mode: every row uses item_alert_message, and every thumbnail key uses this
	 * camera's serial number.
	 */
	public HistoryEventAdapter(Context context,Camera camera) {
		this.context = context;
		inflate = LayoutInflater.from(context);
		this.group = new Group<Event>();
		this.camera = camera;
		mImageDownloader = new ImageDownloader(context);
	}
	/**
	 * All-cameras mode: camera stays null, so rows show the camera name and use each event's own
	 * serial number.
	 */
	public HistoryEventAdapter(Context context) {
		this.context = context;
		inflate = LayoutInflater.from(context);
		this.group = new Group<Event>();
		mImageDownloader = new ImageDownloader(context);
	}
	public void Refresh(Group<Event> group) {
		// Keeps the caller's group itself, so later Add calls append into that same object. A null
		// group shows as empty, and a later Add starts a new group.
		this.group = group != null ? group : new Group<Event>();
		notifyDataSetChanged();
	}

	public void Add(Group<Event> group) {
		this.group.addAll(group);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return group != null ? group.size() : 0;
	}

	@Override
	public Event getItem(int position) {
		// Out-of-range positions get a blank Event instead of an exception, so bind code and click
		// handlers can read its fields without a null check.
		return group != null && position < getCount() ? group.get(position) : new Event();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// camera never changes after construction, so a recycled view always comes from the same
		// layout a new one would use.
		if (convertView == null) {
			holder = new ViewHolder();
			if(camera != null){
				convertView = inflate.inflate(R.layout.item_alert_message, null);
			}else{
			convertView = inflate.inflate(R.layout.item_message, null);
			}
			holder.icon = (ImageView) convertView.findViewById(R.id.message_icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.detect = (TextView) convertView.findViewById(R.id.detect);
			holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(camera != null){
			holder.name.setVisibility(View.GONE);
		}else{
			// A new listener is set on every bind, so a recycled row opens its current position,
			// not the one it first showed.
			holder.name.setOnClickListener(new CameraNameOnClickListener(position));
			holder.name.setText(getItem(position).getTitle());
		}
		holder.time.setText(Utils.getFormatDate(getItem(position).getCreatetime()));
		// Only types 2, 3 and 4 set the detail text, arrow and icon, and only motion events show
		// the arrow and a downloaded thumbnail.
		switch (getItem(position).getType()) {
		case 2:
			holder.detect.setText(R.string.offline_detected);
			holder.arrow.setVisibility(View.GONE);
			holder.icon.setImageResource(R.drawable.ic_alarm_offline);
			break;
		case 3:
			holder.detect.setText(R.string.motion_detected);
			holder.arrow.setVisibility(View.VISIBLE);
			// The key joins serial number, creation time and type with dashes: serial ab12, time
			// 1400000000 and type 3 give ab12-1400000000-3.
			String fileName = getSN(getItem(position))+"-"+getItem(position).getCreatetime()+"-"+getItem(position).getType();
			mImageDownloader.download(fileName, holder.icon, BitmapFactory.decodeResource(context.getResources(), R.drawable.my_camera_default));
			break;
		case 4:
			holder.detect.setText(R.string.sound_detected);
			holder.arrow.setVisibility(View.GONE);
			holder.icon.setImageResource(R.drawable.ic_alarm_sound);
			break;
		default:
			break;
		}
		return convertView;
	}
	
	private String getSN(Event mEvent){
		return camera != null?camera.getSN():mEvent.getSN();
		
	}
	
	class ViewHolder {
		ImageView icon; //Event thumbnail.
		ImageView arrow;
		TextView name; //Camera name, present for all camera's message page.
		TextView time; //Event occurred time.
		TextView detect; //Event type, motion or sound or offLine.
	}
	
	class CameraNameOnClickListener implements View.OnClickListener{
		private int position;
		public CameraNameOnClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// The position is read at click time, so the event is whatever sits there now, and the
			// new Camera carries only its serial number and title.
			Event event = getItem(position);
			Camera mCamera = new Camera();
			mCamera.setSN(event.getSN());
			mCamera.setTitle(event.getTitle());
			Intent mIntent = new Intent(context,CameraHistoryActivity.class);
			mIntent.putExtra("camera", mCamera);
			context.startActivity(mIntent);
		}
		
	}
	

}
