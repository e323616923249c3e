/*
 * Shows one page of a user's fan list and lets the viewer page through it, open a fan's profile or
 * send a fan a message. onCreate wires the views and handlers, then starts a background pull for
 * the user id from the intent. Each pull or message send runs on its own thread and hands its
 * result back through a Message to one of three handlers. Those handlers update the UI on the main
 * thread. The paging fields start and resultCount are shared between the click listener, pullData
 * and parseResultsPager, so the offset must be set before pageRequest starts a pull.
 */
package com.lanvavio.sh.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.FanListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserFansOfWS;

import java.util.List;

import org.json.JSONArray;

/**
 * Paging relies on pageSize, and the answer dialog on commonInpView and MessageHandler, none of
 * which is declared in this class; all three are used as inherited from ActivityBase.
 */
public class FanOfListActivity extends ActivityBase
{
	private final Context context = this;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	private FanListAdapter adapter;
	private Handler respHandler;
	private Handler pagerHandler;
	private Handler msgHandler;
	private CommonDialog answerMsgDialogView;
	/**
	 * Static, so the measured width is kept across instances; parseResultsPager measures it only
	 * while it is still 0.
	 */
	private static int windowWidth;
	private long userId;
	/**
	 * Offset of the first fan on the current page, sent with every pull and moved in steps of
	 * pageSize by the prev and next buttons.
	 */
	private int start = 0;
	/**
	 * Total fan count reported by the last successful response; paging decisions compare start
	 * against it.
	 */
	private int resultCount = 0;

	/**
	 * One listener serves every clickable view here, including the fan item views built by
	 * FanListAdapter and the dialog's finish button, and branches on the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (R.id.backBtn == view.getId())
			{
				back();
			}
			else if (R.id.answerMsg == view.getId())
			{
				// The answer button's tag holds the recipient id and its encoded display name,
				// joined by LesConst.OBJECT_SP; index 0 is the id and index 1 is the name.
				String[] tagParts = view.getTag().toString().split(LesConst.OBJECT_SP);
				LayoutInflater msgAnswerBoxFactory = LayoutInflater.from(context);
				View msgAnswerBox = msgAnswerBoxFactory.inflate(R.layout.msg_answer_box, null);
				String toName = Utils.decodeUTF8(tagParts[1]);
				commonInpView = (EditText)msgAnswerBox.findViewById(R.id.msgInp);
				// Fills the message_to string's placeholders: every "#" becomes "@" and every "T"
				// becomes the decoded recipient name.
				commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", toName));
				TextView finishBtnView = (TextView)msgAnswerBox.findViewById(R.id.finishBtn);
				// The recipient id moves onto the finish button so the finishBtn branch can read
				// it back when the message is sent.
				finishBtnView.setTag(tagParts[0]);
				finishBtnView.setOnClickListener(activityListener);
				answerMsgDialogView = new CommonDialog(context, msgAnswerBox);
				answerMsgDialogView.show();
			}
			else if (R.id.finishBtn == view.getId())
			{
				String toId = view.getTag().toString();
				// Reads the text from the dialog's own input rather than the commonInpView field;
				// the dialog is cancelled only after the send thread has started.
				EditText answerInpView = (EditText)answerMsgDialogView.findViewById(R.id.msgInp);
				String answer = answerInpView.getText().toString();
				answerMsgPoster(LesConst.USER_TO_USER + "", toId, answer);
				answerMsgDialogView.cancel();
			}
			else if (R.id.prevBtn == view.getId())
			{
				// Clamped at 0, so with pageSize 10 a click at start 5 goes to 0 and hides prev.
				start = Math.max(start - pageSize, 0);
				if (start == 0)
				{
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount)
				{
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			}
			else if (R.id.nextBtn == view.getId())
			{
				// Clamped at resultCount. With pageSize 10 and 25 results, next from 10 gives
				// start 20 and keeps next shown; from 20 it gives 25, which hides next. The button
				// states are redrawn by parseResultsPager once the reply arrives.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount)
				{
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize)
				{
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			}
			else if (R.id.userPhoto == view.getId() || R.id.userName == view.getId())
			{
				String userIdText = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userIdText);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (R.id.refreshBtn == view.getId())
			{
				// Starts a new instance of this activity with the same user id instead of pulling
				// again in place, so paging resets to the first page.
				Intent intent = new Intent(FanOfListActivity.this, FanOfListActivity.class);
				intent.putExtra("user_id", String.valueOf(userId));
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_fan_of_list);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle)
		{
			// A missing or unparseable id falls back to 0L, and the pull below still runs with it.
			userId = Utils.toLongValue(bundle.getString("user_id"), 0L);
		}

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView)findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button)findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button)findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		// Handles the first pull. On success it rebuilds the list and the pager. On failure it
		// checks three flags in order: not logged in (opens login), then the 404 text, then the
		// 500 text. Only when none of them is set does it show the connection-failure box.
		respHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultType = msg.what;
					Bundle resultData = msg.getData();
					if (LesConst.YES == resultType)
					{
						readResults(resultData);
						parseResultsPager(resultData);
					}
					else
					{
						// 未登录
						String notLoggedInFlag = resultData.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedInFlag))
						{
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FanOfListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

							return;
						}

						// http错误信息
						String e404 = resultData.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(e404))
						{
							Toast.makeText(FanOfListActivity.this, e404, Toast.LENGTH_SHORT).show();

							return;
						}

						String e500 = resultData.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500))
						{
							Toast.makeText(FanOfListActivity.this, e500, Toast.LENGTH_SHORT).show();

							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Same logic as respHandler, but it receives the replies to pageRequest pulls.
		pagerHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultType = msg.what;
					Bundle resultData = msg.getData();
					if (LesConst.YES == resultType)
					{
						readResults(resultData);
						parseResultsPager(resultData);
					}
					else
					{
						// 未登录
						String notLoggedInFlag = resultData.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedInFlag))
						{
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FanOfListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

							return;
						}

						// http错误信息
						String e404 = resultData.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(e404))
						{
							Toast.makeText(FanOfListActivity.this, e404, Toast.LENGTH_SHORT).show();

							return;
						}

						String e500 = resultData.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500))
						{
							Toast.makeText(FanOfListActivity.this, e500, Toast.LENGTH_SHORT).show();

							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Started before msgHandler is created; the pull replies only through respHandler, which
		// is already assigned at this point.
		new PullThread().start();

		// Reports the result of answerMsgPoster with toasts only, and never touches the list or
		// the loading box.
		msgHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int resultType = msg.what;
					Bundle resultData = msg.getData();
					if (LesConst.YES == resultType)
					{
						Toast.makeText(FanOfListActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// 未登录
						String notLoggedInFlag = resultData.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedInFlag))
						{
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FanOfListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

							return;
						}

						// http错误信息
						String e404 = resultData.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(e404))
						{
							Toast.makeText(FanOfListActivity.this, e404, Toast.LENGTH_SHORT).show();

							return;
						}

						String e500 = resultData.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500))
						{
							Toast.makeText(FanOfListActivity.this, e500, Toast.LENGTH_SHORT).show();

							return;
						}

						Toast.makeText(FanOfListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(FanOfListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs the first pull off the main thread. It always sends the message, so respHandler hides
	 * the loading box even when the request threw.
	 */
	class PullThread extends Thread
	{
		@Override
		public void run()
		{
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}
	}

