/*
 * Drives the home screen of a second-hand listing app: a list view whose header holds highlight,
 * rare-item and promotion slides, with two tab bars that pick which product feed fills the list.
 * onCreate binds the views and starts worker threads. The workers fetch the first page, the
 * category tabs, the slides and the ads, and hand each result to a Handler that builds views on
 * the UI thread. A tab switch goes through fillTab, which reuses a result cached in shared
 * preferences for the current minute or else fetches anew. Scrolling onto the footer pages in more
 * items through loadMore, gated by the shared fields loading, hasMore and itemCount. Three
 * self-reposting timers rotate the slide flippers, and flings seen in dispatchTouchEvent move the
 * highlight flipper by hand.
 */
package com.lanvavio.sh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.holder.ColsProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.HomeWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBrowsedItemsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited list view carries the home header and the load-more footer. This class is its
 * scroll listener: onScroll swaps the header and the fixed tab bar, and onScrollStateChanged
 * starts paging when the footer comes into view at rest.
 */
public class MainActivity extends ListActivityBase implements
        AbsListView.OnScrollListener {
    /**
     * Kept so anonymous listeners and worker threads can reach the activity without qualifying
     * this.
     */
    private final Context context = this;
    private static final String SKIP_TEXT = "点击跳过 %d";
    static int degree = 0;
    private TextView skipView;
    // 设置窗口
    private PopupWindow settingsWindow;
    private CommonDialog settingsDialogView; // 设置窗口

    private ImageView splashHolder;
    private ViewGroup container;
    float startX;
    float endX;

    private RelativeLayout mainPageView;
    private FrameLayout guide0BoxView;

    private RelativeLayout searchBoxView;
    private EditText searchInpView;
    private LinearLayout catsBoxView;
    private LinearLayout slidesBoxView;
    private FrameLayout tabsBoxWrapperView;

    private ViewFlipper highlightsBoxView;
    private LinearLayout highlightNavsBoxView;


    private ImageView fruitsBoxIconView;
    private ImageView artsBoxIconView;
    private ImageView phonesBoxIconView;
    private ImageView clothesBoxIconView;
    private ImageView booksBoxIconView;

    private LinearLayout fixedTabsInnerBoxView;

    private LinearLayout fixedBrowseBySubjectsBoxView;
    private TextView fixedFollowTabView;
    private TextView fixedRecommendTabView;
    private TextView fixedNearbyTabView;

    private LinearLayout floatTabsInnerBoxView;

    private LinearLayout floatBrowseBySubjectsBoxView;
    private TextView floatFollowTabView;
    private TextView floatRecommendTabView;
    private TextView floatNearbyTabView;

    private LinearLayout memberNoticeBoxView;
    private ImageView bannerAdView;

    private View loadMoreView;
    private View headerView;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private ViewFlipper tabResultsBox4TopView;
    private LinearLayout promotionBoxView;

    private ViewFlipper urgentItemsBoxView;
    private LinearLayout urgentNavsBoxView;
    private ViewFlipper rareItemsBoxView;
    private LinearLayout rareNavsBoxView;
    private TextView topItemsTitleView;

    private LinearLayout bchainAdResultsBoxView;

    private JsonColsProductListAdapter adapter;
    public Dialog progressDialog;
    private Handler respHandler;
    private Handler catsRespHandler;
    private Handler tabRespHandler;
    private Handler moreResultsHandler;
    private Handler pntarAdsHandler;
    private Handler bchainAdsHandler;
    private Handler raresHandler;
    private Handler promotionsHandler;

    /**
     * Index of the highlight slide on show, kept in 0..topHighlightsCount-1 by both the fling
     * handler and the rotation timer, which wrap at either end.
     */
    private int topHighlightsPos;
    private int topRareItemsPos;
    private int topPromItemsPos;


    /**
     * The highlight count comes from the flipper's children in onCreate. The rare and promotion
     * counts come from the length of their JSON arrays. A count of 0 or 1 turns flings into
     * no-ops.
     */
    private int topHighlightsCount = 0;
    private int topRareItemsCount = 0;
    private int topPromItemsCount = 0;

    /**
     * Set from the member flag in the initial result bundle.
     */
    private int isMember = 0;

    /**
     * Total the server reports for the current feed. loadMore stops once the request offset
     * reaches it. fillTab sets it to Integer.MAX_VALUE for cached feeds, so there a short page is
     * what ends paging.
     */
    private int itemCount = 0;
    /**
     * Cleared by listMoreItems when a page holds fewer than LesConst.TOP_20 items. Reset to true
     * whenever a tab is filled.
     */
    private boolean hasMore = true;
    /**
     * Set just before a page request and cleared by loadMore when nothing is left to load, or by
     * moreResultsHandler when the page arrives. While it is true, idle scroll events start no
     * further request.
     */
    private boolean loading = false;
    /**
     * List position of the last visible row, counting the header at position 0. It is compared
     * with the footer position to decide when to page, and it also picks which bar shows.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;

    // GestureDetector的声明
    private android.view.GestureDetector gDetector = null;

    /**
     * Handles horizontal flings for the highlight flipper. It receives every touch of the window
     * through dispatchTouchEvent, so a sideways fling anywhere on screen changes the slide.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning false leaves the event unconsumed, so with no slide or one slide the
            // gesture has no effect here.
            if (topHighlightsCount <= 1) return false;
            // e1 is where the fling started and e2 where it ended, so a start right of the end is
            // a leftward swipe and moves to the next slide. With 3 slides at position 2, the
            // position wraps to 0.
            if (e1.getX() > e2.getX()) {
                highlightsBoxView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                highlightsBoxView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);

                if (topHighlightsPos < topHighlightsCount - 1) {
                    topHighlightsPos = topHighlightsPos + 1;
                } else {
                    topHighlightsPos = 0;
                }
                highlightsBoxView.setDisplayedChild(topHighlightsPos);
                // Re-colours the dots to match the child now displayed.
                setHighlightsNavigator();
            } else if (e1.getX() < e2.getX()) {
                highlightsBoxView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                highlightsBoxView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);

                if (topHighlightsPos > 0) {
                    topHighlightsPos = topHighlightsPos - 1;
                } else {
                    topHighlightsPos = topHighlightsCount - 1;
                }
                highlightsBoxView.setDisplayedChild(topHighlightsPos);
                setHighlightsNavigator();
            } else {
                // A fling with no horizontal travel is not consumed.
                return false;
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Tag of the selected tab, starting as "all". It is sent to the server, it prefixes the cache
     * key, and "history" makes pullData use the browsed-items endpoint. Category tabs give values
     * such as "cat7".
     */
    private String tabType = "all";
    /**
     * When true, readInitialResults shows the promotion box and hides it 15 seconds later.
     */
    private boolean showPromotionBox = false;
    public boolean canJump = false;

    /**
     * "fixed" or "float", after the bar whose tab was tapped last. listResults reads it to choose
     * between the tab bar and the header once a new feed is listed.
     */
    private String tabLevel = "";
    /**
     * False until the first listResults call. That first call leaves header and tab bar visibility
     * as the layout set them.
     */
    boolean pageLoaded = false;

    /**
     * Bolds and blackens the child whose tag equals tabType and greys all the others. Every child
     * must be a TextView with a non-null String tag, or the cast or the equals call throws. The
     * category tabs added later carry "cat" plus id tags for this reason.
     */
    private void resetTabGroup(View obj) {
        LinearLayout g = (LinearLayout) obj;
        int childCount = g.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView t = (TextView) g.getChildAt(i);
            String tag = (String) t.getTag();
            if (tag.equals(tabType)) {
                t.setTextColor(getResources().getColor(R.color.black));
                t.getPaint().setFakeBoldText(true);
            } else {
                t.setTextColor(getResources().getColor(R.color.dark_grey));
                t.getPaint().setFakeBoldText(false);
            }
        }
    }

    /**
     * The cache key is tabType followed by the current time as yyyy-MM-dd HH:mm. A saved feed is
     * therefore read back only while the clock is still in the minute it was saved; in any later
     * minute the key differs and the feed is fetched again.
     */
    private void fillTab() {
        Date currTime = new Date();
        String nowMinute = Utils.formatDate(currTime, "yyyy-MM-dd HH:mm");
        // The empty default marks a cache miss.
        String tabResults = getSharedPreferences("tabs_results", Context.MODE_PRIVATE).getString(tabType + nowMinute, "");
        if (Utils.isNullOrEmpty(tabResults)) {
            loadTabResults();
        } else {
            // The paging flags are reset here because the cached path does not go through
            // loadTabResults, which would reset them.
            hasMore = true;
            loading = false;
            // The cached list carries no total, so paging runs until a short page arrives.
            itemCount = Integer.MAX_VALUE;
            // Passing false keeps the cached copy from being written back under the same key.
            fillListResults(tabResults, false);
        }
    }

    /**
     * Styles the tapped tab as selected, greys every sibling whose tag differs from tabType, and
     * then fills the feed. The tapped view and its siblings must be TextViews with String tags.
     */
    private void resetTab(View obj) {
        TextView t = (TextView) obj;
        t.setTextColor(getResources().getColor(R.color.black));
        t.getPaint().setFakeBoldText(true);

        LinearLayout p = (LinearLayout) obj.getParent();
        int childCount = p.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) p.getChildAt(i);
            if (!((String) child.getTag()).equals(tabType)) {
                child.setTextColor(getResources().getColor(R.color.dark_grey));
                child.getPaint().setFakeBoldText(false);
            }
        }

        fillTab();
    }

    /**
     * Serves the options of settingsDialogView. Each branch dismisses the dialog before it opens
     * the next screen.
     */
    protected View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (R.id.popupOpt0 == v.getId()) { // 我关注的
                settingsDialogView.dismiss();
                Intent intent = new Intent(MainActivity.this, MyProductFavsActivity.class);
                startActivity(intent);
            } else if (R.id.popupOpt1 == v.getId()) {
                settingsDialogView.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab1");
                Intent intent = new Intent(MainActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.popupOpt2 == v.getId()) { // 我的发布
                settingsDialogView.dismiss();
                Intent intent = new Intent(MainActivity.this, MyProductsActivity.class);
                startActivity(intent);
            }
        }
    };

    // 查询结果列表项点击事件
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // A row tag may be a ColsProductItemListHolder or a bare id string. Either way the id is
        // passed on as pro_id to the product screen.
        public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
            String itemId;
            if (view.getTag() instanceof ColsProductItemListHolder) {
                ColsProductItemListHolder h = (ColsProductItemListHolder) view.getTag();
                itemId = h.itemId;
            } else {
                itemId = (String) view.getTag();
            }
            Bundle bundle = new Bundle();
            bundle.putString("pro_id", itemId);
            Intent intent = new Intent(context, ProductActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    };

    /**
     * Run from the 15-second delayed task posted in readInitialResults.
     */
    private void hidePromotionBox() {
        promotionBoxView.setVisibility(View.GONE);
    }

    /**
     * A single listener for nearly every clickable view on the page, including those in the
     * header, the popup and the list items, dispatched on the view id. Many branches read their
     * data from the view tag, so the tag set when a view is bound must match the format its branch
     * parses.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.signupBtn == v.getId()) {
                Intent intent = new Intent(MainActivity.this, LoginOptionsActivity.class);
                startActivity(intent);
            } else if (R.id.loginBtn == v.getId()) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            } else if (R.id.searchBtnBox == v.getId()
                    || R.id.searchInp == v.getId() || R.id.searchBox == v.getId()) {
                Intent intent = new Intent(MainActivity.this, SearchHintActivity.class);
                startActivity(intent);
            } else if (R.id.catsBox == v.getId()) { // 更多宝贝
                Intent intent = new Intent(MainActivity.this, CategoryNavActivity.class);
                startActivity(intent);
            } else if (R.id.highlightImage == v.getId()) {
                // An empty tag is ignored. Otherwise the tag must split on LesConst.OBJECT_SP into
                // at least two parts, because the second part is the article link; a tag with no
                // separator throws when index 1 is read.
                String tag = (String) v.getTag();
                if (Utils.isNullOrEmpty(tag)) return;
                String tagSplt[] = tag.split(LesConst.OBJECT_SP);
                Bundle bundle = new Bundle();
                bundle.putString("article_link", tagSplt[1]);
                Intent intent = new Intent(MainActivity.this, SponsorPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.joinAsSponsor == v.getId()) { // 我要入驻
                Intent intent = new Intent(MainActivity.this, JoinAsSponsorActivity.class);
                startActivity(intent);
            } else if (R.id.bannerAd == v.getId()) {
                Intent intent = new Intent(MainActivity.this, AboutShopActivity.class);
                startActivity(intent);
            } else if (R.id.memberNoticeBox == v.getId()) {
                String tag = (String) v.getTag();
                Bundle bundle = new Bundle();
                // Concatenating with an empty string stores the flag as a string extra.
                bundle.putString("add_tip", LesConst.YES + "");
                Intent intent = new Intent(MainActivity.this, OpenMembershipActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.goHotItem == v.getId()) {
                Intent intent = new Intent(MainActivity.this,  AboutHotActivity.class);
                startActivity(intent);
            } else if (R.id.seeMoreHotItems == v.getId() || R.id.seeMoreRecommendItems == v.getId()
                    || R.id.seeMoreBrandItems == v.getId() || R.id.seeMoreNearbyItems == v.getId()) {
                // These see-more views carry their search type in the tag.
                String tag = (String) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("type", tag);
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.fruitsBoxIcon == v.getId() || R.id.artsBoxIcon == v.getId()
                    || R.id.phonesBoxIcon == v.getId() || R.id.clothesBoxIcon == v.getId()
                    || R.id.booksBoxIcon == v.getId()) {
                // Category icon tags take the form id#name, for example "12#Books", which gives
                // cat_id "12" and cat_name "Books". A tag without '#' throws when the name is
                // read.
                String tag = (String) v.getTag();
                String tagSplt[] = tag.split("#");
                Bundle bundle = new Bundle();
                bundle.putString("cat_id", tagSplt[0]);
                bundle.putString("cat_name", tagSplt[1]);
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.optsBtnBox == v.getId()) {
                // The popup is built on first use and kept. Its options are routed back to this
                // same listener and handled by the popupOpt branches below, which can run only
                // after the popup exists, so settingsWindow is set there. A background drawable is
                // set so that, with outside touch enabled, a tap outside the popup closes it.
                if (settingsWindow == null) {
                    View popUpView = LayoutInflater.from(context).inflate(R.layout.home_popup_opts, null);
                    popUpView.findViewById(R.id.popupOpt1).setOnClickListener(this);
                    popUpView.findViewById(R.id.popupOpt3).setOnClickListener(this);
                    popUpView.findViewById(R.id.popupOpt4).setOnClickListener(this);
                    popUpView.findViewById(R.id.popupOpt5).setOnClickListener(this);
                    settingsWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    settingsWindow.setBackgroundDrawable(new BitmapDrawable());
                    settingsWindow.setFocusable(true);
                    settingsWindow.setOutsideTouchable(true);
                }
                // Shown under the anchor, shifted 160 pixels to the left.
                settingsWindow.showAsDropDown(v, -160, 0);
            } else if (R.id.popupOpt1 == v.getId()) { // 分享给朋友
                settingsWindow.dismiss();

                // The bundled logo is passed along, and shareTo sends text only.
                Drawable d = getResources().getDrawable(R.drawable.sh_logo_200);
                shareTo(d);
            } else if (R.id.popupOpt3 == v.getId()) { // 我要发布
                settingsWindow.dismiss();
                // Guests get the login popup instead. For logged-in users the shared edit state is
                // cleared before the add screen opens.
                if (AppConst.userState.isLoggedIn()) {
                    AppConst.proEditState.clear();
                    Intent intent = new Intent(MainActivity.this, AddProductActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.popupOpt4 == v.getId()) { // 帮助中心
                settingsWindow.dismiss();
                Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
                startActivity(intent);
            } else if (R.id.popupOpt5 == v.getId()) {
                settingsWindow.dismiss();
                Intent intent = new Intent(MainActivity.this, AboutMembershipActivity.class);
                startActivity(intent);
            } else if (R.id.likeItem == v.getId()) {
                // Like and unlike both call likePro with the product id from the tag. The pair of
                // icons is swapped at once, without waiting for the request.
                if (AppConst.userState.isLoggedIn()) {
                    String proId = v.getTag().toString();
                    likePro(proId);

                    v.setVisibility(View.GONE);
                    LinearLayout p = (LinearLayout) v.getParent();
                    ImageView liked = (ImageView) p.findViewById(R.id.likedItem);
                    liked.setVisibility(View.VISIBLE);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.likedItem == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    String proId = v.getTag().toString();
                    likePro(proId);

                    v.setVisibility(View.GONE);
                    LinearLayout p = (LinearLayout) v.getParent();
                    ImageView like = (ImageView) p.findViewById(R.id.likeItem);
                    like.setVisibility(View.VISIBLE);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
                // The tag holds the product id.
                String itemId = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", itemId);
                Intent intent = new Intent(MainActivity.this, ProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId()
                    || R.id.posterName == v.getId() || R.id.adderPhoto0 == v.getId()
                    || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId()
                    || R.id.posterName1 == v.getId()) {
                // Poster and adder views carry the user id in their tag.
                String userId = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(MainActivity.this, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.navBox11Box == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "66");
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.navBox12Box == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("recommends", "1");
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.navBox13Box == v.getId()) {
                Intent intent = new Intent(MainActivity.this, MembersActivity.class);
                startActivity(intent);
            } else if (R.id.navBox21Box == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("item_type", "buy");
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.navBox22Box == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "3");
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.navBox23Box == v.getId()) {
                Intent intent = new Intent(MainActivity.this, CategoryNavActivity.class);
                startActivity(intent);
            } else if (R.id.searchBox == v.getId()) {
                Intent intent = new Intent(MainActivity.this, SearchHintActivity.class);
                startActivity(intent);
            } else if (R.id.seeMoreBox == v.getId()) {
                Bundle bundle = new Bundle();
                // The current tab is passed on as the item type of the full search.
                bundle.putString("item_type", tabType);
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId()
                    || R.id.favsIcon1 == v.getId()) {
                // The tag is "on" or "off" followed by the product id, and both words are stripped
                // to get the id. Example: tag "on123" with a count of 5 gives id "123", a count of
                // 4, the wish_off image and the new tag "off123". A second tap reverses each step.
                if (AppConst.userState.isLoggedIn()) {
                    String tagStr = v.getTag().toString();
                    String proId = tagStr.replace("on", "").replace("off", "");

                    // 增加/减少被赞的值
                    LinearLayout likePanel = (LinearLayout) v.getParent();
                    // The same listener serves three item layouts, whose count view has a
                    // different id in each, so the ids are tried in turn in the icon's parent.
                    TextView likesCountView = (TextView) likePanel.findViewById(R.id.favsCount);
                    if (likesCountView == null) {
                        likesCountView = (TextView) likePanel.findViewById(R.id.favsCount0);
                    }
                    if (likesCountView == null) {
                        likesCountView = (TextView) likePanel.findViewById(R.id.favsCount1);
                    }
                    int likes = Utils.toIntValue(likesCountView.getText());
                    if (tagStr.startsWith("on")) {
                        likes--;
                        likesCountView.setText(likes + "");
                        ImageView i = (ImageView) v;
                        i.setImageResource(R.drawable.wish_off);
                        i.setTag("off" + proId);
                        likesCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                    } else {
                        likes++;
                        likesCountView.setText(likes + "");
                        ImageView i = (ImageView) v;
                        i.setImageResource(R.drawable.wish_on);
                        i.setTag("on" + proId);
                        likesCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
                    }
                    // The request is sent after the count and the icon have already been changed
                    // on screen.
                    favPro(proId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.shItem == v.getId() || R.id.colItem0 == v.getId()
                    || R.id.colItem1 == v.getId() || R.id.slideItemBox == v.getId()) {
                // Any failure to read the tag or to start the product screen is swallowed, so the
                // tap does nothing.
                try {
                    String tag = (String) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", tag);
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            } else if (R.id.seeMoreRareItems == v.getId()) {
                // The tag is passed on unchanged as the rare list for the search screen.
                String idList = (String) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("rare", idList);
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.seeMoreUrgentItems == v.getId()) {
                String idList = (String) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("top", idList);
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.adItem == v.getId()) {
                // Ad views carry a URL in their tag, which is opened with the standard view
                // action.
                String url = (String) v.getTag();
                Uri mUri = Uri.parse(url);
                Intent mIntent = new Intent();
                mIntent.setAction("android.intent.action.VIEW");
                mIntent.setData(mUri);
                context.startActivity(mIntent);
            } else if (R.id.fixedBrowseBySubjectsBox == v.getId()
                    || R.id.floatBrowseBySubjectsBox == v.getId()) { // 主题浏览

                Intent intent = new Intent(MainActivity.this, DiscoveryActivity.class);
                startActivity(intent);

            } else if (R.id.fixedFollowTab == v.getId() || R.id.fixedRecommendTab == v.getId()
                    || R.id.fixedNearbyTab == v.getId() || R.id.homeBrowseTabFixed == v.getId()) {
                // The new tab comes from the view tag. Both bars are restyled so the fixed and
                // float copies keep the same selection, and then the feed is filled from cache or
                // server.
                tabType = Utils.toStringValue(v.getTag());
                tabLevel = "fixed";
                resetTabGroup(fixedTabsInnerBoxView);
                resetTabGroup(floatTabsInnerBoxView);
                fillTab();
            } else if (R.id.floatFollowTab == v.getId() || R.id.floatRecommendTab == v.getId()
                    || R.id.floatNearbyTab == v.getId() || R.id.homeBrowseTabFloat == v.getId()) {
                tabType = Utils.toStringValue(v.getTag());
                tabLevel = "float";

                resetTabGroup(fixedTabsInnerBoxView);
                resetTabGroup(floatTabsInnerBoxView);
                fillTab();
            }
        }
    };

    /**
     * Builds one message from the signature, the prompt and the app download URL, and offers it to
     * any app that accepts plain text through the system chooser. A failure to start the chooser
     * is printed and otherwise ignored.
     */
    private void shareTo(Drawable d) {
        String shSignature = "掌上买卖闲置，就上二手集APP！";
        String shArticleTitle = shSignature + "点击右边链接开始下载：";
        String shUrl = LesConst.WEBSITE_ROOT + "download/app/android/" + "Secondhand.apk";

        String share = shArticleTitle + shUrl;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, share);
        intent.putExtra(Intent.EXTRA_TEXT, share);
        intent.putExtra("sms_body", share);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("Kdescription", share);
        intent.setType("text/plain");
        try {
            Intent it = Intent.createChooser(intent, "分享至");
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on PullCatsThread. MsgWrapper.wrap fills the message from the response; if the request
     * throws, the message is left unfilled, and the thread still sends it.
     */
    private void pullCatsData(Message mMsg) {
        try {
            ShowCategoryNavWS ws = new ShowCategoryNavWS();
            String extras = ws.request(context);
            MsgWrapper.wrap(extras, mMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on worker threads. start is the offset of the first item wanted and LesConst.TOP_20 the
     * page size. The "history" tab reads the user's browsed items; every other tab asks HomeWS for
     * the list of that tab.
     */
    private void pullData(Message mMsg, int start) {
        try {
            String extras = "";
            if ("history".equals(tabType)) {
                MyBrowsedItemsWS ws = new MyBrowsedItemsWS();
                extras = ws.request(context, start, LesConst.TOP_20);
            } else {
                HomeWS ws = new HomeWS();
                extras = ws.requestTabList(context, tabType, start, LesConst.TOP_20);
            }
            MsgWrapper.wrap(extras, mMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 严选 */
    protected void loadAppRares() {
        // Runs on PullThread after the first page. The result is wrapped into a new message for
        // raresHandler; a failure is printed and nothing is sent.
        try {
            ShowTopItemsWS ws = new ShowTopItemsWS();
            String result = ws.requestRares(context, null, null, LesConst.TOP_5);
            Message m = new Message();
            MsgWrapper.wrap(result, m);
            raresHandler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 特价 */
    protected void loadAppPromotions() {
        // Same flow as loadAppRares, with ShowTopItemsWS.request, and the result goes to
        // promotionsHandler.
        try {
            ShowTopItemsWS ws = new ShowTopItemsWS();
            String result = ws.request(context, null, null, LesConst.TOP_5);
            Message m = new Message();
            MsgWrapper.wrap(result, m);
            promotionsHandler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start is the ad offset, and PullThread passes 1. The result is posted to pntarAdsHandler.
     */
    protected void loadPntarAds(int start) {
        try {
            LoadPntarAdsWS ws = new LoadPntarAdsWS();
            String result = ws.request(context, start, 2);
            Message m = new Message();
            MsgWrapper.wrap(result, m);
            pntarAdsHandler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the ad list and posts it to bchainAdsHandler for parseBchainAds.
     */
    protected void loadBchainAds() {
        try {
            LoadBchainAdsWS ws = new LoadBchainAdsWS();
            String result = ws.request(context, 3);
            Message m = new Message();
            MsgWrapper.wrap(result, m);
            bchainAdsHandler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets paging for the new feed, starts the fetch of the first page at offset 0, and shows a
     * loading dialog that tabRespHandler cancels when the reply arrives.
     */
    private void loadTabResults() {
        hasMore = true;
        loading = false;
        new PullTabThread().start();
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
        progressDialog.show();
    }

    /**
     * Used when the initial load fails: the main page replaces the guide screen, with no list
     * filled.
     */
    private void showPage(Bundle b) {
        mainPageView.setVisibility(View.VISIBLE);
        guide0BoxView.setVisibility(View.GONE);
    }

    /**
     * Turns the ad list into views through AdsProductListAdapter. A JSON parse failure is printed
     * and ignored.
     */
    private void parsePntarAds(Bundle b) {
        String recordList = b.getString("rl");
        if (!Utils.isNullOrEmpty(recordList)) {
            try {
                JSONArray jsonAry = new JSONArray(recordList);
                AdsProductListAdapter adapter = new AdsProductListAdapter(this, jsonAry, null);
                adapter.addViews();
                List<View> views = adapter.getItems();
                if (views != null && views.size() > 0 && views.size() > 0) {
                    View view = views.get(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds views for the ad list and adds the first one to bchainAdResultsBoxView. An empty or
     * missing list adds nothing.
     */
    private void parseBchainAds(Bundle b) {
        String recordList = b.getString("rl");
        if (!Utils.isNullOrEmpty(recordList)) {
            try {
                JSONArray jsonAry = new JSONArray(recordList);
                BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(this, jsonAry);
                adapter.addViews();
                List<View> views = adapter.getItems();
                if (views != null && views.size() > 0) {
                    View view = views.get(0);
                    bchainAdResultsBoxView.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the rare slides in the header. It shows the rare and slides boxes, appends a dot group
     * for setRareItemsNavigator, and inflates one slide per JSON object. Each object must carry
     * every key read below; a missing key throws, ends the loop, and keeps the slides built so
     * far.
     */
    private void parseAppRares(Bundle b) {
        String recordList = b.getString("rl");
        if (!Utils.isNullOrEmpty(recordList)) {
            LinearLayout rareBoxView = (LinearLayout) headerView.findViewById(R.id.rareBox);
            rareBoxView.setVisibility(View.VISIBLE);
            slidesBoxView.setVisibility(View.VISIBLE);

            LayoutInflater li = LayoutInflater.from(context);

            rareItemsBoxView = (ViewFlipper) headerView.findViewById(R.id.rareItemsBox);
            rareNavsBoxView = (LinearLayout) headerView.findViewById(R.id.rareNavsBox);
            LinearLayout fdnav = (LinearLayout) li.inflate(R.layout.item_slide_nav_view, null);
            rareNavsBoxView.addView(fdnav);

            ImageView seeMoreRareItems =(ImageView) headerView.findViewById(R.id.seeMoreRareItems);
            seeMoreRareItems.setOnClickListener(activityListener);

            try {
                JSONArray jsonAry = new JSONArray(recordList);
                // Set before any slide is built. The rotation timer reads this count and the
                // flipper field assigned just above.
                topRareItemsCount = jsonAry.length();
                for (int i = 0; i < topRareItemsCount; i++) {
                    JSONObject jsonObj = jsonAry.getJSONObject(i);
                    String id = jsonObj.getString("id");
                    String price = jsonObj.getString("price");
                    String priceOri = jsonObj.getString("price_ori");
                    JSONArray photosList = jsonObj.getJSONArray("photos");
                    String title = jsonObj.getString("title");
                    String videoUrl = jsonObj.getString("video_url");
                    int isRare = Utils.toIntValue(jsonObj.getString("is_rare"), 0);
                    String discount = jsonObj.getString("discount");

                    LinearLayout rareItemView = (LinearLayout) li.inflate(R.layout.item_slide_view, null);
                    ImageView postPhoto = (ImageView) rareItemView.findViewById(R.id.postPhoto);
                    FrameLayout videoItemBox = (FrameLayout) rareItemView.findViewById(R.id.videoItemBox);
                    ImageView videoItem = (ImageView) rareItemView.findViewById(R.id.videoItem);
                    // A video URL shows its image through Glide in videoItem, and the photo list
                    // is not read. A Glide failure leaves the video box hidden.
                    if (!Utils.isNullOrEmpty(videoUrl)) {
                        postPhoto.setVisibility(View.VISIBLE);
                        try {
                            Glide.with(context).load(videoUrl).into(videoItem);
                            videoItemBox.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    } else {
                        videoItemBox.setVisibility(View.GONE);
                        // With no photo a placeholder is shown; otherwise only the first photo's
                        // url is loaded.
                        if (photosList == null || photosList.length() == 0) {
                            postPhoto.setImageResource(R.drawable.no_pic_hor);
                        } else {
                            if (photosList.length() > 0) {
                                JSONObject photoJSON = photosList.getJSONObject(0);
                                String photoUrl = photoJSON.getString("url");
                                loadImage(postPhoto, photoUrl);
                            }
                        }
                    }

                    rareItemsBoxView.addView(rareItemView);
                    TextView itemTag = (TextView) rareItemView.findViewById(R.id.itemTag);
                    // Only is_rare equal to 1 shows the discount label, built from the discount
                    // header text, the discount and the localised suffix.
                    if (isRare == 1) {
                        itemTag.setText(Utils.getDiscountHeader(discount, context) + " " + discount + " " + getResources().getString(R.string.discount));
                        itemTag.setVisibility(View.VISIBLE);
                    } else {
                        itemTag.setVisibility(View.GONE);
                    }

                    LinearLayout slideItemBox = (LinearLayout) rareItemView.findViewById(R.id.slideItemBox);
                    slideItemBox.setTag(id);
                    slideItemBox.setOnClickListener(activityListener);

                    TextView titleView = (TextView) rareItemView.findViewById(R.id.itemTitle);
                    titleView.setText(title);

                    TextView priceView = (TextView) rareItemView.findViewById(R.id.itemPrice);
                    // An empty price leaves the price view at its layout visibility.
                    if (!Utils.isNullOrEmpty(price)) {
                        priceView.setText(getResources().getString(R.string.money_rmb) + price);
                        priceView.setVisibility(View.VISIBLE);
                    }

                    TextView priceOriView = (TextView) rareItemView.findViewById(R.id.itemPriceOri);
                    if (!Utils.isNullOrEmpty(priceOri)) {
                        priceOriView.setText(getResources().getString(R.string.money_rmb) + priceOri);
                        // The original price is drawn struck through next to the current price.
                        priceOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        priceOriView.setVisibility(View.VISIBLE);
                    }

                    String stars = jsonObj.getString("stars");
                    LinearLayout starsBox = (LinearLayout) rareItemView.findViewById(R.id.itemStarsBox);
                    Utils.setStarImage(stars, starsBox);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as parseAppRares, for the promotion slides. The local promotionBoxView here is
     * the header's urgentBox, which shadows the promotionBox field for this method.
     */
    private void parseAppPromotions(Bundle b) {
        String recordList = b.getString("rl");
        if (!Utils.isNullOrEmpty(recordList)) {
            LinearLayout promotionBoxView = (LinearLayout) headerView.findViewById(R.id.urgentBox);
            promotionBoxView.setVisibility(View.VISIBLE);
            slidesBoxView.setVisibility(View.VISIBLE);

            LayoutInflater li = LayoutInflater.from(context);

            urgentItemsBoxView = (ViewFlipper) headerView.findViewById(R.id.urgentItemsBox);
            urgentNavsBoxView = (LinearLayout) headerView.findViewById(R.id.urgentNavsBox);
            LinearLayout fdnav = (LinearLayout) li.inflate(R.layout.item_slide_nav_view, null);
            urgentNavsBoxView.addView(fdnav);

            ImageView seeMoreUrgentItems = (ImageView) headerView.findViewById(R.id.seeMoreUrgentItems);
            seeMoreUrgentItems.setOnClickListener(activityListener);

            try {
                JSONArray jsonAry = new JSONArray(recordList);
                topPromItemsCount = jsonAry.length();
                for (int i = 0; i < topPromItemsCount; i++) {
                    JSONObject jsonObj = jsonAry.getJSONObject(i);
                    String id = jsonObj.getString("id");
                    String price = jsonObj.getString("price");
                    String priceOri = jsonObj.getString("price_ori");
                    JSONArray photosList = jsonObj.getJSONArray("photos");
                    String title = jsonObj.getString("title");
                    String videoUrl = jsonObj.getString("video_url");
                    int isRare = Utils.toIntValue(jsonObj.getString("is_rare"), 0);
                    String discount = jsonObj.getString("discount");

                    LinearLayout promotionItemView = (LinearLayout) li.inflate(R.layout.item_slide_view, null);
                    ImageView postPhoto = (ImageView) promotionItemView.findViewById(R.id.postPhoto);

                    FrameLayout videoItemBox = (FrameLayout) promotionItemView.findViewById(R.id.videoItemBox);
                    ImageView videoItem = (ImageView) promotionItemView.findViewById(R.id.videoItem);
                    if (!Utils.isNullOrEmpty(videoUrl)) {
                        postPhoto.setVisibility(View.VISIBLE);
                        try {
                            Glide.with(context).load(videoUrl).into(videoItem);
                            videoItemBox.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    } else {
                        videoItemBox.setVisibility(View.GONE);
                        if (photosList == null || photosList.length() == 0) {
                            postPhoto.setImageResource(R.drawable.no_pic_hor);
                        } else {
                            if (photosList.length() > 0) {
                                JSONObject photoJSON = photosList.getJSONObject(0);
                                String photoUrl = photoJSON.getString("url");
                                loadImage(postPhoto, photoUrl);
                            }
                        }
                    }

                    // The slide is added to the flipper before its texts are set, and the later
                    // steps fill the same inflated view.
                    urgentItemsBoxView.addView(promotionItemView);
                    LinearLayout slideItemBox = (LinearLayout) promotionItemView.findViewById(R.id.slideItemBox);
                    slideItemBox.setTag(id);
                    slideItemBox.setOnClickListener(activityListener);

                    TextView itemTag = (TextView) promotionItemView.findViewById(R.id.itemTag);
                    if (isRare == 1) {
                        itemTag.setText(Utils.getDiscountHeader(discount, context) + " " + discount + " " + getResources().getString(R.string.discount));
                        itemTag.setVisibility(View.VISIBLE);
                    } else {
                        itemTag.setVisibility(View.GONE);
                    }

                    TextView titleView = (TextView) promotionItemView.findViewById(R.id.itemTitle);
                    titleView.setText(title);

                    TextView priceView = (TextView) promotionItemView.findViewById(R.id.itemPrice);
                    if (!Utils.isNullOrEmpty(price)) {
                        priceView.setText(getResources().getString(R.string.money_rmb) + price);
                        priceView.setVisibility(View.VISIBLE);
                    }

                    TextView priceOriView = (TextView) promotionItemView.findViewById(R.id.itemPriceOri);
                    if (!Utils.isNullOrEmpty(priceOri)) {
                        priceOriView.setText(getResources().getString(R.string.money_rmb) + priceOri);
                        priceOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        priceOriView.setVisibility(View.VISIBLE);
                    }

                    String stars = jsonObj.getString("stars");
                    LinearLayout starsBox = (LinearLayout) promotionItemView.findViewById(R.id.itemStarsBox);
                    Utils.setStarImage(stars, starsBox);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens TabMainActivity on its first tab.
     */
    protected void reloadPage() {
        Bundle bundle = new Bundle();
        bundle.putString("tab", "tab0");
        Intent intent = new Intent(MainActivity.this, TabMainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared each time the activity leaves the foreground.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the exit flag on the shared user state and finishes the activity. Returning
        // true keeps the default back handling from also running. onCreate resets the flag.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AppConst.userState.setExit(true);
                this.finish();

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs one second after a successful initial response. It reveals the page, reads the member
     * flag and the total, then lists the first page and caches it under the current tab and
     * minute.
     */
    private void readInitialResults(Bundle bundle) {
        mainPageView.setVisibility(View.VISIBLE);
        guide0BoxView.setVisibility(View.GONE);

        if (showPromotionBox) {
            promotionBoxView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hidePromotionBox();
                }
            }, 15 * 1000);
        }

        isMember = Utils.toIntValue(bundle.getString(AppConst.IS_MEMBER));

        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        String extras = bundle.getString(AppConst.RESULT_LIST);
        fillListResults(extras, true);
    }

    /**
     * Reply to a tab switch: records the new total and lists and caches the page.
     */
    private void readTabResults(Bundle bundle) {
        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        String extras = bundle.getString(AppConst.RESULT_LIST);
        fillListResults(extras, true);
    }

    /**
     * Empties the old adapter first so stale rows go away. A non-null list is parsed and shown;
     * null shows the no-results image and the empty tip. With saveAble, the raw string is stored
     * under tabType plus the current minute, which fillTab reads back. A null string is stored
     * too, and SharedPreferences treats a null put as a removal.
     */
    private void fillListResults(String extras, boolean saveAble) {
        if (adapter != null) {
            adapter.setProArr(null);
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }
        if (extras != null) {
            refreshBtnView.setImageResource(R.drawable.refresh1);
            refreshBtnView.setVisibility(View.GONE);
            listResults(extras);
        } else {
            refreshBtnView.setImageResource(R.drawable.no_results);
            refreshBtnView.setVisibility(View.VISIBLE);
            loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
            loadFailedBoxView.setVisibility(View.VISIBLE);
        }

        if (saveAble) {
            Date currTime = new Date();
            String nowMinute = Utils.formatDate(currTime, "yyyy-MM-dd HH:mm");
            SharedPreferences shareTabPrf = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
            shareTabPrf.edit().putString(tabType + nowMinute, extras).commit();
        }
    }

    /**
     * Each call builds a new adapter for the list rather than refilling the old one.
     */
    private void listResults(String extras) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
            listViewView.invalidate();
        }

        initAdapter(extras);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();

        // After the first load, the bar the user tapped stays on screen: a tap on the fixed bar,
        // with the header scrolled away, keeps the fixed bar shown, and a tap on the float bar
        // shows the header again.
        if (pageLoaded) {
            if ("fixed".equals(tabLevel)) {
                tabsBoxWrapperView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.INVISIBLE);
            } else {
                tabsBoxWrapperView.setVisibility(View.GONE);
                headerView.setVisibility(View.VISIBLE);
            }
        } else {
            pageLoaded = true;
        }
    }

    /**
     * A null list gives an adapter with a null array. If parsing throws, the exception is printed
     * and the field keeps its previous adapter.
     */
    private void initAdapter(String extras) {
        JSONArray jsonAry = null;
        try {
            if (extras != null) {
                jsonAry = new JSONArray(extras);
            }
            adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, jsonAry, activityListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New items are appended in place to the array the adapter already holds, so the caller only
     * has to notify the adapter. A page with fewer objects than LesConst.TOP_20 is taken as the
     * last one and clears hasMore. Any failure, including an adapter whose array is null, is
     * printed and ignored.
     */
    private void listMoreItems(String recordList) {
        try {
            JSONArray jsonAry = new JSONArray(recordList);
            JSONArray adapterAry = adapter.getProArr();
            int len = jsonAry.length();
            for (int i = 0; i < len; i++) {
                adapterAry.put(jsonAry.getJSONObject(i));
            }
            if (jsonAry.length() < LesConst.TOP_20) {
                hasMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 is the header. If 5 rows are visible starting at position 1, the last index is 5,
     * above 2, so the fixed tab bar appears and the header becomes invisible. Starting at 0 with 2
     * rows gives 1, below 2, so the header returns. Exactly 2 leaves both as they are.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
        // 列表滚过头部后显示固定的标签栏，回到顶部时显示头部
        if (2 < visibleLastIndex) {
            tabsBoxWrapperView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.INVISIBLE);
        } else if (visibleLastIndex < 2) {
            tabsBoxWrapperView.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (adapter == null) {
            return;
        }
        // Example: with 10 adapter rows, the header is at position 0, the rows are at 1 to 10 and
        // the footer at 11, so lastIndex is 11. Paging starts only when the list comes to rest
        // with the footer as the last visible row.
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1 + 1; // 加上头部和底部的loadMoreView项

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            // 如果是自动加载,可以在这里放置异步加载数据的代码
            if (!loading) {
                // The request offset is the count of items already listed. loading is
                // set before the call, which clears it when nothing is left to load, so that
                // further idle events do not start another request while one is pending.
                loading = true;
                loadMore(adapter.getProArr().length());
            }
        }
    }

    /**
     * lastIndex is the request offset. Nothing is fetched once it reaches itemCount or a short
     * page has cleared hasMore; loading is cleared then so later scrolls can check again. Example:
     * with a total of 45 and 40 items listed, the page starting at 40 is requested; on the next
     * try 45 >= 45 ends paging. Otherwise the footer spinner shows and a worker thread fetches the
     * page for moreResultsHandler.
     */
    public void loadMore(final int lastIndex) {
        if (lastIndex >= itemCount || !hasMore) {
            loading = false;
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
            // 捕获位置
            final int start = lastIndex;
            new Thread() {
                @Override
                public void run() {
                    Message m = new Message();
                    pullData(m, start);
                    moreResultsHandler.sendMessage(m);
                }
            }.start();
        }
    }

    /**
     * The dots are the first child of the navigation box, the group inflated in onCreate. Dot j
     * gets the nav_on image when j is the displayed child and nav_off otherwise. Slides beyond the
     * number of dots get none, and dots beyond the slide count keep their layout state.
     */
    private void setHighlightsNavigator() {
        int currPos = highlightsBoxView.getDisplayedChild();

        LinearLayout naviGroup = (LinearLayout) highlightNavsBoxView.getChildAt(0);
        int childCount = naviGroup.getChildCount();

        for (int j = 0; j < topHighlightsCount; j++) {
            if (j >= childCount) break;
            ImageView i = (ImageView) naviGroup.getChildAt(j);
            i.setVisibility(View.VISIBLE);
            if (j == currPos) {
                i.setImageResource(R.drawable.nav_on);
            } else {
                i.setImageResource(R.drawable.nav_off);
            }
        }
    }

    /**
     * Same scheme as setHighlightsNavigator, for the rare slides. It needs rareItemsBoxView and
     * rareNavsBoxView, which parseAppRares assigns.
     */
    private void setRareItemsNavigator() {
        int currPos = rareItemsBoxView.getDisplayedChild();

        LinearLayout naviGroup = (LinearLayout) rareNavsBoxView.getChildAt(0);
        int childCount = naviGroup.getChildCount();

        for (int j = 0; j < topRareItemsCount; j++) {
            if (j >= childCount) break;
            ImageView i = (ImageView) naviGroup.getChildAt(j);
            i.setVisibility(View.VISIBLE);
            if (j == currPos) {
                i.setImageResource(R.drawable.nav_on);
            } else {
                i.setImageResource(R.drawable.nav_off);
            }
        }
    }

    /**
     * Same scheme for the promotion slides, using the views that parseAppPromotions assigns.
     */
    private void setUrgentItemsNavigator() {
        int currPos = urgentItemsBoxView.getDisplayedChild();

        LinearLayout naviGroup = (LinearLayout) urgentNavsBoxView.getChildAt(0);
        int childCount = naviGroup.getChildCount();

        for (int j = 0; j < topPromItemsCount; j++) {
            if (j >= childCount) break;
            ImageView i = (ImageView) naviGroup.getChildAt(j);
            i.setVisibility(View.VISIBLE);
            if (j == currPos) {
                i.setImageResource(R.drawable.nav_on);
            } else {
                i.setImageResource(R.drawable.nav_off);
            }
        }
    }

    // 调度触摸事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the gesture detector before normal dispatch, so a fling is seen even
        // when the list or another child consumes it. The detector's result is ignored here, so
        // children still receive the event.
        gDetector.onTouchEvent(ev);// 让GestureDetector响应触碰事件
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Reached only for touches that no child view consumed.
        if (gDetector.onTouchEvent(me)) return true;
        return false; // 否则返回false
    }


    /**
     * Fetches the first page of the current tab at offset 0 for tabRespHandler.
     */
    class PullTabThread extends Thread {
        @Override
        public void run() {
            Message mMsg = new Message();

            pullData(mMsg, 0);

            tabRespHandler.sendMessage(mMsg);
        }
    }

    /**
     * Fetches the category list for catsRespHandler, which adds one tab per category to both bars.
     */
    class PullCatsThread extends Thread {
        @Override
        public void run() {
            Message mMsg = new Message();

            pullCatsData(mMsg);

            catsRespHandler.sendMessage(mMsg);
        }
    }

    /**
     * Runs the start-up requests one after another on one thread. The first page is sent to
     * respHandler before the slide and ad requests and the silent login begin, so each later step
     * waits for the one before it.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message mMsg = new Message();

            pullData(mMsg, 0);

            respHandler.sendMessage(mMsg);

            loadAppRares();
            loadAppPromotions();
            loadPntarAds(1);
            loadBchainAds();
            silentLogin();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Header and footer are added to the list before any adapter is set, which older ListView
        // versions require.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Cleared on each creation. The back key sets it when leaving.
        AppConst.userState.setExit(false);

        // The screen width is measured once and kept in the shared constant.
        if (LesConst.windowWidth == 0) {
            LesConst.windowWidth = Utils.getWindowWidth(this);
        }

        guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
        mainPageView = (RelativeLayout) findViewById(R.id.mainPage);
        searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
        searchBoxView.setOnClickListener(activityListener);

        searchInpView = (EditText) findViewById(R.id.searchInp);
        searchInpView.setOnClickListener(activityListener);
        findViewById(R.id.optsBtnBox).setOnClickListener(activityListener);

        catsBoxView = (LinearLayout) findViewById(R.id.catsBox);
        catsBoxView.setOnClickListener(activityListener);

        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);

        tabsBoxWrapperView = (FrameLayout) findViewById(R.id.tabsBoxWrapper);

        fixedBrowseBySubjectsBoxView = (LinearLayout) findViewById(R.id.fixedBrowseBySubjectsBox);
        fixedBrowseBySubjectsBoxView.setOnClickListener(activityListener);

        fixedTabsInnerBoxView = (LinearLayout) findViewById(R.id.fixedTabsInnerBox);

        fixedFollowTabView = (TextView) findViewById(R.id.fixedFollowTab);
        fixedFollowTabView.setOnClickListener(activityListener);
        fixedRecommendTabView = (TextView) findViewById(R.id.fixedRecommendTab);
        fixedRecommendTabView.getPaint().setFakeBoldText(true);
        fixedRecommendTabView.setOnClickListener(activityListener);
        fixedNearbyTabView = (TextView) findViewById(R.id.fixedNearbyTab);
        fixedNearbyTabView.setOnClickListener(activityListener);
        findViewById(R.id.homeBrowseTabFixed).setOnClickListener(activityListener);

        memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
        memberNoticeBoxView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = getListView();
        headerView = getLayoutInflater().inflate(R.layout.home_header_view, null);
        listViewView.addHeaderView(headerView);

        // The highlight slides come from the header layout itself, so their count can be read
        // right after inflation.
        highlightsBoxView = (ViewFlipper) headerView.findViewById(R.id.highlightsBox);
        // 初始化GestureDetector
        gDetector = new android.view.GestureDetector(new MyGestureDetector());

        highlightNavsBoxView = (LinearLayout) headerView.findViewById(R.id.highlightNavsBox);
        LayoutInflater li = LayoutInflater.from(context);
        // The dot group setHighlightsNavigator reads as child 0 of the navigation box.
        LinearLayout fdnav = (LinearLayout) li.inflate(R.layout.item_slide_nav_view, null);
        highlightNavsBoxView.addView(fdnav);
        topHighlightsCount = highlightsBoxView.getChildCount();

        slidesBoxView = (LinearLayout) headerView.findViewById(R.id.slidesBox);
        fruitsBoxIconView = (ImageView) headerView.findViewById(R.id.fruitsBoxIcon);
        fruitsBoxIconView.setOnClickListener(activityListener);
        artsBoxIconView = (ImageView) headerView.findViewById(R.id.artsBoxIcon);
        artsBoxIconView.setOnClickListener(activityListener);
        phonesBoxIconView = (ImageView) headerView.findViewById(R.id.phonesBoxIcon);
        phonesBoxIconView.setOnClickListener(activityListener);
        clothesBoxIconView = (ImageView) headerView.findViewById(R.id.clothesBoxIcon);
        clothesBoxIconView.setOnClickListener(activityListener);
        booksBoxIconView = (ImageView) headerView.findViewById(R.id.booksBoxIcon);
        booksBoxIconView.setOnClickListener(activityListener);

        floatTabsInnerBoxView = (LinearLayout) headerView.findViewById(R.id.floatTabsInnerBox);
        floatFollowTabView = (TextView) headerView.findViewById(R.id.floatFollowTab);
        floatFollowTabView.setOnClickListener(activityListener);
        floatRecommendTabView = (TextView) headerView.findViewById(R.id.floatRecommendTab);
        floatRecommendTabView.getPaint().setFakeBoldText(true);
        floatRecommendTabView.setOnClickListener(activityListener);
        floatNearbyTabView = (TextView) headerView.findViewById(R.id.floatNearbyTab);
        floatNearbyTabView.setOnClickListener(activityListener);
        headerView.findViewById(R.id.homeBrowseTabFloat).setOnClickListener(activityListener);

        floatBrowseBySubjectsBoxView = (LinearLayout) headerView.findViewById(R.id.floatBrowseBySubjectsBox);
        floatBrowseBySubjectsBoxView.setOnClickListener(activityListener);

        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        // The footer spinner animation is started once; loadMore and moreResultsHandler then show
        // and hide the footer.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        ImageView loadingImg = (ImageView) loadMoreView.findViewById(R.id.loadingImg);
        loadingImg.startAnimation(animation);

        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
        topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
        tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);
        promotionBoxView = (LinearLayout) findViewById(R.id.promotionBox);

        // Reply to PullThread. The dialog is cancelled if one exists. Success reveals the page and
        // lists the first page one second later; any other status reveals the page without a list
        // after the same delay. An exception inside shows the data-not-loaded toast.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    int status = msg.what;
                    final Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readInitialResults(b);
                            }
                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPage(b);
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Adds one tab to each bar for every category that has a usable name and numeric id. Both
        // copies carry the tag "cat" plus the id, for example "cat7", so a tap makes that string
        // the tabType, the server tab and the cache prefix. A bad entry is skipped without
        // stopping the loop.
        catsRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    final Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        String extras = b.getString(LesConst.ALL_CATEGORIES);
                        if (Utils.isNullOrEmpty(extras)) return;
                        JSONArray jsonAry = new JSONArray(extras);
                        if (jsonAry.length() > 0) {
                            for (int i = 0; i < jsonAry.length(); i++) {
                                try {
                                    JSONObject json = (JSONObject) jsonAry.get(i);
                                    String name = Utils.toStringValue(json.getString("name"), null);
                                    // getLong throws for a non-numeric id, and the inner catch
                                    // skips that one category.
                                    String id = Utils.toStringValue(json.getLong("id"), null);
                                    if (name == null || id == null) continue;
                                    LayoutInflater li = LayoutInflater.from(context);
                                    TextView floatTabItemView = (TextView) li.inflate(R.layout.home_tab_item_float, null);
                                    floatTabItemView.setText(name);
                                    floatTabItemView.setTag("cat" + id);
                                    floatTabItemView.setOnClickListener(activityListener);
                                    floatTabsInnerBoxView.addView(floatTabItemView);

                                    TextView fixedTabItemView = (TextView) li.inflate(R.layout.home_tab_item_fixed, null);
                                    fixedTabItemView.setText(name);
                                    fixedTabItemView.setTag("cat" + id);
                                    fixedTabItemView.setOnClickListener(activityListener);
                                    fixedTabsInnerBoxView.addView(fixedTabItemView);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // Reply to a tab switch. It cancels the loading dialog and lists the page on success;
        // otherwise it shows the data-not-loaded toast.
        tabRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        readTabResults(b);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The footer is hidden and loading cleared on every reply, success or not, so a later
        // scroll can ask again.
        moreResultsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        String extras = b.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(extras)) {
                            listMoreItems(extras);
                            adapter.notifyDataSetChanged();
                            // visibleLastIndex - visibleItemCount + 1 is the first visible
                            // position, so this selects one row below it. Example: last index 11
                            // with 5 visible rows gives 8.
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Start-up fetches begin here. PullThread sends the first page to respHandler and then
        // works through the slide and ad requests.
        new PullThread().start();
        new PullCatsThread().start();

        pntarAdsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        parsePntarAds(b);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        bchainAdsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        parseBchainAds(b);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        raresHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        parseAppRares(b);
                    }
                } catch (Exception e) {
                }
            }
        };

        promotionsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        parseAppPromotions(b);
                    }
                } catch (Exception e) {
                }
            }
        };

        // The runnable reposts itself every 4 seconds, so the highlights rotate until the
        // activity's looper stops. The position counter wraps as the fling handler does, and
        // showNext advances the flipper itself.
        final Handler topHighlightsHandler = new Handler();
        topHighlightsHandler.postDelayed(new Runnable() {
            public void run() {
                if (topHighlightsPos < topHighlightsCount - 1) {
                    topHighlightsPos++;
                } else {
                    topHighlightsPos = 0;
                }
                // Guards the flipper field before it is used.
                if (highlightsBoxView != null) {
                    highlightsBoxView.showNext();
                    setHighlightsNavigator();
                }

                topHighlightsHandler.postDelayed(this, 4000);
            }
        }, 4000);

        // Same rotation every 5 seconds for the rare slides. The null check matters here because
        // rareItemsBoxView stays null until parseAppRares runs.
        final Handler topRareItemsHandler = new Handler();
        topRareItemsHandler.postDelayed(new Runnable() {
            public void run() {
                if (topRareItemsPos < topRareItemsCount - 1) {
                    topRareItemsPos++;
                } else {
                    topRareItemsPos = 0;
                }
                if (rareItemsBoxView != null) {
                    rareItemsBoxView.showNext();
                    setRareItemsNavigator();
                }

                topRareItemsHandler.postDelayed(this, 5000);
            }
        }, 5000);

        // Same rotation every 5 seconds for the promotion slides. urgentItemsBoxView stays null
        // until parseAppPromotions runs.
        final Handler topPromItemsHandler = new Handler();
        topPromItemsHandler.postDelayed(new Runnable() {
            public void run() {
                if (topPromItemsPos < topPromItemsCount - 1) {
                    topPromItemsPos++;
                } else {
                    topPromItemsPos = 0;
                }
                if (urgentItemsBoxView != null) {
                    urgentItemsBoxView.showNext();
                    setUrgentItemsNavigator();
                }

                topPromItemsHandler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    /**
     * An Html.ImageGetter whose getDrawable returns null at once, so Html lays out no image for
     * the tag. The image at the URL is fetched in the background and, if that works, passed to
     * shareTo.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;

        public URLImageGetter(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();

            asyncTask.execute(source);
            return null;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    shareTo(result);
                }

            }

            @Override
            protected Drawable doInBackground(String... params) {
                // params comes from the execute() call: params[0] is the url.
                return fetchDrawable(params[0]);
            }

            /**
             * Opens the URL, decodes the stream into a drawable, converts it to a bitmap for
             * maxZoom and wraps the result again. Any failure on the way returns null. The
             * drawable is then scaled to fit the default bounds without being enlarged. Example:
             * bounds of 1080 by 810 and an image of 2160 by 1080 give scales 2 and about 1.33, so
             * 2 is used and the bounds become 1080 by 540. A 500 by 300 image gives a scale below
             * 1, kept at 1, and stays 500 by 300.
             */
            public Drawable fetchDrawable(String source) {
                Drawable drawable = null;
                BitmapDrawable bitmapDrawableWithBorder = null;

                try {
                    URL url = new URL(source);
                    InputStream inputStream = url.openStream();
                    drawable = Drawable.createFromResourceStream(
                            context.getResources(), null, inputStream, "", null);

                    Bitmap bmp = ImageUtil.drawableToBitmap(drawable);

                    maxZoom(bmp);

                    bitmapDrawableWithBorder = new BitmapDrawable(getResources(), bmp);
                    drawable = bitmapDrawableWithBorder;

                } catch (Exception e) {
                    return null;
                }

                Rect rect = getDefaultImageBounds(context);

                int rectWidth = rect.width();
                int rectHeight = rect.height();

                double scaleW = drawable.getIntrinsicWidth() / (double) rectWidth;
                double scaleH = drawable.getIntrinsicHeight() / (double) rectHeight;

                double scale = scaleW > scaleH ? scaleW : scaleH;

                if (scale < 1) {
                    scale = 1;
                }

                drawable.setBounds(
                        0,
                        0,
                        (int) (drawable.getIntrinsicWidth() / scale),
                        (int) (drawable.getIntrinsicHeight() / scale));

                return drawable;
            }
        }

        // 按屏幕宽度及4:3比例计算默认图片边界
        public Rect getDefaultImageBounds(Context ctx) {
            // ctx must be an Activity, or the cast throws.
            Activity activity = (Activity) ctx;
            @SuppressWarnings("deprecation")
            int textLooksWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            // Integer arithmetic: a width of 1080 gives 810, and 1081 also gives 810 because 3243
            // / 4 is cut down.
            int textLookHeight = textLooksWidth * 3 / 4;
            return new Rect(0, 0, textLooksWidth, textLookHeight);
        }
    }
}
