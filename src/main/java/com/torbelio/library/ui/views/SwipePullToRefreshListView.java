/*
 * List view, built on the swipe-menu list, with a pull-down header for refresh and a footer for
 * loading more pages. Touch events in onTouchEvent drive a small state machine: done, pull to
 * refresh, release to refresh and refreshing. updateHeader turns the current state into header
 * padding and text. When scrolling stops with the footer in view, scroll callbacks show the footer
 * spinner and ask the load listener for the next page. Callers must register a listener to turn on
 * each feature, then call resetHeader after a refresh and onLoadComplete after a load to return to
 * idle.
 */
package com.torbelio.library.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbelio.library.ui.views.swipemenulistview.SwipeMenuListView;
import com.torbelio.mike.R;

/**
 * 只有在listview第一个item显示的情况下用户的下拉操作才有效。
 */
public class SwipePullToRefreshListView extends SwipeMenuListView implements AbsListView.OnScrollListener
{
	private static final String TAG = "SwipePullToRefresh";
	private static final int STATE_RELEASE_TO_REFRESH = 0; // 释放刷新
	public static final int STATE_PULL_TO_REFRESH = 1; // 下拉刷新
	private static final int STATE_REFRESHING = 2; // 刷新中状态
	private static final int STATE_DONE = 3; // 刷新完成状态
	private static final int STATE_LOADING = 4; // 加载中
	private static final int STATE_IDLE = 3; // 空闲状态
	public static final int REFRESH = 0;
	public static final int LOAD = 1;
	private LayoutInflater inflater;
	private LinearLayout headerLayout; // 整个HeaderLayout
	private TextView headerTextView; // 提示TextView
	private ProgressBar headerProgressBar; // 进度条
	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;
	private boolean pullStarted = false;
	private int headerWidth;
	private int headerHeight;
	/**
	 * Y position of the touch where the current pull began; the pull distance is measured from
	 * here.
	 */
	private int startY = 0;
	/**
	 * Current header state, one of the STATE_ constants; updateHeader reads it to decide padding
	 * and text.
	 */
	public int state = 3;
	/**
	 * Set when a pull reaches release to refresh, and cleared again when the finger lifts or the
	 * state falls back to pull to refresh.
	 */
	private boolean released = false;

	private View footerLayout;

	/**
	 * True while a page load is in flight; checkLoadMore does nothing until onLoadComplete clears
	 * it.
	 */
	private boolean loading = false;
	private boolean loadEnabled = false;
	/**
	 * While true, reaching the footer starts no further load.
	 */
	private boolean loadFull = false;
	private TextView moreView;
	private TextView loadFullView;
	private TextView noDataView;
	private ProgressBar loadingProgressBar;
	private PullRefreshListener refreshListener;
	private LoadMoreListener loadListener;
	private boolean refreshEnabled = false;
	private int firstVisibleItem;

	private int currentPage = 1;
	private int startPage = 1;
	private int pageSize = 10;
	/**
	 * Tracks whether footerLayout is detached, so the footer is never added or removed twice.
	 */
	private boolean footerRemoved = false;
	
	private int scrollState;
	ImageView indicatorView;

