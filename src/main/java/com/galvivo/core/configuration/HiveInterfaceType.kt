/*
 * Enum of three interface types with no values of their own.
 */
package com.galvivo.core.configuration

enum class HiveInterfaceType {
    C2S,
    V1,
    V4
}
