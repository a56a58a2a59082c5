/*
 * Holds the string keys, each prefixed "push.", under which push settings and state are stored;
 * PushNetwork reads the registration IDs, the FCM sender ID and the two agreement flags through
 * Property.INSTANCE.getValue with these keys.
 */
package com.galvivo.push

object PushKeys {
    val RECEIVED_PUSH = "push.received_push"

    /**
     * One registration-ID key per market; PushNetwork.tokens picks one of these three by
     * RemotePushType.
     */
    val REGID_FCM = "push.regid_fcm"
    val REGID_AMAZON = "push.regid_amazon"
    val REGID_FACEBOOK = "push.regid_facebook"

    val IS_AGREE_NOTICE = "push.is_agree_notice"
    val IS_AGREE_NIGHT = "push.is_agree_night"
    val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_push_enabled_on_running"
    val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_push_enabled_on_running"
    val SAVED_DELAY_ELAPSED_TIME = "push.saved_delay_elapsed_time"
    val SAVED_DELAY_CURRENT_TIME = "push.saved_delay_current_time"
    val BADGE_COUNT = "push.badge_count"

    val USE_PUSH = "push.use_push"
    val USE_SOUND = "push.use_sound"
    val USE_VIB = "push.use_vib"

    val FCM_SENDER_ID = "push.fcm_sender_id"
}
