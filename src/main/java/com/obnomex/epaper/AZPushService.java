package com.obnomex.epaper;

/** The AZ app's push service: Firebase hands it the token and the messages (declared for com.google.firebase.MESSAGING_EVENT). */
public class AZPushService extends BaseGCMIntentService {
}
