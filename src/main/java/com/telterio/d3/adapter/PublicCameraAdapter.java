/*
 * Shows public cameras in one list with two sections, the collected cameras and then the common
 * ones, each headed by a title row. Only the first CommonCamera in the group is read:
 * getItemViewType and getItemId flatten its collected and common lists into list positions, and
 * getItem maps a position back to a Camera in the right list. getView inflates a title or camera
 * row by view type, and adaptiveView binds camera rows, sending clicks for video start, collecting
 * and the options panel to the CameraHandler. Each thumbnail shows a local preview file first,
 * then the ImageDownloader image keyed by serial number.
 */
package com.telterio.d3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.d3.CameraHandler;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.CommonCamera;
import com.telterio.d3.data.Group;
import com.telterio.d3.utils.ImageDownloader;
import com.telterio.d3.utils.ImageUtil;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

import java.io.File;

public class PublicCameraAdapter extends BaseAdapter {

	/**
	 * Only element 0 supplies rows and sizes; getCount and getItem read no other element.
	 */
	private Group<CommonCamera> group;
	private CameraHandler mCameraHandler;
	private Context mContext;
	private ImageDownloader mImgDownloader;
	/**
	 * These view types are also passed to onCollect, so the handler can tell a collected row
	 * (TYPE_COLLECTED) from a common one (TYPE_COMMON).
	 */
	public static final int TYPE_COLLECTED_TITLE = 0;
	public static final int TYPE_COLLECTED = 1;
	public static final int TYPE_COMMON_TITLE = 2;
	public static final int TYPE_COMMON = 3;

	/**
	 * Context, and so resources and inflation, comes from the handler, which also receives every
	 * row click.
	 */
	public PublicCameraAdapter(CameraHandler h) {
		mCameraHandler = h;
		mContext = mCameraHandler.getContext();
		this.group = new Group<CommonCamera>();
		mImgDownloader = new ImageDownloader(mContext);
	}

	public void Refresh(Group<CommonCamera> group) {
		// Null is stored as is; the count methods check for it, so the list simply shows empty.
		this.group = group;
		notifyDataSetChanged();
	}

