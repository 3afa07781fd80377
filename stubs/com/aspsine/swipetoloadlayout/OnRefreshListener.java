/* Stand-in for the swipetoloadlayout library (no registry serves it): the refresh callback. */
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
