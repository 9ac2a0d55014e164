package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FileUtil;

/**
 * Downloads a PDF to a fixed local file on a worker thread, then tells its fragment on the UI
 * thread.
 */
public class PDFHandler extends NavigationHandler {
   public static final String JSON_VALUE = "pdf";

   private static final String TAG = "PDFHandler";

   /**
    * Every PDF shares this one file name, so each download overwrites the last. PDFFragment opens
    * the file by this name.
    */
   public static final String TEMP_FILENAME = "download.pdf";

   protected Handler messageHandler;
   protected PDFFragment fragment = null;

   public PDFHandler() {
      this.type = HandlerType.PDF;
      Log.i(TAG, "Creating PDF handler");
      // Create a new handler that we can use to send information about the success or failure of a download back to the UI thread
      this.messageHandler = new Handler(Looper.getMainLooper()) {
         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case R.id.FILE_DOWNLOAD_COMPLETE:
                  Log.i(TAG, "Got download complete message");
                  dataState = DataState.DOWNLOAD_COMPLETE;
                  // Without a fragment yet, the one getFragment() builds shows the file when it
                  // starts.
                  if (fragment != null)
                     fragment.onDataRefreshed();
                  break;
               case R.id.FILE_DOWNLOAD_FAILED:
                  dataState = DataState.DOWNLOAD_FAILED;
                  if (fragment != null)
                     fragment.showGeneralError();
                  break;
               default:
                  super.handleMessage(msg);
                  break;
            }
         }
      };
      Log.i(TAG, "Message handler created");
   }

   @Override
   public HandlerFragment getFragment() {
      if (fragment == null) {
         fragment = new PDFFragment(this);
      }
      return this.fragment;
   }

   @Override
   public boolean loadData(final String urlString) {
      if (urlString == null) {
         return false;
      }
      Log.i(TAG, "Loading data from " + urlString);
      dataState = DataState.DOWNLOADING;
      // Set up a new runnable to run in the background
      Thread downloadThread = new Thread(new Runnable() {
         @Override
         public void run() {
            // Make the call to download the PDF
            Log.i(TAG, "Beginning download");
            boolean success = FileUtil.downloadFile(urlString, TEMP_FILENAME, null);

            if (success) {
               Log.i(TAG, "Download complete");
               // Send the message to the handler
               messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
            } else {
               Log.i(TAG, "Download failed");
               // Send a message indicating that the download failed
               messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
            }
         }
      });
      // Now actually start the download thread
      downloadThread.start();
      return true;
   }

   @Override
   public void resetFragment() {
      this.fragment = null;
   }
}
