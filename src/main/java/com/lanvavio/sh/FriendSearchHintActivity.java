/*
 * Collects a search keyword. Each edit copies the field's text into a suggestion row, and that row
 * and the suggestions box are shown only while the text is non-empty. Tapping the search button or
 * the suggestion row opens FriendSearchActivity with the current text under "k", the extra that
 * activity reads as its keyword.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.assistant.Utils;

public class FriendSearchHintActivity extends ActivityBase {

	private ImageView backBtnView;
	private EditText searchInpView;
	private LinearLayout searchBtnBoxView, searchRowBoxView, searchSuggestsBoxView;
	private TextView searchRowView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.searchBtnBox == v.getId() || R.id.searchRowBox == v.getId()) {
				// The text is read at tap time. The search button box is never hidden here, so it
				// can send an empty keyword.
				String keyword = searchInpView.getText().toString();
				Bundle bundle = new Bundle();
				bundle.putString("k", keyword);
				Intent intent = new Intent(FriendSearchHintActivity.this, FriendSearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_search_hint);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchRowBoxView = (LinearLayout) findViewById(R.id.searchRowBox);
		searchRowBoxView.setOnClickListener(activityListener);
		searchRowView = (TextView) findViewById(R.id.searchRow);
		searchSuggestsBoxView = (LinearLayout) findViewById(R.id.searchSuggestsBox);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
				// Reads the field again instead of using s; both hold the same text after the
				// edit.
				String keyword = searchInpView.getText().toString();
				searchRowView.setText(keyword);
				// Hiding both boxes for empty text means the suggestion row can only be tapped
				// when it shows a keyword.
				if (Utils.isNullOrEmpty(keyword)) {
					searchRowBoxView.setVisibility(View.GONE);
					searchSuggestsBoxView.setVisibility(View.GONE);
				} else {
					searchRowBoxView.setVisibility(View.VISIBLE);
					searchSuggestsBoxView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
