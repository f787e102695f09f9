/*
 * Loads the message list page by page and shows it in a pull-to-refresh list. A background task
 * builds the page request, calls the HTTP API and posts the result to a main-thread Handler. The
 * Handler then updates the adapter, the refresh header and the "has more" flag. The task reads
 * page and row while the UI thread changes them, so page must be set before a task is submitted. A
 * visible waiting view means a load is in progress, and refresh, pull-to-refresh and bottom paging
 * all start nothing while it is shown.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telterio.d3.adapter.HistoryEventAdapter;
import com.telterio.d3.data.Event;
import com.telterio.d3.data.Group;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.PullToRefreshListView;
import com.qihoo.jia.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MessageFragment extends Fragment implements
		PullToRefreshListView.OnRefreshListener, PullToRefreshListView.OnBottomListener {

	/**
	 * Pull-to-refresh list that reports onRefresh and OnBottom back to this fragment.
	 */
	private PullToRefreshListView mMessageListView;
	private TelterioHttpApi mHttpApi;
	private HistoryEventAdapter adapter;
	/**
	 * Full-screen loading view; its visibility doubles as the "load in progress" flag checked
	 * before starting a task.
	 */
	private View mWaitingView;

	/**
	 * Page number sent with the next request; reset to 1 by refresh and onRefresh, incremented by
	 * OnBottom.
	 */
	private int page = 1;
	/**
	 * Page size; a result shorter than this is taken as the last page.
	 */
	private int row = 15;
	/**
	 * True for refresh(), false for pull-to-refresh, where the list header shows progress instead
	 * of the waiting view.
	 */
	private boolean showWaitingView = true;

	/**
	 * Runs on the main thread and applies each message posted by GetEventTask.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_GET_EVENT_START:
				if (showWaitingView) {
					mWaitingView.setVisibility(View.VISIBLE);
					mMessageListView.setVisibility(View.GONE);
				}

				break;

			// arg1 carries the task mode: 0 replaces the list, 1 appends a page.
			case WHAT_GET_EVENT_ED_SUCEESS:
				if (showWaitingView) {
					mWaitingView.setVisibility(View.GONE);
					mMessageListView.setVisibility(View.VISIBLE);
				}

				// The activity may be gone by the time a delayed result arrives; UI work and the
				// TabMainActivity casts below need it.
				if (getActivity() == null || getActivity().isFinishing())
					break;

				if (msg.obj != null) {

					Group<Event> event = (Group<Event>) msg.obj;

					if (event.getErrorCode() == 0) {

						if (msg.arg1 == 0) {
							mMessageListView.onRefreshComplete("");
							if (event.size() > 0) {
								adapter.Refresh(event);

								// Example: with row 15, a first page of 9 events fills the list
								// and turns paging off.
								if (event.size() < row) {
									mMessageListView.setHasMore(false);
								}

							} else {
								adapter.Refresh(null);
								mMessageListView.setHasMore(false);
							}

						} else if (msg.arg1 == 1) {
							if (event.size() > 0) {
								adapter.Add(event);

								if (event.size() < row) {
									mMessageListView.setHasMore(false);
								}

							} else {
								mMessageListView.setHasMore(false);

								((TabMainActivity) getActivity())
										.showToast(getString(R.string.no_data));
							}
						}
					} else {
						// A failed first page clears the list; a failed later page keeps what is
						// already shown.
						if (msg.arg1 == 0) {
							adapter.Refresh(null);
							mMessageListView.onRefreshComplete("");
							mMessageListView.setHasMore(false);
						}

						((TabMainActivity) getActivity()).showErrorToast(
								event.getStatusCode(), event.getErrorCode(),
								event.getErrorMsg());

					}
				} else {
					// A null result stops paging and closes the refresh header. The list is left as
					// it was.
					mMessageListView.onRefreshComplete("");
					mMessageListView.setHasMore(false);
				}
				break;

			// Sent only when building the request JSON fails.
			case WHAT_NETWORK_ERROR:
				if (showWaitingView) {
					mWaitingView.setVisibility(View.GONE);
					mMessageListView.setVisibility(View.VISIBLE);
				}
				mMessageListView.setHasMore(false);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHttpApi = new TelterioHttpApi(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_message_center, null);

		mMessageListView = (PullToRefreshListView) view
				.findViewById(R.id.message_list);
		mWaitingView = view.findViewById(R.id.waiting_view);

		adapter = new HistoryEventAdapter(getActivity());
		mMessageListView.setAdapter(adapter);

		mMessageListView.setEmptyText(getString(R.string.empty_message_list));
		mMessageListView.setOnRefreshListener(this);
		mMessageListView.setOnBottomListener(this);
		mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Event event = (Event) parent.getItemAtPosition(position);

				// Only type 3 events open a preview image; other types ignore the click.
				if (event.getType() == 3) {
					// The cached preview file name is SN-createtime-type, the same name passed to
					// Utils.getPreviewPath.
					String fileName = event.getSN() + "-"
							+ event.getCreatetime() + "-" + event.getType();

					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW);

					File file = new File(Utils.getPreviewPath(fileName,
							getActivity()));

					// A missing or empty file means the preview is not downloaded yet, so the user
					// gets a "wait" toast instead of an empty viewer.
					if (file.exists() && file.length() > 0) {

						Uri mUri = Uri.fromFile(file);

						intent.setDataAndType(mUri, "image/*");
						MessageFragment.this.startActivity(intent);
					} else {
						ShowToastUtil.showToast(getActivity(),
								getString(R.string.wait_load_complete));
					}

				}
			}
		});

		return view;
	}

	/**
	 * compel forces a reload; without it, a reload happens only when the list is empty, and its
	 * result is posted 300 ms late. If a load is already running, nothing starts and a toast is
	 * shown when isShowToast is true.
	 */
	public void refresh(boolean isShowToast, boolean compel) {
		if (mWaitingView.getVisibility() != View.VISIBLE) {

			if (compel || adapter.getCount() == 0) {
				showWaitingView = true;
				page = 1;
				TaskExecutor.Execute(new GetEventTask(0, compel ? 0 : 300));
			}

		} else {

			if (isShowToast) {
				((TabMainActivity) getActivity())
						.showToast(getString(R.string.refreshing));
			}

		}
	}

	@Override
	public void OnBottom() {

		if (mWaitingView.getVisibility() != View.VISIBLE) {
			page++;
			TaskExecutor.Execute(new GetEventTask(1, 0));
		}
	}

	@Override
	public void onRefresh() {

		if (mWaitingView.getVisibility() != View.VISIBLE) {
			showWaitingView = false;
			page = 1;
			TaskExecutor.Execute(new GetEventTask(0, 0));
		}
	}

	/**
	 * arg becomes msg.arg1 (0 replace, 1 append); delay is how long the result message is held
	 * before delivery.
	 */
	class GetEventTask implements Runnable {

		private int arg = 0;
		private int delay = 0;

		public GetEventTask(int arg, int delay) {
			this.arg = arg;
			this.delay = delay;

		}

		@Override
		public void run() {
			Message msg = null;
			try {
				// START goes out at once, before the blocking API call, so the waiting view shows
				// during the fetch.
				handler.obtainMessage(WHAT_GET_EVENT_START).sendToTarget();

				msg = handler.obtainMessage();
				msg.what = WHAT_GET_EVENT_ED_SUCEESS;
				msg.arg1 = arg;

				JSONObject json = new JSONObject();
				json.put("page", page);
				json.put("row", row);
				msg.obj = mHttpApi.dogetMessageList(json);

				handler.sendMessageDelayed(msg, delay);

			} catch (JSONException e) {
				e.printStackTrace();
				handler.obtainMessage(WHAT_NETWORK_ERROR).sendToTarget();
			}
		}

	}

	/**
	 * Message codes shared by GetEventTask and the handler; they only need to differ from each
	 * other.
	 */
	static final int WHAT_GET_EVENT_START = 4371;
	static final int WHAT_GET_EVENT_ED_SUCEESS = 4369;
	static final int WHAT_NETWORK_ERROR = 4373;

}
