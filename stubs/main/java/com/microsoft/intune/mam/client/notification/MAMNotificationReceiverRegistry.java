// Stand-in for the Intune App SDK (MAM), which no registry serves: delivers each notification to the
// receivers registered for its type; a receiver registered twice for a type gets it once.
package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MAMNotificationReceiverRegistry {
    private final Map<MAMNotificationType, Set<MAMNotificationReceiver>> receivers = new EnumMap<>(MAMNotificationType.class);

    public synchronized void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
        receivers.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(receiver);
    }

    /** The service's side: sends a notification (enrollment results, wipes, app-config refreshes). */
    public void sendNotification(MAMNotification notification) {
        ArrayList<MAMNotificationReceiver> targets;
        synchronized (this) {
            targets = new ArrayList<>(receivers.getOrDefault(notification.getType(), Set.of()));
        }
        for (MAMNotificationReceiver receiver : targets) {
            receiver.onReceive(notification);
        }
    }
}
