/*
 * Gives one call surface over four list-like views: ListView, StickyListHeadersListView,
 * StickyGridHeadersGridView and GridView. The constructor stores the given view in the one
 * matching field, and each method sends the call to whichever field is non-null. If a view type
 * lacks an operation, the call is silently skipped. A view of none of these types leaves every
 * field null, so every method does nothing and getView returns null.
 */
package com.talnemex.tv5.cattani.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListViewWrapper {
	private ListView mListView;
	private StickyListHeadersListView mStickyListView;
    private StickyGridHeadersGridView mStickyGridView;
    private GridView mGridView;

	public ListViewWrapper(View view) {
        // The checks run in this order and stop at the first match, so a view that matches several
        // types is stored only in the first matching field.
        if (view instanceof ListView) {
			mListView = (ListView) view;
		}
		else if (view instanceof StickyListHeadersListView) {
			mStickyListView = (StickyListHeadersListView) view;
        } else if (view instanceof StickyGridHeadersGridView) {
            mStickyGridView = (StickyGridHeadersGridView) view;
        } else if (view instanceof GridView) {
            mGridView = (GridView) view;
        }
    }

	/**
	 * A plain GridView gets no footer; the call is ignored.
	 */
	public void addFooterView(View v) {
		if (mListView != null) {
			mListView.addFooterView(v);
		}
		else if (mStickyListView != null) {
			mStickyListView.addFooterView(v);
		}
        else if (mStickyGridView != null) {
            mStickyGridView.addFooterView(v);
        }
	}

	public void addHeaderView(View v) {
		if (mListView != null) {
			mListView.addHeaderView(v);
		}
		else if (mStickyListView != null) {
			mStickyListView.addHeaderView(v);
        } else if (mStickyGridView != null) {
            mStickyGridView.addHeaderView(v);
        }
	}

    /**
     * Only the two sticky views get a header click listener; for other views this does nothing.
     */
    public void enableScrollToHeaderByClick() {
        if (mStickyListView != null) {
            mStickyListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    StickyListHeadersAdapter adapter = l.getAdapter();
                    int position = itemPosition;
                    // i ends as the lowest position still under headerId: from itemPosition 5,
                    // with positions 3 to 5 sharing the id, the loop sets i to 5, 4 and then 3,
                    // and stops at 2. If itemPosition itself has another id, i stays 0.
                    int i;
                    // walk back to the first item under this header
                    for (i = 0; position >= 0 && adapter.getHeaderId(position) == headerId; i = position, position--) {
                    }

                    // Adds the list's header views, because adapter positions do not count them.
                    l.smoothScrollToPosition(i + l.getHeaderViewsCount());
                }
            });
        } else if (mStickyGridView != null) {
            mStickyGridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(AdapterView<?> parent, View view, long id) {
                    // Scans from the top for the first position with the clicked header id and
                    // jumps there with setSelection, with no smooth scrolling; if nothing matches,
                    // the selection is left unchanged.
                    StickyGridHeadersBaseAdapterWrapper adapter = (StickyGridHeadersBaseAdapterWrapper)parent.getAdapter();

                    for(int i=0; i<adapter.getCount(); i++) {
                        if(adapter.getHeaderId(i)==id) {
                            mStickyGridView.setSelection(i);
                            break;
                        }
                    }
                }
            });
        }
    }
	/**
	 * Returns 0 for a plain GridView and when no view is set.
	 */
	public int getHeaderViewsCount() {
		if (mListView != null) {
			return mListView.getHeaderViewsCount();
		}
		else if (mStickyListView != null) {
			return mStickyListView.getHeaderViewsCount();
		}
        else if (mStickyGridView != null) {
            return mStickyGridView.getHeaderViewsCount();
        }
		return 0;
	}

	public View getView() {
		if (mListView != null) {
			return mListView;
		}
		else if (mStickyListView != null) {
			return mStickyListView;
		}
        else if (mStickyGridView != null) {
            return mStickyGridView;
        }
        return mGridView;
	}

    /**
     * True for either grid type, sticky or plain.
     */
    public boolean isGrid() {
        return mStickyGridView!=null || mGridView!=null;
    }

    /**
     * For a sticky list the adapter must implement StickyListHeadersAdapter, or the cast throws
     * ClassCastException.
     */
    public void setAdapter(ListAdapter adapter) {
		if (mListView != null) {
			mListView.setAdapter(adapter);
		}
		else if (mStickyListView != null) {
			mStickyListView.setAdapter((StickyListHeadersAdapter)adapter);
        } else if (mStickyGridView != null) {
            mStickyGridView.setAdapter(adapter);
        } else if (mGridView != null) {
            mGridView.setAdapter(adapter);
        }
    }

	/**
	 * Only the sticky views support this; plain lists and grids ignore it.
	 */
	public void setAreHeadersSticky(boolean enable) {
		if (mStickyListView != null) {
			mStickyListView.setAreHeadersSticky(enable);
        } else if (mStickyGridView != null) {
            mStickyGridView.setAreHeadersSticky(enable);
        }
	}

	public void setBackgroundDrawable(Drawable drawable) {
		if (mListView != null) {
			mListView.setBackgroundDrawable(drawable);
		}
		else if (mStickyListView != null) {
			mStickyListView.setBackgroundDrawable(drawable);
        } else if (mStickyGridView != null) {
            mStickyGridView.setBackgroundDrawable(drawable);
        } else if (mGridView != null) {
            mGridView.setBackgroundDrawable(drawable);
        }
    }

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (mListView != null) {
			mListView.setOnItemClickListener(listener);
		}
		else if (mStickyListView != null) {
			mStickyListView.setOnItemClickListener(listener);
        } else if (mStickyGridView != null) {
            mStickyGridView.setOnItemClickListener(listener);
        } else if (mGridView != null) {
            mGridView.setOnItemClickListener(listener);
        }
    }

	public void setOnScrollListener(final AbsListView.OnScrollListener listener) {
		if (mListView != null) {
			mListView.setOnScrollListener(listener);
		}
		else if (mStickyListView != null) {
			mStickyListView.setOnScrollListener(listener);
        } else if (mStickyGridView != null) {
            mStickyGridView.setOnScrollListener(listener);
        } else if (mGridView != null) {
            mGridView.setOnScrollListener(listener);
        }
    }

	/**
	 * Only the two list types take this; grids ignore it.
	 */
	public void setSelectionFromTop(final int position, final int y) {
		if (mListView != null) {
			mListView.setSelectionFromTop(position, y);
		}
		else if (mStickyListView != null) {
			mStickyListView.setSelectionFromTop(position, y);
		}
	}

	/**
	 * The branch order differs from the other methods, but only one field is ever set, so the
	 * outcome is the same.
	 */
	public void smoothScrollToPosition(int position) {
		if (mListView != null) {
			mListView.smoothScrollToPosition(position);
        } else if (mGridView != null) {
            mGridView.smoothScrollToPosition(position);
        } else if (mStickyListView != null) {
			mStickyListView.smoothScrollToPosition(position);
        } else if (mStickyGridView != null) {
            mStickyGridView.smoothScrollToPosition(position);
        }
	}

}
