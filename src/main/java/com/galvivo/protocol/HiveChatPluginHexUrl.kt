package com.galvivo.protocol

/**
 * Hive ChatPlugin Domain Hex Data Class
 */
object HiveChatPluginHexUrl {
    /**
     *
     * Hive Plugin-Chat Domain For Release
     *
     */
    var real =
        "68747470733a2f2f706c7567696e2d636861742e77697468686976652e636f6d"

    /**
     *
     * Hive Plugin-Chat Domain For Sandbox
     *
     */
    var sandbox =
        "68747470733a2f2f73616e64626f782d706c7567696e2d636861742e77697468686976652e636f6d"

    /**
     *
     * Hive Plugin-Chat Domain For QA Test
     *
     */
    var test =
        "68747470733a2f2f746573742d706c7567696e2d636861742e77697468686976652e636f6d"

    /**
     *
     * Hive Plugin-Chat Domain For Developer Test
     *
     */
    var dev =
        ""
}
