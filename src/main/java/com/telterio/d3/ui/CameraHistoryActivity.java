/*
 * Shows a paged list of one camera's history events, taken from the "camera" intent extra.
 * onCreate and onNewIntent set up the list and queue a first-page GetEventTask on TaskExecutor.
 * Pull-to-refresh reloads page 1, and reaching the bottom advances page and appends. The task
 * posts its result through handler, and doMessage consumes it, using arg1 to choose between
 * replacing (0) and appending (1). The isLoading flag and the page counter are shared between the
 * UI callbacks and the task, so only one load is queued at a time.
 */
package com.telterio.d3.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.adapter.HistoryEventAdapter;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Event;
import com.telterio.d3.data.Group;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.PullToRefreshListView;
import com.qihoo.jia.R;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraHistoryActivity extends AppBaseActivity implements PullToRefreshListView.OnRefreshListener, PullToRefreshListView.OnBottomListener{

	private Camera camera;
	private TextView mTitleText;
	private PullToRefreshListView mMessageListView;
	private HistoryEventAdapter adapter;
	/**
	 * Pages are 1-based; refresh resets to 1 and a bottom load increments before queuing, while
	 * row is the page size used to detect the last page.
	 */
	private int page = 1;
	private int row = 15;
	private boolean isLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camera = (Camera)getIntent().getSerializableExtra("camera");
		if(camera==null){
			Toast.makeText(this, R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			setContentView(R.layout.activity_history_list);
			//设备标题
			mTitleText = (TextView) findViewById(R.id.common_title_text);
			mTitleText.setText(camera.getTitle());
			//初始化view
			mMessageListView = (PullToRefreshListView)findViewById(R.id.message_list);
			adapter = new HistoryEventAdapter(this, camera);
			mMessageListView.setAdapter(adapter);
			mMessageListView.setEmptyText(getString(R.string.empty_message_list));
			mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Event event = (Event)parent.getItemAtPosition(position);
					// Only type-3 events open an image, named from serial, create time and type,
					// e.g. serial "A1", time 100 → "A1-100-3"; an empty or absent file means the
					// download hasn't finished.
					if(event.getType()==3){
						String fileName = camera.getSN()+"-"+event.getCreatetime()+"-"+event.getType();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = new File(Utils.getPreviewPath(fileName,CameraHistoryActivity.this));
						if(file.exists()&&file.length()>0){
							Uri mUri = Uri.fromFile(file);
				    		intent.setDataAndType(mUri, "image/*");
				    		startActivity(intent);
						}else{
							showToast(getString(R.string.wait_load_complete));
						}
					}
				}
				
			});
			mMessageListView.setOnRefreshListener(this);
			mMessageListView.setOnBottomListener(this);
			
			//获取事件列表
			TaskExecutor.Execute(new GetEventTask(0));
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		camera = (Camera)intent.getSerializableExtra("camera");
		if(camera==null){
			Toast.makeText(this, R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// Paging state is reset so the new camera starts at page 1 and its load isn't blocked
			// by a flag left from the previous camera.
			isLoading = false;
			page = 1;
			mTitleText.setText(camera.getTitle());
			//初始化view
			adapter = new HistoryEventAdapter(this, camera);
			mMessageListView.setAdapter(adapter);
			//获取事件列表
			TaskExecutor.Execute(new GetEventTask(0));
		}
	}

	@Override
	public void onRefresh() {
		if(!isLoading){
			isLoading = true;
			page = 1;
			TaskExecutor.Execute(new GetEventTask(0));
		}
	}

	@Override
	public void OnBottom() {
		if(!isLoading){
			// The page is advanced before the task runs, because the task reads the field at run
			// time rather than taking it as an argument.
			page ++;
			isLoading = true;
			TaskExecutor.Execute(new GetEventTask(1));
		}
	}
	
	@Override
	public void onBackPressed() {
		boolean hasMain = false;
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 100 running tasks for one whose base activity is TabMainActivity; if none is
		// found, that activity is started with CLEAR_TOP so leaving this screen doesn't exit the
		// app.
		List<ActivityManager.RunningTaskInfo> appList = manager.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo mRti : appList) {
			if (mRti.baseActivity.getClassName().equals(TabMainActivity.class.getName())) {
				hasMain = true;
			}
		}
		if(hasMain){
			finish();
		}else{
			Intent intent = new Intent(this,TabMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	class GetEventTask implements Runnable{
		
		/**
		 * Copied into the message's arg1: 0 replaces the list, 1 appends to it.
		 */
		private int arg = 0;
		
		public GetEventTask(int arg){
			this.arg = arg;
		}

		@Override
		public void run() {
			try {
				// isLoading blocks further refresh or bottom loads until doMessage clears it; refresh
				// and bottom set it already when queuing. It is cleared here too when building
				// params fails, since no message is sent then.
				isLoading = true;
				Message successMsg = handler.obtainMessage();
				successMsg.arg1 = arg;
				JSONObject params = new JSONObject();
				params.put("sn", camera.getSN());
				params.put("page", page);
				params.put("row", row);
				successMsg.obj = mHttpApi.dogetEventList(params);
				handler.sendMessage(successMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				isLoading = false;
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doMessage(Message msg) {
		super.doMessage(msg);
		// Cleared first, so even a null result lets the next refresh or bottom load proceed.
		isLoading = false;
		if(msg.obj!=null){
			Group<Event> group = (Group<Event>)msg.obj;
			if(group.getErrorCode()==0){
				if(msg.arg1==0){
					mMessageListView.onRefreshComplete("");
					if(group.size()>0){
						adapter.Refresh(group);
						// A short page ends paging, e.g. with row 15 a page of 9 events means no
						// further pages.
						if(group.size()<row){
							mMessageListView.setHasMore(false);
						}
					}else{
						mMessageListView.setHasMore(false);
					}
				}else if(msg.arg1==1){
					if(group.size()>0){
						adapter.Add(group);
						if(group.size()<row){
							mMessageListView.setHasMore(false);
						}
					}else{
						// An empty appended page also ends paging and tells the user there is no
						// more data.
						mMessageListView.setHasMore(false);
						showToast(getString(R.string.no_data));
					}
				}
			}else{
				// On an error code a refresh empties the list, while a failed append keeps what
				// was already shown.
				if(msg.arg1==0){
					adapter.Refresh(null);
					mMessageListView.onRefreshComplete("");
					mMessageListView.setHasMore(false);
				}
				showErrorToast(group.getStatusCode(),group.getErrorCode(),group.getErrorMsg());
			}
		}
	}

	
}
