/*
 * Posts and updates one notification per id. createNotification shows it and returns its builder,
 * which the caller must pass back to update and finish along with the same id, since each call
 * re-posts the builder's current state under that id. cancel removes the notification.
 */
package com.android.hbs.beibouchat.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.android.hbs.beibouchat.Application;

/**
 * A notification that shows how far a download has come.
 */
public class ProgressNotify {

	/**
	 * Looked up once per instance from the Application context, not from any activity.
	 */
	private final NotificationManager manager = (NotificationManager) Application.getInstance()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	public NotificationCompat.Builder createNotification(int id, Intent intent, Bitmap largeIcon, String ticker,
			String title, String content, int icon, int progress) {
		Context context = Application.getInstance();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(content)
				.setContentInfo(progress + "%")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, id, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		manager.notify(id, builder.getNotification());
		return builder;
	}

	public void update(int id, NotificationCompat.Builder builder, String content, int progress) {
		// Only the text and the percent change, so a progress of 42 shows "42%"; the title, icons
		// and ongoing flag stay as they were.
		builder.setContentText(content).setContentInfo(progress + "%");
		manager.notify(id, builder.getNotification());
	}

	/** Shows the download as done; a tap runs intent. */
	public void finish(int id, NotificationCompat.Builder builder, String title, String content, Intent intent,
			boolean autoCancel) {
		// contentInfo is set to "100%" regardless of earlier progress, and the request code id
		// keeps this PendingIntent apart from the intents of other ids.
		builder.setContentTitle(title).setContentText(content).setContentInfo("100%").setOngoing(false)
				.setAutoCancel(autoCancel)
				.setContentIntent(PendingIntent.getActivity(Application.getInstance(), id, intent,
						PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.getNotification());
	}

	public void cancel(int id) {
		manager.cancel(id);
	}
}
