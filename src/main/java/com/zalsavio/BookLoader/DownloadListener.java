/*
 * Callback interface through which a download reports its progress as an int.
 */
package com.zalsavio.BookLoader;

public interface DownloadListener {
  void progressUpdate(int progress);
}
