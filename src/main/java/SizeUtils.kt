/**
 * Converts byte counts to KB, MB and GB by dividing by 1024. It formats a count with two decimals
 * in the largest unit whose value exceeds 1, and otherwise as whole bytes: 1536 gives 1.50 KB, but
 * exactly 1024 gives 1024 B.
 */
object SizeUtils {
    const val K = 1024f

    fun Long.toKB(): Float {
        return this.toFloat() / K
    }

    fun Long.toMB(): Float {
        return toKB() / K
    }

    fun Long.toGB(): Float {
        return toMB() / K
    }

    fun Long.toSizeString(): String {
        return getSizeStringOfBytes(this)
    }

    fun getSizeStringOfBytes(bytes: Long): String {
        var tmp: Float = bytes.toGB()
        if (tmp > 1) {
            return String.format("%.2f GB", tmp)
        }
        tmp = bytes.toMB()
        if (tmp > 1) {
            return String.format("%.2f MB", tmp)
        }
        tmp = bytes.toKB()
        return if (tmp > 1) {
            String.format("%.2f KB", tmp)
        } else {
            "$bytes B"
        }
    }
}
