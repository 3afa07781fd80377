/*
 * Reports a file import's final outcome and its progress as the current section out of the total.
 */
package com.cynenix.micms.interfaces;

public interface IFileImportListener {
    void result(boolean isSuccess, String msg);

    void progress(int currSection, int allSection);
}
