/*
 * Common base for connections, whose disconnect call takes a flag for whether to show the result.
 */
package com.cynenix.micms.interfaces;

public interface IConnection {
    void disConnect(boolean showResult);
}
