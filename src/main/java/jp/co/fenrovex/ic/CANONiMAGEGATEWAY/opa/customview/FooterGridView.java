/*
 * A GridView that can show full-width footer rows after the items of the adapter it is given.
 * Footer views are collected by addFooterView, and setAdapter wraps the caller's adapter in
 * FooterViewGridAdapter when at least one footer exists, handing it the same FixedViewInfo list so
 * later adds and removals reach the wrapper directly. The wrapper pads the last data row with
 * invisible cells, then gives each footer a whole row of getNumColumns() cells. The first cell of
 * that row holds a FullWidthFixedViewLayout that measures itself to span all columns, and the
 * other cells are invisible spacers. onMeasure keeps the wrapper's column count in step with the
 * grid, and expanded mode makes the grid measure to the full height of its content.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

public class FooterGridView extends GridView {
	private static final String TAG = FooterGridView.class
			.getSimpleName();
	
	/**
	 * Footer entries in insertion order; the wrapper adapter holds this same list object, so
	 * changes here are visible to it without copying.
	 */
	private ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FooterGridView.FixedViewInfo>();
	
	/**
	 * When true, onMeasure asks for the whole content height instead of honouring the parent's
	 * height spec.
	 */
	boolean expanded = false;
	
	public FooterGridView(Context context) {
		super(context);
	}
	
	public FooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FooterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(isExpanded()) {
			// Calculate entire height by providing a very large height hint.
			// But do not use the highest 2 bits of this integer; those are
			// reserved for the MeasureSpec mode.
			int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			// Stores the measured height in the layout params, so layout passes after this one
			// keep the full height; this needs the grid to already have layout params.
			params.height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
        // After every measure the resolved column count is pushed into the wrapper; setNumColumns
        // only notifies observers when the count actually changes.
        ListAdapter adapter = getAdapter();
        if(adapter!=null&&adapter instanceof FooterViewGridAdapter) {
        	((FooterViewGridAdapter)adapter).setNumColumns(getNumColumns());
        }
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}


	/**
	 * Used by FullWidthFixedViewLayout to size footer rows. Below JELLY_BEAN GridView has no
	 * public getter, so the private field is read by reflection, and either reflection failure is
	 * rethrown unchecked.
	 */
	public int getColumnWidth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getColumnWidth();
        } else {
        	Field mColumnWidth = null;
        	try {
        		mColumnWidth = GridView.class.getDeclaredField("mColumnWidth");
        		mColumnWidth.setAccessible(true);
        		int ret = (Integer) mColumnWidth.get(this);
    			mColumnWidth.setAccessible(false);
        		return ret;
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
        }
	}
	
	/**
	 * Same reflection fallback as getColumnWidth, for the spacing that FullWidthFixedViewLayout
	 * adds between columns.
	 */
	public int getHorizontalSpacing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getHorizontalSpacing();
        } else {
        	Field mHorizontalSpacing = null;
        	try {
        		mHorizontalSpacing = GridView.class.getDeclaredField("mHorizontalSpacing");
        		mHorizontalSpacing.setAccessible(true);
        		int ret = (Integer) mHorizontalSpacing.get(this);
        		mHorizontalSpacing.setAccessible(false);
        		return ret;
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
        }
	}
	
    /**
     * Footers can be added before any adapter is set, or later only if setAdapter already produced
     * the wrapper (which needs at least one footer at that time). Otherwise this throws. The view
     * is placed inside a FullWidthFixedViewLayout, and that container is what the grid displays.
     */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        final ListAdapter adapter = getAdapter();
        if (adapter != null && !(adapter instanceof FooterViewGridAdapter)) {
            throw new IllegalStateException(
                "Cannot add footer view to grid -- setAdapter has already been called.");
        }
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout fl = new FullWidthFixedViewLayout(getContext());
        fl.addView(v);
        info.view = v;
        info.viewContainer = fl;
        info.data = data;
        info.isSelectable = isSelectable;
        mFooterViewInfos.add(info);
        // With a wrapper present, the new entry is already in its shared list. Selectability is
        // ANDed into the cached flag, and the notify makes the grid re-query the count.
        if (adapter != null) {
        	((FooterViewGridAdapter) adapter).mAreAllFixedViewsSelectable &= isSelectable;
        	((FooterViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }
	
	public void addFooterView(View v) {
		addFooterView(v, null, true);
	}
	
	public int getFooterViewCount() {
		return mFooterViewInfos.size();
	}

	/**
	 * Because the wrapper shares the list, its removeFooter already drops the entry, and
	 * removeFixedViewInfo then covers the case where no adapter is set. The result reflects only
	 * the wrapper's removal, so it is false when no adapter is set.
	 */
	public boolean removeFooterView(View v) {
		boolean result = false;
		if(mFooterViewInfos.size()>0) {
			final ListAdapter adapter = getAdapter();
			if(adapter!=null) {
				if (((FooterViewGridAdapter) adapter).removeFooter(v)) {
					result = true;
				}
			}
			removeFixedViewInfo(v, mFooterViewInfos);
		}
		return result;
	}
	
    /**
     * Removes only the first entry whose view is the same instance (identity, not equals).
     */
    private void removeFixedViewInfo(View v, ArrayList<FixedViewInfo> where) {
        int len = where.size();
        for (int i = 0; i < len; ++i) {
            FixedViewInfo info = where.get(i);
            if (info.view == v) {
                where.remove(i);
                break;
            }
        }
    }
	
	/**
	 * Every call is ignored, so the clipping flag cannot be changed through this method.
	 */
	@Override
	public void setClipChildren(boolean clipChildren) {
		// Ignored
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// With no footers the caller's adapter is set unwrapped, and from then on addFooterView
		// throws.
		if (mFooterViewInfos.size() > 0) {
			FooterViewGridAdapter hadapter = new FooterViewGridAdapter(
					mFooterViewInfos, adapter);
			int numColumns = getNumColumns();
			// A count of 1 or less is not passed on; the wrapper keeps its default of 1 until
			// onMeasure supplies the resolved count.
			if (numColumns > 1) {
				hadapter.setNumColumns(numColumns);
			}
			super.setAdapter(hadapter);
		} else {
			super.setAdapter(adapter);
		}
	}
	
    /**
     * Maps grid positions onto three ranges: data items, padding cells that fill the last data
     * row, then numColumns cells per footer. For example, with 7 items, 3 columns and 2 footers,
     * positions 0-6 are data, 7-8 are padding and 9-14 are footers. Its own observable carries
     * footer and column changes, while data changes come from the wrapped adapter.
     */
    private static class FooterViewGridAdapter implements WrapperListAdapter, Filterable {
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final ListAdapter mAdapter;
        private final boolean mIsFilterable;
        ArrayList<FixedViewInfo> mFooterViewInfos;
        /**
         * True only while every footer is selectable; combined with the wrapped adapter's value in
         * areAllItemsEnabled.
         */
        boolean mAreAllFixedViewsSelectable;
        /**
         * Starts at 1 so the position arithmetic works before any column count is supplied; it is
         * never set below 1.
         */
        private int mNumColumns = 1;
        
        public FooterViewGridAdapter(ArrayList<FixedViewInfo> footerViewInfos,
                ListAdapter adapter) {
            mAdapter = adapter;
            mIsFilterable = adapter instanceof Filterable;
            if (footerViewInfos == null) {
                throw new IllegalArgumentException("footerViewInfos cannot be null");
            }
            mFooterViewInfos = footerViewInfos;

            // Computed here, updated by addFooterView and again in removeFooter.
            mAreAllFixedViewsSelectable =
            	areAllListInfosSelectable(mFooterViewInfos);
        }

        public int getFootersCount() {
            return mFooterViewInfos.size();
        }

        /** The wrapped adapter's count, 0 without one (then every cell is a footer cell). */
        private int getDataCount() {
            return mAdapter != null ? mAdapter.getCount() : 0;
        }

        /**
         * Reports empty only when there is no data and also no footers.
         */
        public boolean isEmpty() {
            return (mAdapter == null || mAdapter.isEmpty()) && getFootersCount() == 0;
        }
        
        public void setNumColumns(int numColumns) {
            if (numColumns < 1) {
                throw new IllegalArgumentException("Number of columns must be 1 or more");
            }
            if (mNumColumns != numColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }
        
        private boolean areAllListInfosSelectable(ArrayList<FixedViewInfo> infos) {
            if (infos != null) {
                for (FixedViewInfo info : infos) {
                    if (!info.isSelectable) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        public boolean removeFooter(View v) {
            for (int i = 0; i < mFooterViewInfos.size(); i++) {
            	FixedViewInfo info = mFooterViewInfos.get(i);
                if (info.view == v) {
                	mFooterViewInfos.remove(i);
                    mAreAllFixedViewsSelectable =
                        areAllListInfosSelectable(mFooterViewInfos);
                    mDataSetObservable.notifyChanged();
                    return true;
                }
            }
            return false;
        }

        /**
         * The padding is the number of cells needed to finish the last data row, so footers start
         * on a fresh row. With 7 items and 3 columns, re = 3 - 1 = 2, giving 7 + 2 + 2*3 = 15 for
         * two footers. With 6 items, re = 3, which the next line turns into 0, giving 6 + 6.
         */
        public int getCount() {
            if (mAdapter != null) {
            	int re = mAdapter.getCount();
            	re = mNumColumns-re%mNumColumns;
            	if(re==mNumColumns)re=0;
                return mAdapter.getCount()+re + getFootersCount()*mNumColumns;
            } else {
                return getFootersCount()*mNumColumns;
            }
        }

        public boolean areAllItemsEnabled() {
            if (mAdapter != null) {
                return mAreAllFixedViewsSelectable && mAdapter.areAllItemsEnabled();
            } else {
                return true;
            }
        }

        /**
         * Data positions defer to the wrapped adapter, and padding cells are never enabled.
         * Because data plus padding is a multiple of mNumColumns, a footer's first cell is the one
         * where position % mNumColumns == 0. For example, position 9 in the layout above maps to
         * footer (9 - 7 - 2) / 3 = 0. Positions past the end throw.
         */
        public boolean isEnabled(int position) {
        	if(position<getDataCount()) {
                if (mAdapter != null&&position<mAdapter.getCount()) {
                	return mAdapter.isEnabled(position);
                }
        	} else {
            	int emptyView = getDataCount()%mNumColumns;
            	if(emptyView!=0)emptyView=mNumColumns-emptyView;
            	
            	if(position<(getDataCount()+emptyView)) {
            		return false;
            	}
            	
            	final int numFootersViews = getFootersCount()*mNumColumns;
            	if (position < (getDataCount()+emptyView + numFootersViews)) {
            		return position%mNumColumns==0&&
            				mFooterViewInfos.get((position - getDataCount()-emptyView) /mNumColumns).isSelectable;
            	}
        	}
            throw new ArrayIndexOutOfBoundsException(position);
        }

        /**
         * Padding cells return null, and the first cell of a footer row returns that footer's
         * data. Other cells of a footer row fall through to the exception below.
         */
        public Object getItem(int position) {
        	if(position<getDataCount()) {
                if (mAdapter != null&&position<mAdapter.getCount()) {
                	return mAdapter.getItem(position);
                }
        	} else {
            	int emptyView = getDataCount()%mNumColumns;
            	if(emptyView!=0)emptyView=mNumColumns-emptyView;
            	
            	if(position<(getDataCount()+emptyView)) {
            		return null;
            	}
            	
            	final int numFootersViews = getFootersCount()*mNumColumns;
            	if (position < (getDataCount() +emptyView+  numFootersViews)&&position%mNumColumns==0) {
            		return mFooterViewInfos.get((position - getDataCount()-emptyView) /mNumColumns).data;
            	}
        	}
            throw new ArrayIndexOutOfBoundsException(position);
        }

        /**
         * Padding and footer cells have no wrapped item and report -1.
         */
        public long getItemId(int position) {
            if (mAdapter != null&&position<mAdapter.getCount()&&position<mAdapter.getCount()) {
                return mAdapter.getItemId(position);
            } else {
                return -1;
            }
        }

        public boolean hasStableIds() {
            if (mAdapter != null) {
                return mAdapter.hasStableIds();
            }
            return false;
        }

        /**
         * Data views are forced VISIBLE because this adapter may earlier have made a recycled view
         * INVISIBLE as padding.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(position<getDataCount()) {
                if (mAdapter != null&&position<mAdapter.getCount()) {
                	View view = mAdapter.getView(position, convertView, parent);
                	view.setVisibility(View.VISIBLE);
                	return view;
                }
        	} else {
            	int emptyView = getDataCount()%mNumColumns;
            	if(emptyView!=0)emptyView=mNumColumns-emptyView;
            	
            	if(position<(getDataCount()+emptyView)) {
            		// Padding cells reuse the view of the last data item but hide it, so the cell
            		// keeps the same size as its row neighbours.
            		View view = mAdapter.getView(mAdapter.getCount()-1, convertView, parent);
                	view.setVisibility(View.INVISIBLE);
                	return view;
            	}
            	
            	final int numFootersViews = getFootersCount()*mNumColumns;
            	if (position < (getDataCount() +emptyView+  numFootersViews)) {
            		FixedViewInfo info = mFooterViewInfos.get((position - getDataCount()-emptyView) /mNumColumns);
                	DebugLog.d(TAG, "footerViewContainer width="+info.viewContainer.getWidth());
            		if(position%mNumColumns==0) {
            			return info.viewContainer;
            		} else {
            			// Spacer cells take the container's current height, so the row does not
            			// collapse; before the container is laid out, that height is 0.
            			View view = new View(parent.getContext());
            			view.setVisibility(View.INVISIBLE);
            			view.setMinimumHeight(info.viewContainer.getHeight());
            			return view;
            		}
            	}
        	}
            throw new ArrayIndexOutOfBoundsException(position);
        }

        /**
         * Padding cells report the last data item's type, matching the view getView reuses for
         * them. Footer cells report the wrapped adapter's view-type count, which is the extra type
         * reserved by getViewTypeCount's +1.
         */
        public int getItemViewType(int position) {
            if (mAdapter != null&&position < mAdapter.getCount()+(mNumColumns-(mAdapter.getCount()%mNumColumns))%mNumColumns) {
            	int count = mAdapter.getCount();
            	if(position<count) {
            		return mAdapter.getItemViewType(position);
            	} else if(count!=0&&mNumColumns!=1) {
            		return mAdapter.getItemViewType(count-1);
                }
            }

            final int numFootersViews = getFootersCount()*mNumColumns;
            if (mAdapter != null&&position < (mAdapter.getCount()+(numFootersViews))) {
                return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
            }
            return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

        public int getViewTypeCount() {
            if (mAdapter != null) {
                return mAdapter.getViewTypeCount() + 1;
            } else {
                return 2;
            }
        }

        /**
         * Observers are registered with both sources, so the grid hears footer and column changes
         * from this wrapper as well as data changes from the wrapped adapter.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }

        /**
         * Returns null when the wrapped adapter is not Filterable; this was decided once, in the
         * constructor.
         */
        public Filter getFilter() {
            if (mIsFilterable) {
                return ((Filterable) mAdapter).getFilter();
            } else {
                return null;
            }
        }

        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        public void notifyDataSetChanged() {
            this.mDataSetObservable.notifyChanged();
        }
    }
    
    static private class FixedViewInfo {
		/** The view to add to the grid */
        public View view;
        /**
         * The FullWidthFixedViewLayout that wraps the view; this, not the view itself, is what
         * getView returns and what removal leaves behind.
         */
        public ViewGroup viewContainer;
        /** The data backing the view. This is returned from {@link ListAdapter#getItem(int)}. */
        public Object data;
        /** <code>true</code> if the fixed view should be selectable in the list */
        public boolean isSelectable;
    }
    
    /**
     * Container for a footer view that widens itself from one cell to the full row, so the footer
     * spans all columns even though the grid gives it a single cell.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {
    	public FullWidthFixedViewLayout(Context context) {
			super(context);
		}
    	
    	@Override
    	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		DebugLog.d(TAG, "widthMeasureSpec="+widthMeasureSpec+
    				";FooterGridView.this.getMeasuredWidth()="+FooterGridView.this.getMeasuredWidth()+
    				";FooterGridView.this.getPaddingLeft()="+FooterGridView.this.getPaddingLeft()+
    				";FooterGridView.this.getPaddingRight()="+FooterGridView.this.getPaddingRight());
    		// Row width is all columns plus the gaps between them, for example 3 columns of 100 px
    		// with 10 px spacing gives 300 + 20 = 320. The incoming spec's mode is kept and only
    		// its size is replaced.
    		int targetWidth = FooterGridView.this.getColumnWidth()*FooterGridView.this.getNumColumns()+
    				(FooterGridView.this.getNumColumns()-1)*FooterGridView.this.getHorizontalSpacing();
    		int newMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec));
    		DebugLog.d(TAG, "targetWidth="+targetWidth+";widthMeasureSpec="+newMeasureSpec);
    		super.onMeasure(newMeasureSpec, heightMeasureSpec);
    	}
    }
    
}
