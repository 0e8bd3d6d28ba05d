// Stand-in for Firebase Cloud Messaging, which no registry here serves.
package com.google.firebase.messaging

/** A pushed message: its data entries. */
class RemoteMessage(val data: Map<String, String>)
