/*
 * Fans a download status code out to every registered listener. The array is copied under its own
 * lock, then each non-null listener gets the callback that matches the status, with the
 * DownloadInfo and, for the failure and retry codes, the BaseException. Two codes reach only
 * listeners of an extended type, and codes without a case do nothing. Any Throwable is printed and
 * swallowed, so a listener that throws ends the loop for the listeners after it.
 */
package com.ss.android.socialbase.downloader.utils;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.depend.IDownloadExtListener;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public class DownloadListenerUtils {
   public static void notifyListener(int status, SparseArray<IDownloadListener> downloadListenerSparseArray, boolean callbackDownloadListener, DownloadInfo downloadInfo, BaseException baseException) {
      try {
         // Nothing is sent when the flag is false or the array is null or empty.
         if (callbackDownloadListener && downloadListenerSparseArray != null && downloadListenerSparseArray.size() > 0) {
            SparseArray downloadListeners;
            // Copy under lock so listeners can be called without holding it
            synchronized(downloadListenerSparseArray) {
               downloadListeners = downloadListenerSparseArray.clone();
            }

            // Iterating the copy by index means listeners added or removed during callbacks do not
            // change this pass.
            for(int sparseArrayIndex = 0; sparseArrayIndex < downloadListeners.size(); ++sparseArrayIndex) {
               int key = downloadListeners.keyAt(sparseArrayIndex);
               IDownloadListener downloadListener = (IDownloadListener)downloadListeners.get(key);
               if (downloadListener != null) {
                  switch(status) {
                     case -7:
                        // Status -7 only reaches AbsDownloadListener subclasses; other
                        // IDownloadListener instances are skipped.
                        if (downloadListener instanceof AbsDownloadListener) {
                           ((AbsDownloadListener) downloadListener).onIntercept(downloadInfo);
                        }
                        break;
                     case -6:
                        downloadListener.onFirstSuccess(downloadInfo);
                        break;
                     // Both -5 and -2 lead to onPause.
                     case -5:
                     case -2:
                        downloadListener.onPause(downloadInfo);
                        break;
                     case -4:
                        downloadListener.onCanceled(downloadInfo);
                        break;
                     case -3:
                        downloadListener.onSuccessed(downloadInfo);
                        break;
                     case -1:
                        downloadListener.onFailed(downloadInfo, baseException);
                        break;
                     case 1:
                        downloadListener.onPrepare(downloadInfo);
                        break;
                     case 2:
                        downloadListener.onStart(downloadInfo);
                        break;
                     case 4:
                        downloadListener.onProgress(downloadInfo);
                        break;
                     case 5:
                        downloadListener.onRetry(downloadInfo, baseException);
                        break;
                     case 6:
                        downloadListener.onFirstStart(downloadInfo);
                        break;
                     case 7:
                        downloadListener.onRetryDelay(downloadInfo, baseException);
                        break;
                     case 11:
                        // Status 11 only reaches IDownloadExtListener implementations; as the last
                        // case it needs no break.
                        if (downloadListener instanceof IDownloadExtListener) {
                           ((IDownloadExtListener) downloadListener).onWaitingDownloadCompleteHandler(downloadInfo);
                        }
                  }
               }
            }
         }
      } catch (Throwable throwable) {
         throwable.printStackTrace();
      }

   }
}
