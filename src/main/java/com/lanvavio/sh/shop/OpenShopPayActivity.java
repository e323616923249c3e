/*
 * Lets the user pick a shop-opening plan and pay for it through Alipay or WeChat Pay, then polls
 * the server until it confirms the payment and opens ShopAddedActivity. onCreate binds the views,
 * creates the main-thread handlers and starts PullPrepayThread, which fetches the pay id that the
 * WeChat path needs. Every network call runs on a worker thread or the executor, and each one
 * posts a Message to one of the handlers, so UI changes happen on the main thread. Polling
 * re-posts itself every 2000 ms until the server reports a payment or the static counter reaches
 * its limit.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenShopPayActivity extends ActivityBase {

  /**
   * Points at the activity itself, so anonymous classes and worker threads can pass it to web
   * service calls and dialog builders.
   */
  private final Context context = this;
  private ImageView backBtnView;
  private ImageView bannerAdView;
  private TextView mspTabView;
  private TextView mseTabView;
  private LinearLayout shopBoxView,  mseBoxView;
  private LinearLayout mspTipsBoxView, mse2View, mseTipsBoxView;
  private LinearLayout shop1View, shop2View, shop3View;
  private LinearLayout mse1View;
  private TextView openMembershipView;
  /**
   * Parsed from the "biz_id" extra in onCreate and passed on as a string to ShopAddedActivity in
   * dataSaved.
   */
  private long bizId;
  
  public Dialog loadingDialog;

  /**
   * Values of msg.what for alipayHandler; in this class only SDK_PAY_FLAG is sent, after
   * PayTask.pay returns.
   */
  private static final int SDK_PAY_FLAG = 1;
  private static final int SDK_CHECK_FLAG = 2;
  
  /**
   * Static, so one count is shared by every instance of this activity for the life of the process;
   * each rescan call adds one before its delayed check runs.
   */
  private static int wechatpayRespCheckedTimes;
  private static int alipayRespCheckedTimes;
  /**
   * With a 2000 ms delay per rescan, 150 rescans add up to about 300 seconds of polling per
   * payment method after the first check.
   */
  private static final int maxPayRespCheckTimes = 150;
  
  /**
   * Runs the payment-status requests off the main thread, where Android rejects network access.
   */
  private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
  
  /**
   * Set only by prepayRespHandler on a successful prepay response; wechatpayClicked does nothing
   * useful until it is non-empty.
   */
  private String initialPayId = null; // wechat pay only
  
  /**
   * Filled by alipaySigned from the sign response and sent by scanAlipay to the status service.
   */
  public String paymentId = "";
  public String subject = "开通小店";
	/**
	 * Replaced by the tag of whichever plan view is clicked; sent as "pc" by both payment paths
	 * and forwarded to ShopAddedActivity.
	 */
	public String proCode = "shop12";
	private LinearLayout mse3View;
	/**
	 * Each handler is created in onCreate on the main thread, so messages that worker threads send
	 * to it are handled on the main looper.
	 */
	private Handler alipayHandler;
	private Handler respHandler;
  private Handler alipaySignHandler;
  private Handler alipayRespHandler;
  private Handler wechatpayRespHandler;
  private Handler prepayRespHandler;
  
  @Override
  public void alipayClicked() {
  	alipay();
  }
  
  @Override
  public void wechatpayClicked() {
    // The pay id comes from the prepay request started in onCreate, so an early tap only shows a
    // toast and starts no payment.
    if (Utils.isNullOrEmpty(initialPayId)) {
      Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
      return;
    }

    // For example, with proCode "shop12", user id 7 and pay id "abc", the query becomes
    // ?pc=shop12&pay_type=shop&payer_id=7&pay_id=abc.
    String url = getResources().getString(R.string.wechat_pay_web_link) + "?pc=" + proCode + "&pay_type=shop" + "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    bundle.putString("title", getResources().getString(R.string.wechatpay_text));
    Intent intent = new Intent(this, WebPageActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
        
    // Polling starts as soon as the web page is opened, so the first checks usually find no
    // payment and fall into the rescan loop in wechatpayRespHandler.
    scanWechatpay();
  }
  
  /**
   * Asks the server once whether initialPayId has been paid and hands the wrapped response to
   * wechatpayRespHandler.
   */
  private void scanWechatpay() {
  	payTaskExecutorService.submit(new Runnable() {
      public void run() {
        try {
          String result = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
          Message msg = new Message();
          MsgWrapper.wrap(result, msg);
          wechatpayRespHandler.sendMessage(msg);
        } catch (Exception e) {
          // The Future returned by submit is dropped, so this exception only ends the task; no
          // message is sent, and so no further rescan is scheduled from this check.
          throw new RuntimeException(e);
        }
      }
    });
  }
  
  /**
   * new Handler() binds to the looper of the calling thread; callers here are the response
   * handlers running on the main thread. The counter is raised when the check is scheduled, not
   * when it runs.
   */
  private void rescanWechatpay() {
    final Handler h = new Handler();
  	h.postDelayed(new Runnable() {
  		public void run() {
  			scanWechatpay();
      }
  	},
    2000);
    wechatpayRespCheckedTimes++;
  }

  /**
   * Runs once the server confirms payment; finish removes this screen so Back does not return to
   * the payment page.
   */
  private void dataSaved() {
    Bundle bundle = new Bundle();
    bundle.putString("biz_id", bizId + "");
    bundle.putString("pro_code", proCode);
    Intent intent = new Intent(this, ShopAddedActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
    finish();
  }
  
  /**
   * Runs on PullPrepayThread. If the request throws, msg is sent unchanged, with its default what
   * and empty data, and prepayRespHandler takes its failure branch.
   */
  private void pullPrepayData(Message msg) {
    try {
      String json = new CheckoutPrepayWS().request(context, null);
      MsgWrapper.wrap(json, msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_open_shop_pay);
    
    Intent intent = getIntent();
    if (intent != null) {
      // Stays 0 when the activity was started without an intent.
      bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
    }

    backBtnView = (ImageView) findViewById(R.id.backBtn);
    // Every clickable view shares activityListener, which dispatches on the view id.
    backBtnView.setOnClickListener(activityListener);
    
    mspTabView = (TextView) findViewById(R.id.mspTab);
    mspTabView.setOnClickListener(activityListener);
    
    shopBoxView = (LinearLayout) findViewById(R.id.shopBox);
    
    shop1View = (LinearLayout) findViewById(R.id.shop1);
    shop1View.setOnClickListener(activityListener);
    
    shop2View = (LinearLayout) findViewById(R.id.shop2);
    shop2View.setOnClickListener(activityListener);
    
    shop3View = (LinearLayout) findViewById(R.id.shop3);
    shop3View.setOnClickListener(activityListener);
    
    mseTabView = (TextView) findViewById(R.id.mseTab);
    mseTabView.setOnClickListener(activityListener);
    
    mseBoxView = (LinearLayout) findViewById(R.id.mseBox);
    mspTipsBoxView = (LinearLayout) findViewById(R.id.mspTipsBox);
    
    mse1View = (LinearLayout) findViewById(R.id.mse1);
    mse1View.setOnClickListener(activityListener);
    
    mse2View = (LinearLayout) findViewById(R.id.mse2);
    mse2View.setOnClickListener(activityListener);
    
    mse3View = (LinearLayout) findViewById(R.id.mse3);
    mse3View.setOnClickListener(activityListener);
    
    mseTipsBoxView = (LinearLayout) findViewById(R.id.mseTipsBox);
    openMembershipView = (TextView) findViewById(R.id.openMembership);
    openMembershipView.setOnClickListener(activityListener);
    
    resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
    
    // On success it stores pay_id for WeChat Pay. On failure a server ERROR_500 text is only
    // toasted; any other failure, or an exception while reading, shows a dialog whose button
    // closes the activity.
    prepayRespHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          int flag = msg.what;
          Bundle data = msg.getData();
          if (flag == LesConst.YES) {
          	initialPayId = data.getString("pay_id");
          } else {
            String msgText = data.getString(LesConst.ERROR_500);
            if (Utils.isNullOrEmpty(msgText) == false) {
              Toast.makeText(OpenShopPayActivity.this,
                  msgText,
                  Toast.LENGTH_SHORT).show();
              return;
            }

            new AlertDialog.Builder(context)
            .setTitle("警告")
            .setMessage("本次连接不可用，请重新加载")
            .setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  	finish();
                  }
                }).show();
          }
        } catch (Exception e) {
          new AlertDialog.Builder(context)
          .setTitle("警告")
          .setMessage("本次数据加载失败，请重新加载")
          .setPositiveButton("确定",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	finish();
                }
              }).show();
        }
      }
    };
    
    // On SDK_PAY_FLAG the SDK result in msg.obj is not read; completion is decided only by polling
    // the server through scanAlipay.
    alipayHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
        	switch (msg.what) {
          case SDK_PAY_FLAG: {
            scanAlipay();
            break;
          }
          case SDK_CHECK_FLAG: {
            Toast.makeText(OpenShopPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
            break;
          }
          default:
            break;
        	}
        } catch (Exception ignored) {
        }
      };
    };
    
    // A successful sign response goes to alipaySigned to launch the SDK; any other flag only shows
    // a toast, and exceptions are swallowed.
    alipaySignHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          int flag = msg.what;
          Bundle data = msg.getData();
          if (flag == LesConst.YES) { 
          	alipaySigned(data);
          } else {
          	Toast.makeText(OpenShopPayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
          }
        } catch (Exception e) {
        }
      }
    };

    // Handles each Alipay status poll. A YES with an empty "payment" means not yet paid and
    // schedules another check. A non-empty record is split, and fields 1 and 3 must be equal
    // before success is reported.
    alipayRespHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          int flag = msg.what;
          Bundle data = msg.getData();
          boolean respOk = false;
          if (flag == LesConst.YES) {
          	String payBills = data.getString("payment");
          	respOk = true;
          	if (Utils.isNullOrEmpty(payBills)) {
          		// respOk is already true here, so the check below does not schedule a second
          		// rescan for the same response.
          		if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                rescanAlipay();
          		}
          	} else {
              // Split takes a regular expression. For example, fields [p, X, t, X] pass and lead
              // to dataSaved, while [p, X, t, Y] show the warning dialog and end polling.
              String[] ss = payBills.split(LesConst.VALUE_SP);
              if (!ss[1].equals(ss[3])) {
                new AlertDialog.Builder(context)
                .setTitle("警告")
                .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即联系客服微信：demo_support")
                .setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        OpenShopPayActivity.this.finish();
                      }
                    }).show();
                // Skips the success toast and dataSaved; no rescan is scheduled, so polling stops
                // here.
                return;
              }
              // 支付成功
              Toast.makeText(OpenShopPayActivity.this,
                  getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
              // 跳转....
              dataSaved();
          	}
          } // end of if flag == yes
          
          // A non-YES response counts as not yet paid and is retried within the same limit.
          if (!respOk) {
        		if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
              rescanAlipay();
        		}
          }
          
        } catch (Exception ignored) {
        	// Also catches a record with fewer than four fields, whose ss[3] throws, and keeps
        	// polling.
        	if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
            rescanAlipay();
        	}
        }
      }
    };
    
    // Same steps as alipayRespHandler, but for the WeChat status service and its own counter.
    wechatpayRespHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          int flag = msg.what;
          Bundle data = msg.getData();
          boolean respOk = false;
          if (flag == LesConst.YES) {
          	String payBills = data.getString("payment");
          	respOk = true;
          	if (Utils.isNullOrEmpty(payBills)) {
          		if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                rescanWechatpay();
          		}
          	} else {
              String[] ss = payBills.split(LesConst.VALUE_SP);
              // Same rule as the Alipay path: fields 1 and 3 of the payment record must match.
              if (!ss[1].equals(ss[3])) {
                new AlertDialog.Builder(context)
                .setTitle("警告")
                .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：demo_support")
                .setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        OpenShopPayActivity.this.finish();
                      }
                    }).show();
                return;
              }
              // 支付成功
              Toast.makeText(OpenShopPayActivity.this,
                  getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
              // 跳转....
              dataSaved();
          	}
          } // end of if flag == yes
          
          if (!respOk) {
        		if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
              rescanWechatpay();
        		}
          }
          
        } catch (Exception ignored) {
        	if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
            rescanWechatpay();
        	}
        }
      }
    };
    
    // Receives the result of PullThread. The loading dialog is closed first. On failure the checks
    // run in a fixed order: a not-logged-in marker opens LoginActivity without finishing, then a
    // 404 text or a 500 text is toasted, and anything else shows a dialog that closes the
    // activity.
    respHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          // dismiss loading?
          if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
          }
          int flag = msg.what;
          Bundle data = msg.getData();
          if (flag == LesConst.YES) {
            readResults(data);
          } else {
            String s = data.getString(LesConst.LOGGED_IN);
            if (!Utils.isNullOrEmpty(s)) {
              Bundle bundle = new Bundle();
              bundle.putString("tip", "请先登录你的帐户");
              Intent intent = new Intent(OpenShopPayActivity.this, LoginActivity.class);
              intent.putExtras(bundle);
              startActivity(intent);
              return;
            }

            String msgText = data.getString(LesConst.ERROR_404);
            if (Utils.isNullOrEmpty(msgText) == false) {
              Toast.makeText(OpenShopPayActivity.this,
                  msgText,
                  Toast.LENGTH_SHORT).show();
              return;
            }

            msgText = data.getString(LesConst.ERROR_500);
            if (Utils.isNullOrEmpty(msgText) == false) {
              Toast.makeText(OpenShopPayActivity.this,
                  msgText,
                  Toast.LENGTH_SHORT).show();
              return;
            }

            new AlertDialog.Builder(context)
            .setTitle("警告")
            .setMessage("本次连接不可用，请重新加载")
            .setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  	finish();
                  }
                }).show();
          }
        } catch (Exception e) {
          new AlertDialog.Builder(context)
          .setTitle("警告")
          .setMessage("本次数据加载失败，请重新加载")
          .setPositiveButton("确定",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	finish();
                }
              }).show();
        }
      }
    };

    // Fetching the prepay id at startup lets WeChat Pay run without waiting when it is chosen.
    PullPrepayThread pth = new PullPrepayThread();
    pth.start();
  }
  
  /**
   * Loads the shop data off the main thread and hands it to respHandler.
   */
  class PullThread extends Thread {
    @Override
    public void run() {
      Message msg = new Message();
      pullData(msg);
      respHandler.sendMessage(msg);
    }
  }
  
  class PullPrepayThread extends Thread {
    @Override
    public void run() {
      Message msg = new Message();
      pullPrepayData(msg);
      prepayRespHandler.sendMessage(msg);
    }
  }

  /**
   * Sends 0L as the request argument; on an exception msg goes to respHandler unchanged.
   */
  private void pullData(Message msg) {
    try {
      String json = new ShowBizWS().request(context, 0L);
      MsgWrapper.wrap(json, msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The record must split into at least 15 fields; a shorter one throws, and respHandler shows its
   * load-failure dialog.
   */
  private void readResults(Bundle data) {
    String bizBasic = data.getString(AppConst.BIZ_INFO);
    if (bizBasic == null) {
      return;
    }
    
    String[] bb = bizBasic.split(LesConst.VALUE_SP);
    int picQty = Utils.toIntValue(bb[13]);
    int prodQty = Utils.toIntValue(bb[14]);
  }
  
  /**
   * Asks the server whether paymentId has been paid and hands the wrapped response to
   * alipayRespHandler; a thrown exception ends this check without a message.
   */
  private void scanAlipay() {
  	payTaskExecutorService.submit(new Runnable() {
      public void run() {
        try {
          String result = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
          Message msg = new Message();
          MsgWrapper.wrap(result, msg);
        	alipayRespHandler.sendMessage(msg);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
  
  /**
   * Same rule as rescanWechatpay: it must be called on a thread with a looper, and the counter is
   * raised at scheduling time.
   */
  private void rescanAlipay() {
    final Handler h = new Handler();
  	h.postDelayed(new Runnable() {
  		public void run() {
  			scanAlipay();
      }
  	},
    2000);
    alipayRespCheckedTimes++;
  }
  
  private View.OnClickListener activityListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (R.id.backBtn == v.getId()) {
        back();
      } else if (R.id.bannerAd == v.getId()) {
      } else if (R.id.mspTab == v.getId()) {
      	// The two tabs switch by swapping the green underline, bold text and which box is visible.
      	mspTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
      	mspTabView.setTypeface(null, Typeface.BOLD);
      	mseTabView.setBackgroundResource(0);
      	mseTabView.setTypeface(null, Typeface.NORMAL);
      	shopBoxView.setVisibility(View.VISIBLE);
      	mseBoxView.setVisibility(View.GONE);
      } else if (R.id.mseTab == v.getId()) {
      	mspTabView.setBackgroundResource(0);
      	mspTabView.setTypeface(null, Typeface.NORMAL);
      	mseTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
      	mseTabView.setTypeface(null, Typeface.BOLD);
      	mseBoxView.setVisibility(View.VISIBLE);
      	shopBoxView.setVisibility(View.GONE);
      } else if (R.id.shop1 == v.getId()
      		|| R.id.shop2 == v.getId()
      		|| R.id.shop3 == v.getId()
      		|| R.id.mse1 == v.getId()
      		|| R.id.mse2 == v.getId()
      		|| R.id.mse3 == v.getId()
      		) {
      	// The tag is cast to String, so each plan view needs a String tag. Only the three shop
      	// views are restyled; picking an mse view sets proCode and greys all three unless its tag
      	// equals one of theirs.
      	proCode = ((String) v.getTag());
      	LinearLayout[] proViews = new LinearLayout[]{shop1View, shop2View, shop3View};
      	for (LinearLayout pv : proViews) {
      		if (proCode.equals((String) pv.getTag())) {
      			// Children 0 and 2 of each plan view must be TextViews or the cast throws.
      			pv.setBackgroundResource(R.drawable.border_only_myellow);
      			((TextView) pv.getChildAt(0)).setTextColor(getResources().getColor(R.color.myellow));
      			((TextView) pv.getChildAt(2)).setTextColor(getResources().getColor(R.color.myellow));
      		} else {
      			pv.setBackgroundResource(R.drawable.border_only_ccc);
      			((TextView) pv.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_grey));
      			((TextView) pv.getChildAt(2)).setTextColor(getResources().getColor(R.color.grey));
      		}
      	}
      } else if (R.id.openMembership == v.getId()) {
      	popupPayWindow();
      }
    }
  };
  
  private void alipay() {
    // TextUtils.isEmpty is true for both null and "".
    if (TextUtils.isEmpty(proCode)) {
		  Toast.makeText(this, "请选择开设年限", Toast.LENGTH_LONG).show();
  	} else {
  		alipaySign(getAlipayOrderInfo());
  	}
  }
  
  /**
   * Only the subject and plan code are sent; signing the order is left to the server call in
   * alipaySign.
   */
  private Map<String, String> getAlipayOrderInfo() {
  	Map<String, String> orderInfoMap = new HashMap<String, String>();
  	orderInfoMap.put("subject", subject);
  	orderInfoMap.put("pc", proCode);
    return orderInfoMap;
  }

  /**
   * The sign request is a network call, so it runs on a new thread, and its response returns to
   * alipaySignHandler on the main thread.
   */
  private void alipaySign(Map<String, String> orderInfoMap) {
    new Thread(){
        public void run() {
          CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
          String resp = ws.request(context, orderInfoMap);
          Message msg = new Message();
          MsgWrapper.wrap(resp, msg);
          alipaySignHandler.sendMessage(msg);
        }
    }.start();
  }
  
  private void alipaySigned(Bundle data) {
  	final String orderInfo = data.getString("order_info");
  	// paymentId is overwritten before the check, so a failed sign response also replaces any
  	// earlier id.
  	paymentId = data.getString("payment_id");
  	if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
  		Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
  		return;
  	}
  	
  	final Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
        	// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread; true
        	// asks the SDK to show its loading indicator.
        	PayTask alipay = new PayTask(OpenShopPayActivity.this);
            String result = alipay.pay(orderInfo, true);
 
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            // Sends SDK_PAY_FLAG whatever the SDK returned, which starts server polling in
            // alipayHandler.
            alipayHandler.sendMessage(msg);
        }
    };
    // pay...
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }
  
}