	public SwipePullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context)
	{
		setCacheColorHint(context.getResources().getColor(android.R.color.transparent));
		inflater = LayoutInflater.from(context);

		footerLayout = inflater.inflate(R.layout.listview_footer, null);
		loadFullView = (TextView) footerLayout.findViewById(R.id.loadFull);
		noDataView = (TextView) footerLayout.findViewById(R.id.noData);
		moreView = (TextView) footerLayout.findViewById(R.id.more);
		loadingProgressBar = (ProgressBar) footerLayout.findViewById(R.id.loading);

		footerLayout.setVisibility(View.GONE);

		headerLayout = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header_layout, null);

		headerProgressBar = (ProgressBar) headerLayout.findViewById(R.id.head_progressBar);
		headerTextView = (TextView) headerLayout.findViewById(R.id.head_tipsTextView);

		// The header is not laid out yet, so it is measured by hand; its height is needed to hide
		// it.
		measureView(headerLayout); // 测量View的高度和宽度

		headerHeight = headerLayout.getMeasuredHeight(); // 得到View的高度
		headerWidth = headerLayout.getMeasuredWidth(); // 得到View的宽度

		// A negative top padding equal to the header height pushes the header fully out of view;
		// pulling raises this padding toward zero.
		headerLayout.setPadding(0, -1 * headerHeight, 0, 0); // 隐藏头部
		headerLayout.invalidate(); // 设置View为无效状态 - 待更新状态

		// Added as a non-selectable header, so tapping it does nothing.
		addHeaderView(headerLayout, null, false); // 把headerLayout添加到List头部
		addFooterView(footerLayout);

		// 设置滚动监听器
		setOnScrollListener(this);

		// 逆时针旋转180度的动画
		flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(300); // 时间
		flipUpAnimation.setFillAfter(true); // 保持旋转后效果

		// 转回原位的动画
		flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(300);
		flipDownAnimation.setFillAfter(true);

		state = STATE_DONE;
		refreshEnabled = false;
	}

	private void hideFooter()
	{
		footerLayout.setVisibility(View.GONE);
	}

	public boolean isLoadEnable()
	{

		return loadEnabled;
	}

	/**
	 * Scrolls to the end so the footer stays in view, asks the listener for data, then advances
	 * currentPage. Without a listener nothing happens, and the counter does not move.
	 */
	public void loadMore()
	{
		if (loadListener != null)
		{
			loadingProgressBar.startAnimation(flipDownAnimation);
			setSelection(getAdapter().getCount());
			loadListener.onLoadMore();

			currentPage++;
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{

		
		// Lets the parent intercept again on every event, so an enclosing container can still take
		// over a gesture that started in this list.
		getParent().requestDisallowInterceptTouchEvent(false);

		return super.dispatchTouchEvent(ev);

	}

	/**
	 * Runs when a pull is released past the threshold. It notifies the refresh listener and
	 * reattaches the footer if setLoadEnable or setLoadFull had removed it.
	 */
	private void finishRefresh()
	{
		if (refreshListener != null)
		{
			refreshListener.onRefresh();
			
			if (footerRemoved)
			{
				addFooterView(footerLayout);
				footerRemoved = false;
			}
		}
	}

	/**
	 * The owner calls this when a page has arrived. It stops the spinner, turns loading back on
	 * and hides the footer, so the next scroll to the end can load again.
	 */
	public void onLoadComplete()
	{
		loadingProgressBar.clearAnimation();

		loadEnabled = true;
		loading = false;

		footerLayout.setVisibility(View.GONE);

	}

	/**
	 * The owner calls this after refresh data arrives; STATE_DONE makes updateHeader hide the
	 * header again.
	 */
	public void resetHeader()
	{
		hideFooter();
		state = STATE_DONE;
		updateHeader();

	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// 记录第一个可见项的位置
		this.firstVisibleItem = firstVisibleItem;
	}

	// 更新头部View
	public void updateHeader()
	{
		// Only the refreshing and done states set padding here. In the two pull states,
		// onTouchEvent sets the padding from the drag distance.
		switch (state)
		{
		case STATE_REFRESHING: // 刷新中状态
		
			headerLayout.setPadding(0, 0, 0, 0); // 显示headerView
			headerTextView.setText(R.string.str_refresh_in); // 显示刷新中....
			break;
		case STATE_PULL_TO_REFRESH: // 下拉刷新状态
			headerTextView.setVisibility(View.VISIBLE);
			if (released)
			{ // 由释放刷新状态变到下拉刷新状态
				released = false;
				// 更新指示器
				headerTextView.setText(R.string.pull_down_refresh);
			}
			else
			{
				// 更新指示器
				headerTextView.setText(R.string.pull_down_refresh);
			}
			break;
		case STATE_RELEASE_TO_REFRESH: // 释放刷新状态
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setText(R.string.str_losen_to_refresh);
			break;
		case STATE_DONE: // 刷新完成状态
			headerLayout.setPadding(0, -1 * headerHeight, 0, 0); // 隐藏掉头部
			headerTextView.setText(R.string.pull_down_refresh);
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		this.scrollState = scrollState;
		
		// The indicator view is optional and is set through setView. It is hidden while the list
		// moves and shown again when scrolling stops.
		if(indicatorView != null) {
			switch (scrollState) {
		    case SCROLL_STATE_FLING:
			     indicatorView.setVisibility(View.GONE);
			     break;
		    case SCROLL_STATE_IDLE:
			     indicatorView.setVisibility(View.VISIBLE);
			     break;
		    case SCROLL_STATE_TOUCH_SCROLL:
			     indicatorView.setVisibility(View.GONE);
			     break;			     
		    default:
			     break;
		    }
		}
		
		// Every scroll state change goes through checkLoadMore, which acts only on
		// SCROLL_STATE_IDLE.
		checkLoadMore(view, this.scrollState);
		
	}

	public void checkLoadMore(AbsListView view, int scrollState)
	{
		if (!loadEnabled)
			return;

		try
		{
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !loading)
			{
				// Loads only when the footer is the last visible row and the list is not at its
				// top. A short list that shows everything at once therefore never loads on its
				// own.
				if (view.getLastVisiblePosition() == view.getPositionForView(footerLayout)
						&& getFirstVisiblePosition() != 0)
				{
					if (loadFull)
					{
						return;
					}
					
					// loading is set before loadMore runs, so later idle events cannot start a
					// second load before onLoadComplete.
					showFooterLoading();
					loading = true;

					loadMore();
				}

			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Read fresh on every event rather than relying on the value last stored by onScroll.
		firstVisibleItem = getFirstVisiblePosition();

		if (refreshEnabled)
		{

			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// A pull starts only when the header row is visible; otherwise ACTION_MOVE may
				// start it later, once the list reaches the top.
				if (firstVisibleItem == 0 && !pullStarted)
				{
					pullStarted = true;
					startY = (int) ev.getY(); // 得到点击时的Y坐标
				}
				break;
			case MotionEvent.ACTION_UP:

				// Releasing a short pull cancels it, and releasing past the threshold starts a
				// refresh.
				if (state != STATE_REFRESHING && state != STATE_LOADING)
				{
					if (state == STATE_PULL_TO_REFRESH)
					{
						state = STATE_DONE;
						updateHeader();

					}
					if (state == STATE_RELEASE_TO_REFRESH)
					{
						// 开始刷新
						state = STATE_REFRESHING;
						updateHeader();
						finishRefresh();
					}
				}
				pullStarted = false;
				released = false;
				break;
			case MotionEvent.ACTION_MOVE: // 移动时

				final int y = (int) ev.getY(); // 取得当前的Y坐标
				if (!pullStarted && firstVisibleItem == 0)
				{
					pullStarted = true;
					startY = y;
				}
				if (state != STATE_REFRESHING && pullStarted && state != STATE_LOADING)
				{ // 不是刷新状态
					// The drag is divided by 3 before it is compared with the header height. For a
					// 60 px header, 180 px of finger travel reaches release to refresh; moving
					// back below that returns to pull to refresh, and moving above the start point
					// cancels the pull.
					if (state == STATE_RELEASE_TO_REFRESH)
					{
						// Keeps the list pinned at the top while the header is pulled.
						setSelection(0);
						// 看看是否要向上移动(scrolling up), 还是
						// 抬高超越当前的高度
						if (((y - startY) / 3 < headerHeight) && (y - startY) > 0)
						{
							state = STATE_PULL_TO_REFRESH;
							updateHeader();
							Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
						}
						// 一下子推到顶了
						else if (y - startY <= 0)
						{
							state = STATE_DONE;
							updateHeader();
							Log.v(TAG, "由松开刷新状态转变到done状态");
						}
						// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
					}
					// 还没有执行判断可不可以刷新呢
					if (state == STATE_PULL_TO_REFRESH)
					{
						setSelection(0);
						// 下拉到可以进入RELEASE_TO_REFRESH的状态
						if ((y - startY) / 3 >= headerHeight)
						{
							state = STATE_RELEASE_TO_REFRESH;
							released = true;
							updateHeader();

						}
						// 上推到顶了
						else if (y - startY <= 0)
						{
							state = STATE_DONE;
							updateHeader();
						}
					}
					// done状态下
					if (state == STATE_DONE)
					{
						// Any downward travel from the start point begins a new pull.
						if (y - startY > 0)
						{

							state = STATE_PULL_TO_REFRESH;
							updateHeader();
						}

					}

					// 更新headView的size
					if (state == STATE_PULL_TO_REFRESH)
					{
						// Padding grows by a third of the drag. For a 60 px header and 90 px of
						// drag it is -60 + 30 = -30, so half the header shows.
						headerLayout.setPadding(0, -1 * headerHeight + (y - startY) / 3, 0, 0);
					}

					// 更新headView的paddingTop
					if (state == STATE_RELEASE_TO_REFRESH)
					{

						// Past the threshold the header shows fully and further drag adds space
						// above it; for example, 210 px of drag gives 70 - 60 = 10 px.
						headerLayout.setPadding(0, (y - startY) / 3 - headerHeight, 0, 0);

					}

				}

				break;
			}
		}
		// The base list still gets every event, so normal scrolling and swipe menus keep working.
		return super.onTouchEvent(ev);
	}
	

	public void setAdapter(BaseAdapter adapter)
	{
		super.setAdapter(adapter);
	}

	/**
	 * Shows the spinner and the "more" text, and hides the load-complete and no-data texts.
	 */
	private void showFooterLoading()
	{
		footerLayout.setVisibility(View.VISIBLE);
		loadFullView.setVisibility(View.GONE);
		loadingProgressBar.setVisibility(View.VISIBLE);
		moreView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
	}

	/**
	 * Disabling removes the footer entirely; enabling reattaches it only if it had been removed.
	 */
	public void setLoadEnable(boolean enable)
	{

		loadEnabled = enable;
		if (enable)
		{
			if (footerRemoved)
			{
				addFooterView(footerLayout);
				footerRemoved = false;
			}
		}
		else if (!footerRemoved)
		{
			removeFooterView(footerLayout);
			footerRemoved = true;
		}
	}

	/**
	 * Ignored unless loading is enabled. Marking the data complete removes the footer, and
	 * clearing the mark brings the footer back.
	 */
	public void setLoadFull(boolean loadFull)
	{
		if (loadEnabled)
		{
			this.loadFull = loadFull;
			if (loadFull)
			{
				if (!footerRemoved)
				{
					removeFooterView(footerLayout);
					footerRemoved = true;
				}
			}
			else
			{
				if (footerRemoved && footerLayout != null)
				{
					addFooterView(footerLayout);
					footerRemoved = false;
				}
			}

		}
		
		

	}

	@Override
	public void setMenuEnable(boolean enabled)
	{
		
		super.setMenuEnable(enabled);
		
	}

	/**
	 * Registering a listener turns loading on and clears the loading and complete flags, so the
	 * next scroll to the footer can load.
	 */
	public void setOnLoadListener(LoadMoreListener l)
	{
		this.loadEnabled = true;
		loading = false;
		loadFull = false;
		loadListener = l;
	}

	/**
	 * Pull to refresh stays off until a listener is set here.
	 */
	public void setOnRefreshListener(PullRefreshListener l)
	{
		refreshListener = l;
		refreshEnabled = true;
	}

	public void setPageSize(int size)
	{
		this.pageSize = size;
	}
	
	public void setView(ImageView view) {
		this.indicatorView = view;
	}

	// 测量View的宽高
	private void measureView(View child)
	{
		// Measures with an unconstrained height, or the exact height from the layout params if
		// they give one, so the header reports its natural size. Missing layout params are
		// replaced by full width and wrap-content height.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
		{
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);

		int childHeightSpec;
		int lpHeight = p.height;
		if (lpHeight > 0)
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}
		else
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

}
