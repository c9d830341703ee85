package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Base of the push services on Firebase Cloud Messaging: firebase-messaging hands the new token
 * (onNewToken) and the received messages (onMessageReceived) to the overrides of the subclass.
 */
public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
}
