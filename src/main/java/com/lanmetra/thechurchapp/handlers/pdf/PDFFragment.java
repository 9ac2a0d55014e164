/*
 * Shows the state of a downloaded PDF and hands the file to an external viewer. The owning
 * PDFHandler calls onDataRefreshed when its download finishes. That call swaps the downloading
 * indicator for a launch button. A click on the button opens download.pdf in the download
 * directory through a FileProvider content URI.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtil;

import java.io.File;

public class PDFFragment extends HandlerFragment {

   @SuppressLint("ValidFragment")
   public PDFFragment(PDFHandler owner) {
      super(owner);
   }

   // Default constructor required by framework
   public PDFFragment() {
      super();
   }

   private View.OnClickListener createLaunchClickListener() {
      return new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            File pdfFileDirectory = FileUtil.getDownloadDirectory();
            PDFHandler pdfHandler = (PDFHandler) navigationHandler;
            File file = new File(pdfFileDirectory, PDFHandler.TEMP_FILENAME);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the viewer app open the content URI without storage permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The authority is the package name plus ".provider"; if it differs from the declared
            // provider authority, getUriForFile throws IllegalArgumentException.
            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), String.format("%s.provider", "com.lanmetra.thechurchapp.ecclesiahollywood"), file), "application/pdf");

            try {
               startActivity(intent);
            } catch (ActivityNotFoundException ex) {
               // When no installed app handles PDFs, the user gets a toast and the host activity
               // is closed.
               AppUtil.showToast(getActivity(), getString(R.string.error_cannot_handle_pdf));
               Log.e("PDFActivity", ex.toString(), ex);
               getActivity().finish();
            }
         }
      };
   }

   @Override
   public int getLayoutId() {
      return R.layout.pdf;
   }

   @Override
   public void onDataRefreshed() {
      // The feed URI is shown as a message even when the view is gone.
      this.showMessage(this.navigationHandler.getFeedUri().toString());

      // getView() is null if the download finishes before the view is created or after it is
      // destroyed; only the message is set then.
      if (getView() != null) {
         getView().findViewById(R.id.pdf_downloading).setVisibility(View.GONE);
         Button launchButton = (Button) getView().findViewById(R.id.pdf_launch);
         launchButton.setVisibility(View.VISIBLE);
         launchButton.setOnClickListener(createLaunchClickListener());

         this.showContent();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = super.onCreateView(inflater, container, savedInstanceState);
      // Opaque light grey background behind the layout returned by the superclass.
      v.setBackgroundColor(Color.parseColor("#ffD9D9D9"));

      return v;
   }
}