	/**
	 * Runs on a worker thread. It wraps the JSON reply into what and data through MsgWrapper; if
	 * the request throws, the message is left as created.
	 */
	private void pullData(Message message)
	{
		try
		{
				String jsonString = new ShowUserFansOfWS().request(context, userId, start, pageSize);
				MsgWrapper.wrap(jsonString, message);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	private void readResults(Bundle bundle)
	{
		// The count is stored before the list is checked, so a reply with no list still updates
		// the paging bounds.
		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();
		String queryResult = bundle.getString(AppConst.RESULT_LIST);
		if (null != queryResult)
		{
			listResults(queryResult);
		}
		else
		{
			// A reply without a result list counts as empty rather than as a failure, so the
			// refresh button is hidden.
			loadFailedTextView.setText("没有关注或找不到更多关注");
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}

	private void parseResultsPager(Bundle resultData)
	{
		// The width is measured lazily and only once, then used to size the pager buttons below.
		if (0 == windowWidth)
		{
			windowWidth = Utils.getWindowWidth(FanOfListActivity.this);
		}

		// 多于一页但不足两页
		if (pageSize < resultCount && resultCount < pageSize * 2)
		{
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (start == 0)
			{
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			}
			else
			{
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		}
		// 两页或者两页以上
		else if (resultCount >= pageSize * 2)
		{
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean hasPrevBtn = true;
			boolean hasNextBtn = true;

			if (start == 0)
			{
				prevBtnView.setVisibility(View.GONE);
				hasPrevBtn = false;
			}
			else
			{
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			if (start + pageSize >= resultCount)
			{
				nextBtnView.setVisibility(View.GONE);
				hasNextBtn = false;
			}
			else
			{
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			if (hasPrevBtn && hasNextBtn)
			{
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			}
			else if (hasPrevBtn)
			{
				prevBtnView.setWidth(windowWidth);
			}
			else if (hasNextBtn)
			{
				nextBtnView.setWidth(windowWidth);
			}
		}
		else
		{
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	private void listResults(String queryResult)
	{
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		try
		{
			// loadFailedBox is hidden above; a parse error shows it again with the failure text.
			JSONArray myJsonArray = new JSONArray(queryResult);
			// The adapter builds one view per JSON element and binds activityListener to them,
			// which is how the answer, photo and name clicks reach this activity.
			adapter = new FanListAdapter(context, activityListener, myJsonArray, false);
			adapter.addViews();
			List<View> resultItems = adapter.getItems();
			if (null != resultItems && resultItems.size() > 0)
			{
				for (int i = 0, size = resultItems.size(); i < size; i++)
				{
					View resultItem = resultItems.get(i);
					// Inserted at index i to keep the adapter's order; readResults or pageRequest
					// has already emptied the box.
					resultListBoxView.addView(resultItem, i);
				}
			}
			// Posted so the scroll to top runs after the new item views are laid out.
			resultsInfoBoxView.post(new Runnable()
			{
				@Override
				public void run()
				{
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		}
		catch (Exception e)
		{
			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
	}

	public void pageRequest()
	{
		// Guards against an offset past the total; the next button can still call this with start
		// equal to resultCount.
		if (start <= resultCount)
		{
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			// The old page is cleared right away, so only the loading box shows until pagerHandler
			// rebuilds the list.
			resultListBoxView.removeAllViews();
			new Thread()
			{
	            public void run()
	            {
					Message message = new Message();
					pullData(message);
					pagerHandler.sendMessage(message);
				}
			}.start();
		}
	}

	/**
	 * msgType comes in as a string because the finish branch builds it by concatenating
	 * LesConst.USER_TO_USER with an empty string.
	 */
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				try
				{
					// If this throws, the message is still sent, so msgHandler always gets a reply
					// for every send.
					String jsonString = new SendMsgWS().request(context, null, msgType, toId, msgAnswer);
					MsgWrapper.wrap(jsonString, message);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				msgHandler.sendMessage(message);
			}
		}.start();
	}
}
