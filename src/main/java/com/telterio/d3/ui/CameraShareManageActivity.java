/*
 * Shows the public share state of the camera from the "camera" intent extra and lets the user end
 * it. GetStatusTask reads the state from the server and, when the status is 0, adds one ShareItem
 * to mShareList, which ShareAdapter draws. Each row's delete button holds an OnDeleteListener
 * bound to that row's item; it starts DeleteTask, which asks the server to remove the share and
 * drops the item only on success. The list is a SwipeListView set up in initSwipeListView.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.Share;
import com.telterio.d3.data.ShareItem;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.BaseSwipeListViewListener;
import com.telterio.d3.widget.SwipeListView;
import com.qihoo.jia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraShareManageActivity extends AppBaseActivity {
	/**
	 * The adapter's backing list; it is changed only in onPostExecute callbacks, so always on the
	 * UI thread.
	 */
	private ArrayList<ShareItem> mShareList = new ArrayList<ShareItem>();
	private View mLoadingView;
	private SwipeListView mShareListView;
	private ShareAdapter mAdapter;
	private TextView mTitleText;
	private Camera camera;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside (false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		camera = (Camera) getIntent().getSerializableExtra("camera");
		// Returning before setContentView means no views are looked up for a missing camera.
		if (camera == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_share_manage_list);
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(R.string.share_members);
		mLoadingView = findViewById(R.id.loading_view);
		View empty = findViewById(R.id.empty);
		mShareListView = (SwipeListView) findViewById(R.id.manage_list);
		// The empty view appears whenever the list has no item, such as when the status is not 0
		// or the request failed.
		mShareListView.setEmptyView(empty);
		initSwipeListView();
		mAdapter = new ShareAdapter();
		mShareListView.setAdapter(mAdapter);
		// The task starts after the adapter is attached, so its onPostExecute can notify it.
		new GetStatusTask().execute();
	}

	class ShareAdapter extends BaseAdapter {
		private SimpleDateFormat sDate;

		@SuppressLint("SimpleDateFormat")
		public ShareAdapter() {
			// Share times are shown to the minute with this pattern.
			sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		public int getCount() {
			return mShareList.size();
		}

		public Object getItem(int position) {
			return mShareList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ShareItem item = mShareList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CameraShareManageActivity.this).
						inflate(R.layout.item_camera_share_manage, null);
				holder.share_time = (TextView) convertView.findViewById(R.id.share_time);
				holder.share_platform = (TextView) convertView.findViewById(R.id.share_platform);
				holder.deleteBtn = (Button) convertView.findViewById(R.id.delete_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.share_time.setText(sDate.format(item.sharetime));
			holder.share_platform.setText(item.name);
			// A fresh listener is made on every bind, so a recycled row's button always deletes
			// the item it currently shows.
			OnDeleteListener deleteListener = new OnDeleteListener();
			deleteListener.setItem(item);
			holder.deleteBtn.setOnClickListener(deleteListener);

			return convertView;
		}

		class ViewHolder {
			TextView share_time;
			TextView share_platform;
			Button deleteBtn;
		}
	}

	/**
	 * Fetches the share state in the background and turns a status 0 into the single list row; the
	 * list stays hidden behind the loading view meanwhile.
	 */
	class GetStatusTask extends AsyncTask<Void, Void, Integer> {

		Share share;

		@Override
		protected void onPreExecute() {
			mLoadingView.setVisibility(View.VISIBLE);
			mShareListView.setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("sn", camera.getSN());
				TelterioHttpApi apiAgent =
						new TelterioHttpApi(CameraShareManageActivity.this);
				// Each task builds its own TelterioHttpApi with this activity as its argument.
				share = apiAgent.doCommonShareState(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 452 when no response was received
			return share!=null?share.getErrorCode():452;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result.intValue() == 0) {
				// A status other than 0 adds nothing, so the empty view is shown.
				if (share.getStatus() == 0) {
					ShareItem item = new ShareItem();
					// The row is labelled with the camera title rather than a platform name.
					item.name = camera.getTitle();
					item.sharetime = share.getSharetime();
					item.status = 0;
					mShareList.add(item);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				if (share != null) {
					showErrorToast(share.getStatusCode(),share.getErrorCode(),share.getErrorMsg());
				}
			}
			// The loading view is swapped back for the list on every outcome.
			mLoadingView.setVisibility(View.GONE);
			mShareListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ends the camera's public share; the row goes once the server agrees.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Integer> {
		ShareItem mItem;
		Head head;

		DeleteTask(ShareItem item) {
			mItem = item;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("sn", camera.getSN());
				head = new TelterioHttpApi(CameraShareManageActivity.this).doCommonRemove(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This uses the same 452 convention as GetStatusTask.
			return head != null ? head.getErrorCode() : 452;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			if (result.intValue() == 0) {
				// ArrayList.remove(Object) drops the first element equal to the bound item, and
				// the adapter is then refreshed.
				mShareList.remove(mItem);
				mAdapter.notifyDataSetChanged();
			} else if (head != null) {
				showErrorToast(head.getStatusCode(), head.getErrorCode(), head.getErrorMsg());
			}
		}
	}

	class OnDeleteListener implements View.OnClickListener {
		ShareItem mItem;

		public void setItem(ShareItem item) {
			mItem = item;
		}

		@Override
		public void onClick(View view) {
			// This guards a listener whose setItem was never called.
			if (mItem == null) {
				return;
			}
			DeleteTask deleteTask = new DeleteTask(mItem);
			deleteTask.execute();
		}

	}

	public void initSwipeListView() {
		// Most callbacks are left empty; the start and click callbacks only log the position.
		mShareListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.d("swipe", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(int position) {
				Log.d("swipe", String.format("onClickFrontView %d", position));
			}

			@Override
			public void onClickBackView(int position) {
				Log.d("swipe", String.format("onClickBackView %d", position));
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}

		});

		// Only left swipes open a row; the left offset is 250 dp, with no animation time, and a
		// long press also opens the row.
		mShareListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		mShareListView.setSwipeActionLeft(0);
		mShareListView.setSwipeActionRight(0);
		mShareListView.setOffsetLeft(Utils.convertDpToPixel(this, 250f));
		mShareListView.setOffsetRight(Utils.convertDpToPixel(this, 0f));
		mShareListView.setAnimationTime(0);
		mShareListView.setSwipeOpenOnLongPress(true);
	}

}
