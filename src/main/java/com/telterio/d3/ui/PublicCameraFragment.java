/*
 * Shows public cameras in a paged pull-to-refresh list and lets the user collect or uncollect one.
 * GetCamTask and CollectTask run on TaskExecutor, block on TelterioHttpApi, and post start, finish
 * and fail messages to the handler. The handler's arg2 sends each message to handlerCamList or
 * handlerCollect, which update the views on the handler's thread. mPageNo is shared: a full reload
 * resets it to 1, a bottom load raises it, and GetCamTask reads it when it runs. In the finish
 * message, arg1 picks whether the page replaces the adapter (0) or is appended (1). A successful
 * collect reloads the first page.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telterio.d3.CameraHandler;
import com.telterio.d3.adapter.PublicCameraAdapter;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.CommonCamera;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Head;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.widget.PullToRefreshListView;
import com.qihoo.jia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PublicCameraFragment extends Fragment implements CameraHandler, PullToRefreshListView.OnRefreshListener,
		PullToRefreshListView.OnBottomListener {
	/**
	 * The page GetCamTask requests: 1 for any full reload, raised by one for each bottom load.
	 */
	private int mPageNo = 1;
	/**
	 * A page whose first item reports a count below this value ends paging.
	 */
	private int pageSize = 50;
	private PublicCameraAdapter mCameraAdapter;
	public PullToRefreshListView mCamerasView;
	private TelterioHttpApi mHttpApi;
	private View mWaitingView;
	/**
	 * Only refresh sets this, so only its start message swaps the list for the waiting view; pull
	 * and bottom loads clear it.
	 */
	private boolean showWaitingView = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHttpApi = new TelterioHttpApi(getActivity());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_public_cameras, null);
		initView(root);
		return root;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(mCameraAdapter != null) {
			mCameraAdapter.RefreshPreview();
		}
	}
	private void initView(View root) {
		mWaitingView = root.findViewById(R.id.waiting_view);
		mCamerasView = (PullToRefreshListView) root.findViewById(R.id.my_camera_list);
		mCameraAdapter = new PublicCameraAdapter(this);
		mCamerasView.setAdapter(mCameraAdapter);
		mCamerasView.setDivider(null);
		mCamerasView.setEmptyText(getString(R.string.empty_public_camera_list));
		mCamerasView.setOnRefreshListener(this);
		mCamerasView.setOnBottomListener(this);
	}
	/**
	 * While the waiting view is up, this only shows a toast. Otherwise it reloads page 1 when
	 * compel is set or the adapter is empty. Without compel the finish message is held 300 ms;
	 * with compel it is sent at once.
	 */
	public void refresh(boolean isShowRefresh, boolean compel){
		if(mWaitingView.getVisibility() != View.VISIBLE){
			if(compel || mCameraAdapter.getCount() == 0){
				showWaitingView = true;
				mPageNo = 1;
				mCamerasView.setHasMore(true);
				TaskExecutor.Execute(new GetCamTask(0, compel?0:300));
			}
		}else{
			// The cast needs the host activity to be a TabMainActivity, or it throws
			// ClassCastException.
			if(isShowRefresh) ((TabMainActivity)getActivity()).showToast(getString(R.string.refreshing));
		}
	}
	@Override
	public ArrayList<Camera> getCameraList() {
		return null;
	}
	@Override
	public boolean isPublic() {
		return true;
	}
	@Override
	public void onStartVideo(Camera camera) {
		Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
		// The player is told that this camera comes from the public list.
		i.putExtra("public", true);
		i.putExtra("camera", camera);
		getActivity().startActivity(i);
	}
	@Override
	public void onSetting(Camera camera) {
	}
	@Override
	public void onShare(Camera camera) {
	}
	@Override
	public void onHistoricalEvents(Camera camera) {
	}
	@Override
	public void onCollect(Camera camera, int type) {
		TaskExecutor.Execute(new CollectTask(camera, type));
	}
	@Override
	public void onUnfold(boolean isUnfold, int positon) {
		// A position past the adapter's end is ignored rather than selected.
		if(positon < mCameraAdapter.getCount()){
			mCamerasView.setSelection(positon);
		}
	}
	@Override
	public void onRefresh() {
		showWaitingView = false;
		mPageNo = 1;
		// arg 0 makes the finish handler replace the adapter contents with page 1.
		TaskExecutor.Execute(new GetCamTask(0, 0));
	}
	@Override
	public void OnBottom() {
		// hasMore turns false after a short or empty page, so bottom hits do nothing until a
		// reload sets it again.
		if(mCamerasView.isHasMore()){
			showWaitingView = false;
			// The page number is raised here, before the task runs, and GetCamTask reads it on the
			// executor thread.
			mPageNo ++;
			TaskExecutor.Execute(new GetCamTask(1, 0));
		}
	}
	/**
	 * The type is the row's view type: TYPE_COLLECTED uncollects and TYPE_COMMON collects. Any
	 * other type still sends a finish message with a null obj, which handlerCollect ignores.
	 */
	class CollectTask implements Runnable {
		private Camera camera;
		private int type;
		public CollectTask(Camera camera, int type){
			this.camera = camera;
			this.type = type;
		}
	    public void run() {
	    	// The start message is sent before the blocking call so the UI can react while it
	    	// runs.
	    	Message runMsg = handler.obtainMessage();
	    	runMsg.what = 4371;
	    	runMsg.arg1 = type;
	    	runMsg.arg2 = 1;
	    	handler.sendMessage(runMsg);
			try {
				Message successMsg = handler.obtainMessage();
				successMsg.what = 4369;
				successMsg.arg1 = type;
				successMsg.arg2 = 1;
				JSONObject params = new JSONObject();
				params.put("sn", camera.getSN());
				// The network call blocks this worker thread; its reply, or null, becomes the
				// finish message's obj.
				if(type == PublicCameraAdapter.TYPE_COLLECTED){
					successMsg.obj = mHttpApi.doUnCollected(params);
		        }else if(type == PublicCameraAdapter.TYPE_COMMON){
		        	successMsg.obj = mHttpApi.doCollected(params);
		        }
				handler.sendMessage(successMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				Message eMsg = handler.obtainMessage();
		    	eMsg.what = 4373;
		    	eMsg.arg1 = type;
		    	eMsg.arg2 = 1;
		    	handler.sendMessage(eMsg);
			}
	    }
	}
	/**
	 * arg is 0 for a full reload and 1 for an appended page. delay holds back only the finish
	 * message, not the start message.
	 */
	class GetCamTask implements Runnable {
		private int arg;
		private int delay = 0;
		public GetCamTask(int arg, int delay){
			this.arg = arg;
			this.delay = delay;
		}
	    public void run() {
	    	Message runMsg = handler.obtainMessage();
	    	runMsg.what = 4371;
	    	runMsg.arg1 = arg;
	    	runMsg.arg2 = 0;
	    	handler.sendMessage(runMsg);
			try {
				Message successMsg = handler.obtainMessage();
				successMsg.what = 4369;
				successMsg.arg1 = arg;
				successMsg.arg2 = 0;
				JSONObject data = new JSONObject();
				// Every request sends an empty category and the current mPageNo.
				data.put("category", "");
				data.put("page", mPageNo);
				successMsg.obj = mHttpApi.doCommonList(data);
				handler.sendMessageDelayed(successMsg, delay);
			} catch (JSONException e) {
				e.printStackTrace();
				// Only a JSON build error reaches this path; a failed request still arrives as a
				// finish message.
				Message eMsg = handler.obtainMessage();
		    	eMsg.what = 4373;
		    	eMsg.arg1 = arg;
		    	eMsg.arg2 = 0;
		    	handler.sendMessage(eMsg);
			}
	    }
	}
	@Override
	public Context getContext() {
		return getActivity();
	}
	// arg2 selects the task: 0 = camera list, 1 = collect.
	// what: 4371 = load started, 4369 = load finished, 4373 = load failed.
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A message with any other arg2 is dropped.
            switch (msg.arg2) {
            case 0:
            	handlerCamList(msg);
            	break;
            case 1:
            	handlerCollect(msg);
            	break;
            }
        }
    };
	private void handlerCollect(Message msg){
        // Only the finish message is handled here; start and fail messages from CollectTask have
        // no effect.
        switch (msg.what) {
        case 4369:
        	if(msg.obj != null){
        		Head head = (Head) msg.obj;
        		if(head.getErrorCode() == 0){
        			// On success the whole list is reloaded from page 1 so the collected state
        			// shown matches the server.
        			onRefresh();
        		}else{
        			((AppBaseActivity)getActivity()).showErrorToast(head.getStatusCode(), head.getErrorCode(), head.getErrorMsg());
        		}
        	}
        	break;
        }
	}
	@SuppressWarnings("unchecked")
	private void handlerCamList(Message msg){
        switch (msg.what) {
        case 4371:
        	if(showWaitingView){
        		mCamerasView.setVisibility(View.GONE);
        		mWaitingView.setVisibility(View.VISIBLE);
        	}
        	break;
        case 4373:
        	mCamerasView.setVisibility(View.VISIBLE);
    		mWaitingView.setVisibility(View.GONE);
        	break;
        case 4369:
        	mCamerasView.setVisibility(View.VISIBLE);
    		mWaitingView.setVisibility(View.GONE);
    		// The list and waiting view are restored before the checks below, so a dropped result
    		// still leaves the list visible.
    		mCamerasView.onRefreshComplete("");
    		if(getActivity() == null || getActivity().isFinishing() || msg.obj == null) return;
    		Group<CommonCamera> mCommon = (Group<CommonCamera>) msg.obj;
        	if(mCommon.getErrorCode() == 0){
        		if(mCommon.size() != 0){
        			if(msg.arg1 == 0){
        				// The check reads the count on the first item, not the list size. For
        				// example, a count of 30 is below 50, so paging stops.
        				if(mCommon.get(0).getCount() < pageSize){
        					mCamerasView.setHasMore(false);
        				}
        				mCameraAdapter.Refresh(mCommon);
        			}else if(msg.arg1 == 1){
        				if(mCommon.get(0).getCount() < pageSize){
        					mCamerasView.setHasMore(false);
        				}
        				mCameraAdapter.Add(mCommon);
        			}
        		}else{
        			// An empty first page clears the list; an empty page of any kind ends paging.
        			if(msg.arg1 == 0){
        				mCameraAdapter.Refresh(null);
        			}
        			mCamerasView.setHasMore(false);
        		}
        	}else{
        		// An error on a bottom load keeps the items already shown and the paging state.
        		if(msg.arg1 == 0){
        			mCameraAdapter.Refresh(null);
        			mCamerasView.setHasMore(false);
        		}
        		((AppBaseActivity)getActivity()).showErrorToast(mCommon.getStatusCode(), mCommon.getErrorCode(), mCommon.getErrorMsg());
        	}
        	break;
        }
	}
}
