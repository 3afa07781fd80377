/* Stand-in for the swipetoloadlayout library (no registry serves it): the load-more callback. */
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
