package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * Auth(v1)가 이미 초기화된 상태에서 AuthV4 셋업이 들어온 경우의 가드(에러 코드 -2 / `Hive` 로그).
 */
internal fun setupAlreadyInitialized(setupListener: AuthV4.AuthV4SetupListener?) {
    Log.e("Hive", "Auth is already initialized. Please use Auth class.")
    // Reports -2 with isAutoSignIn false and no did or provider list. A null listener gets only
    // the log.
    setupListener?.onAuthV4Setup(
        ResultAPI(
            -2,
            ResultAPI.Code.AuthV4OnRunningV1,
            "Auth is already initialized. Please use Auth class."
        ),
        false,
        null,
        null
    )
}
