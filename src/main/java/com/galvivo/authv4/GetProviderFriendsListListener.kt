/*
 * Turns a provider's friend ID list into comma-joined batches of at most 100 IDs, stores them in
 * the shared mUids reference, and releases the latch so a waiting thread can read them. An empty
 * list or a failure is reported straight to the caller; when friends exist, the caller is not
 * called here.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class GetProviderFriendsListListener(
    val mUids:Ref.ObjectRef<ArrayList<String>>,
    val listener: AuthV4.AuthV4ProviderFriendsListener, val providerType: AuthV4.ProviderType, val latch: CountDownLatch
):
    AuthV4ProviderAdapter.ProviderFriendsListener {
    override fun onProviderFriendsListener(
        result: ResultAPI,
        providerUserIdList: ArrayList<String>?
    ) {
        if(result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "Result Success........... + ${providerUserIdList?.size}")

            // Earlier batches are dropped, so the empty case leaves an empty list behind when the
            // latch opens.
            mUids.element.clear()
            if (providerUserIdList.isNullOrEmpty()) {
                LoggerImpl.i(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.")
                val resultApi = ResultAPI(
                    0,
                    ResultAPI.Code.Success,
                    "[getProviderFriendsList] provider getFriend Friend : 0."
                )
                // An empty friend list counts as success, with an empty map; the latch is still
                // released below.
                listener.onGetProviderFriendsList(resultApi, providerType, HashMap())
            } else {

                var uids = ArrayList<String>()
                var cnt = 0
                var buffer = StringBuffer()
                for (uid in providerUserIdList) {
                    buffer.append(uid)
                    cnt++
                    if (cnt % 100 != 0 && cnt != providerUserIdList.size) {
                        // "," 붙이기
                        buffer.append(",")
                    }
                    LoggerImpl.dL(AuthV4.TAG, " check Buffer $buffer")
                    // Example: 250 IDs close batches at cnt 100 and 200 by the modulo test and at
                    // cnt 250 by the size test, giving strings of 100, 100 and 50 IDs; a new
                    // buffer starts only while IDs remain.
                    if (cnt % 100 == 0 || cnt == providerUserIdList.size) {
                        uids.add(buffer.toString())
                        LoggerImpl.dL(AuthV4.TAG, " complete uids ${uids.size-1} = ${uids[uids.size-1]}")
                        if (cnt != providerUserIdList.size) {
                            buffer = StringBuffer()
                        }
                    }
                }

                // The whole batch list replaces the shared reference before the latch is released,
                // so the waiting thread sees every batch.
                mUids.element = uids
            }

            latch.countDown()
        } else {
            // On failure the list is emptied and the latch released before the caller gets code -8
            // with a null map.
            mUids.element.clear()
            latch.countDown()
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
            val resultApi = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4ResponseFailGetFriendList,
                "[getProviderFriendsList] provider getFriend Fail."
            )
            listener.onGetProviderFriendsList(resultApi, providerType, null)
        }
    }
}
