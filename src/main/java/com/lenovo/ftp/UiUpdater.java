package com.lenovo.ftp;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the FTP service tell the screens showing its state that the state changed. A screen
 * registers its Handler; updateClients sends message 0 to each registered Handler. All methods may
 * be called from any thread.
 */
public class UiUpdater {

	protected static final List<Handler> clients = new ArrayList<Handler>();

	/**
	 * Registering a Handler that is already registered does nothing.
	 */
	public static void registerClient(Handler client) {
		synchronized (clients) {
			if (client != null && !clients.contains(client)) {
				clients.add(client);
			}
		}
	}

	public static void unregisterClient(Handler client) {
		synchronized (clients) {
			clients.remove(client);
		}
	}

	public static void updateClients() {
		synchronized (clients) {
			for (Handler client : clients) {
				client.sendEmptyMessage(0);
			}
		}
	}
}
