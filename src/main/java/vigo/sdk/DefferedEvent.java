package vigo.sdk;

import android.net.Uri;

/**
 * An event waiting in the EventSender queue: the request to make and when it was created.
 */
class DefferedEvent
{
	Uri URI;
	long timestamp;
}
