/*
 * Wraps the asynchronous Firebase instance-ID lookup in an Rx Single. The Single emits the token,
 * or null when the result has none, and fails with the task's exception when the lookup does not
 * succeed.
 */
package com.talnemex.push.fcm

import com.google.firebase.iid.FirebaseInstanceId
import com.norvolin.tv.push.v2.interfaces.PushTokenProvider
import rx.Single

class InstanceIdTokenProvider : PushTokenProvider {
    override fun getToken(): Single<String?> {
        return Single.create<String?> { subscriber ->
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        subscriber.onSuccess(it.result?.token)
                    } else {
                        subscriber.onError(it.exception)
                    }
                }
        }
    }
}
