package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

@Deprecated(message = "4.16.2, GCPSDK4-906")
object Permission {
    val TAG: String = "Permission"

    /**
     * Hive native permission 화면의 view data 를 요청합니다.
     * @param listener Permission view data listener
     */
    @Deprecated(message = "4.16.2, GCPSDK4-906")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // The call is logged before the request and a return log with an empty message follows it,
        // so the request's result is not in the return log; the listener receives it.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PermissionImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Permission Category
     */
    @Deprecated(message = "4.16.2, GCPSDK4-906")
    enum class PermissionCategory(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999);
    }

    /**
     * Permission view data listener
     */
    @Deprecated(message = "4.16.2, GCPSDK4-906")
    fun interface PermissionViewDataListener {
        /**
         * Permission view data response.
         * @param [result] API 결과
         * @param [data] Permission view data
         */
        fun onPermissionViewData(
            result: ResultAPI,
            data: PermissionViewData?
        )
    }

    /**
     * Native permission view data
     */
    @Deprecated(message = "4.16.2, GCPSDK4-906")
    class PermissionViewData(
        /**
         * Permission view 의 main contents (html)
         */
        var contents: String,
        /**
         *  Permission array 공개용 title, contents 및 nativePermissionName, permission category
         */
        var permissions: ArrayList<PermissionViewUnitData>,
        /**
         * Permission array 공개용 title, contents 및 nativePermissionName, permission category
         */
        var commons: ArrayList<PermissionViewUnitData>
    ) {
        /**
         * Permissions are listed before commons, each unit as title, contents, native name and
         * category, with a blank line between units.
         */
        override fun toString(): String {
            // The header starts with a line break so the dump begins on its own line when joined
            // to a log message.
            val sb: StringBuilder = StringBuilder("\n==== PermissionViewData ====\n\n")
            sb.append(contents).append("\n")

            for (data: PermissionViewUnitData in permissions) {
                sb.append("\n").append(data.title).append("\n")
                sb.append(data.contents).append("\n")
                sb.append(data.nativePermissionName).append("\n")
                sb.append(data.permissionCategory).append("\n")
            }

            for (data: PermissionViewUnitData in commons) {
                sb.append("\n").append(data.title).append("\n")
                sb.append(data.contents).append("\n")
                sb.append(data.nativePermissionName).append("\n")
                sb.append(data.permissionCategory).append("\n")
            }

            return sb.toString()
        }
    }

    /**
     * Permission unit view data.
     */
    @Deprecated(message = "4.16.2, GCPSDK4-906")
    class PermissionViewUnitData(
        /**
         * Permission view 의 title html 문자열
         */
        var title: String,
        /**
         * Permission view 의 contents html 문자열
         */
        var contents: String,
        /**
         * Permission view 의 native permission 명 html 문자열
         */
        var nativePermissionName: String,
        /**
         * Permission view 의 permission category
         */
        var permissionCategory: PermissionCategory
    )
}
