/*
 * Downloads a zip over HTTP into filePath + ".zip", then extracts it to filePath + "-tmp" and
 * swaps that folder in for filePath. A partial file is resumed when the server's Last-Modified
 * still matches the stored one. downloadFile first calls prepareDownload to read the length and
 * date and to choose between a new and a resumed download, then streams the body on a second
 * connection. It reports 0–90 % while downloading and 90–99 % while extracting through a
 * DownloadListener. The volatile status field is shared with callers on other threads: moving it
 * away from DOWNLOADING stops the read loop, and the final COMPLETE or ERROR reports the outcome
 * where nothing is thrown.
 */
package com.zalsavio.BookLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Downloader {

  /**
   * Status codes; each also indexes statuses, so getStatusStr maps ERROR (3) to "Error".
   */
  public static final int DOWNLOADING = 0, COMPLETE = 1, PAUSE = 2, ERROR = 3, EXTRACT = 4;
  private File downloadedFile; //ダウンロード先ファイル
  private String[] statuses = {"Downloading", "Complete", "Pause", "Error", "Extract"};
  public static final int BUFFER_SIZE = 8 * 1024;
  /**
   * Content length read in prepareDownload; -1 when the server sends none, which affects both the
   * resume decision and how the end of the stream is judged.
   */
  private long fileLength = 0;
  /**
   * Volatile because another thread may set it while downloadFile loops, and the loop must see the
   * change in order to stop.
   */
  private volatile int status = PAUSE;
  private int timeout = 60 * 1000;
  /**
   * Kept across calls so a later download can compare it with the server's header; setResume
   * injects a stored value and getLastModified hands it back.
   */
  private String lastModified; //更新日時
  /**
   * Decided in prepareDownload; false means append to the existing .zip and request only the
   * missing bytes.
   */
  private boolean startNewDownload = true; // create new file or append
  public Downloader(String path, int status) {
    downloadedFile = new File(path);
    this.status = status;
  }

  /**
   * Set resume
   *
   * @param lastModified
   * @param status
   * @return this
   */
  public Downloader setResume(String lastModified, int status) {
    this.lastModified = lastModified;
    // The given status replaces the current one directly, so passing DOWNLOADING here would block
    // LoadManager.startTask.
    this.status = status;
    return this;
  }

  /**
   * ファイルをダウンロードして解凍する
   *
   * @param urlStr
   * @param filePath
   * @param listener
   * @throws java.io.IOException
   */
  public void downloadFile(String urlStr, String filePath, DownloadListener listener) throws IOException {
    // Data is downloaded to filePath + ".zip", extracted to filePath + "-tmp", and that folder then
    // replaces filePath.
    String tmpFilePath = filePath + ".zip";
    //1, ステータスとファイルの情報について。
    prepareDownload(urlStr, tmpFilePath, listener);
    // Bytes on disk so far; on resume it starts at the existing file length so the percentage
    // covers the whole file.
    long total = 0;
    //ダウンロードに入ります。
    //接続を作成
    HttpURLConnection connection = createConnection(urlStr, listener, true);
    setStatus(Downloader.DOWNLOADING);
    if (!startNewDownload) {
      // Requests only the missing tail, e.g. "bytes=4096-" when 4096 bytes were saved earlier.
      connection.setRequestProperty("Range", "bytes=" + (downloadedFile.length()) + "-");
    }
    InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
    //内容をファイルに書き込む始めた!!
    FileOutputStream output;
    if (!startNewDownload) {
      total = total + downloadedFile.length();

      output = new FileOutputStream(tmpFilePath, true);
    } else {
      // A fresh download truncates the .zip and records the server's Last-Modified, which a later
      // resume is checked against.
      output = new FileOutputStream(tmpFilePath);
      //ダウンロード時間を割り当て
      lastModified = connection.getHeaderField("Last-Modified");
    }
    try {
      //バッファ
      byte[] buffer = new byte[BUFFER_SIZE];

      // The loop ends at end of stream, on reaching fileLength (status becomes EXTRACT), or when
      // another thread changes the status.
      while (getStatus()==Downloader.DOWNLOADING) {
        //データをファイルに書き込み中
        int count = input.read(buffer);
        if (count == -1) { //ファイルの終わり
          // Without a length from the server, the end of the stream is the end of the file.
          if (fileLength < 0) {
            setStatus(Downloader.EXTRACT);
          }
          break;
        }
        total += count;
        output.write(buffer, 0, count);

        // Reaching the known length, not the end of the stream, is what starts extraction;
        // otherwise, e.g., 500 of 1000 bytes reports 500*90/1000 = 45.
        if (total == fileLength) {
          listener.progressUpdate(90);
          setStatus(Downloader.EXTRACT);
          total = 0;
        } else {
          //ダウンロード -> 90%まで
          listener.progressUpdate((int)(total*90/fileLength));
        }
      }
    } finally {
      // Runs even if reading threw; that exception still propagates after this block.
      output.close();
      input.close();
      connection.disconnect();
      // If the loop ended before total reached a known fileLength, the status ends as ERROR.
      if (getStatus()==Downloader.EXTRACT) {
            String extractPath = filePath + "-tmp";

          unzip(tmpFilePath, extractPath, listener);
          // unzip sets ERROR instead of throwing; throwing here lets LoadManager report it.
          if (getStatus() == Downloader.ERROR) {
            throw new IOException("Could not extract " + tmpFilePath);
          }
          File newFile = new File(extractPath);
          File oldFile = new File(filePath);
          // renameTo can't replace a folder that has files, such as a book from an earlier download.
          delete(oldFile);
          if (!newFile.renameTo(oldFile)) {
            throw new IOException("Could not move " + extractPath + " to " + filePath);
          }
          //delete file
          File file = new File(tmpFilePath);
          // COMPLETE and 100 % are reported only once the .zip is removed; if that delete fails,
          // the book is already in place but the status is ERROR.
          if (file.delete()) {
            setStatus(Downloader.COMPLETE);
            //終了-> 100%
            listener.progressUpdate(100);
          }else{
            status = Downloader.ERROR;
          }
      }else{
        setStatus(Downloader.ERROR);
      }
    }
  }
  //ファイルに解凍する
  public  void unzip(String zipFileName, String targetDestination, DownloadListener listener) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];

    try {
            // The trailing slash makes targetDestination + entry name a path inside the folder.
            if (!targetDestination.endsWith("/")) {
                targetDestination+="/";
            }
            File dir = new File(targetDestination);
            if (! dir.isDirectory()) {
                dir.mkdirs();
            }

        // Compressed size of the archive, the total against which the summed compressed entry
        // sizes are measured.
        long filelength = (new File(zipFileName)).length();
        long progression = 0;

      ZipInputStream inputStream;
      inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName), BUFFER_SIZE));
      ZipEntry zipEntry = null;

      try {
        while ((zipEntry = inputStream.getNextEntry()) != null) {
          String filePath = targetDestination + zipEntry.getName();
          File file = new File(filePath);
          //解凍先ディレクトリの外に出るエントリは拒否
          String destDir = dir.getCanonicalPath();
          String entryPath = file.getCanonicalPath();
          // Canonical paths resolve ".." and links, so an entry resolving outside dir, such as
          // "../x", fails the whole extraction.
          if (!entryPath.equals(destDir) && !entryPath.startsWith(destDir + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
          }
          if (zipEntry.isDirectory()) {

            if (!file.isDirectory()) {
              file.mkdirs();
            }
          } else {
            //アイテムのディレクトリ
            //ディレクトリが存在しない場合は作成します。
            File parentDir = file.getParentFile();
            if (parentDir != null && ! parentDir.isDirectory()) {
                parentDir.mkdirs();
            }
            //アイテム
            FileOutputStream fout = new FileOutputStream(file, false);
            BufferedOutputStream bufout = new BufferedOutputStream(fout, BUFFER_SIZE);
            try {
              // ZipInputStream.read returns -1 at the end of the current entry, not at the end of
              // the archive.
              for (int c = inputStream.read(buffer, 0, BUFFER_SIZE); c != -1; c = inputStream.read(buffer, 0, BUFFER_SIZE)) {
                bufout.write(buffer, 0, c);
              }
            } finally {
              bufout.close();
            }
          }

          // Example: 500 of 1000 compressed bytes gives 500*99/1000 = 49 in long division, times
          // 0.1 is 4.9, cast to 4, so 94 %.
          progression += zipEntry.getCompressedSize();

          //解凍 -> 90%から99%まで
          listener.progressUpdate(90+(int)(progression*99/filelength*0.1));
        }
        listener.progressUpdate(99);
      } finally {
        inputStream.close();
      }
    } catch (Exception e) {
      // Catches every exception, the path check included, and leaves whatever was already written
      // in the target folder.
      status = Downloader.ERROR;
    }
  }

  /**
   * html の内容についての情報を取得。
   *
   * @param urlStr
   * @param filePath
   * @param listener
   * @throws java.io.IOException
   */
  private void prepareDownload(String urlStr, String filePath, DownloadListener listener) throws IOException {
    //1接続を作成
    HttpURLConnection connection = createConnection(urlStr, listener, true);
    //2, ファイルをインスタンス化
    downloadedFile = new File(filePath);
    //3情報(ダウンロード時間、コンテンツ)を取得
    String _lastModified = connection.getHeaderField("Last-Modified");
    // getContentLength gives -1 when the length is unknown; then no file length is below it, so
    // the test below always starts a fresh download.
    fileLength = connection.getContentLength();
    //4途中のファイルがあり、日付が同じ場合のみ続きから。
    startNewDownload = !(downloadedFile.exists() && downloadedFile.length() < fileLength && _lastModified != null && _lastModified.equalsIgnoreCase(lastModified));
    //5接続を切断
    connection.disconnect();
  }

  /**
   * Deletes depth-first because File.delete removes only empty folders; failures are ignored, and
   * a missing path does nothing since listFiles returns null.
   */
  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  /**
   * Opening does not connect; the request goes out when headers or the input stream are first
   * read. The same timeout applies to connecting and to each read.
   */
  private HttpURLConnection createConnection(String urlStr, DownloadListener listener, boolean isInput) throws IOException {
    URL url = new URL(urlStr);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoInput(isInput);

    connection.setReadTimeout(timeout); //ミリ秒単位のタイムアウト
    connection.setConnectTimeout(timeout); //ミリ秒単位のタイムアウト
    return connection;

  }

  /**
   * 取得する - ステータス
   *
   * @return ステータスの文字列
   */
  public String getStatusStr() {
    // A status outside 0–4 throws ArrayIndexOutOfBoundsException.
    return statuses[getStatus()];
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getLastModified() {
    return lastModified;
  }
}