	/**
	 * Rows are read from the first page's lists, so a later page's cameras join them there.
	 */
	@SuppressWarnings("unchecked")
	public void Add(Group<CommonCamera> group) {
		// this.group must already hold a first page from Refresh, because its two lists are the
		// ones extended.
		for (CommonCamera page : group) {
			((Group<Camera>) this.group.get(0).getCollected()).addAll((Group<Camera>) page.getCollected());
			((Group<Camera>) this.group.get(0).getCommon()).addAll((Group<Camera>) page.getCommon());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only rebinds rows, which rereads thumbnail files through getPreview.
	 */
	public void RefreshPreview() {
	    notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Two is added for the two title rows, which show even when both lists are empty.
		return group != null && group.size() > 0 ? group.get(0).getCount() + 2 : 0;
	}
	
	public int getCommonSize(){
		return group != null && group.size() > 0 ? group.get(0).getCommonSize() : 0;
	}
	public int getCollectedSize(){
		return group != null && group.size() > 0 ? group.get(0).getCollectedSize() : 0;
	}
	public int gettotalCount(){
		return group != null && group.size() > 0 ? group.get(0).getCount() : 0;
	}
	@Override
	public Camera getItem(int position) {
		Camera camera = new Camera();
		int type = getItemViewType(position);
		int id = Long.valueOf(getItemId(position)).intValue();
		if(id == -1){
			return new Camera();
		}
		// Positions beyond either list's end keep the blank Camera made above, so this never
		// returns null.
		if (id < getCount() && group.size() > 0) {  // Judge we get correct position.
			if (type == TYPE_COLLECTED  && getCollectedSize() > 0 && id < getCollectedSize() )
				camera = (Camera) group.get(0).getCollected().get(id);
			else if(type == TYPE_COMMON && getCommonSize()>0 && id < getCommonSize()){
				
				camera = (Camera) group.get(0).getCommon().get(id);
			}
		}
		return camera;
	}

	/**
	 * Index within the collected or common list; -1 for title rows.
	 */
	@Override
	public long getItemId(int position) {
		int type = getItemViewType(position);
		long id = -1;
		switch (type) {
		case TYPE_COLLECTED_TITLE: // title
			id = -1;
			break;
		case TYPE_COLLECTED: // collect cameras
			// Collected rows follow the single title row, so position 1 is index 0.
			id = position - 1;
			break;
		case TYPE_COMMON_TITLE: // title
			id = -1;
			break;
		case TYPE_COMMON: // common camera
			// Common rows follow the collected rows and both titles: with 3 collected, position 5
			// gives 5 - (3 + 2) = 0.
			id = position - (getCollectedSize()+2);
			break;
		default:
			id = -1;
			break;
		}
		return id;
	}

	@Override
    public int getViewTypeCount() {
        // Four view types let the list reuse a row only for a row of the same type, so the tag
        // cast in getView matches the holder class.
        return 4;
    }
	
	/**
	 * With 3 collected: row 0 is TYPE_COLLECTED_TITLE, rows 1 to 3 are TYPE_COLLECTED, row 4 is
	 * TYPE_COMMON_TITLE and rows 5 on are TYPE_COMMON. Rows at or past getCount fall back to
	 * TYPE_COLLECTED_TITLE.
	 */
	@Override
	public int getItemViewType(int position) {
		int id = 0;
		
		if (position == 0) {
			id = TYPE_COLLECTED_TITLE;
		}else if(position < getCollectedSize()+1){
			id = TYPE_COLLECTED;
		}else if(getCollectedSize()+1 == position){
			id = TYPE_COMMON_TITLE;
		}else if(position < getCount()){
			id = TYPE_COMMON;
		}
		
		return id;
	}
	
	
	
	
	

	class ViewHolder {
		ImageView iv_icon;
		View v_descPanel;

		ImageView iv_statusIcon;
		TextView tv_name;
		TextView tv_firmwareState;
		TextView tv_sn;
		ImageView iv_optionsBtn;

		View v_optionsPanel;
		View v_settingsIcon;
		View v_shareIcon; // not used
		View v_hiseventsicon;
		View v_verticalline;
		View v_collect;
		TextView tv_onlook_collect;
	}
	
	class TitleHolder{
	    TextView title;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int TYPE = getItemViewType(position);
		ViewHolder holder = null;
		TitleHolder mTitleHolder = null;
		if (convertView == null) {
			// Title and camera rows use different layouts and holder classes, and the type decides
			// which holder becomes the tag.
			if (TYPE == TYPE_COLLECTED_TITLE || TYPE == TYPE_COMMON_TITLE) {
				mTitleHolder = new TitleHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.public_camera_title, null);
				mTitleHolder.title = (TextView) convertView.findViewById(R.id.public_camera_title);
				convertView.setTag(mTitleHolder);
			}
			else if(TYPE == TYPE_COLLECTED||TYPE == TYPE_COMMON){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_public_camera, null);
			
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.camera_icon);
			holder.v_descPanel = convertView.findViewById(R.id.camera_desc_panel);

			holder.tv_name = (TextView) convertView.findViewById(R.id.camera_name);
			holder.iv_statusIcon = (ImageView) convertView.findViewById(R.id.camera_status_ic);
			holder.tv_firmwareState = (TextView) convertView.findViewById(R.id.firmware_state);
			holder.tv_sn = (TextView) convertView.findViewById(R.id.camera_sn);
			holder.iv_optionsBtn = (ImageView) convertView.findViewById(R.id.camera_options_btn);

			holder.v_optionsPanel = convertView.findViewById(R.id.options_panel);
			holder.v_settingsIcon = convertView.findViewById(R.id.settings_icon);
			holder.v_shareIcon = convertView.findViewById(R.id.share_icon);
			holder.v_hiseventsicon = convertView.findViewById(R.id.his_events_icon);
			holder.v_verticalline = convertView.findViewById(R.id.vertical_line);
			holder.v_collect = convertView.findViewById(R.id.onlook_collect);
			holder.tv_onlook_collect = (TextView)convertView.findViewById(R.id.tv_onlook_collect);
			convertView.setTag(holder);
			}

		} else {
			    if(TYPE == TYPE_COLLECTED_TITLE||TYPE == TYPE_COMMON_TITLE)
			    {
                    mTitleHolder = (TitleHolder) convertView.getTag();
			    }else if(TYPE == TYPE_COLLECTED||TYPE == TYPE_COMMON)
				{

				holder = (ViewHolder) convertView.getTag();
				// A recycled camera row may have been left unfolded; adaptiveView hides the panel,
				// so the arrow is reset to match.
				holder.iv_optionsBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_down));

				}
			

		}

		switch (TYPE) {
		case TYPE_COLLECTED_TITLE: // title
		    mTitleHolder.title.setText(mContext.getString(R.string.onlook_my_collect));
		    int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.publicCameraTitle);
		    // Bottom padding is added only when collected rows follow the title.
		    if(getCollectedSize()==0){
		        convertView.setPadding(0, padding, 0, 0);
		    }else{
		        convertView.setPadding(0, padding, 0, padding);
		    }
		    
		    break;
		case TYPE_COMMON_TITLE: // title
                mTitleHolder.title.setText(mContext.getString(R.string.public_cameras));
            break;
		case TYPE_COLLECTED: // collect cameras
		case TYPE_COMMON: // common camera
		        adaptiveView(holder, position);
		break;
		default:
			break;
		}
		return convertView;
	}


	private void adaptiveView(final ViewHolder holder, final int position) {
        // The position may map to no camera in the lists, in which case a blank Camera is bound.
        final Camera mCamera = getItem(position);
        holder.v_descPanel.setOnClickListener(new StartVideoListener(position));
        holder.tv_name.setText(mCamera.getTitle());
        holder.iv_statusIcon.setImageResource(getStatusIconId(mCamera));

        // Each bind starts folded, with the settings and history icons hidden, because the
        // recycled view may have shown another camera.
        holder.v_optionsPanel.setVisibility(View.GONE);
        holder.tv_sn.setText(mCamera.getSN());
        holder.tv_firmwareState.setText(getCameraStateText(mCamera.getState()));

        holder.v_settingsIcon.setVisibility(View.INVISIBLE);
        holder.v_hiseventsicon.setVisibility(View.GONE);
        holder.v_verticalline.setVisibility(View.INVISIBLE);
        holder.v_collect.setVisibility(View.VISIBLE);
        // The listener passes the row's view type, so the handler can tell an uncollect from a
        // collected row from a collect from a common row.
        holder.v_collect.setOnClickListener(new onCollectListener(position));
        if (getItemViewType(position) == PublicCameraAdapter.TYPE_COLLECTED) {
            holder.tv_onlook_collect.setText(mContext.getString(R.string.onlook_uncollect));
            holder.tv_onlook_collect.setSelected(true);
        } else if (getItemViewType(position) == PublicCameraAdapter.TYPE_COMMON) {
            holder.tv_onlook_collect.setText(mContext.getString(R.string.onlook_collect));
            holder.tv_onlook_collect.setSelected(false);
        }

        holder.iv_optionsBtn.setOnClickListener(new OptionUnfoldListener(holder, position));

        // The local preview is the placeholder while the downloader fetches by serial number.
        mImgDownloader.download(mCamera.getSN(), holder.iv_icon, getPreview(mCamera.getSN()));
    }
	
	String getCameraStateText(Camera.State state) {
		// Any state other than OFFLINE, including null, reads as online.
		if (state == Camera.State.OFFLINE) {
			return mContext.getString(R.string.offline);
		} else {
			return mContext.getString(R.string.online);
		}
	}

	String getCompleStatusText(Camera camera) {
		// Status 1 with compel 1 appends firmware_need_updrade, status 1 otherwise appends
		// firmware_have, status 2 appends firmware_upgrade, and any other status gives the plain
		// state text.
		if (camera.getFirmware().getStatus() == 1) {
			if (camera.getFirmware().getCompel() == 1) {
				return getCameraStateText(camera.getState()) + " (" + mContext.getString(R.string.firmware_need_updrade) + ")";
			} else {
				return getCameraStateText(camera.getState()) + " (" + mContext.getString(R.string.firmware_have) + ")";
			}
		} else if (camera.getFirmware().getStatus() == 2) {
			return getCameraStateText(camera.getState()) + " (" + mContext.getString(R.string.firmware_upgrade) + ")";
		}
		return getCameraStateText(camera.getState());
	}

	int getStatusIconId(Camera camera) {
		// Only ONLINE gets the online icon; every other state shows the offline one.
		if (camera.getState() == Camera.State.ONLINE) {
			return R.drawable.ic_camera_online;
		}
		return R.drawable.ic_camera_offline;
	}

	SpannableString getStateColorText(String text, Camera.State state) {
		SpannableString sp = new SpannableString(text);
		int color = state == Camera.State.ONLINE ? mContext.getResources().getColor(R.color.state_onLine_color) : mContext.getResources().getColor(R.color.state_offLine_color);
		// Only the first two characters are colored, so the text must be at least two characters
		// long or setSpan throws.
		sp.setSpan(new ForegroundColorSpan(color), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sp;
	}
	
	Bitmap getPreview(String sn) {
		// The pixel budget is icon width times icon height in pixels, for example 100 by 75 gives
		// 7500, and it is passed to getCompressedImage as the limit.
		int maxNumOfPixels = mContext.getResources().getDimensionPixelOffset(R.dimen.camera_icon_width)
				* mContext.getResources().getDimensionPixelOffset(R.dimen.camera_icon_height);
		File thumb = new File(Utils.getThumbPath(sn, mContext, ".jpeg"));
		File thumbbmp = new File(Utils.getThumbPath(sn, mContext, ".bmp"));
		// A non-empty .bmp preview wins over the .jpeg one, and empty files count as missing.
		if (thumbbmp.exists() && thumbbmp.length() > 0)
			return ImageUtil.getCompressedImage( thumbbmp.getAbsolutePath(), maxNumOfPixels);
		if (thumb.exists() && thumb.length() > 0) {
			return ImageUtil.getCompressedImage(thumb.getAbsolutePath(), maxNumOfPixels);
		} else {
			return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.my_camera_default);
		}
	}
	
	/**
	 * Each listener keeps the position it was bound for and is replaced on every bind.
	 */
	abstract class CameraHandlerListener implements View.OnClickListener{
		protected int position;
		public CameraHandlerListener(int position){
			this.position = position;
		}
	}
	
	class StartVideoListener extends CameraHandlerListener{
		public StartVideoListener(int position) {
			super(position);
		}
		@Override
		public void onClick(View v) {
			// The camera is looked up at click time from the current lists.
			Camera camera = getItem(position);
			if(camera!=null){
				mCameraHandler.onStartVideo(camera);
			}
		}
	}
	
	class onCollectListener extends CameraHandlerListener{
		public onCollectListener(int position) {
			super(position);
		}
		@Override
		public void onClick(View v) {
			Camera camera = getItem(position);
			if(camera!=null){
				mCameraHandler.onCollect(camera,getItemViewType(position));
			}
		}
	}
	
	class OptionUnfoldListener extends CameraHandlerListener{
		ViewHolder holder;
		public OptionUnfoldListener(ViewHolder holder,int position) {
			super(position);
			this.holder = holder;
		}
		@Override
		public void onClick(View v) {
			// The panel's own visibility holds the toggle state; the handler is told the new state
			// and the row position.
			if (holder.v_optionsPanel.getVisibility() == View.VISIBLE) {
				holder.v_optionsPanel.setVisibility(View.GONE);
				holder.iv_optionsBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_down));
				mCameraHandler.onUnfold(false,position);
			} else {
				holder.v_optionsPanel.setVisibility(View.VISIBLE);
				holder.iv_optionsBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_up));
				mCameraHandler.onUnfold(true,position);
			}
		}
	}
}
