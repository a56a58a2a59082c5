package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * 셋업이 이미 진행 중일 때의 동시성 가드(에러 코드 -3 / `Hive` 로그).
 */
internal fun setupInProgress(setupListener: AuthV4.AuthV4SetupListener?) {
    Log.e("Hive", "AuthV4 Setup is already in progress!")
    // Rejects an overlapping setup call with -3. No setup state is changed here.
    setupListener?.onAuthV4Setup(
        ResultAPI(
            -3,
            ResultAPI.Code.AuthV4InProgress,
            "AuthV4 Setup is already in progress!"
        ),
        false,
        null,
        null
    )
}
