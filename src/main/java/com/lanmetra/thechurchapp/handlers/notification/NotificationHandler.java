/*
 * Turns a pushed handler payload into a system notification, or registers the handler with
 * TriggerActionManager instead. navigate either parses the body it already holds or loads the
 * feed, and both paths end in onParseCompleted. When triggers are set, that method adds or removes
 * the handler; otherwise it runs generateNotification on a background AsyncTask.
 * generateNotification fetches an optional large icon and makes sure the push channel exists. It
 * then puts actions, id, metrics URL and subtype as extras on a broadcast to
 * PushActivationReceiver, posts the notification and uploads a "displayed" metric. Parcel I/O
 * appends metricsUrl and subtype after the superclass fields, so reads and writes must keep that
 * order.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.PushActivationReceiver;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.http.HttpConnectionOptions;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;

import java.util.List;

public class NotificationHandler extends NavigationHandler {
   public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();
   /**
    * Square edge length, used both to choose the image URL and as the Glide target size.
    */
   public static final int IMAGE_SIZE = 256;
   public static final String COMMAND_ADD = "add";
   private static final String COMMAND_REMOVE = "remove";
   public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";
   public static final String TAG = "NotificationHandler";
   private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";
   @SerializedName("metrics_url")
   @Expose
   public String metricsUrl;
   @Expose
   public String title;
   @Expose
   public String subtitle;
   @Expose
   public String body;
   @Expose
   public ImageSet images;
   @Expose
   public String subtype;
   @Expose
   public List<BaseHandler> actions;

   /**
    * Must run off the main thread, because the Glide get() below blocks until the bitmap arrives;
    * without a non-empty body nothing is shown.
    */
   private void generateNotification(Context context) {
      // If we have no content to display, then bail out now
      if (!this.hasContent()) {
         return;
      }
      Bitmap bitmap = null;
      // Get the image bitmap
      if (this.images != null) {
         String url = this.images.getOptimalUrlString(IMAGE_SIZE, IMAGE_SIZE, null);
         try {
            // If the load fails, the exception is logged and bitmap stays null, so the
            // notification is posted without a large icon.
            bitmap = GlideImages.loadBitmap(url, GlideHelper.retrieveManager(context)).submit(IMAGE_SIZE, IMAGE_SIZE).get();
         }
         catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
         }
      }

      AppUtil.configureNotificationChannels();

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Channels exist only from API 26; the channel is created only when missing, with high
      // importance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
         NotificationChannel pushChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
         notificationManager.createNotificationChannel(pushChannel);
      }

      // A tap sends a broadcast to PushActivationReceiver rather than opening an activity; the
      // extras below are everything the receiver gets.
      Intent notificationIntent = new Intent(context, PushActivationReceiver.class);
      String data = this.getActionsJsonData();
      if (data != null) {
         notificationIntent.putExtra("actions", data);
      }

      if (StringUtil.isNotEmpty(this.identifier)) {
         notificationIntent.putExtra("id", this.identifier);
      }

      if (StringUtil.isNotEmpty(this.metricsUrl)) {
         notificationIntent.putExtra("metrics_url", this.metricsUrl);
      }

      if (StringUtil.isNotEmpty(this.subtype)) {
         notificationIntent.putExtra("subtype", this.subtype);
      }

      // The app-name fallback applies only below API 24; from API 24 on, a null title is left as
      // is.
      if (this.title == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         this.title = TheChurchApp.getAppContext().getResources().getString(R.string.app_name);
      }

      // The same value is the PendingIntent request code and the notification id. A repeat push
      // with the same identifier therefore replaces the earlier notification, and
      // FLAG_UPDATE_CURRENT swaps in the new extras.
      int notificationId = getRequestHash();
      PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setAutoCancel(true)
            .setContentIntent(contentIntent).setContentText(this.body).setContentTitle(this.title).setSubText(this.subtitle)
            .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_notification : R.mipmap.icon)
            .setLargeIcon(bitmap).setOnlyAlertOnce(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(this.body).setBigContentTitle(this.title)).setTicker(this.body)
            .setWhen(System.currentTimeMillis());
      // Below API 26 the priority controls how prominently it alerts; from 26 the channel's
      // importance does.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      }
      Notification notification = builder.build();
      // Display notification
      notificationManager.notify(notificationId, notification);

      // Upload metric
      if (StringUtil.isNotEmpty(this.identifier)) {
         // Only pushes with an identifier report a metric, sent to this handler's own metricsUrl.
         MetricData metricData = new MetricData();
         metricData.type = "notification_event";
         metricData.subtype = this.subtype;
         metricData.action = "displayed";
         metricData.id = this.identifier;
         AsyncDataUploader.getInstance().uploadMetric(metricData, this.metricsUrl);
      }
   }

   /**
    * Exceptions from generation are logged and swallowed, so a failed notification never reaches
    * the caller.
    */
   private void generateNotificationAsync(final Context context) {
      new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... params) {
            try {
               generateNotification(context);
            }
            catch (Exception ex) {
               Log.e(TAG, "Failed to generate notification: " + ex.getLocalizedMessage());
            }
            return null;
         }
      }.execute();
   }

   /**
    * Returns null for a null or empty action list, so no "actions" extra is added; otherwise the
    * list is serialized with its declared List<BaseHandler> type.
    */
   private String getActionsJsonData() {
      // Generate actions notification intent data
      String json = null;
      if (actions != null && !actions.isEmpty()) {
         Gson gson = createBaseGsonBuilder()
               .create();
         // Generate json from actions
         json = gson.toJson(actions, new TypeToken<List<BaseHandler>>() {}.getType());
      }
      return json;
   }

   /**
    * With an identifier hash h other than 0, the result is 31 + h (h = 5 gives 36). Otherwise it
    * is 961 + 31·b + a from the body and actions hashes (b = 2, a = 0 gives 1023). Overflow wraps
    * silently.
    */
   private int getRequestHash() {
      int result = 1;
      final int prime = 31;

      int hash = StringUtil.hashCodeOf(this.identifier);
      if (hash != 0) {
         result = prime * result + hash;
      } else {
         hash = StringUtil.hashCodeOf(body);
         result = prime * result + hash;
         hash = StringUtil.hashCodeOf(getActionsJsonData());
         result = prime * result + hash;
      }
      return result;
   }

   /**
    * Only a non-empty body counts; a title or image alone is not content.
    */
   private boolean hasContent() {
      return StringUtil.isNotEmpty(this.body);
   }

   @Override
   public HttpConnectionOptions getHttpURLConnectionOptions() {
      HttpConnectionOptions connectionOptions = super.getHttpURLConnectionOptions();

      // Turns off retries for this handler's feed loads.
      connectionOptions.allowRetry = false;
      return connectionOptions;
   }

   @Override
   public void navigate(Context context, int flags, int customFlags) {
      // With neither a feed URI nor a body there is nothing to show, so the data state is left
      // untouched.
      if (!StringUtil.isNotEmpty(feedUri) && !hasContent()) {
         return;
      }
      // Reset the data state before loading
      dataState = BaseHandler.DataState.NOT_LOADED;

      // We already have content, just parse the data and not load from web
      if (!StringUtil.isNotEmpty(feedUri) && hasContent()) {
         // A body without a feed URI is shown directly; whenever a feed URI is present it is
         // loaded, even if a body already exists.
         onParseCompleted();
      }
      // No content, attempt to load from web
      else {
         loadData();
      }
   }

   @Override
   protected void onParseCompleted() {
      super.onParseCompleted();
      // With triggers, no notification is posted here. A null or "add" command registers the
      // handler, "remove" unregisters it, and any other command does nothing.
      if (StringUtil.isNotEmpty(this.triggers)) {
         if (command == null || COMMAND_ADD.equals(command)) {
            TriggerActionManager.getInstance().add(this);
         } else if (COMMAND_REMOVE.equals(command)) {
            TriggerActionManager.getInstance().remove(this);
         }
      } else {
         // The application context is used because no UI context is available on this path.
         generateNotificationAsync(TheChurchApp.getAppContext());
      }
   }

   /*************************************/
   /************* PARCELABLE ************/
   /*************************************/

   @Override
   public void readFromParcel(Parcel source) {
      // Must mirror writeToParcel: superclass fields first, then metricsUrl, then subtype.
      super.readFromParcel(source);
      this.metricsUrl = source.readString();
      this.subtype = source.readString();
   }

   @Override
   protected boolean shouldLogFeedLoadError() {
      return true;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(this.metricsUrl);
      dest.writeString(this.subtype);
   }
}
