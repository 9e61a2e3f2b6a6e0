/*
 * Declares an empty class with no fields or methods.
 */
package com.xyz.base.service.ktv.bean

class `ColumnsInfo$$ExternalSyntheticBackport0` {

}
