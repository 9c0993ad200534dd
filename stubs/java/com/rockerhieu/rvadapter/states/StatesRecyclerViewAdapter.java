// Stand-in for com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter of rv-adapter-states
// (com.rockerhieu:rv-adapter-states, not served by any registry here): wraps a RecyclerView.Adapter
// and shows its rows in STATE_NORMAL, or one row holding the loading, empty or error view in the
// other states.
package com.rockerhieu.rvadapter.states;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class StatesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    // View types of the state rows, apart from any type the wrapped adapter uses.
    private static final int TYPE_LOADING = Integer.MIN_VALUE + 1;
    private static final int TYPE_EMPTY = Integer.MIN_VALUE + 2;
    private static final int TYPE_ERROR = Integer.MIN_VALUE + 3;

    private final RecyclerView.Adapter wrapped;
    private final View loadingView;
    private final View emptyView;
    private final View errorView;
    private int state = STATE_NORMAL;

    public StatesRecyclerViewAdapter(RecyclerView.Adapter wrapped, View loadingView, View emptyView, View errorView) {
        this.wrapped = wrapped;
        this.loadingView = loadingView;
        this.emptyView = emptyView;
        this.errorView = errorView;
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                wrappedChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                wrappedChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                wrappedChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                wrappedChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                wrappedChanged();
            }
        });
    }

    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public int getState() {
        return state;
    }

    private void wrappedChanged() {
        if (state == STATE_NORMAL) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return state == STATE_NORMAL ? wrapped.getItemCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        switch (state) {
            case STATE_LOADING:
                return TYPE_LOADING;
            case STATE_EMPTY:
                return TYPE_EMPTY;
            case STATE_ERROR:
                return TYPE_ERROR;
            default:
                return wrapped.getItemViewType(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View stateView = stateView(viewType);
        if (stateView == null) {
            return wrapped.onCreateViewHolder(parent, viewType);
        }
        // The state view itself moves into whichever holder row binds it.
        FrameLayout row = new FrameLayout(parent.getContext());
        ViewGroup.LayoutParams params = stateView.getLayoutParams();
        row.setLayoutParams(new RecyclerView.LayoutParams(
                params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        return new StateViewHolder(row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StateViewHolder) {
            View stateView = stateView(holder.getItemViewType());
            FrameLayout row = (FrameLayout) holder.itemView;
            if (stateView.getParent() != row) {
                ViewParent oldParent = stateView.getParent();
                if (oldParent instanceof ViewGroup) {
                    ((ViewGroup) oldParent).removeView(stateView);
                }
                row.removeAllViews();
                row.addView(stateView);
            }
            return;
        }
        wrapped.onBindViewHolder(holder, position);
    }

    private View stateView(int viewType) {
        switch (viewType) {
            case TYPE_LOADING:
                return loadingView;
            case TYPE_EMPTY:
                return emptyView;
            case TYPE_ERROR:
                return errorView;
            default:
                return null;
        }
    }

    private static final class StateViewHolder extends RecyclerView.ViewHolder {
        StateViewHolder(View itemView) {
            super(itemView);
        }
    }
}
