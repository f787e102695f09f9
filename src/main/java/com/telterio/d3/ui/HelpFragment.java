/*
 * Builds the FAQ list at runtime. Each question header is followed by its answer view, and the
 * header keeps that answer as its tag so one shared click handler can toggle it. The arrow icon
 * and the text color follow the open state.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.jia.R;

/**
 * 帮助: 常见问题, 点击问题展开或收起答案
 */
public class HelpFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, null);
		LinearLayout list = (LinearLayout) view.findViewById(R.id.help_list);
		String[] questions = getResources().getStringArray(R.array.help_questions);
		String[] answers = getResources().getStringArray(R.array.help_answers);
		// Questions and answers are paired by index, so the answers array needs at least as many
		// entries as questions or answers[i] throws.
		for (int i = 0; i < questions.length; i++) {
			View header = inflater.inflate(R.layout.include_help_header, list, false);
			((TextView) header.findViewById(R.id.help_name)).setText(questions[i]);
			TextView answer = (TextView) inflater.inflate(R.layout.item_help_answer, list, false);
			answer.setText(answers[i]);
			header.setTag(answer);
			header.setOnClickListener(this);
			list.addView(header);
			list.addView(answer);
		}
		return view;
	}

	@Override
	public void onClick(View header) {
		View answer = (View) header.getTag();
		// Open means the answer was hidden before this click; any other state, INVISIBLE included,
		// closes it.
		boolean open = answer.getVisibility() == View.GONE;
		answer.setVisibility(open ? View.VISIBLE : View.GONE);
		((ImageView) header.findViewById(R.id.help_img)).setImageResource(open ? R.drawable.btn_up : R.drawable.btn_down);
		((TextView) header.findViewById(R.id.help_name)).setTextColor(getResources().getColor(
				open ? R.color.pattern_green : R.color.k_common_text_pressed));
	}
}
