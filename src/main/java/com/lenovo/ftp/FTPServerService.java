/*
 * Runs an Apache FtpServer bound to the device's Wi-Fi address as a foreground Android service.
 * onCreate stores a shared context in FtpSettings, creates a one-thread scheduler and registers
 * storage-mount and Wi-Fi receivers. Each start request calls runFtp, which builds the server from
 * saved preferences and, only on success, takes Wi-Fi and wake locks, posts the ongoing
 * notification, sets the static running flag and notifies UiUpdater. stopFtp undoes these steps.
 * Losing Wi-Fi or all storage stops the service, and onDestroy then shuts the server down. The
 * static Wi-Fi helpers need FtpSettings' context to be set first.
 */
package com.lenovo.ftp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.Util;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.util.EncryptUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FTPServerService extends Service implements MountReceiver.MountListener {
	public static final String WAKE_LOCK_TAG = "ftp";
	/**
	 * Static and created lazily; releaseWifiLock sets it back to null.
	 */
	protected static WifiManager.WifiLock wifiLock = null;
	/**
	 * Used for the notification URL; the listener itself takes FtpSettings.portNumber directly.
	 */
	protected static int port = FtpSettings.portNumber;
	/**
	 * Selects a full rather than a partial wake lock in takeWakeLock.
	 */
	protected static boolean fullWake = false;
	private static SharedPreferences settings = null;
	PowerManager.WakeLock wakeLock;
	/**
	 * Static so that screens can query isRunning(). It guards runFtp and stopFtp, so repeated
	 * start or stop requests do nothing.
	 */
	public static boolean mIsRunning = false;
	private FtpServer mFtpServer;
	private Handler mHandler;
	private ScheduledExecutorService mScheduledExecutorService;

	private MountReceiver mMountReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Prefers a context FtpSettings already holds, and otherwise stores the application
		// context there. getWifiIp, isWifiEnabled and getSharedPreferences all read
		// FtpSettings.getContext().
		Context myContext = FtpSettings.getContext();
		if (myContext == null) {
			myContext = getApplicationContext();
			if (myContext != null) {
				FtpSettings.setContext(myContext);
			}
		}
		mScheduledExecutorService = Executors.newScheduledThreadPool(1);

		mMountReceiver = Util.registerSdcardStatusReceiver(this, this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Both Wi-Fi state and connectivity broadcasts reach wifiReceiver, which stops the service
		// once Wi-Fi is no longer connected.
		registerReceiver(this.wifiReceiver, filter);
		FtpSettings.initRootList(myContext);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message paramMessage) {
			}
		};
		FtpSettings.sSTRINGENCODING = "UTF-8";
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		runFtp();
	}

	public static boolean isRunning() {
		return mIsRunning;
	}

	@Override
	public void onDestroy() {
		// stopFtp must come first because it submits the stop task to the executor; shutdown
		// refuses new tasks but still runs ones already submitted or scheduled.
		stopFtp();
		mScheduledExecutorService.shutdown();
		Util.unregisterSdcardStatusReceiver(this, mMountReceiver, this);
		unregisterReceiver(this.wifiReceiver);
		super.onDestroy();
	}

	private void setupNotificationEx() {
		int icon = R.drawable.ftp_status;
		CharSequence contentTitle = getString(R.string.notif_title);
		CharSequence contentText = "";
		InetAddress ia = getWifiIp();
		if (ia != null) {
			String s = ":" + getPort();
			contentText = "ftp://" + ia.getHostAddress() + ((getPort() == 21) ? "" : s);
		}
		Intent notificationIntent = new Intent(this, FTPActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification.Builder builder = new Notification.Builder(getApplicationContext())
				.setSmallIcon(icon).setLargeIcon(BitmapFactory.decodeResource(getResources(), 
				R.drawable.ftp_notification)).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String id = getPackageName();
			String name = getString(R.string.app_name);
			int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(mChannel);
			builder.setChannelId(id);
		}
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(123453, notification);
	}

	/**
	 * Fallback for platforms without Notification.Builder.build. It uses the constructor and
	 * setLatestEventInfo, with the same URL text and foreground id.
	 */
	private void setupNotification() {
		int icon = R.drawable.ftp_notification;
		CharSequence tickerText = getString(R.string.notif_server_starting);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		CharSequence contentTitle = getString(R.string.notif_title);
		CharSequence contentText = "";
		InetAddress ia = getWifiIp();
		if (ia != null) {
			String s = ":" + getPort();
			contentText = "ftp://" + ia.getHostAddress() + ((getPort() == 21) ? "" : s);
		}
		Intent notificationIntent = new Intent(this, FTPActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(123453, notification);
	}

	private void clearNotification() {
		// Passing true also removes the notification.
		stopForeground(true);
	}
	private SharedPreferences getSharedPreferences() {
		// Requires FtpSettings' context to be non-null, which onCreate arranges.
		Context myContext = FtpSettings.getContext();
		return myContext.getSharedPreferences(FtpSettings.getSettingsName(), FtpSettings.getSettingsMode());
	}

	/**
	 * Returns false without starting when there is no Wi-Fi address. The listener binds only to
	 * that IP and to FtpSettings.portNumber. Any exception, including a failed start, also gives
	 * false, and runFtp then takes the stop path.
	 */
	private boolean runFtpServer() {
		String username = null;
		String password = null;
		boolean setUpRet = true;
		try {
			username = getSharedPreferences().getString("username", null);
			password = getSharedPreferences().getString("password", null);

			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory factory = new ListenerFactory();
			InetAddress inetAddress = getWifiIp();
			if (null == inetAddress) {
				return false;
			}

			String ip = inetAddress.getHostAddress();
			if (TextUtils.isEmpty(ip)) {
				return false;
			}
			factory.setServerAddress(ip);
			factory.setPort(FtpSettings.portNumber);
			serverFactory.addListener("default", factory.createListener());

			// The saved password is SHA(password + salt) as FTPFragment stores it: a client's
			// password is checked against that, and the saved value is kept as it is.
			final String salt = getSharedPreferences().getString(FtpSettings.FTP_PASSWORD_SALT, "");
			PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
			userManagerFactory.setPasswordEncryptor(new PasswordEncryptor() {
				public String encrypt(String saved) {
					return saved;
				}

				// For example, with the salt "s1" a client sending "pw" is accepted only if
				// SHA("pws1") equals the saved value.
				public boolean matches(String sent, String saved) {
					return EncryptUtils.encryptSHA(sent + salt).equals(saved);
				}
			});
			serverFactory.setUserManager(userManagerFactory.createUserManager());

			// Defines a single account. Its home directory is the saved one, or internal storage
			// when none is saved. An empty saved username yields "anonymous" with an empty
			// password.
			BaseUser user = new BaseUser();
			String directory = getSharedPreferences().getString(FtpSettings.FTP_HOME_DIRECTORY, null);
			user.setHomeDirectory(TextUtils.isEmpty(directory) ? Util.getInternalStoragePath() : directory);
			if (TextUtils.isEmpty(username)) {
				user.setName("anonymous");
				user.setPassword("");
			} else {
				user.setName(username);
				user.setPassword(password);
			}

			// WritePermission is the only authority granted, so no login-count or transfer-rate
			// limits are added.
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			serverFactory.getUserManager().save(user);

			mFtpServer = serverFactory.createServer();
			mFtpServer.start();
		}
		catch (FtpException e) {
			setUpRet = false;
		}
		catch (Exception e) {
			setUpRet = false;
		}
		return setUpRet;
	}

	private void stopFtpServer() {
		// Stopping runs on the executor thread, not the caller's. A task scheduled 5 seconds later
		// cancels that future with interruption. mFtpServer is cleared only inside the stop task.
		if (mFtpServer != null) {
			final Future handler = mScheduledExecutorService.submit(new Runnable() {
				public void run() {
					mFtpServer.stop();
					mFtpServer = null;
				}
			});
			mScheduledExecutorService.schedule(new Runnable() {
				public void run() {
					if (handler != null) {
						handler.cancel(true);
					}
				}
			}, 5000, TimeUnit.MILLISECONDS);
		}
	}

	private void runFtp() {
		// Locks, notification and the flag are set only after the server starts, so a failed start
		// leaves no lock held.
		if (!mIsRunning) {
			if (runFtpServer()) {
				takeWifiLock();
				takeWakeLock();
				// Util.bIsHasFunction checks whether Notification.Builder has build(), which
				// decides between the builder path and the older constructor path.
				if (Util.bIsHasFunction("android.app.Notification$Builder", "build")) {
					setupNotificationEx();
				}
				else {
					setupNotification();
				}
				mIsRunning = true;
				UiUpdater.updateClients();
			} else {
				stopFtp();
			}
		}
	}

	private void stopFtp() {
		// Runs the start steps in reverse. mIsRunning becomes false at once, even though the
		// server stop itself finishes later on the executor.
		if (mIsRunning) {
			stopFtpServer();
			clearNotification();
			releaseWakeLock();
			releaseWifiLock();
			mIsRunning = false;
			UiUpdater.updateClients();
		}
	}

	public void cleanupAndStopService() {
		// Stopping the service triggers onDestroy, which runs stopFtp and unregisters the
		// receivers.
		Context context = getApplicationContext();
		Intent intent = new Intent(context, FTPServerService.class);
		context.stopService(intent);
	}

	private void takeWakeLock() {
		// Not reference-counted, so one release frees the lock however many times acquire ran.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (fullWake) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKE_LOCK_TAG);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void takeWifiLock() {
		// Also not reference-counted; the field is static and is nulled on release.
		if (wifiLock == null) {
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = manager.createWifiLock(WAKE_LOCK_TAG);
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}

	private void releaseWifiLock() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		// Fires for every Wi-Fi state or connectivity change. A change on another network while
		// Wi-Fi stays connected leaves the server running.
		public void onReceive(Context ctx, Intent intent) {
			if (!isWifiEnabled()) {
				cleanupAndStopService();
			}
		}
	};

	public void errorShutdown() {
		cleanupAndStopService();
	}
	
	public static InetAddress getWifiIp() {
		// Returns null unless Wi-Fi is connected and reports a non-zero address;
		// FtpSettings.intToInet converts the integer form.
		Context myContext = FtpSettings.getContext();
		WifiManager wifiMgr = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
		InetAddress inetAddress = null;
		if (isWifiEnabled()) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (wifiInfo != null) {
				int ipAsInt = wifiInfo.getIpAddress();
				if (ipAsInt != 0) {
					inetAddress = FtpSettings.intToInet(ipAsInt);
				}
			}
		}
		return inetAddress;
	}

	public static boolean isWifiEnabled() {
		// True only when the Wi-Fi radio is enabled and the Wi-Fi network is connected; an enabled
		// but unassociated radio gives false.
		Context myContext = FtpSettings.getContext();
		WifiManager wifiMgr = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			ConnectivityManager connectivityManager = (ConnectivityManager) myContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		return false;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int port) {
		FTPServerService.port = port;
	}

	public static SharedPreferences getSettings() {
		return settings;
	}
	@Override
	public void onMountStateChangeReceiver(String nativePath, String externelPath, Intent intent) {
		if (isRunning()) {
			if (nativePath == null && externelPath == null) {
				stopSelf();
			} else {
				FtpSettings.initRootList(this);
			}
		}
	}
}
