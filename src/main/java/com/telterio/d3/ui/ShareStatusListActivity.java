/*
 * Shows who a camera, named by the "sn" intent extra, is shared with, and lets the user block,
 * unblock or delete each member. GetStatusTask fetches the members in the background into its own
 * list and copies them into mShareList on success; ShareAdapter then renders mShareList in a
 * left-swiping SwipeListView. Each row binds fresh listeners that start BlockTask, UnBlockTask or
 * DeleteTask. These send member(item) through TelterioHttpApi and, on success, edit the shared
 * list in place and refresh the adapter. Every task receives this activity as its auth handler,
 * and the three row tasks share one progress dialog.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.BaseActivity;
import com.telterio.d3.BaseTask;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Share;
import com.telterio.d3.data.ShareItem;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.BaseSwipeListViewListener;
import com.telterio.d3.widget.SwipeListView;
import com.qihoo.jia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareStatusListActivity extends BaseActivity{

    /**
     * Request code checked in onActivityResult for a picked contact.
     */
    private static final int CONTACT_PICKER_RESULT = 1;
    

	/**
	 * Camera serial from the launching intent; it is sent in every request that member builds.
	 */
	private String mCamSN;
	
	private View mLoadingView;
	private SwipeListView mShareListView;
	private ShareAdapter mAdapter;
	private TextView mTitleText;
	
	/**
	 * Backing list for ShareAdapter. It is changed only in the task result handlers, which run on
	 * the UI thread.
	 */
	private ArrayList<ShareItem> mShareList = new ArrayList<ShareItem>();
	/**
	 * Single dialog shared by the delete, block and unblock tasks: each shows it in onPreExecute
	 * and dismisses it in onHandleResult.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCamSN = getIntent().getStringExtra("sn");
		// A null or empty serial ends the screen with a toast. finish() does not return from
		// onCreate, so the setup below still runs.
		if(mCamSN==null||mCamSN.length()==0){
		    Toast.makeText(this, R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
			finish();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		setContentView(R.layout.activity_share_status_list);
		
		mTitleText = (TextView)findViewById(R.id.common_title_text);
		mTitleText.setText(R.string.share_members);
		mLoadingView = findViewById(R.id.loading_view);
		mShareListView = (SwipeListView)findViewById(R.id.status_list);
		initSwipeListView();
		mAdapter = new ShareAdapter();
		mShareListView.setAdapter(mAdapter);

		// First load; the loading view covers the list until the task's result arrives.
		new GetStatusTask(this).execute();
	}

	/** Back from inviting, the list is loaded again. */
	@Override
	protected void onRestart() {
		super.onRestart();
		new GetStatusTask(this).execute();
	}
	
	/**
	 * Click handler bound from the layout; it passes the same serial on to the invite screen.
	 */
	public void onInviteClick(View view){
		Intent intent = new Intent(this,AddNewFamilyMembers.class);
		intent.putExtra("sn", mCamSN);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only successful results are handled. A contact pick reads the phone number and display
        // name from the first row of the returned URI and hands them to showSendSMSDialog.
        if(resultCode == Activity.RESULT_OK){
            switch (reqCode) {
            case CONTACT_PICKER_RESULT:
                Uri contactData = data.getData();
                String[] projection = new String[] {Phone.NUMBER, Phone.DISPLAY_NAME};
                Cursor c = getContentResolver().query(contactData, projection, null,null,null);
                c.moveToFirst(); 
                int column = c.getColumnIndex (Phone.NUMBER);
                String number = c.getString (column);
                column = c.getColumnIndex (Phone.DISPLAY_NAME);
                String name = c.getString (column);
                c.close();
                showSendSMSDialog(number,name);
                break;
            }
        }
    }
	
	private void showSendSMSDialog(String number,String name) {
		
    }

	/** The request naming this camera and, unless null, the member. */
	private JSONObject member(ShareItem item) {
		// For an item with id 7 this builds {"sn": serial, "id": 7}; with null only sn is set, as
		// the list request uses. A JSONException is printed and the partly built object is still
		// returned.
		JSONObject param = new JSONObject();
		try {
			param.put("sn", mCamSN);
			if (item != null) {
				param.put("id", item.id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return param;
	}


    /**
     * Loads the member list. Results collect in the task's own list off the UI thread and are
     * copied into mShareList only in onHandleResult, so the adapter never sees a half-filled list.
     */
    class GetStatusTask extends BaseTask{
		private ArrayList<ShareItem> list = new ArrayList<ShareItem>();

		public GetStatusTask(AuthHandler authHandler) {
			super(authHandler);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A null reply counts as an unknown error. Otherwise errMsg is prepared before the
			// items are read, so a failure toast has text, and the server's error code becomes the
			// result that isSuccess judges.
			Group<Share> shares = new TelterioHttpApi(ShareStatusListActivity.this).doShareList(member(null));
			if (shares == null) {
				return ERROR_UNKNOWN;
			}
			errMsg = errorText(shares.getStatusCode(), shares.getErrorCode(), shares.getErrorMsg());
			for (Share share : shares) {
				ShareItem item = new ShareItem();
				// Share ids must be decimal integer strings, as Integer.parseInt requires; the
				// share qid becomes the shown name.
				item.id = Integer.parseInt(share.getId());
				item.name = share.getShareQid();
				item.status = share.getStatus();
				item.sharetime = share.getSharetime();
				list.add(item);
			}
			return shares.getErrorCode();
		}

		@Override
		protected void onHandleResult(Integer result) {
			// The list becomes visible again whether or not the load succeeded; on failure its
			// previous contents stay.
			mLoadingView.setVisibility(View.GONE);
			mShareListView.setVisibility(View.VISIBLE);
			if (isSuccess(result)) {
				// Replacing rather than appending stops repeated loads, such as those from
				// onRestart, from duplicating rows.
				mShareList.clear();
				mShareList.addAll(list);
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(ShareStatusListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			mLoadingView.setVisibility(View.VISIBLE);
			mShareListView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Adapter over mShareList; row ids are just positions.
	 */
	class ShareAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mShareList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShareList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ShareItem item = mShareList.get(position);
			ViewHolder holder;
			// Rows are recycled through a ViewHolder stored as the view's tag, so each bind must
			// reset every field an earlier bind may have changed.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ShareStatusListActivity.this).inflate(R.layout.item_camera_share_status, null);
				holder.name = (TextView)convertView.findViewById(R.id.name);
			    holder.status = (TextView)convertView.findViewById(R.id.status);
			    holder.blockBtn = (Button)convertView.findViewById(R.id.block_btn);
			    holder.deleteBtn = (Button)convertView.findViewById(R.id.delete_btn);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(item.name);
			holder.status.setText(getStatusText(item.status));
			// Reset to visible first, because a recycled row may have hidden the button for an
			// inviting or expired member.
			holder.blockBtn.setVisibility(View.VISIBLE);
			// New listeners are made on each bind; a recycled row would otherwise keep acting on
			// its previous item.
			OnBlockListener blockListener = new OnBlockListener();
			OnDeleteListener deleteListener = new OnDeleteListener();
            // Status decides the block button: -1 (inviting) and -2 (expired) hide it and leave
            // its listener without an item, 0 (blocked) offers unblock, and any other value offers
            // block.
            if(item.status==-1){
            	holder.blockBtn.setVisibility(View.GONE);
            }else if(item.status==-2){
            	holder.blockBtn.setVisibility(View.GONE);
			}else if(item.status==0){
				blockListener.setItem(item,false);
				holder.blockBtn.setText(R.string.unblock);
			}else{
				blockListener.setItem(item,true);
				holder.blockBtn.setText(R.string.block);
			}
            holder.blockBtn.setOnClickListener(blockListener);
            deleteListener.setItem(item);
            holder.deleteBtn.setOnClickListener(deleteListener);
			return convertView;
		}
		
		/**
		 * Maps -2, -1 and 0 to their labels; any other status, such as 1 after unblocking, shows
		 * empty text.
		 */
		String getStatusText(int status){
			String ret = "";
			switch (status) {
			case -2:
				ret = getString(R.string.expired);
				break;
			case -1:
				ret = getString(R.string.inviting);		
				break;
			case 0:
				ret = getString(R.string.blocked);
				break;
			}
			return ret;
		}
		
		class ViewHolder{
			TextView name;
			TextView status;
			Button blockBtn;
			Button deleteBtn;
		}
	}
	
	/**
	 * Bound per row by getView. A click with no item set does nothing; otherwise it starts a
	 * DeleteTask for that item.
	 */
	class OnDeleteListener implements View.OnClickListener{

		ShareItem mItem;
		public void setItem(ShareItem item){
			mItem = item;
		}
		@Override
		public void onClick(View v) {
			if(mItem!=null){
				new DeleteTask(ShareStatusListActivity.this,mItem).execute();
			}
		}
		
	}
	/**
	 * Deletes one member on the server, then removes that same ShareItem from mShareList so the
	 * row disappears without a reload.
	 */
	class DeleteTask extends BaseTask{

	    ShareItem mItem;
         public DeleteTask(AuthHandler h,ShareItem item) {
            super(h);
            mItem = item;
         }
        @Override
        protected Integer doInBackground(String... params) {
        	return result(new TelterioHttpApi(ShareStatusListActivity.this).doShareDelete(member(mItem)));
        }

        @Override
        protected void onHandleResult(Integer result) {
            mProgressDialog.dismiss();
            if (isSuccess(result)) {
            	mShareList.remove(mItem);
            	mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(ShareStatusListActivity.this, this.errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            // The listener is set anew on each run, so cancelling the shared dialog cancels
            // whichever task showed it most recently.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Passing true allows the thread running the background request to be
                    // interrupted.
                    DeleteTask.this.cancel(true);
                }
            });
        }
    }
	
	/**
	 * getView chooses mDoBlock: true sends a block and false an unblock, for the row's item.
	 */
	class OnBlockListener implements View.OnClickListener{

		ShareItem mItem;
		boolean mDoBlock = false;
		public void setItem(ShareItem item,boolean doBlock){
			mItem = item;
			mDoBlock = doBlock;
		}
		@Override
		public void onClick(View v) {
			if(mItem!=null){
				if(mDoBlock){
					new BlockTask(ShareStatusListActivity.this,mItem).execute();	
				}else{
					new UnBlockTask(ShareStatusListActivity.this,mItem).execute();	
				}
			}
		}
		
	}
	/**
	 * Blocks a member on the server. On success it sets status 0 locally, which getView shows as
	 * blocked with an unblock button.
	 */
	class BlockTask extends BaseTask{
        ShareItem mItem;
         public BlockTask(AuthHandler h,ShareItem item) {
            super(h);
            mItem = item;
         }
        @Override
        protected Integer doInBackground(String... params) {
        	return result(new TelterioHttpApi(ShareStatusListActivity.this).doShareBlock(member(mItem)));
        }

        @Override
        protected void onHandleResult(Integer result) {
            mProgressDialog.dismiss();
            if (isSuccess(result)) {
            	mItem.status = 0;
            	mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(ShareStatusListActivity.this, this.errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    BlockTask.this.cancel(true);
                }
            });
        }
    }
	/**
	 * Unblocks a member. On success it sets status 1, which getView treats as active: the block
	 * button returns and the status text is empty.
	 */
	class UnBlockTask extends BaseTask{

        ShareItem mItem;
         public UnBlockTask(AuthHandler h,ShareItem item) {
            super(h);
            mItem = item;
         }
        @Override
        protected Integer doInBackground(String... params) {
        	return result(new TelterioHttpApi(ShareStatusListActivity.this).doShareUnblock(member(mItem)));
        }

        @Override
        protected void onHandleResult(Integer result) {
            mProgressDialog.dismiss();
            if (isSuccess(result)) {
            	mItem.status = 1;
            	mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(ShareStatusListActivity.this, this.errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    UnBlockTask.this.cancel(true);
                }
            });
        }
    }

    /**
     * Configures left-only swipes that open on long press with zero animation time. The listener
     * callbacks only log or do nothing; row actions come from the buttons bound in getView.
     */
    public void initSwipeListView() {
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
        mShareListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        mShareListView.setSwipeActionLeft(0);
        mShareListView.setSwipeActionRight(0);
        // The left offset comes from 250 dp passed through Utils.convertDpToPixel; the right
        // offset comes from 0.
        mShareListView.setOffsetLeft(Utils.convertDpToPixel(this, 250f));
        mShareListView.setOffsetRight(Utils.convertDpToPixel(this, 0f));
        mShareListView.setAnimationTime(0);
        mShareListView.setSwipeOpenOnLongPress(true);
    }
}
