/*
 * Turns a sign-in callback into a helper callback. A success clears the stored conflict info and
 * reports AuthV4PlayerChange with the signed-in player info, while a failure is forwarded
 * unchanged with no player.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SwitchAccountListener(private val listener: AuthV4.Helper.AuthV4HelperListener) :
    AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        if (result.isSuccess) {
            AuthV4HelperLegacy.cleanUpConflictInfo()
            // 본부 계정 정보가 변경된 경우에 계정 변경된 결과값을 제공한다.
            val changedResult = ResultAPI(
                -15,
                ResultAPI.Code.AuthV4PlayerChange
            )
            listener.onAuthV4Helper(changedResult, playerInfo)
        } else {
            listener.onAuthV4Helper(result, null)
        }
    }

}
