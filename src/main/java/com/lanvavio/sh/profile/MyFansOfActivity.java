/*
 * Shows a paged list of fans, fetched on background threads, and lets the user remove an entry or
 * send that user a reply message. A worker thread calls pullData, which asks MyFansOfWS for
 * pageSize results starting at offset start and packs the reply into a Message through MsgWrapper.
 * The thread then posts that Message to respHandler or pagerHandler, which run readResults and
 * then parseResultsPager to rebuild the rows and the pager buttons. The fields start and
 * resultCount are shared: click handling and the handlers write them, and worker threads read
 * start inside pullData. Removal and message posting also run on their own threads and report back
 * through fanHandler and msgHandler.
 */
package com.lanvavio.sh.profile;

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
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.FollowUserWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyFansOfWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import java.util.List;

import org.json.JSONArray;

public class MyFansOfActivity extends ActivityBase {
  
  /**
   * Keeps the activity itself, so anonymous listeners, runnables and threads can pass it where
   * their own this would be the inner object.
   */
  private final Context context = this;
  private Button prevBtnView;
  private Button nextBtnView;
  private ImageView backBtnView;
  private ImageView refreshBtnView;
  private CommonDialog answerMsgDialogView;
  private CommonDialog delComfirmDialogView;
  private LinearLayout dataLoadingBoxView;
  private LinearLayout resultListBoxView;
  private LinearLayout loadFailedBoxView;
  private LinearLayout resultsPagerBoxView;
  private ScrollView resultsInfoBoxView;
  private FanListAdapter adapter;
  private TextView loadFailedTextView;
  private Handler msgHandler;
  private Handler respHandler;
  private Handler fanHandler;
  private Handler pagerHandler;
  /**
   * Static, so the width is measured once and shared by every instance of this screen; 0 means it
   * has not been measured yet.
   */
  private static int windowWidth;
  /**
   * Zero-based offset of the first result on the current page; prev and next clicks change it and
   * reloadCurrentPage resets it.
   */
  private int start = 0;
  /**
   * Total reported by the last successful response; the pager layout and the prev and next bounds
   * are computed from it.
   */
  private int resultCount = 0;
  /**
   * Tag of the row whose remove button was tapped last, kept until the separate delConfirm click
   * uses it.
   */
  private String fanId = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_fans_of);
    
    backBtnView = (ImageView) findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);
    
    dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
    resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
    
    loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
    loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
    refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    refreshBtnView.setOnClickListener(activityListener);
    
    resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
    
    // 处理分页
    resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
    prevBtnView = (Button) findViewById(R.id.prevBtn);
    prevBtnView.setOnClickListener(activityListener);
    nextBtnView = (Button) findViewById(R.id.nextBtn);
    nextBtnView.setOnClickListener(activityListener);
    
    // 处理结果
    respHandler = new MessageHandler() {    
      // msg.what equal to LesConst.YES means success; otherwise the bundle keys are checked in a
      // fixed order: a login marker opens the login screen, then a 404 text, then a 500 text, and
      // only when all are empty the connection-failure panel is shown.
      public void handleMessage(Message msg) {
        try {
          // Hidden before any branch, so the loading box goes away on success, error and exception
          // alike.
          dataLoadingBoxView.setVisibility(View.GONE);
          int result = msg.what;
          Bundle bundle = msg.getData();
          if (result == LesConst.YES) {
            // readResults must run first because it sets resultCount, which parseResultsPager
            // reads; in the other order the pager would use the previous page's count.
            readResults(bundle);
            parseResultsPager(bundle);
          } else {
            String notLoggedIn = bundle.getString(LesConst.LOGGED_IN);
            if (!Utils.isNullOrEmpty(notLoggedIn)) {
              Bundle bundles = new Bundle();
              bundles.putString("tip", "请先登录你的帐户");
              Intent intent = new Intent(MyFansOfActivity.this, LoginActivity.class);
              intent.putExtras(bundles);
              startActivity(intent);
            } else {
              String error = bundle.getString(LesConst.ERROR_404);
              if (!Utils.isNullOrEmpty(error)) {
                Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
              } else {
                error = bundle.getString(LesConst.ERROR_500);
                if (!Utils.isNullOrEmpty(error)) {
                  Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
                } else {
                  String connNotAvail = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                  loadFailedTextView.setText(connNotAvail);
                  loadFailedBoxView.setVisibility(View.VISIBLE);
                }
              }
            }
          }
        } catch (Exception e) {
          String dataUnloaded = getResources().getString(R.string.DATA_UNLOADED);
          loadFailedTextView.setText(dataUnloaded);
          loadFailedBoxView.setVisibility(View.VISIBLE);
        }
      }
    };
    
    // 处理分页
    pagerHandler = new MessageHandler() {    
      // Same handling as respHandler, but it receives the replies to pageRequest.
      public void handleMessage(Message msg) {
        try {
          dataLoadingBoxView.setVisibility(View.GONE);
          int result = msg.what;
          Bundle bundle = msg.getData();
          if (result == LesConst.YES) {
            readResults(bundle);
            parseResultsPager(bundle);
          } else {
            String notLoggedIn = bundle.getString(LesConst.LOGGED_IN);
            if (!Utils.isNullOrEmpty(notLoggedIn)) {
              Bundle bundles = new Bundle();
              bundles.putString("tip", "请先登录你的帐户");
              Intent intent = new Intent(MyFansOfActivity.this, LoginActivity.class);
              intent.putExtras(bundles);
              startActivity(intent);
            } else {
              String error = bundle.getString(LesConst.ERROR_404);
              if (!Utils.isNullOrEmpty(error)) {
                Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
              } else {
                error = bundle.getString(LesConst.ERROR_500);
                if (!Utils.isNullOrEmpty(error)) {
                  Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
                } else {
                  String connNotAvail = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                  loadFailedTextView.setText(connNotAvail);
                  loadFailedBoxView.setVisibility(View.VISIBLE);
                }
              }
            }
          }
        } catch (Exception e) {
          String dataUnloaded = getResources().getString(R.string.DATA_UNLOADED);
          loadFailedTextView.setText(dataUnloaded);
          loadFailedBoxView.setVisibility(View.VISIBLE);
        }
      }
    };
    
    // Starts the first load; msgHandler and fanHandler are assigned after this, and only later
    // clicks use them.
    PullThread pull = new PullThread();
    pull.start();
    
    // 处理提交
    msgHandler = new MessageHandler() {    
      // Reports the result of answerMsgPoster; failures appear as toasts rather than the failure
      // panel, so the list stays on screen.
      public void handleMessage(Message msg) {
        try {
          int result = msg.what;
          Bundle bundle = msg.getData();
          if (result == LesConst.YES) {
            Toast.makeText(MyFansOfActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
          } else {
            String notLoggedIn = bundle.getString(LesConst.LOGGED_IN);
            if (!Utils.isNullOrEmpty(notLoggedIn)) {
              Bundle bundles = new Bundle();
              bundles.putString("tip", "请先登录你的帐户");
              Intent intent = new Intent(MyFansOfActivity.this, LoginActivity.class);
              intent.putExtras(bundles);
              startActivity(intent);
            } else {
              String error = bundle.getString(LesConst.ERROR_404);
              if (!Utils.isNullOrEmpty(error)) {
                Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
              } else {
                error = bundle.getString(LesConst.ERROR_500);
                if (!Utils.isNullOrEmpty(error)) {
                  Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
                } else {
                  String connNotAvail = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                  Toast.makeText(MyFansOfActivity.this, connNotAvail, Toast.LENGTH_SHORT).show();
                }
              }
            }
          }
        } catch (Exception e) {
          String dataUnloaded = getResources().getString(R.string.DATA_UNLOADED);
          Toast.makeText(MyFansOfActivity.this, dataUnloaded, Toast.LENGTH_SHORT).show();
        }
      }
    };
    
    // 处理取消关注
    fanHandler = new MessageHandler() {    
      public void handleMessage(Message msg) {
        try {
          int result = msg.what;
          Bundle bundle = msg.getData();
          if (result == LesConst.YES) {
            Toast.makeText(MyFansOfActivity.this, getResources().getString(R.string.FAN_OF_REMOVED), Toast.LENGTH_SHORT).show();
            // reloadCurrentPage resets start to 0, so after a removal the list shows the first
            // page again, not the page being viewed.
            MyFansOfActivity.this.reloadCurrentPage();
          } else {
            String notLoggedIn = bundle.getString(LesConst.LOGGED_IN);
            if (!Utils.isNullOrEmpty(notLoggedIn)) {
              Bundle bundles = new Bundle();
              bundles.putString("tip", "请先登录你的帐户");
              Intent intent = new Intent(MyFansOfActivity.this, LoginActivity.class);
              intent.putExtras(bundles);
              startActivity(intent);
            } else {
              String error = bundle.getString(LesConst.ERROR_404);
              if (!Utils.isNullOrEmpty(error)) {
                Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
              } else {
                error = bundle.getString(LesConst.ERROR_500);
                if (!Utils.isNullOrEmpty(error)) {
                  Toast.makeText(MyFansOfActivity.this, error, Toast.LENGTH_SHORT).show();
                } else {
                  String connNotAvail = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                  Toast.makeText(MyFansOfActivity.this, connNotAvail, Toast.LENGTH_SHORT).show();
                }
              }
            }
          }
        } catch (Exception e) {
          String dataUnloaded = getResources().getString(R.string.DATA_UNLOADED);
          Toast.makeText(MyFansOfActivity.this, dataUnloaded, Toast.LENGTH_SHORT).show();
        }
      }
    };
  }
  
  /**
   * Runs on a worker thread and reads start and pageSize as they are at call time. Exceptions are
   * printed and swallowed, so the caller still sends msg to its handler in whatever state it was
   * left.
   */
  private void pullData(Message msg) {
    try {
      // 获取数据
      MyFansOfWS request = new MyFansOfWS();
      String result = request.request(context, start, pageSize);
      // 封装请求返回结果数据
      MsgWrapper.wrap(result, msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Despite the name, it fetches from offset 0, and the reply goes through respHandler.
   */
  private void reloadCurrentPage() {
    start = 0;
    new Thread() {
      public void run() {
        Message msg = new Message();
        pullData(msg);
        respHandler.sendMessage(msg);
      }
    }.start();
  }
  
  /**
   * Clears the existing rows before adding new ones. When RESULT_LIST is missing, the empty_tip
   * text and the no_results icon appear in the failure panel instead of rows.
   */
  private void readResults(Bundle bundle) {
    // 结果集总数
    resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
    
    // 清除已有的列表
    resultListBoxView.removeAllViews();
    
    // 列表结果内容
    String resultList = bundle.getString(AppConst.RESULT_LIST);
    if (resultList != null) {
      // 列表显示
      listResults(resultList);
      refreshBtnView.setImageResource(R.drawable.refresh1);
      loadFailedBoxView.setVisibility(View.GONE);
    } else {
      // 没有结果的情况
      String noResultText = getResources().getString(R.string.empty_tip);
      loadFailedTextView.setText(noResultText);
      refreshBtnView.setImageResource(R.drawable.no_results);
      loadFailedBoxView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * With P as pageSize there are three cases. If P < count < 2P, one full-width button: for P=10
   * and count=15 at start 0 it shows next labelled "下5条", otherwise prev labelled "上10条". If count
   * >= 2P, prev is hidden at start 0 and next is hidden once start+P >= count; for P=10, count=25,
   * start=10 both show at half width, and at start=20 only prev shows at full width. If count <=
   * P, including count == P, the pager is hidden.
   */
  private void parseResultsPager(Bundle bundle) {
    // 获取显示屏幕宽度
    if (windowWidth == 0) {
      windowWidth = Utils.getWindowWidth(this);
    }
    // 结果总数大于分页的size但是小于分页size的两倍，只显示一个翻页按钮
    if (pageSize < resultCount && resultCount < pageSize * 2) {
      // 显示分页标签内容
      resultsPagerBoxView.setVisibility(View.VISIBLE);
      if (this.start == 0) {
        prevBtnView.setVisibility(View.GONE);
        nextBtnView.setText("下" + (resultCount - pageSize) + "条");
        nextBtnView.setVisibility(View.VISIBLE);
        nextBtnView.setWidth(windowWidth);
      } else {
        prevBtnView.setVisibility(View.VISIBLE);
        prevBtnView.setWidth(windowWidth);
        prevBtnView.setText("上" + pageSize + "条");
        nextBtnView.setVisibility(View.GONE);
      }
      // 上下页都有情况
    } else if (resultCount >= pageSize * 2) {
      // 显示分页标签内容
      resultsPagerBoxView.setVisibility(View.VISIBLE);
      boolean prevBtnOn = true, nextBtnOn = true;
      if (this.start == 0) {
        prevBtnView.setVisibility(View.GONE);
        prevBtnOn = false;
      } else {
        prevBtnView.setVisibility(View.VISIBLE);
        prevBtnView.setText("上" + pageSize + "条");
      }
      if (this.start + pageSize >= resultCount) {
        nextBtnView.setVisibility(View.GONE);
        nextBtnOn = false;
      } else {
        nextBtnView.setVisibility(View.VISIBLE);
        nextBtnView.setText("下" + pageSize + "条");
      }
      // 按显示的按钮数量分配屏幕宽度
      if (prevBtnOn && nextBtnOn) {
        prevBtnView.setWidth(windowWidth / 2);
        nextBtnView.setWidth(windowWidth / 2);
      } else if (prevBtnOn) {
        prevBtnView.setWidth(windowWidth);
      } else if (nextBtnOn) {
        nextBtnView.setWidth(windowWidth);
      }
    } else {
      resultsPagerBoxView.setVisibility(View.GONE);
    }
  }
  
  /**
   * Passes activityListener to FanListAdapter, so the buttons in each row report to the same click
   * dispatcher. Views are inserted at their list index in order. Any exception, such as unparsable
   * JSON, is swallowed, and rows added before the failure stay.
   */
  private void listResults(String resultList) {
    resultListBoxView.setVisibility(View.VISIBLE);
    loadFailedBoxView.setVisibility(View.GONE);
    try {
      JSONArray list = new JSONArray(resultList);
      adapter = new FanListAdapter(context, activityListener, list, true);
      adapter.addViews();
      List<View> views = adapter.getItems();
      if (views != null && views.size() > 0) {
        for (int j = 0; j < views.size(); j++) {
          View view = views.get(j);
          resultListBoxView.addView(view, j);
        }
      }
      // Posted so the scroll runs after the new rows are laid out; scrolling right away could act
      // on the old content height.
      resultsInfoBoxView.post(new Runnable() {
        @Override
        public void run() {
          resultsInfoBoxView.scrollTo(0, 0);
        }
      });
    } catch (Exception e1) {}
  }
  
  /**
   * Used only for the first load in onCreate, and it delivers to respHandler.
   */
  class PullThread extends Thread {
    public void run() {
      Message msg = new Message();
      pullData(msg);
      respHandler.sendMessage(msg);
    }
  }
  
  /**
   * Runs only while start <= resultCount. It shows the loading box and clears the rows before
   * fetching, and the reply goes to pagerHandler, which hides the box again.
   */
  public void pageRequest() {
    if (this.start <= resultCount) {
      // 显示加载动画
      dataLoadingBoxView.setVisibility(View.VISIBLE);
      // 清除已有的列表
      resultListBoxView.removeAllViews();
      new Thread() {
        public void run() {
          Message msg = new Message();
          pullData(msg);
          pagerHandler.sendMessage(msg);
        }
      }.start();
    }
  }
  
  /**
   * One listener serves the screen buttons, the buttons inside each row and the buttons inside
   * both dialogs, dispatching on the view id.
   */
  private View.OnClickListener activityListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (R.id.backBtn == v.getId()) {
        MyFansOfActivity.this.back();
      } else if (R.id.removeFan == v.getId()) {
        // Stored because the confirm click comes from another view that does not carry this tag.
        fanId = v.getTag().toString();
        popupComfirmDialog();
      } else if (R.id.delCancel == v.getId()) {
        delComfirmDialogView.cancel();
      } else if (R.id.delConfirm == v.getId()) {
        removeFanOf(fanId);
      } else if (R.id.answerMsg == v.getId()) {
        // The tag is split on LesConst.OBJECT_SP: part 0 is the recipient id and part 1 is the
        // encoded user name. A tag with fewer than two parts throws here.
        String []infos = v.getTag().toString().split(LesConst.OBJECT_SP);
        
        LayoutInflater li = LayoutInflater.from(context);
        View msgAnswerBoxView = li.inflate(R.layout.msg_answer_box, null);
        String userName = Utils.decodeUTF8(infos[1]);
        commonInpView = (EditText) msgAnswerBoxView.findViewById(R.id.msgInp);
        // Every "#" in the message_to text becomes "@" and every "T" becomes the decoded user
        // name.
        commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", userName));
        
        Button cancelBtnView = (Button) msgAnswerBoxView.findViewById(R.id.cancelBtn);
        cancelBtnView.setOnClickListener(activityListener);
        TextView finishBtnView = (TextView) msgAnswerBoxView.findViewById(R.id.finishBtn);
        // The recipient id travels on the finish button's tag to the finishBtn branch.
        finishBtnView.setTag(infos[0]);
        finishBtnView.setOnClickListener(activityListener);
        
        // A new dialog is built on every tap, replacing the previous reference.
        answerMsgDialogView = new CommonDialog(context, msgAnswerBoxView);
        answerMsgDialogView.show();
      } else if (R.id.cancelBtn == v.getId()) {
        if (answerMsgDialogView != null) {
          answerMsgDialogView.dismiss();
        }
      } else if (R.id.finishBtn == v.getId()) {
        String toId = v.getTag().toString();
        // The text is read from the dialog's input at click time and sent as is, even when empty.
        String text = ((EditText) answerMsgDialogView.findViewById(R.id.msgInp)).getText().toString();
        answerMsgPoster(LesConst.USER_TO_USER + "", toId, text);
        answerMsgDialogView.cancel();
      } else if (R.id.prevBtn == v.getId()) {
        // Clamped at 0; for P=10 and start=5 the new start is 0. These visibility changes are set
        // before the request, and parseResultsPager sets the final state when the reply arrives.
        start = Math.max(start - pageSize, 0);
        if (start == 0) {
          prevBtnView.setVisibility(View.GONE);
        }
        if (start + pageSize <= resultCount) {
          nextBtnView.setVisibility(View.VISIBLE);
        }
        pageRequest();
      } else if (R.id.nextBtn == v.getId()) {
        // Clamped to resultCount; for P=10, count=25, start=20 the new start is 25, and
        // pageRequest still runs because 25 <= 25.
        start = Math.min(start + pageSize, resultCount);
        if (start >= resultCount) {
          nextBtnView.setVisibility(View.GONE);
        }
        if (start >= pageSize) {
          prevBtnView.setVisibility(View.VISIBLE);
        }
        pageRequest();
      } else if (R.id.userPhoto == v.getId() || R.id.userName == v.getId()) {
        String userId = v.getTag().toString();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        Intent intent = new Intent(MyFansOfActivity.this, UserHomeActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      } else if (R.id.refreshBtn == v.getId()) {
        // Opens a fresh instance of this screen, which loads from the first page through its own
        // onCreate.
        Intent intent = new Intent(MyFansOfActivity.this, MyFansOfActivity.class);
        startActivity(intent);
      }
    }
  };
  
  /**
   * The dialog is created only on the first call and reused later, so later inflations of
   * confirm_del are not shown. Title and listeners are set again on each call.
   */
  private void popupComfirmDialog() {
    LayoutInflater li = LayoutInflater.from(context);
    View delConfirm = li.inflate(R.layout.confirm_del, null);
    if (delComfirmDialogView == null) {
      delComfirmDialogView = new CommonDialog(context, delConfirm);
    }
    TextView pageTitle = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
    pageTitle.setText(getResources().getString(R.string.remove_fan_of_confirm));
    TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
    delCancelView.setOnClickListener(activityListener);
    TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
    delConfirmView.setOnClickListener(activityListener);
    delComfirmDialogView.show();
  }
  
  /**
   * msgId receives fanId from the delConfirm click. The confirm dialog is cancelled right away
   * without waiting for the reply. If the request throws, nothing is sent to fanHandler, so no
   * toast appears.
   */
  private void removeFanOf(final String msgId) {
    // 请求数据
    new Thread() {
      public void run() {
        try {
          FollowUserWS request = new FollowUserWS();
          String result = request.request(context, msgId);
          Message msg = new Message();
          MsgWrapper.wrap(result, msg);
          fanHandler.sendMessage(msg);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
    delComfirmDialogView.cancel();
  }
  
  /**
   * Passes null as the second request argument. The result reaches the user through msgHandler,
   * and if the request throws, the exception is only printed.
   */
  public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {
    // 传入参数
    new Thread() {
      public void run() {
        try {
          SendMsgWS request = new SendMsgWS();
          String result = request.request(context, null, msgType, toId, msgAnswer);
          Message msg = new Message();
          MsgWrapper.wrap(result, msg);
          msgHandler.sendMessage(msg);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }
}
