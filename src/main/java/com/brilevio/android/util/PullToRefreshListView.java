/*
 * Pull-to-refresh list that keeps a state value: onTouchEvent moves it between pull and release as
 * the finger moves down from the top, and a release or a header tap calls refresh. setState
 * redraws the header for each state. The owner must call onRefreshComplete after its work, because
 * while in the refreshing state taps and pulls are ignored.
 */
package com.brilevio.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevio.android.base.R;

/**
 * A ListView with a refresh header: pulling the list down past the header's height from the top,
 * then releasing, or tapping the header, calls the OnRefreshListener. onRefreshComplete resets
 * the header.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Header states; TAP_TO_REFRESH is idle, and the constructor and onRefreshComplete both return
	 * to it.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;
	private final View header;
	private final TextView headerText;
	private final ImageView headerImage;
	private final ProgressBar headerProgress;
	private int refreshState = TAP_TO_REFRESH;
	/**
	 * Y of the current ACTION_DOWN, or -1 when no gesture is in progress, so moves without a
	 * preceding down change nothing.
	 */
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		// Inflated with this list as parent but not attached, so it gets list layout params, and
		// addHeaderView adds it as the first row.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		header.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (refreshState != REFRESHING) {
					refresh();
				}
			}
		});
		addHeaderView(header);
		setState(TAP_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Also hides the progress bar and restores the tap label through setState.
	 */
	public void onRefreshComplete() {
		setState(TAP_TO_REFRESH);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only counts while the list is scrolled to its top; a move further down the list
			// keeps the previous state.
			if (refreshState != REFRESHING && downY >= 0 && getFirstVisiblePosition() == 0) {
				// With a 60 px header and a down at y=100, a move to y=170 is 70 past the start,
				// which exceeds 60 and gives RELEASE_TO_REFRESH; before the header is laid out,
				// max(…, 1) means any pull of more than 1 px counts.
				boolean pastHeader = event.getY() - downY > Math.max(header.getHeight(), 1);
				setState(pastHeader ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel is treated like a release, so a cancelled gesture that was past the header
			// still starts a refresh.
			downY = -1;
			if (refreshState == RELEASE_TO_REFRESH) {
				refresh();
			} else if (refreshState == PULL_TO_REFRESH) {
				setState(TAP_TO_REFRESH);
			}
			break;
		}
		// The event always reaches ListView too, so normal scrolling and clicks keep working
		// alongside the header logic.
		return super.onTouchEvent(event);
	}

	/**
	 * Sets REFRESHING before calling the listener, so taps made during the callback are already
	 * ignored.
	 */
	private void refresh() {
		setState(REFRESHING);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void setState(int state) {
		refreshState = state;
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		// The image shows only while pulling and is turned 180 degrees once the pull passes the
		// header.
		headerImage.setVisibility(state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH ? View.VISIBLE : View.GONE);
		headerImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		int label;
		switch (state) {
		case PULL_TO_REFRESH: label = R.string.pull_to_refresh_pull_label; break;
		case RELEASE_TO_REFRESH: label = R.string.pull_to_refresh_release_label; break;
		case REFRESHING: label = R.string.pull_to_refresh_refreshing_label; break;
		default: label = R.string.pull_to_refresh_tap_label;
		}
		headerText.setText(label);
	}
}
