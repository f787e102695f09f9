/*
 * Runs a screen that lists, adds, edits, toggles and deletes the time plans of one camera, whose
 * sn comes from the launching intent. Subclasses supply only the title and the four server paths.
 * GetPlanTask fills the swipe list at start. The add button and row taps open
 * ScheduleEditFragment, and onWorkPlanEditDone then picks an add or a set by the plan id. Each
 * PlanTask posts the plan's fields with the sn, and the reply, the camera's full plan list,
 * replaces mPlanList in place. A removal instead drops the plan locally.
 */
package com.telterio.d3.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.BaseActivity;
import com.telterio.d3.BaseTask;
import com.telterio.d3.SwitchSettingItem;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.WorkPlan;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.BaseSwipeListViewListener;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.d3.widget.SwipeListView;
import com.qihoo.jia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScheduleActivity extends BaseActivity{
    TextView mTitleText;
    /**
     * The adapter reads this list directly; it is cleared and refilled, never replaced, so the
     * adapter always sees the current plans.
     */
    ArrayList<WorkPlan> mPlanList;
    WorkPlanAdapter mAdapter;
    View mAddPlanBtn, mLoadingView;
    SwipeListView mPlanListView;
    /**
     * Reassigned on every row bind, so it holds only the listener of the row bound last.
     */
    DeleteListener mDeleteListener;
    ScheduleEditFragment mEditFragment;
    View mEmptyView;
    String mCamSN = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mCamSN = getIntent().getStringExtra("sn");
        
        // A missing or empty sn ends the activity before any layout is set. The return keeps the
        // view lookups below from running.
        if (mCamSN == null || mCamSN.length() == 0) {
            Toast.makeText(this, R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
		
		
		setContentView(R.layout.activity_camera_work_plan);
		
        // The title text view sits inside the title bar view, so it is looked up in two steps.
        mTitleText = (TextView) findViewById(R.id.title).findViewById(R.id.title_text);
        mTitleText.setText(getTitleText());
        
        mPlanList = new ArrayList<WorkPlan>();
        mAdapter = new WorkPlanAdapter(this);
        
        mPlanListView = (SwipeListView) findViewById(R.id.plan_list);
        initSwipeListView();
        mPlanListView.setAdapter(mAdapter);
        
        mEmptyView = findViewById(R.id.empty_view);
        mPlanListView.setEmptyView(mEmptyView);
        mLoadingView = findViewById(R.id.loading_view);
        
        mAddPlanBtn = findViewById(R.id.add_work_plan_btn);
        mAddPlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh plan goes to the editor, and onWorkPlanEditDone adds it only if its id
                // is -1.
                showEditView(new WorkPlan());
            }
        });
        
        new GetPlanTask(this).execute();
	}
	
    private void showEditView(WorkPlan plan) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any editor dialog already shown is removed first so only one is open; the back stack
        // entry lets Back close it.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        // Create and show the dialog.
        ScheduleEditFragment f = new ScheduleEditFragment();
        f.setWorkPlan(plan);
        f.show(ft, "dialog");
    }
    
    public void onWorkPlanEditDone(WorkPlan plan) {
        // An id of -1 marks a plan the server has not stored yet.
        if (plan.id == -1) {
            // add new plan
            new AddPlanTask(this, plan).execute();
        } else {
            new SetPlanTask(this, plan).execute();
        }
    }
    
    public void initSwipeListView() {
        mPlanListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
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
                // The row's own plan object goes to the editor.
                showEditView(mPlanList.get(position));
            }

            @Override
            public void onClickBackView(int position) {
                Log.d("swipe", String.format("onClickBackView %d", position));
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

        });

        mPlanListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        mPlanListView.setSwipeActionLeft(0);
        mPlanListView.setSwipeActionRight(0);
        // A 250 dp left offset is converted to pixels for the screen density.
        mPlanListView.setOffsetLeft(Utils.convertDpToPixel(this, 250f)); // left side offset
        mPlanListView.setOffsetRight(Utils.convertDpToPixel(this, 0f)); // right side offset
        mPlanListView.setAnimationTime(0); // Animation time
        mPlanListView.setSwipeOpenOnLongPress(true);
    }
    
	class WorkPlanAdapter extends BaseAdapter {
        private Context context;

        public WorkPlanAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mPlanList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	final WorkPlan plan = mPlanList.get(position);
        	String scheduleStr = plan.getStartTimeText() + "--" + plan.getEndTimeText();
            ViewHolder holder = null;
            if (convertView == null) {
            	holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_work_plan, null);
                holder.plan_date = (TextView) convertView.findViewById(R.id.plan_date);
                holder.repeatDate = (TextView) convertView.findViewById(R.id.repeat_date);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.img_del);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            // A new SwitchSettingItem is built on each bind and captures this row's plan, so a
            // recycled row never toggles the plan it showed before.
            View mswitch = convertView.findViewById(R.id.plan_date_bar);
            mswitch.setBackgroundDrawable(null);
            mswitch.setPadding(0, 0, 0, 0);
            holder.switchBar = new SwitchSettingItem(mswitch, scheduleStr) {
				public void changeSetting() {
					// The toggle sends a copy with onoff flipped, for example 1 to 0. The listed
					// plan stays unchanged until the reply refills the list.
					WorkPlan copy = new WorkPlan(plan);
					copy.onoff = plan.onoff == 1 ? 0 : 1;
					new SetPlanTask(ScheduleActivity.this, copy).execute();
				}
			};
			// Each bind makes its own listener holding this row's plan, so each delete button
			// deletes its own row.
			mDeleteListener = new DeleteListener();
			holder.plan_date.setText(scheduleStr);
			// The name is cleared because the time range is already shown in plan_date.
			holder.switchBar.setName("");
			holder.switchBar.setChecked(plan.onoff == 1);
			holder.repeatDate.setText(plan.getRepeatDaysText(context));
			mDeleteListener.setPlan(plan);
			holder.deleteBtn.setOnClickListener(mDeleteListener);
            return convertView;
        }
        
        class ViewHolder {
        	TextView plan_date;
        	TextView repeatDate;
        	ImageView deleteBtn;
        	SwitchSettingItem switchBar;
        }
    }
	
	class DeleteListener implements View.OnClickListener {
        WorkPlan mPlan = null;

        public void setPlan(WorkPlan plan) {
            mPlan = plan;
        }
        @Override
        public void onClick(View v) {
            if (mPlan != null) {
            	// Swiped-open rows are closed before the confirm dialog appears.
            	mPlanListView.closeOpenedItems();
                showConfirmDialog();
            }
        }

        void showConfirmDialog() {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(ScheduleActivity.this);
            builder.setMessage(getString(R.string.camera_setting_delete_plan));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The plan is removed only after OK; Cancel has no listener and just closes
                    // the dialog.
                    new RemovePlanTask(ScheduleActivity.this, mPlan).execute();
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
	
	/**
	 * One plan call for this camera with the plan's fields (none for the list). The reply lists the
	 * camera's plans; showPlans puts them on screen.
	 */
	abstract class PlanTask extends BaseTask {
		/**
		 * Null for the list request. Otherwise it is the plan whose fields are sent.
		 */
		WorkPlan mPlan;
		/**
		 * The reply, set on the worker thread in call and read in onHandleResult on the UI thread.
		 */
		Group<WorkPlan> mPlans;

		PlanTask(BaseTask.AuthHandler h, WorkPlan plan) {
			super(h);
			mPlan = plan;
		}

		/**
		 * Posts to the given path and returns the reply's error code for isSuccess. A JSON error
		 * or a null reply returns ERROR_UNKNOWN and leaves errMsg unset.
		 */
		Integer call(String path) {
			try {
				JSONObject params = new JSONObject().put("sn", mCamSN);
				if (mPlan != null) {
					// The id goes with every plan, so a new plan is sent with -1.
					params.put("id", mPlan.id).put("onoff", mPlan.onoff).put("startHour", mPlan.startHour)
							.put("startMin", mPlan.startMin).put("endHour", mPlan.endHour)
							.put("endMin", mPlan.endMin).put("repeatDays", mPlan.makeRepeatDaysParam());
				}
				mPlans = new TelterioHttpApi(ScheduleActivity.this).doWorkPlan(path, params);
			} catch (JSONException e) {
				return ERROR_UNKNOWN;
			}
			if (mPlans == null) {
				return ERROR_UNKNOWN;
			}
			// errMsg is built from the reply even on success; onHandleResult shows it only on
			// failure.
			errMsg = errorText(mPlans.getStatusCode(), mPlans.getErrorCode(), mPlans.getErrorMsg());
			return mPlans.getErrorCode();
		}

		void showPlans() {
			mPlanList.clear();
			// The reply replaces every row, so the server's list is what the user sees after an
			// add or set.
			mPlanList.addAll(mPlans);
			mAdapter.notifyDataSetChanged();
		}
	}

	class GetPlanTask extends PlanTask {

		public GetPlanTask(BaseTask.AuthHandler authHandler) {
			super(authHandler, null);
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			return call(getGetPlanInterface());
		}

		@Override
		protected void onHandleResult(Integer result) {
            mPlanListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            
            if (isSuccess(result)) {
                showPlans();
            } else {
                Toast.makeText(ScheduleActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                // A failed first load closes the screen, since there is no list to work on.
                finish();
            }
		}

		@Override
		protected void onPreExecute() {
            mPlanListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
		}

	}
	
	class AddPlanTask extends PlanTask {

        public AddPlanTask(BaseTask.AuthHandler h, WorkPlan plan) {
            super(h, plan);
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            return call(getAddPlanInterface());
        }

        @Override
        protected void onHandleResult(Integer result) {
            mPlanListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            if (isSuccess(result)) {
                showPlans();
            } else {
                // A failed add keeps the screen and the previous list.
                Toast.makeText(ScheduleActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mPlanListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

    }
	
	class RemovePlanTask extends PlanTask {

        public RemovePlanTask(BaseTask.AuthHandler h, WorkPlan plan) {
            super(h, plan);
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            return call(getRmPlanInterface());
        }

        @Override
        protected void onHandleResult(Integer result) {
            if (isSuccess(result)) {
                // mPlan is the object bound into the row from mPlanList, so remove finds it by
                // equals. The reply list is not used here.
                mPlanList.remove(mPlan);
                mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(ScheduleActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {}
    }
	
	class SetPlanTask extends PlanTask {

        public SetPlanTask(BaseTask.AuthHandler h, WorkPlan plan) {
        	super(h, plan);
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            return call(getSetPlanInterface());
        }

        @Override
        protected void onHandleResult(Integer result) {
            // The list returns on either outcome, undoing onPreExecute.
            mPlanListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            if (isSuccess(result)) {
                showPlans();
            } else {
                Toast.makeText(ScheduleActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                // Rebinding the rows puts a switch back to its plan's state.
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
        	mPlanListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * String resource id for the title bar. The interfaces are the server paths of the plan calls.
	 */
	public abstract int getTitleText();
	public abstract String getAddPlanInterface();
	public abstract String getSetPlanInterface();
	public abstract String getGetPlanInterface();
	public abstract String getRmPlanInterface();
}
